/*
 * Tracks the schema version and an upgrade lock in tables named by a fixed prefix plus the version
 * branch name, running all SQL through the DBUpgrader singleton's SQL executor. lockVersionTable
 * inserts a status row with no end time and commits it, keeping the row's generated key in this
 * instance; releaseVersionTable later stamps that row's end time by the key, so both must be
 * called on the same object. A status row whose upgrade_end is null marks an upgrade in progress,
 * which getCurrentUpdateProcess and isOtherUpgradeInProgress detect. incrementVersion adds a new
 * version row rather than updating one.
 */
package com.obvatro.dbupdater;

import com.obvatro.dbupdater.ifaces.IDbVersionProvider;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

public class DbVersionProvider implements IDbVersionProvider {

    private static final Logger LOGGER = Logger.getLogger(DbVersionProvider.class.getName());

    private static final String TABLE_NAME_DATABASE_UPGRADE_STATUS = "database_upgrade_status";
    private static final String TABLE_NAME_VERSION_PREFIX = "database_version";

    /**
     * The branch suffix is appended to this text at call time, so with branch "_b" the query reads
     * database_version_b.
     */
    private static final String SELECT_VERSION_FROM_DATABASE = "select max(version) from " + TABLE_NAME_VERSION_PREFIX;
    
    /**
     * {0} is filled with the status table name before use; the four placeholders take start time,
     * host, thread name and target version, while upgrade_end stays null until release.
     */
    private static final String INSERT_INTO_DATABASE_UPGRADE_STATUS =
             "insert into {0} (upgrade_start,upgrade_end,hostname,threadname,target_version)"
            + "values( ?, null, ?,?,?)"
            ;
    
    /**
     * Matches the row by rowid, using the generated key saved when the lock row was inserted.
     */
    private static final String UPDATE_DATABASE_UPGRADE_STATUS =
            "update {0} set upgrade_end=? where rowid=?";

    /**
     * Any row still lacking an end time counts as a running upgrade; for update also locks the
     * matching rows.
     */
    private static final String SELECT_UPGRADE_START = "select * from {0} where upgrade_end is null for update";
    
    // used to store row id
    private String statusKeyColumnValue;
    
    private String versionBranchName;

    @Override
    public String getVersionTableName() {
    	return TABLE_NAME_VERSION_PREFIX + getVersionBranchName();
    }
    
    @Override
    public String getDBUpgradeStatusTableName() {
    	return TABLE_NAME_DATABASE_UPGRADE_STATUS + getVersionBranchName();
    }
    @Override
	public String getVersionBranchName() {
		// A null branch becomes an empty string, so table names fall back to the bare prefixes.
		return StringUtils.defaultString(versionBranchName);
	}
    
    @Override
	public DbVersionProvider setVersionBranchName(String dbVersionTableNameSuffix) {
		this.versionBranchName = dbVersionTableNameSuffix;
		return this;
	}

    @Override
    public Integer getDatabaseVersion() throws Exception {
        int ret = DBUpgrader.instance().getSqlExecutor().getIntValue(SELECT_VERSION_FROM_DATABASE + getVersionBranchName());
        LOGGER.log(Level.FINE, MessageFormat.format("Retrieved value from database:{0}", ret));
        // getIntValue yields 0 when there is no row or the value is not an integer, such as the
        // null max of an empty table, and that case is reported as version 1.
        return ret == 0 ? 1 : ret;
    }

    /**
     * Lock database version table, so concurrent upgrades on the same table space in concurrent environment wont cause
     * conflict
     */
    @Override
    public IDbVersionProvider lockVersionTable(int toVersion) throws Exception {
        String hostName = InetAddress.getLocalHost().getHostName();
        String insertSql = MessageFormat.format(INSERT_INTO_DATABASE_UPGRADE_STATUS, getDBUpgradeStatusTableName());

        // The generated key is kept for releaseVersionTable; fillStatement binds the Date argument
        // as a timestamp.
        statusKeyColumnValue =  DBUpgrader.instance().getSqlExecutor().executeInsertAndGetGeneratedKeys(insertSql,new Date(),hostName,Thread.currentThread().getName(),toVersion);

        LOGGER.fine("Locked database version:" + getVersionTableName());

        // Commits at once so the lock row is visible to other sessions checking for a running
        // upgrade.
        DBUpgrader.instance().getSqlExecutor().executeSQL("COMMIT");
        
        return this;
    }

    @Override
    public IDbVersionProvider releaseVersionTable() throws Exception {

        String updateSql = MessageFormat.format(UPDATE_DATABASE_UPGRADE_STATUS, getDBUpgradeStatusTableName());
        // Sets the end time on the row inserted by lockVersionTable; without a prior lock the key
        // is null and no row matches.
        DBUpgrader.instance().getSqlExecutor().executeSQL(updateSql,new Date(),statusKeyColumnValue);
        LOGGER.fine("commited database version table freed:" + getVersionTableName());
        return this;
    }

    @Override
    public IDbVersionProvider incrementVersion(int currentVersion) throws Exception {
        // The new row carries currentVersion plus one, e.g. 4 becomes 5, which getDatabaseVersion
        // then sees through max(version).
        int dbversion = currentVersion + 1;
        DBUpgrader.instance().getSqlExecutor().executeSQL("INSERT INTO "+getVersionTableName()+" (version) VALUES (?)", dbversion);
        return this;
    }

    @Override
    public CurrentUpgradeProcess getCurrentUpdateProcess() throws Exception {
        CurrentUpgradeProcess ret = null;
        ResultSet rs = null;
        try {
        	String selSql = MessageFormat.format(SELECT_UPGRADE_START, getDBUpgradeStatusTableName());
            rs = DBUpgrader.instance().getSqlExecutor().getResultSet(selSql);
            // Only the first unfinished row is read; null is returned when none exists.
            if (rs.next()) {
                ret = new CurrentUpgradeProcess();
                ret.setHostname(rs.getString("HOSTNAME"));
                ret.setUpgradeStart(rs.getTimestamp("UPGRADE_START"));
            }
            return ret;
        } finally {
            // The statement is taken from the result set and closed too, since getResultSet
            // creates one per call and returns only the set.
            if (rs != null) DbUtils.closeQuietly(rs.getStatement());
            DbUtils.closeQuietly(rs);
        }
    }

    @Override
    public boolean isOtherUpgradeInProgress() throws Exception {
        return  getCurrentUpdateProcess() != null;
    }

    
}
