package com.obvatro.dbupdater.ifaces;

/**
 * Implementations create the shared procedures, types and functions that later upgrade statements
 * rely on.
 */
public interface IDBPreparer {
	/**
	 * Prepare current DB for upgrade. Should performs operations like creating common stored procedures,types,functions required for upgrades
	 * @throws Exception
	 */
	void prepareDB() throws Exception;
}
