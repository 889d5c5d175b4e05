package com.obvatro.dbupdater.ifaces;

import java.io.IOException;
import java.util.List;

/**
 * Provider type which returns the list of sql statements for a schema updater to execute upgrades
 */
public interface IStatementsProvider {
    /**
     * Return list of Database statements to upgrade from current version 
     * @param alternateConfig Any alternate configuration resources 
     * @return
     * @throws IOException
     */
  List<String> getStatements(String alternateConfig) throws IOException;
}
