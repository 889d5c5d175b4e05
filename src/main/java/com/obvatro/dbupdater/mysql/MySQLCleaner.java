/*
 * Makes MySQL upgrade statements rerunnable. cleanStatement strips block comments, then matches
 * the statement against create-table, create-index, drop-index, drop-column, add-constraint and
 * add-column patterns. For each match it asks the DDL executor held by the DBUpgrader singleton
 * whether the target already exists or is already gone. A statement whose effect is already in
 * place comes back as an empty string; otherwise the comment-free text is returned for execution.
 */
package com.obvatro.dbupdater.mysql;

import com.obvatro.dbupdater.DBUpgrader;
import com.obvatro.dbupdater.ifaces.IDDLExecutor;
import com.obvatro.dbupdater.ifaces.ISQLCleaner;

import java.text.MessageFormat;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class MySQLCleaner extends ISQLCleaner {

	private static final Logger LOGGER = Logger.getLogger(MySQLCleaner.class.getName());
	
	private static final String DROP_INDEX = "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)DROP(?:\\s*)index(?:\\s*)([^\\s;]*)";
	private static final Pattern PATTERN_DROP_INDEX = Pattern.compile(DROP_INDEX,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	private static final String DROP_COLUMN = "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)DROP(?:\\s*)COLUMN(?:\\s*)([^\\s;]*)";
	private static final Pattern PATTERN_DROP_COLUMN = Pattern.compile(DROP_COLUMN,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	private static final String ADD_CONSTRAINT = "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)add(?:\\s*)CONSTRAINT(?:\\s*)([^\\s;]*)";
	static final Pattern PATTERN_ADD_CONSTRAINT = Pattern.compile(ADD_CONSTRAINT,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	private static final String TABLE_ADD_COLUMN = "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)add(?:\\s*)?COLUMN(?:\\s*)(\\S*)(?:\\s*)";
	static final Pattern PATTERN_TABLE_ADD_COLUMN = Pattern.compile(TABLE_ADD_COLUMN,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_COMMENT = Pattern.compile("\\/\\*.*?\\*\\/",Pattern.DOTALL);
	

	@Override
	public String cleanStatement(String sqlString) throws Exception {
		IDDLExecutor oddl = DBUpgrader.instance().getDDLExecutor();
		// Remove block comments.
		Validate.notNull(sqlString, "sqlString parameter cannot be null");
		String finalSql = PATTERN_COMMENT.matcher(sqlString.trim()).replaceAll("").trim();
		if (StringUtils.isBlank(sqlString))
			return "";
		// Checks run in a fixed order, and each one that finds the work done returns early; a
		// statement matching none falls through unchanged. Patterns are anchored with ^, so only a
		// statement starting with the keyword matches, e.g. CREATE TABLE orders ( gives table
		// orders.
		Matcher createTableMatcher = PATTERN_CREATE_TABLE.matcher(finalSql);
		if (createTableMatcher.find()) {
			String tableName = createTableMatcher.group(1);
			if (oddl.tableExists(tableName)) {
				// The skip message is suppressed while DBUpgrader reports it is preparing.
				if (!DBUpgrader.instance().isPreparing())
					LOGGER.info(MessageFormat.format("--> Table \"{0}\" already exists,create table skipped!",
							tableName));
				return "";
			}
		}
		Matcher createIndexMatcher = PATTERN_CREATE_INDEX.matcher(finalSql);
		if (createIndexMatcher.find()) {
			String tableName = createIndexMatcher.group(2);
			String indexName = createIndexMatcher.group(1);
			// The two-argument indexExists also throws through the executor's validation if the
			// index name is found on a different table.
			if (oddl.indexExists(tableName,indexName)) {
				LOGGER.info(MessageFormat.format("--> INDEX \"{0}.{1}\" exists, create index skipped !", tableName,indexName));
				return "";
			}
		}
		
		Matcher dropIndexMatcher = PATTERN_DROP_INDEX.matcher(finalSql);
		// Drop index is skipped only when the name is found nowhere in the schema, whatever table
		// it is on.
		if (dropIndexMatcher.find()) {
				String indexName = dropIndexMatcher.group(2);
				if (!oddl.indexExists(indexName)) {
					LOGGER.info(MessageFormat.format("--> INDEX \"{0}\" does not exist, drop index skipped !", indexName));
					return "";
				}
		}
		Matcher dropColMatcher = PATTERN_DROP_COLUMN.matcher(finalSql);
		// Skipped when the column is already absent.
		if (dropColMatcher.find()) {
			String tableName= dropColMatcher.group(1);
			String colName = dropColMatcher.group(2);
			if(!oddl.columnExists(tableName, colName)){
				LOGGER.info(MessageFormat.format("--> COLUMN \"{0}.{1}\" already exists, will skip drop !", tableName,colName));
				return "";
			}
		}
		Matcher addConstr = PATTERN_ADD_CONSTRAINT.matcher(finalSql);
		if (addConstr.find()) {
			String tableName= addConstr.group(1);
			String constraintName = addConstr.group(2);
			if(oddl.constraintExists(tableName, constraintName)){
				LOGGER.info(MessageFormat.format("--> constraint \"{0}.{1}\" already exists, alter table add column skipped !", tableName,constraintName));
				return "";
			}
		}
		
		Matcher addCol = PATTERN_TABLE_ADD_COLUMN.matcher(finalSql);
		if (addCol.find()) {
			String tableName= addCol.group(1);
			String colName = addCol.group(2);
			if(oddl.columnExists(tableName, colName)){
				LOGGER.info(MessageFormat.format("--> column \"{0}.{1}\" already exists, alter table add column skipped !", tableName,colName));
				return "";
			}
		}
		
		return finalSql;
	}

}
