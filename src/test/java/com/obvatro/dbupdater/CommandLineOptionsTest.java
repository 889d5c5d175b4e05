/*
 * Runs the upgrader's main entry with command-line options. One test starts a child JVM so the
 * password can arrive on standard input, and the others call main in-process through the shared
 * upgrade helper. The tests check that a version branch keeps its own tracking tables apart from
 * the default ones, and that leaving out -f reads update files from the classpath root.
 */
package com.obvatro.dbupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;

public class CommandLineOptionsTest extends MySQLTestSupport {

    private static final String DB = "dbu_options";

    @Test
    public void askPasswordReadsThePasswordFromStandardInput() throws Exception {
        recreate(DB);
        // The child reuses this JVM and classpath but gets a URL without the password, so it can
        // connect only with the line written to its stdin. Its combined output goes to a log file.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DBUpgrader.class.getName(),
                "-t", "mysql", "-ap", "-j", urlWithoutPassword(DB), "-v", "3", "-f", "/mysql")
                .redirectErrorStream(true).redirectOutput(new File("target/ask-password.log")).start();
        // Closing the stream after the one line ends the child's input once the password is sent.
        try (OutputStream in = child.getOutputStream()) {
            in.write((PASSWORD + "\n").getBytes());
        }
        assertEquals(0, child.waitFor());
        assertEquals("2,3", versions(DB, ""));
    }

    @Test
    public void versionBranchUsesItsOwnTablesAndFolder() throws Exception {
        recreate(DB);
        upgrade(DB, "-v", "3", "-f", "/mysql");
        // The b1 branch appends its suffix to the tracking table names, so the default tables must
        // still show 2,3 and a single status row.
        upgrade(DB, "-v", "2", "-vb", "b1", "-f", "/branched");
        assertTrue(tableExists(DB, "branch_item"));
        assertEquals("2", versions(DB, "b1"));
        assertEquals("1", query(DB, "select count(*) from database_upgrade_statusb1"));
        assertEquals("2,3", versions(DB, ""));
        assertEquals("1", query(DB, "select count(*) from database_upgrade_status"));
    }

    @Test
    public void withoutFilesPathTheClasspathRootIsUsed() throws Exception {
        recreate(DB);
        // With no -f, files come from the classpath root, which creates root_item but never
        // customer from the /mysql set.
        upgrade(DB, "-v", "2");
        assertTrue(tableExists(DB, "root_item"));
        assertFalse(tableExists(DB, "customer"));
    }
}
