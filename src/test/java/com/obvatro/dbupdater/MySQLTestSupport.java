/*
 * Holds the helpers the MySQL tests share. They build JDBC URLs from system properties, drop and
 * recreate scratch databases, and run one statement or read one value, each over a fresh
 * connection. upgrade prepends the type and URL options and calls the upgrader's main in-process,
 * and an After hook resets the upgrader between tests.
 */
package com.obvatro.dbupdater;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;

/**
 * The MariaDB server the tests use: system properties db.host, db.port, db.user and db.password.
 */
public abstract class MySQLTestSupport {

    static final String HOST = System.getProperty("db.host", "localhost");
    static final String PORT = System.getProperty("db.port", "3306");
    static final String USER = System.getProperty("db.user", "dbupdater");
    static final String PASSWORD = System.getProperty("db.password", "dbupdater");

    /**
     * The password is left out here so a caller can supply it another way, as the stdin test does.
     */
    static String urlWithoutPassword(String database) {
        return "jdbc:mysql://" + HOST + ":" + PORT + "/" + database + "?user=" + USER;
    }

    static String url(String database) {
        return urlWithoutPassword(database) + "&password=" + PASSWORD;
    }

    static void recreate(String database) throws Exception {
        // An empty database name gives a URL with no schema, so the drop and create work even when
        // the target database does not exist yet.
        execute("", "drop database if exists " + database);
        execute("", "create database " + database);
    }

    static void execute(String database, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url(database)); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    static String query(String database, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url(database)); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            // Only the first column of the first row is read, and null is returned when there are
            // no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * The branch is appended to the table name, so "" reads database_version and "b1" reads
     * database_versionb1. group_concat gives an ascending comma list such as 2,3, or null when the
     * table is empty.
     */
    static String versions(String database, String branch) throws Exception {
        return query(database, "select group_concat(version order by version) from database_version" + branch);
    }

    static boolean tableExists(String database, String table) throws Exception {
        return "1".equals(query(database, "select count(*) from information_schema.tables where table_schema='"
                + database + "' and table_name='" + table + "'"));
    }

    static void upgrade(String database, String... args) throws Exception {
        // The first four slots hold -t mysql -j url, and the caller's arguments follow. For
        // example, {-v, 3} becomes {-t, mysql, -j, url, -v, 3}.
        String[] all = new String[args.length + 4];
        all[0] = "-t";
        all[1] = "mysql";
        all[2] = "-j";
        all[3] = url(database);
        System.arraycopy(args, 0, all, 4, args.length);
        DBUpgrader.main(all);
    }

    @After
    public void releaseConnection() throws Exception {
        DBUpgrader.reset();
    }
}
