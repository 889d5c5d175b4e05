/*
 * Tests the Oracle flavour of the upgrader against in-memory H2 databases in Oracle mode, each
 * seeded by a dictionary script on connection. Each test names its own database, so no schema is
 * shared between tests. The tests cover a full upgrade and rerun from the /ora files, and the
 * Oracle cleaner's comment and terminator stripping and its skipping based on what exists. They
 * also cover the DDL helpers and quote handling in the preparer. A recording proxy around the JDBC
 * connection checks that queries close the statements they open.
 */
package com.obvatro.dbupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvatro.dbupdater.ifaces.IDDLExecutor;
import com.obvatro.dbupdater.oracle.OracleSQLCleaner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs on the Oracle stand-in: H2 in Oracle mode with stubs/oracle-dictionary.sql.
 */
public class OracleUpgradeTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps each named in-memory database alive after its last connection
     * closes. The helpers' short-lived connections and the upgrader's therefore see the same data,
     * and INIT runs the dictionary script whenever a connection opens.
     */
    private static String url(String name) {
        return "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/oracle-dictionary.sql'";
    }

    /**
     * All statements run in order on one connection and statement, so a later one can use objects
     * an earlier one created.
     */
    private static void execute(String url, String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows.
     */
    private static String query(String url, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * listagg builds the ascending comma list in Oracle syntax, giving 2,3 after a full upgrade to
     * version 3.
     */
    private static final String VERSIONS = "select listagg(version, ',') within group (order by version) from database_version";

    @After
    public void releaseConnection() throws Exception {
        DBUpgrader.reset();
    }

    @Test
    public void upgradesAnEmptyDatabaseThenSkipsExistingObjects() throws Exception {
        String url = url("upgrade");
        String[] args = { "-t", "ora", "-j", url, "-v", "3", "-f", "/ora" };
        DBUpgrader.main(args);
        assertEquals("Ann-", query(url, "select name || nvl(email, '-') from customer"));
        assertEquals("1", query(url, "select count(*) from customer_v"));
        // The comment is read from the remarks column for the upper-case name EMAIL, because
        // unquoted identifiers are stored upper case.
        assertEquals("mail address", query(url, "select remarks from information_schema.columns where column_name = 'EMAIL'"));
        assertEquals("1", query(url, "select count(*) from user_sequences where sequence_name = 'CUSTOMER_SEQ'"));
        assertEquals("2,3", query(url, VERSIONS));

        // Deleting version 3 forces the last step to run again over objects that already exist. It
        // must finish, record 3 again and close every status row.
        execute(url, "delete from database_version where version = 3");
        DBUpgrader.main(args);
        assertEquals("2,3", query(url, VERSIONS));
        assertEquals("0", query(url, "select count(*) from database_upgrade_status where upgrade_end is null"));
    }

    @Test
    public void cleanerRemovesCommentsAndSkipsByWhatExists() throws Exception {
        String url = url("cleaner");
        execute(url, "create table t (id number, c number, constraint t_c_uq unique (c))", "create index t_idx on t (id)",
                "create table address (id number, c number)",
                "create view t_v as select id from t", "create sequence t_seq", "create domain t_type as int");
        // The upgrader is configured before the cleaner is built, because the cleaner is
        // constructed with no connection argument.
        DBUpgrader.createOracleDBUpgrader().setJdbcUrlString(url);
        OracleSQLCleaner cleaner = new OracleSQLCleaner();

        // Leading and trailing line comments and the statement's final semicolon are all stripped.
        assertEquals("insert into t (id) values (1)", cleaner.cleanStatement("-- lead\ninsert into t (id) values (1);\n-- tail"));
        // A slash line after the semicolon is removed along with it.
        assertEquals("create table u (id number)", cleaner.cleanStatement("create table u (id number);\n/"));
        assertEquals("call refresh_all()", cleaner.cleanStatement("call refresh_all();"));
        // Each pair holds a statement, given with its semicolon, that the cleaner must blank, and
        // a close variant it must keep once the appended semicolon is stripped. A null second
        // entry means no kept variant is checked. The address table, whose name begins with add,
        // must still be handled as a drop-column case.
        String[][] skipped = {
            { "create table t (id number);", "create table u (id number)" },
            { "alter table t add constraint t_c_uq unique (c);", "alter table t add constraint t_id_uq unique (id)" },
            { "alter table t drop constraint gone_uq;", "alter table t drop constraint t_c_uq" },
            { "alter table t add c number;", "alter table t add d number" },
            { "alter table t drop column gone;", "alter table t drop column c" },
            { "alter table address drop column gone;", "alter table address drop column c" },
            { "alter table t modify gone number(5);", "alter table t modify c number(5)" },
            { "alter table t rename column gone to other;", "alter table t rename column c to other" },
            { "create index t_idx on t (id);", "create index t_c_idx on t (c)" },
            { "drop index gone_idx;", "drop index t_idx" },
            { "drop view gone_v;", "drop view t_v" },
            { "drop table gone;", "drop table t" },
            { "create sequence t_seq;", "create sequence u_seq" },
            { "drop sequence gone_seq;", "drop sequence t_seq" },
            { "drop type gone_type;", "drop type t_type" },
            { "create type t_type as object (a number);", "create type u_type as object (a number)" },
            { "drop trigger gone_trg;", null },
            { "drop procedure gone_proc;", null },
        };
        // The assertion message is the statement itself, so a failure names the pair that broke.
        for (String[] pair : skipped) {
            assertEquals(pair[0], "", cleaner.cleanStatement(pair[0]));
            if (pair[1] != null) {
                assertEquals(pair[1], cleaner.cleanStatement(pair[1] + ";"));
            }
        }
    }

    @Test
    public void ddlHelpersChangeAndFindObjects() throws Exception {
        String url = url("ddl");
        execute(url, "create table t (id number, constraint t_id_pk primary key (id))", "create table u (id number)",
                "create index t_idx on t (id)", "create view t_v as select id from t", "create sequence t_seq");
        IDDLExecutor ddl = DBUpgrader.createOracleDBUpgrader().setJdbcUrlString(url).getDDLExecutor();

        // The apostrophe in the comment shows that quoting survives into the stored remark, which
        // is read back under the upper-case name NOTE.
        ddl.addColumn("t", "note", "varchar2(50)", "it's a note");
        assertEquals("it's a note", query(url, "select remarks from information_schema.columns where column_name = 'NOTE'"));
        ddl.dropColumn("t", "note");
        assertFalse(ddl.columnExists("t", "note"));
        assertTrue(ddl.indexExists("t", "t_idx"));
        assertTrue(ddl.constraintExists("t", "t_id_pk"));
        assertFalse(ddl.constraintExists("t", "gone_pk"));
        // Asking for an index or constraint under an existing table that does not own it throws
        // instead of returning false.
        try {
            ddl.indexExists("u", "t_idx");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Index Exists but belongs to wrong table"));
        }
        try {
            ddl.constraintExists("u", "t_id_pk");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Constraint Exists but belongs to wrong table"));
        }
        assertTrue(ddl.viewExists("t_v"));
        assertTrue(ddl.sequenceExists("t_seq"));
        ddl.dropSequenceIfExists("t_seq");
        assertFalse(ddl.sequenceExists("t_seq"));
        ddl.dropTableIfExists("u");
        assertFalse(ddl.tableExists("u"));
    }

    @Test
    public void prepareKeepsQuotePairsWhereItFillsInTheBranch() throws Exception {
        String url = url("prepare");
        DBUpgrader upgrader = DBUpgrader.createOracleDBUpgrader().setJdbcUrlString(url);
        // The private resource field is replaced by reflection with a script that contains quotes.
        // A new DBPreparer then runs, and the assertion expects it to act on the script set here
        // and store the note as it's.
        Field resource = DBUpgrader.class.getDeclaredField("databasePreparerStatementsResource");
        resource.setAccessible(true);
        resource.set(upgrader, "/prepare/quoted.sql");
        new DBPreparer().prepareDB();
        assertEquals("it's", query(url, "select note from note"));
    }

    @Test
    public void queriesCloseTheirStatements() throws Exception {
        // The real connection is wrapped in a dynamic proxy that forwards every call and records
        // each Statement returned, including prepared ones, so all of them can be checked once the
        // queries are done.
        Connection connection = DriverManager.getConnection(url("statements"));
        List<Statement> opened = new ArrayList<Statement>();
        Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    Object result = method.invoke(connection, args);
                    if (result instanceof Statement) {
                        opened.add((Statement) result);
                    }
                    return result;
                });
        DBUpgrader upgrader = DBUpgrader.createOracleDBUpgrader().setJdbcUrlString(url("statements"));
        // Pointing the executor at the recording connection routes every statement it creates
        // through the proxy.
        upgrader.getSqlExecutor().setConnection(recording);
        upgrader.getSqlExecutor().getIntValue("select 1 from dual");
        upgrader.getSqlExecutor().getStringValue("select 'a' from dual");
        // This lookup is expected to go through the same executor connection, since its statement
        // is among those counted.
        upgrader.getDbVersionProvider().getCurrentUpdateProcess();
        // Three queries must open exactly three statements, and each must already be closed once
        // its value has been returned.
        assertEquals(3, opened.size());
        for (Statement statement : opened) {
            assertTrue(statement.isClosed());
        }
    }
}
