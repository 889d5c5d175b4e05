/*
 * Exercises the upgrader through its builder-style API against a MySQL server, and each test
 * recreates one scratch database first. Each test sets a JDBC URL or a JNDI data source name, a
 * files path and optionally a completion handler, then calls upgradeDatabase. The shared helpers
 * then read database_version and information_schema back to check the result. The last test uses
 * the DDL executor the upgrader hands out to create, find and drop objects, and it checks that
 * wrong-table lookups throw.
 */
package com.obvatro.dbupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvatro.dbupdater.ifaces.IDDLExecutor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

public class ApplicationUseTest extends MySQLTestSupport {

    /**
     * Every test in this class uses this one database name, so each test recreates it before
     * acting instead of relying on what an earlier test left.
     */
    private static final String DB = "dbu_application";

    @Test
    public void propertiesFileUpgradeCallsTheHandlerOncePerVersion() throws Exception {
        recreate(DB);
        // The handler receives each version number as it completes. For target 3 the test expects
        // the list 1, 2, while database_version ends up holding 2 and 3, so the reported numbers
        // and the recorded ones differ by one.
        List<Integer> completed = new ArrayList<Integer>();
        DBUpgrader.newFromProperties().setJdbcUrlString(url(DB)).setFilesPackagePath("/mysql")
                .setVersionUpgradeCompleteHandler(completed::add).upgradeDatabase(3);
        assertEquals(Arrays.asList(1, 2), completed);
        assertEquals("2,3", versions(DB, ""));

        // An empty Properties has no DBUpdaterType entry, so the factory must reject it with
        // exactly this message.
        try {
            DBUpgrader.newFromProperties(new Properties());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("\"DBUpdaterType\" property must be present", e.getMessage());
        }
    }

    @Test
    public void forceToVersionRunsTheLaterFilesAgain() throws Exception {
        recreate(DB);
        List<Integer> completed = new ArrayList<Integer>();
        DBUpgrader upgrader = DBUpgrader.createMySQLDBUpgrader().setJdbcUrlString(url(DB)).setFilesPackagePath("/mysql");
        upgrader.upgradeDatabase(3);
        // Forcing back to 2 leaves only version 2 recorded, so the next upgrade to 3 must run the
        // later files again.
        upgrader.forceToVersion(2);
        assertEquals("2", versions(DB, ""));

        // The handler is attached only after forcing, so completions from the first upgrade are
        // not collected. The rerun then reports version 2 as its single completion.
        upgrader.setVersionUpgradeCompleteHandler(completed::add).upgradeDatabase(3);
        assertEquals(Arrays.asList(2), completed);
        assertEquals("2,3", versions(DB, ""));
    }

    @Test
    public void canRunOnThisServerOnlyOnTheAllowedHost() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("DBUpdaterType", "mysql");
        // With no hostname property any host is allowed. Setting it to this machine's name keeps
        // the host allowed, and any other name refuses it.
        assertTrue(DBUpgrader.newFromProperties(properties).canRunOnThisServer());
        properties.setProperty("alllowedHostname", InetAddress.getLocalHost().getHostName());
        assertTrue(DBUpgrader.newFromProperties(properties).canRunOnThisServer());
        properties.setProperty("alllowedHostname", "another-host");
        assertFalse(DBUpgrader.newFromProperties(properties).canRunOnThisServer());
    }

    @Test
    public void dataSourceFromJndiUpgrades() throws Exception {
        recreate(DB);
        // An in-memory JNDI provider is installed through JVM-wide system properties. Shared mode
        // makes the InitialContext the upgrader creates see the binding made here, and these
        // properties stay set for later tests in the same JVM.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setUrl(url(DB));
        // The name bound here is the one later passed to setDataSourceString, so the upgrade
        // connects through this pool rather than a URL.
        new InitialContext().rebind("appDataSource", dataSource);

        DBUpgrader.createMySQLDBUpgrader().setDataSourceString("appDataSource").setFilesPackagePath("/mysql").upgradeDatabase(3);
        assertEquals("2,3", versions(DB, ""));
    }

    @Test
    public void ddlHelpersChangeAndFindObjectsOfThisDatabase() throws Exception {
        recreate(DB);
        // Creates one object of each kind the helpers look for: a named unique constraint, an
        // index, a view, a trigger and a function.
        execute(DB, "create table t (id int, constraint t_id_uq unique (id))");
        execute(DB, "create index t_idx on t (id)");
        execute(DB, "create view t_v as select id from t");
        execute(DB, "create trigger t_trg before insert on t for each row set new.id = new.id + 1");
        execute(DB, "create function t_fn() returns int deterministic return 1");
        IDDLExecutor ddl = DBUpgrader.createMySQLDBUpgrader().setJdbcUrlString(url(DB)).getDDLExecutor();

        // The apostrophe in the comment shows that the text reaches column_comment unchanged
        // through the generated DDL.
        ddl.addColumn("t", "c", "int", "it's c");
        assertEquals("it's c", query(DB, "select column_comment from information_schema.columns where table_schema='"
                + DB + "' and column_name='c'"));
        ddl.dropColumn("t", "c");
        assertFalse(ddl.columnExists("t", "c"));
        assertTrue(ddl.indexExists("t", "t_idx"));
        assertFalse(ddl.indexExists("t", "gone_idx"));
        assertTrue(ddl.constraintExists("t", "t_id_uq"));
        assertFalse(ddl.constraintExists("t", "gone_uq"));
        // An index or constraint that exists but is asked for under another table makes the lookup
        // throw instead of returning false.
        try {
            ddl.indexExists("other", "t_idx");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Index Exists but belongs to wrong table"));
        }
        try {
            ddl.constraintExists("other", "t_id_uq");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Constraint Exists but belongs to wrong table"));
        }
        assertTrue(ddl.viewExists("t_v"));
        assertTrue(ddl.triggerExists("t_trg"));
        ddl.dropTriggerIfExists("t_trg");
        assertFalse(ddl.triggerExists("t_trg"));
        // Several names can be passed at once. The missing one is passed over without error, and
        // afterwards the schema has no routines left.
        ddl.dropFunctionIfExists("t_fn", "gone_fn");
        assertEquals("0", query(DB, "select count(*) from information_schema.routines where routine_schema='" + DB + "'"));
        ddl.dropTableIfExists("t");
        assertFalse(ddl.tableExists("t"));
    }
}
