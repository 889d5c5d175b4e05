package com.obvatro.dbupdater.ifaces;

import java.io.IOException;
import java.util.List;

/**
 * Provider type which returns the list of sql statements for a schema updater to execute upgrades
 */
public interface IStatementsProvider {
    /**
     * Return list of Database statements to upgrade from current version 
     * @param scriptFileName Classpath resource of the SQL file to read
     * @return
     * @throws IOException
     */
  List<String> getStatements(String scriptFileName) throws IOException;
}
