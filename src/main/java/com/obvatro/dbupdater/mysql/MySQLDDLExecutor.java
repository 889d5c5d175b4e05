/*
 * MySQL implementation of the DDL abstraction. Existence checks query INFORMATION_SCHEMA for the
 * current database() with case-insensitive name comparison, and the add/drop methods check first
 * and issue ALTER or DROP only when needed. Every query goes through the SQL executor of the
 * DBUpgrader singleton. Names may arrive in backtick quotes, which cleanQuotes strips before
 * binding. Type and sequence checks always return false.
 */
package com.obvatro.dbupdater.mysql;

import com.obvatro.dbupdater.DBUpgrader;
import com.obvatro.dbupdater.SQLExecutor;
import com.obvatro.dbupdater.ifaces.IDDLExecutor;

import java.text.MessageFormat;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class MySQLDDLExecutor implements IDDLExecutor {

	/**
	 * Returns the owning TABLE_NAME rather than a count, so the two-argument indexExists can
	 * compare it with the expected table.
	 */
	private static final String INDEX_EXISTS_SQL = "select TABLE_NAME from INFORMATION_SCHEMA.STATISTICS x where x.TABLE_SCHEMA=database() and upper(x.INDEX_NAME)=upper(?)";
	private static final String CONSTRAINTS_EXISTS_SQL = "select TABLE_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS x where x.TABLE_SCHEMA=database() and upper(x.CONSTRAINT_NAME)=upper(?)";
	private static final String VIEW_EXISTS_SQL = "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES where table_schema=database() and table_type='VIEW' and upper(table_name) = upper(?)";
	/**
	 * Filtering on 'BASE TABLE' keeps views out, so a view with the same name does not count as a
	 * table.
	 */
	private static final String TABLE_EXISTS_SQL = "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES where table_schema=database() and table_type='BASE TABLE' and upper(table_name) = upper(?) ";
	private static final String FIELD_EXISTS_SQL = "select count(*) from INFORMATION_SCHEMA.COLUMNS c where c.TABLE_SCHEMA=database() and upper(c.TABLE_NAME) = upper(?) and upper(c.COLUMN_NAME) = upper(?)";
	private static final String TRIGGER_EXISTS_SQL = "select count(*) from INFORMATION_SCHEMA.triggers c where c.TRIGGER_SCHEMA=database() and upper(c.trigger_NAME) = upper(?) ";

	/**
	 * A leading backtick is taken to pair with a trailing one, and both are cut: `orders` becomes
	 * orders. Unquoted names pass through unchanged; a null name throws NullPointerException.
	 */
	private static String cleanQuotes(String mysqlstr) {
		if (mysqlstr.startsWith("`"))
			return mysqlstr.substring(1,mysqlstr.length()-1);
		return mysqlstr;
	}

	@Override
	public boolean columnExists(String tableName, String fieldName) throws Exception {
			return DBUpgrader
						.instance()
						.getSqlExecutor()
						.getIntValue(
								FIELD_EXISTS_SQL,
								new Object[] { cleanQuotes(tableName),
										cleanQuotes(fieldName) }) > 0;
	}

	private static final String ADD_COL_SQL = "ALTER TABLE {0} add {1} {2}";

/**
 * Placeholder {3} repeats the column definition because MODIFY must restate it; {2} is the
 * comment, placed between doubled quotes that MessageFormat renders as single quotes.
 */
private static final String ADD_COMMENT_SQL = "ALTER TABLE {0} modify {1} {3} COMMENT ''{2}''";

	@Override
	public void addColumn(String tableName, String fieldName,
			String properties, String fieldComments) throws Exception {
		if(!columnExists(tableName, fieldName)){
			String sql= MessageFormat.format(ADD_COL_SQL, tableName,fieldName,properties);
			DBUpgrader.instance().getSqlExecutor().executeSQL(sql);
			if(StringUtils.isNotBlank(fieldComments)){
				// Single quotes in the comment are doubled so the SQL literal stays intact, e.g.
				// it's becomes it''s. Table and column names are inserted as given, without quote
				// stripping.
				String commentString = MessageFormat.format(ADD_COMMENT_SQL, tableName,fieldName,fieldComments.replace("'", "''"),properties);
				DBUpgrader.instance().getSqlExecutor().executeSQL(commentString);
			}
		
		}
	}

	private static final String DROP_COL_SQL = "ALTER TABLE {0} drop column {1} ";

	@Override
	public void dropColumn(String tableName, String fieldName) throws Exception {
		if(columnExists(tableName, fieldName)){
			String sql=MessageFormat.format(DROP_COL_SQL, tableName,fieldName);
			DBUpgrader.instance().getSqlExecutor().executeSQL(sql);
		}
	}

	@Override
	public boolean tableExists(String tableName) throws Exception {
		SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(TABLE_EXISTS_SQL, cleanQuotes(tableName)) > 0;
	}
/**
 * The name is unquoted first and the pattern re-wraps it in backticks, so `orders` and orders both
 * yield DROP TABLE if exists `orders`.
 */
private static final String DROP_TABLE_SQL="DROP TABLE if exists `{0}`";
	@Override
	public void dropTableIfExists(String tableName) throws Exception {
		if(tableExists(tableName)){
			DBUpgrader.instance().getSqlExecutor().executeSQL(MessageFormat.format(DROP_TABLE_SQL, cleanQuotes(tableName)));
		}
	}

	@Override
	public void dropTypeIfExists(String typeName) throws Exception {

	}

	@Override
	public boolean programExists(String pname, String ptype) throws Exception {
		throw new NotImplementedException(
				"no need to call program exits, call DROP PROCEDURE|FUNCTION IF EXISTS XX ");
	}

	@Override
	public void dropProcedureIfExists(String... procs) throws Exception {
		throw new NotImplementedException(
				"no need to call program exits, call DROP PROCEDURE|FUNCTION IF EXISTS XX ");
	}

	@Override
	public boolean constraintExists(String tablename, String constraintName)
			throws Exception {
		// The lookup is by constraint name across the whole schema. A blank result means no such
		// constraint; a match on another table fails Validate.isTrue with IllegalArgumentException
		// instead of returning false.
		String constraintTable = DBUpgrader
				.instance()
				.getSqlExecutor()
				.getStringValue(CONSTRAINTS_EXISTS_SQL,
						cleanQuotes(constraintName).toUpperCase());
		if (StringUtils.isBlank(constraintTable))
			return false;
		Validate.isTrue(
				constraintTable.equalsIgnoreCase(cleanQuotes(tablename)),
				MessageFormat
						.format("Constraint Exists but belongs to wrong table: Should be on \"{0}\" but found on table: \"{1}\"",
								tablename, constraintTable));
		return true;
	}

	@Override
	public void dropFunctionIfExists(String... funcs) throws Exception {
		for (String func : funcs) {
			// Relies on MySQL's IF EXISTS, so absent functions raise no error; each name is
			// appended raw, one statement per name.
			DBUpgrader.instance().getSqlExecutor().executeSQL("DROP FUNCTION IF EXISTS " + func);
		}
	}

	@Override
	public boolean indexExists(String tableName, String indexName)
			throws Exception {
		// As with constraints, the name is matched schema-wide, and a hit on another table throws
		// rather than returning false, so callers learn of a name clash.
		String indexTable = DBUpgrader.instance().getSqlExecutor()
				.getStringValue(INDEX_EXISTS_SQL, cleanQuotes(indexName).toUpperCase());
		if (StringUtils.isBlank(indexTable))
			return false;
		Validate.isTrue(
				indexTable.equalsIgnoreCase(cleanQuotes(tableName)),
				MessageFormat
						.format("Index Exists but belongs to wrong table: Should be on \"{0}\" but found on table: \"{1}\"",
								tableName, indexTable));
		return true;
	}

	@Override
	public boolean indexExists(String indexName) throws Exception {
		SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		// STATISTICS holds one row per indexed column, so a multi-column index gives several rows
		// and any count above zero means it is present.
		String sql = "select count(*) from INFORMATION_SCHEMA.STATISTICS x where x.TABLE_SCHEMA=database() and upper(x.INDEX_NAME)=upper(?)";
		return exec.getIntValue(sql, cleanQuotes(indexName)) > 0;

	}

	@Override
	public boolean viewExists(String viewName) throws Exception {
		SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(VIEW_EXISTS_SQL, cleanQuotes(viewName)) > 0;
	}

	@Override
	public boolean typeExists(String typeName) throws Exception {
		return false;
	}

	@Override
	public boolean triggerExists(String triggerName) throws Exception {
		SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(TRIGGER_EXISTS_SQL, cleanQuotes(triggerName)) > 0;
	}

	@Override
	public boolean sequenceExists(String seqName) throws Exception {
		return false;
	}

	@Override
	public void dropSequenceIfExists(String seqName) throws Exception {
	}

	@Override
	public void dropTriggerIfExists(String trgName) throws Exception {
		// The trigger name is appended as given, including any backticks, while the check uses the
		// unquoted form.
		if (triggerExists(trgName)) {
			DBUpgrader.instance().getSqlExecutor().executeSQL("DROP TRIGGER " + trgName);
		}
	}

}
