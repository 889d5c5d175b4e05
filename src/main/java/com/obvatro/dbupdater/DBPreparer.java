/*
 * Runs the database preparer script through the shared file statements executor after installing a
 * handler that puts the version branch name into any statement containing {0}. The preparing flag
 * on the DBUpgrader singleton is set for the run and cleared in finally, even on failure. The
 * handler is removed afterwards only when execution succeeds, so after an exception it stays
 * installed on the shared executor.
 */
package com.obvatro.dbupdater;

import com.obvatro.dbupdater.ifaces.IDBPreparer;
import com.obvatro.dbupdater.ifaces.IFileStatementsExecutor;
import com.obvatro.dbupdater.ifaces.IStatementHandler;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class DBPreparer implements IDBPreparer {

	private static final Logger LOGGER = Logger.getLogger(DBPreparer.class
			.getName());
	
	@Override
	public void prepareDB() throws Exception {
		try{
			DBUpgrader.instance().setPreparing(true);
			
			IFileStatementsExecutor fileStatementsExecutor = DBUpgrader.instance().getFileStatementsExecutor();
			fileStatementsExecutor.setStatementHandler(new IStatementHandler() {
				
				@Override
				public void handleStatement(StringBuilder sql) {
					// Statements without the placeholder pass through untouched, so their quotes
					// are never doubled.
					if (sql.toString().contains("{0}")){
						String statement = sql.toString();
						
						// double single quotes so MessageFormat keeps them as literals
						String quotedStatement = statement.replace("'", "''");
						
						String finalStatement = MessageFormat.format(quotedStatement,DBUpgrader.instance().getVersionBranchName());
						// Overwrites the builder in place because the executor reads the result
						// back from the same StringBuilder; with branch "_b2", "create table t{0}"
						// becomes "create table t_b2".
						sql.replace(0, sql.length(),finalStatement);
					}
				}
			});
				
			
			fileStatementsExecutor.executeFileStatements(DBUpgrader.instance().getDatabasePreparerStatementsResource());
			
			fileStatementsExecutor.setStatementHandler(null);
			
		}finally{
			DBUpgrader.instance().setPreparing(false);
		}
	}


}
