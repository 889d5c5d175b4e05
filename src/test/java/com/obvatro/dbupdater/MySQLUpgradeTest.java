/*
 * Drives full MySQL upgrades through the command-line entry and checks the resulting schema, the
 * version rows and the status rows that bracket each run. The cases cover a first upgrade followed
 * by a rerun that changes nothing, and a rerun after a version row is removed. Other cases cover
 * runs that must do nothing because another run is open or the database is ahead, argument errors,
 * failing files, and two databases on one server. The last test calls the MySQL statement cleaner
 * directly to show which DDL it blanks because the object already exists or is already gone.
 */
package com.obvatro.dbupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvatro.dbupdater.mysql.MySQLCleaner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MySQLUpgradeTest extends MySQLTestSupport {

    private static final String DB = "dbu_app";

    @Test
    public void upgradesAnEmptyDatabaseThenFindsItUpToDate() throws Exception {
        recreate(DB);
        upgrade(DB, "-v", "3", "-f", "/mysql");
        // Ann with a null email prints as Ann-. The second run must leave this unchanged, so no
        // data file is applied twice.
        assertEquals("Ann-", query(DB, "select group_concat(concat(name, ifnull(email, '-'))) from customer"));
        assertTrue(tableExists(DB, "orders"));
        assertEquals("2,3", versions(DB, ""));

        upgrade(DB, "-v", "3", "-f", "/mysql");
        assertEquals("Ann-", query(DB, "select group_concat(concat(name, ifnull(email, '-'))) from customer"));
        assertEquals("2,3", versions(DB, ""));
    }

    @Test
    public void rerunSkipsStatementsWhoseObjectsExist() throws Exception {
        recreate(DB);
        upgrade(DB, "-v", "3", "-f", "/mysql");
        // Removing version 3 makes the next run repeat the last step against objects that already
        // exist. The run must still succeed and leave no status row open.
        execute(DB, "delete from database_version where version = 3");

        upgrade(DB, "-v", "3", "-f", "/mysql");
        assertEquals("2,3", versions(DB, ""));
        assertEquals("0", query(DB, "select count(*) from database_upgrade_status where upgrade_end is null"));
    }

    @Test
    public void runsNoFileWhileAnotherUpgradeRunsOrTheDatabaseIsAhead() throws Exception {
        recreate(DB);
        upgrade(DB, "-v", "1", "-f", "/mysql");
        // This status row has no upgrade_end, like a run still going on another host. An upgrade
        // to 3 must then not create customer, which the files after version 1 would add.
        execute(DB, "insert into database_upgrade_status (upgrade_start, hostname) values (now(), 'other')");
        upgrade(DB, "-v", "3", "-f", "/mysql");
        assertFalse(tableExists(DB, "customer"));

        // Once that row is closed, a recorded version 5 above the target 3 must also keep every
        // file from running.
        execute(DB, "update database_upgrade_status set upgrade_end = now()");
        execute(DB, "insert into database_version (version) values (5)");
        upgrade(DB, "-v", "3", "-f", "/mysql");
        assertFalse(tableExists(DB, "customer"));
    }

    @Test
    public void commandLineErrorsPrintUsageOrTheirMessage() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so the usage text can be
        // checked without losing console output for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With no -j there is nothing to connect to, and main prints usage instead of
            // throwing.
            DBUpgrader.main(new String[] { "-t", "mysql", "-v", "3" });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("usage: DBUpgrader"));

        try {
            // An unknown type is not a usage case: main throws with the message that lists the
            // allowed values.
            DBUpgrader.main(new String[] { "-t", "postgres", "-j", url(DB), "-v", "3" });
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("type of upgrader, one of 2 values: ora or mysql, ie -tora or -tmysql", e.getMessage());
        }
    }

    @Test
    public void failuresNameTheFileAndCloseTheStatusRow() throws Exception {
        recreate(DB);
        try {
            // A folder with no update files fails on the first expected name, and the message
            // carries the full resource path.
            upgrade(DB, "-v", "2", "-f", "/nofiles");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/nofiles/dbUpdate_0001.sql"));
        }
        try {
            upgrade(DB, "-v", "2", "-f", "/mysql/bad");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("/mysql/bad/dbUpdate_0001.sql"));
        }
        // Both failed runs still set upgrade_end on their status rows, so two rows are closed and
        // none is left open.
        assertEquals("2", query(DB, "select count(upgrade_end) from database_upgrade_status"));
        assertEquals("0", query(DB, "select count(*) from database_upgrade_status where upgrade_end is null"));
    }

    @Test
    public void twoDatabasesOnOneServerEachGetTheirOwnTables() throws Exception {
        recreate(DB);
        // The second name shares the first as a prefix. Each database must still get its own
        // customer row and its own version rows.
        recreate(DB + "2");
        upgrade(DB, "-v", "3", "-f", "/mysql");
        upgrade(DB + "2", "-v", "3", "-f", "/mysql");
        for (String database : new String[] { DB, DB + "2" }) {
            assertEquals("Ann", query(database, "select group_concat(name) from customer"));
            assertEquals("2,3", versions(database, ""));
        }
    }

    @Test
    public void cleanerSkipsWhatExistsOrIsGoneAndRemovesBlockComments() throws Exception {
        recreate(DB);
        execute(DB, "create table t (id int, c int, constraint t_c_uq unique (c))");
        execute(DB, "create index t_idx on t (id)");
        // The upgrader is configured before the cleaner is built, because the cleaner is
        // constructed with no connection argument.
        DBUpgrader.createMySQLDBUpgrader().setJdbcUrlString(url(DB));
        MySQLCleaner cleaner = new MySQLCleaner();

        // An empty result means the statement is skipped. This happens for a create of an existing
        // table or index, with or without backticks and with or without a space before the column
        // list.
        assertEquals("", cleaner.cleanStatement("create table t (id int)"));
        assertEquals("", cleaner.cleanStatement("create table `t` (id int)"));
        // A leading block comment, even one that spans lines, is removed and the statement after
        // it is kept.
        assertEquals("create table u (id int)", cleaner.cleanStatement("/* new\n table */ create table u (id int)"));
        assertEquals("", cleaner.cleanStatement("create index t_idx on t (id)"));
        assertEquals("", cleaner.cleanStatement("create index `t_idx` on `t` (id)"));
        assertEquals("", cleaner.cleanStatement("create index t_idx on t(id)"));
        assertEquals("create index t_c_idx on t (c)", cleaner.cleanStatement("create index t_c_idx on t (c)"));
        // Drops of an existing index or column, and adds of a new index, constraint or column,
        // come back unchanged. Drops of missing ones and adds of existing ones come back empty.
        assertEquals("alter table t drop index t_idx", cleaner.cleanStatement("alter table t drop index t_idx"));
        assertEquals("alter table t drop index `t_idx`", cleaner.cleanStatement("alter table t drop index `t_idx`"));
        assertEquals("", cleaner.cleanStatement("alter table t drop index gone_idx"));
        assertEquals("alter table t drop column c", cleaner.cleanStatement("alter table t drop column c"));
        assertEquals("", cleaner.cleanStatement("alter table t drop column gone"));
        assertEquals("", cleaner.cleanStatement("alter table t add constraint t_c_uq unique (c)"));
        assertEquals("alter table t add constraint t_id_uq unique (id)",
                cleaner.cleanStatement("alter table t add constraint t_id_uq unique (id)"));
        assertEquals("", cleaner.cleanStatement("alter table t add column c int"));
        assertEquals("alter table t add column d int", cleaner.cleanStatement("alter table t add column d int"));
    }
}
