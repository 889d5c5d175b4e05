package com.obvatro.dbupdater.ifaces;

import com.obvatro.dbupdater.CurrentUpgradeProcess;
import com.obvatro.dbupdater.DbVersionProvider;

/**
 * Interface to provide version information for a DB
 */
public interface IDbVersionProvider {

    /**
     * Lock version table (for update) and verify if already upgraded to given version
     * 
     * @param version
     *            Version to be verified
     * @return
     * @throws Exception
     */
    IDbVersionProvider lockVersionTable(int version) throws Exception;

    /**
     * Get current schema version registered in DB
     * 
     * @return
     * @throws Exception
     */
    Integer getDatabaseVersion() throws Exception;

    /**
     * Releases current DB transaction and locks.
     * 
     * @return
     * @throws Exception
     */
    IDbVersionProvider releaseVersionTable() throws Exception;

    /**
     * Update DB schema version to given one.
     * 
     * @param newVersionCode
     *            Version
     * @return
     * @throws Exception
     */
    IDbVersionProvider incrementVersion(int newVersionCode) throws Exception;

    /**
     * Returns name of the table where version information stored.
     * 
     * @return
     */
    String getVersionTableName();

    /**
     * Checks if an upgrade process started and in progress already. 
     * @return
     * @throws Exception
     */
    boolean isOtherUpgradeInProgress() throws Exception;

    /**
     * Returns currently active update process if there is one.
     * 
     * @return
     * @throws Exception
     */
    CurrentUpgradeProcess getCurrentUpdateProcess() throws Exception;

    /**
     * Gets Version branch name which is used to only upgrade specific versions matching this name 
     * @return
     */
    String getVersionBranchName();

    /**
     * Sets Version branch name which is used to only upgrade specific versions matching this name 
     * @return
     */
    DbVersionProvider setVersionBranchName(String versionBranch);
    
    /**
     * Gets DB status table name where status of applied versions recorded.
     * @return
     */
    String getDBUpgradeStatusTableName();
}
