/*
 * Loads a script's statements from the DBUpgrader statements provider and runs each non-blank one
 * in order through the SQL executor. Each statement may first be rewritten by the optional
 * statement handler held in this instance, then passed through the SQL cleaner. The first failure
 * stops the run: it is logged with the file name, the message and the cleaned SQL flattened to one
 * line, then rethrown as a RuntimeException.
 */
package com.obvatro.dbupdater;

import com.obvatro.dbupdater.ifaces.IFileStatementsExecutor;
import com.obvatro.dbupdater.ifaces.IStatementHandler;

import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class FileStatementsExecutor implements IFileStatementsExecutor{
	
	/**
	 * Logs under the DBUpgrader class name, not this class's.
	 */
	private static final Logger LOGGER = Logger.getLogger(DBUpgrader.class.getName());
	
	private IStatementHandler statementHandler;
	
	private static final String EXECUTING_0 = "Executing: {0}";
	/**
	 * Arguments: {0} file name, {1} exception message, {2} SQL.
	 */
	private static final String ERROR_UPDATING_DATABASE =
	        "Error Updating database from file \"{0}\": ERROR SQL:**{2}** -- {1}";
	
	private static final String SPACE = " ";
	
	@Override
    public IStatementHandler getStatementHandler() {
		return statementHandler;
	}
	
	@Override
    public void setStatementHandler(IStatementHandler statementHandler) {
		this.statementHandler = statementHandler;
	}

	@Override
	public void executeFileStatements(String scriptFileName) throws Exception {
		
		List<String> sqlStatements = DBUpgrader.instance().getStatementsProvider().getStatements(scriptFileName);
		
		for (String sqlString : sqlStatements){
			if (!StringUtils.isBlank(sqlString)) {
				// Stays empty if the failure happens before cleaning, so the logged SQL is blank
				// in that case.
				String execSQL = "";
				try {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, MessageFormat.format(EXECUTING_0, sqlString));
					}
						
					String finalSql;
					if (getStatementHandler()!=null){
						StringBuilder stringBuilderSql = new StringBuilder(sqlString);
						getStatementHandler().handleStatement(stringBuilderSql);
						finalSql = stringBuilderSql.toString();
					}else{
						finalSql = sqlString;
					}
					
					execSQL = DBUpgrader.instance().getSqlCleaner().cleanStatement(finalSql);

					DBUpgrader.instance().getSqlExecutor().executeSQL(execSQL);
				} catch (Exception ex) {
				    // Line breaks become spaces so the logged error stays on one line; a null
				    // exception message is logged as empty text.
				    String errSql = execSQL.replace("\n", SPACE).replace("\r", SPACE);
				    String exceptionMsg = StringUtils.defaultString(ex.getMessage()).replace("\n", SPACE).replace("\r", SPACE);
					String errMsg = MessageFormat.format(ERROR_UPDATING_DATABASE, scriptFileName, exceptionMsg, errSql);
					LOGGER.severe(errMsg);
					throw new RuntimeException(errMsg, ex); // NOSONAR
				}
			}
		}
	}

}
