/*
 * Checks and changes an Oracle schema through the current user's data dictionary views, so that
 * upgrade steps add or drop tables, columns, types, procedures, functions, sequences and triggers
 * only when needed. Every method fetches the SQL executor from the DBUpgrader singleton at call
 * time, and the class keeps no state beyond constant SQL text. Existence checks count or look up
 * matching dictionary rows with bind parameters. Each add and drop method calls the matching check
 * first, then runs DDL whose object names are pasted unquoted into the statement text.
 */
package com.obvatro.dbupdater.oracle;

import com.obvatro.dbupdater.DBUpgrader;
import com.obvatro.dbupdater.SQLExecutor;
import com.obvatro.dbupdater.ifaces.IDDLExecutor;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class OracleDDLExecutor implements IDDLExecutor {
	/**
	 * Both sides of each name comparison go through upper() or lower(), so a check for "orders"
	 * finds the table ORDERS.
	 */
	private static final String TYPE_EXISTS_SQL = "select count(*) from user_types c where upper(c.type_NAME) = upper(?)";
	private static final String VIEW_EXISTS_SQL = "select count(*) from user_views c where upper(c.view_NAME) = upper(?) ";
	private static final String TABLE_EXISTS_SQL = "select count(*) from user_tables c where upper(c.TABLE_NAME) = upper(?) ";
	private static final String FIELD_EXISTS_SQL ="select count(*) from user_tab_columns c where upper(c.TABLE_NAME) = upper(?) and lower(c.COLUMN_NAME) = lower(?)";
	/**
	 * OBJECT_TYPE is compared exactly, which is why the drop methods below pass the upper-case
	 * literals "PROCEDURE" and "FUNCTION".
	 */
	private static final String PROGRAM_EXISTS_SQL = "select count(*) from user_procedures c where upper(c.OBJECT_NAME) = upper(?) and OBJECT_TYPE = ?";
	private static final String TRIGGER_EXISTS_SQL = "select count(*) from user_triggers c where upper(c.trigger_NAME) = upper(?) ";
	private static final String SEQUENCE_EXISTS_SQL = "select count(*) from user_sequences e where upper(e.sequence_name) = upper(?) ";
	private static final String ADD_COL_SQL = "ALTER TABLE {0} add {1} {2}";
	/**
	 * In a MessageFormat pattern a doubled single quote yields one literal quote, so the output
	 * wraps the text in quotes, e.g. is 'Order id'.
	 */
	private static final String ADD_COMMENT_SQL = "COMMENT ON column {0}.{1}  is ''{2}''";
	private static final String DROP_COL_SQL = "ALTER TABLE {0} drop column {1} ";
	/**
	 * Cascade constraints also drops foreign keys in other tables that reference this one, so the
	 * drop does not fail on them.
	 */
	private static final String DROP_TABLE_SQL = "DROP TABLE {0} cascade constraints";
	private static final String DROP_TYPE_SQL = "DROP TYPE {0}";
	private static final String DROP_PROC_SQL = "DROP PROCEDURE {0}";
	private static final String DROP_FUNC_SQL = "DROP FUNCTION {0}";

	@Override
	public boolean columnExists(String tableName, String fieldName) throws Exception {
		// Arguments bind to the two placeholders in order: table name first, then column name.
		return DBUpgrader.instance().getSqlExecutor().getIntValue(
				FIELD_EXISTS_SQL,
				tableName, fieldName) > 0;
	}

	@Override
	public void addColumn(String tableName, String fieldName, String properties, String fieldComments)
			throws Exception {
		// An existing column is left alone, so rerunning an upgrade is harmless; its comment is
		// then not updated either.
		if (!columnExists(tableName, fieldName)) {
			// The properties text is inserted verbatim after the name, e.g. "NUMBER(10) not null"
			// gives ALTER TABLE ORDERS add QTY NUMBER(10) not null.
			String sql = MessageFormat.format(ADD_COL_SQL, tableName, fieldName, properties);
			DBUpgrader.instance().getSqlExecutor().executeSQL(sql);
			// A null or whitespace-only comment skips the COMMENT statement.
			if (StringUtils.isNotBlank(fieldComments)) {
				// single quotes in the comment text are doubled for the SQL string literal
				String commentString = MessageFormat.format(ADD_COMMENT_SQL, tableName, fieldName,
						fieldComments.replace("'", "''"));
				DBUpgrader.instance().getSqlExecutor().executeSQL(commentString);
			}
		}
	}

	@Override
	public void dropColumn(String tableName, String fieldName) throws Exception {
		if (columnExists(tableName, fieldName)) {
			String sql = MessageFormat.format(DROP_COL_SQL, tableName, fieldName);
			DBUpgrader.instance().getSqlExecutor().executeSQL(sql);
		}
	}

	@Override
	public boolean tableExists(String tableName) throws Exception {
    SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(
				TABLE_EXISTS_SQL,
				tableName) > 0;
	}

	@Override
	public void dropTableIfExists(String tableName) throws Exception {
		if (tableExists(tableName))
			DBUpgrader.instance().getSqlExecutor()
					.executeSQL(MessageFormat.format(DROP_TABLE_SQL, tableName));
	}

	@Override
	public boolean typeExists(String typeName) throws Exception {
    SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(
				TYPE_EXISTS_SQL,
				typeName) > 0;
	}

	@Override
	public void dropTypeIfExists(String typeName) throws Exception {
		if (typeExists(typeName))
			DBUpgrader.instance().getSqlExecutor().executeSQL(MessageFormat.format(DROP_TYPE_SQL, typeName));
	}

	@Override
	public boolean programExists(String pname, String ptype) throws Exception {
    return DBUpgrader.instance().getSqlExecutor().getIntValue(PROGRAM_EXISTS_SQL, pname, ptype) > 0;
	}

	@Override
	public void dropProcedureIfExists(String...procs) throws Exception {
		// Each name is checked on its own, so missing ones are skipped without error; an empty
		// argument list does nothing.
		for (String proc : procs) {
			if (programExists(proc, "PROCEDURE"))
				DBUpgrader.instance().getSqlExecutor()
						.executeSQL(MessageFormat.format(DROP_PROC_SQL, proc));
		}
	}

	@Override
	public void dropFunctionIfExists(String...funcs) throws Exception {
		for (String func : funcs) {
			if (programExists(func, "FUNCTION"))
				DBUpgrader.instance().getSqlExecutor()
						.executeSQL(MessageFormat.format(DROP_FUNC_SQL, func));
		}
	}

	@Override
	public boolean indexExists(String tableName, String indexName) throws Exception {
		// The index name is upper-cased and compared exactly, matching how Oracle stores unquoted
		// identifiers.
		String indexTable = DBUpgrader.instance()
				.getSqlExecutor()
				.getStringValue("select TABLE_NAME from user_indexes x where x.INDEX_NAME=?", indexName.toUpperCase());
		// A blank result, meaning no such index, counts as absent.
		if (StringUtils.isBlank(indexTable))
			return false;
		// An index found on another table raises IllegalArgumentException instead of returning
		// false, stopping the upgrade rather than letting a create step run against a name already
		// taken.
		Validate.isTrue(indexTable.equalsIgnoreCase(tableName), MessageFormat.format(
				"Index Exists but belongs to wrong table: Should be on \"{0}\" but found on table: \"{1}\"",
				tableName, indexTable));
		return true;
	}

	@Override
	public boolean indexExists(String indexName) throws Exception {
		// Unlike the two-argument form, this counts the index whatever table it belongs to.
		int idxCount = DBUpgrader.instance()
				.getSqlExecutor()
				.getIntValue("select count(*) from user_indexes x where x.INDEX_NAME=?", indexName.toUpperCase());
		return idxCount > 0;
	}
	
	@Override
	public boolean viewExists(String viewName) throws Exception{
    SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(
				VIEW_EXISTS_SQL,
				viewName) > 0;
	}
	
	@Override
	public boolean constraintExists(String tablename, String constraintName) throws Exception{
		String constraintTable = DBUpgrader.instance()
				.getSqlExecutor()
				.getStringValue("select TABLE_NAME from user_constraints x where x.CONSTRAINT_NAME=?", constraintName.toUpperCase());
		// Same pattern as the index check: blank means absent, and a name owned by another table
		// throws.
		if (StringUtils.isBlank(constraintTable))
			return false;
		Validate.isTrue(constraintTable.equalsIgnoreCase(tablename), MessageFormat.format(
				"Constraint Exists but belongs to wrong table: Should be on \"{0}\" but found on table: \"{1}\"",
				tablename, constraintTable));
		return true;
	}
	
	@Override
	public boolean triggerExists(String triggerName) throws Exception{
		SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(
				TRIGGER_EXISTS_SQL,
				triggerName) > 0;
	}
	
	@Override
	public boolean sequenceExists(String seqName) throws Exception{
		SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();
		return exec.getIntValue(
				SEQUENCE_EXISTS_SQL,
				seqName) > 0;
		
	}
	
	@Override
	public void dropSequenceIfExists(String seqName) throws Exception{
		if (sequenceExists(seqName)){
      SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();		  
      // The name is concatenated directly into the statement rather than passed through
      // MessageFormat.
      exec.executeSQL("DROP sequence " + seqName);
		}
	}
	
	@Override
	public void dropTriggerIfExists(String trgName) throws Exception {
    if (triggerExists(trgName)){
      SQLExecutor exec = DBUpgrader.instance().getSqlExecutor();     
      exec.executeSQL("DROP TRIGGER " + trgName);
    }
	}
	
}
