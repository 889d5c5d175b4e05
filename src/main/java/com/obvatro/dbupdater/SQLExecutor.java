/*
 * Wraps one JDBC connection, supplied at construction or replaced later by setConnection, and runs
 * statements, inserts and single-value queries on it. Parameters are bound by position through
 * fillStatement, which turns java.util.Date into Timestamp and binds nulls as VARCHAR. The methods
 * that return a value close their own statement and result set, while getResultSet leaves both
 * open for the caller to close. release rolls back uncommitted work and closes the connection.
 */
package com.obvatro.dbupdater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

public class SQLExecutor{
    
    protected static final Logger logger = Logger.getLogger(SQLExecutor.class.getName());
    
    private Connection connection = null;
    
    void setConnection(Connection connection) {
        this.connection = connection;
    }

    public SQLExecutor(Connection conn) {
        this.connection = conn;
    }
    
    public void release() throws Exception {
        boolean isopen = connection != null && !connection.isClosed();
        if (isopen) {
            // Rolls back with a ROLLBACK call and, when auto-commit is off, again through the JDBC
            // API before closing, so uncommitted work is discarded on release.
            connection.prepareCall("ROLLBACK").execute();
            if (!connection.isClosed() && !connection.getAutoCommit()) {
                connection.rollback();
            }
            
            DbUtils.closeQuietly(this.connection);
        }
    }

    public Connection getConnection() throws Exception {
    	return connection;
    }
    
    public boolean needsRefreshedConnection() throws Exception {
    	// True only for a connection that exists and has been closed; a null connection reports
    	// false.
    	return connection != null && connection.isClosed();
    }
    
    public String executeInsertAndGetGeneratedKeys(String sSql,Object... params) throws Exception{
        PreparedStatement stmt = null;  
        ResultSet rs = null;
        try{
        	stmt = getConnection().prepareStatement(sSql, Statement.RETURN_GENERATED_KEYS);
        	fillStatement(stmt, params);
        	stmt.executeUpdate();
        	rs = stmt.getGeneratedKeys();
        	// Reads the first column of the first generated-key row as text; DbVersionProvider
        	// stores this value as the status row key.
        	rs.next();
        	return rs.getString(1);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }
    }
    
    
    public  void executeSQL(String sSql,Object... params) throws Exception {
        
        // Blank SQL is ignored, so empty pieces of a split script do nothing.
        if (StringUtils.isBlank(sSql)) {
            return;
        }
    	
        Statement stmt = null;
        try {
        	// Without parameters the SQL runs as a plain Statement, so any ? placeholders stay
        	// unbound; with parameters it is prepared and run as an update.
        	if (params==null || params.length==0){
        	    stmt = getConnection().createStatement();
        	    stmt.execute(sSql);
        	}else{
        	    stmt = getConnection().prepareStatement(sSql);
        	    fillStatement( (PreparedStatement) stmt, params);
        	    ((PreparedStatement) stmt).executeUpdate();
        	}

        } finally {
            DbUtils.closeQuietly(stmt);
        }
            
    }
    
    
    public static void fillStatement(PreparedStatement stmt, Object... params) throws SQLException{
        // JDBC positions start at 1, so params[0] binds to position 1.
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                if (params[i] instanceof Date) {
                    stmt.setObject(i + 1, new Timestamp(((Date) params[i]).getTime()));
                } else {
                    stmt.setObject(i + 1, params[i]);
                }
            } else {
                stmt.setNull(i + 1, java.sql.Types.VARCHAR);
            }
        }
    }
    
    
    public  String getStringValue(String sSql,Object... params) throws Exception {
        ResultSet rs = null;
        try {
            rs = getResultSet(sSql,params);
            // An empty result gives null rather than an exception.
            if (!rs.next()) return null;
            return rs.getString(1);
        } finally {
            if (rs != null) DbUtils.closeQuietly(rs.getStatement());
            DbUtils.closeQuietly(rs);
        }
    }

    public  int getIntValue(String sSql,Object... params) throws Exception{
        int ret = 0;
        ResultSet rs = null;
        try {
            rs = getResultSet(sSql,params);
            // No row, a null value or non-numeric text all yield 0; e.g. "12" gives 12 and "abc"
            // gives 0.
            if (rs.next()) {
                try {
                    ret = Integer.parseInt(rs.getString(1));
                } catch (NumberFormatException e) {
                    ret = 0;
                }
            }
        } finally {
            if (rs != null) DbUtils.closeQuietly(rs.getStatement());
            DbUtils.closeQuietly(rs);
        }
        return ret;
    }

    public  ResultSet getResultSet(String sSql,Object... params) throws Exception{
        
        PreparedStatement stmt = getConnection().prepareStatement(sSql);
        // A null params array skips binding entirely; an empty one binds nothing.
        if(params != null){
            fillStatement(stmt, params);
        }
        return stmt.executeQuery();
        
    }    
    
}
