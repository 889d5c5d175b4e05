package com.obvatro.dbupdater.ifaces;

/**
 * Interface a abstraction that provides raw statement execution for upgrades.
 */
public interface IFileStatementsExecutor {
    /**
     * Execute a file (for upgrades) containing database statements
     * @param fileName
     * @throws Exception
     */
    void executeFileStatements(String fileName) throws Exception;

    /**
     * Gets current statement handler
     * @return
     */
    IStatementHandler getStatementHandler();

    /**
     * Sets an user defined statement handler which is to handle and to modify(optionally) statements during execution. Set to null to disable.
     * @param statementHandler
     */
    void setStatementHandler(IStatementHandler statementHandler);
}
