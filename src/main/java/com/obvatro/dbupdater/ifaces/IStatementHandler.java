package com.obvatro.dbupdater.ifaces;

/**
 * Interface provides an abstraction to pre-process database statements that is being executed by SQLExecuture instances 
 *
 */
public interface IStatementHandler {
    /**
     * Handle a Database statement before it is being executed.You can alter the statement or leave it unchanged
     * @param statement
     */
 void handleStatement(StringBuilder statement);
}
