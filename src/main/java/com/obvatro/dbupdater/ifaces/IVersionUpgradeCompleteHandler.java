package com.obvatro.dbupdater.ifaces;

/**
 * Handler interface that should be called by the schema updater after processing each upgrade files successfully.
 *
 */
public interface IVersionUpgradeCompleteHandler {
    /**
     * Is called by the schema updater after processing ALL statements for a version successfully
     * @param versionCode
     * @throws Exception
     */
  void updateCompletedToVersion(int versionCode) throws Exception;
}
