/*
 * Abstract base for cleaners that return one SQL statement unchanged, or empty when it should be
 * skipped, sharing case-insensitive patterns that subclasses use.
 */
package com.obvatro.dbupdater.ifaces;

import java.util.regex.Pattern;

public abstract class ISQLCleaner {

    protected static final String CREATE_TABLE = "^Create(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)?(\\()";
    protected static final Pattern PATTERN_CREATE_TABLE = Pattern.compile(CREATE_TABLE, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the index name and group 2 the table, ending before whitespace, a semicolon or a
     * parenthesis.
     */
    protected static final String CREATE_INDEX = "^Create(?:\\s*)(?:unique)?(?:\\s*)index(?:\\s*)(\\S*)(?:\\s*)on(?:\\s*)([^\\s;(]*)";
    protected static final Pattern PATTERN_CREATE_INDEX = Pattern.compile(CREATE_INDEX, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Process a single unterminated sql statement to ignore if statement already executed in DB 
     */
    public abstract String cleanStatement(String sqlString) throws Exception;
}
