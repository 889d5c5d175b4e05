package com.obvatro.dbupdater.ifaces;

/**
 * Abstraction to run DDL related operations like add/delete/check columns, add/drop tables
 *
 */
public interface IDDLExecutor {
	/**
	 * Adds a column to given table as in dropColumn.
	 * @param tableName Table name
	 * @param fieldName Field name
	 * @param fieldProperties Any properties associated with column like data type,default values etc.
	 * @param fieldComment Comments that will be added to the column if DBMS supports (pass Blank if not supported)
	 * @throws Exception
	 */
	void addColumn(String tableName, String fieldName, String fieldProperties,String fieldComment) throws Exception;
    /**
     * Drops a column from given table,silently ignored if column doesn't exist.
     * @param tableName Table name
     * @param fieldName Field name
     * @throws Exception
     */
    void dropColumn(String tableName, String fieldName) throws Exception;
    /**
     * Checks if a column exists on the given table,
     * @param tableName
     * @param columnName
     * @return true if exists otherwise false
     */
   boolean columnExists(String tableName,String columnName) throws Exception;
   /**
    * Checks if given table exists
    * @param tableName Table name
    * @return
    * @throws Exception
    */
   boolean tableExists(String tableName) throws Exception;
   /**
    * Drops a table if it exist
    * @param tableName Table name
    * @throws Exception
    */
   void dropTableIfExists(String tableName) throws Exception;
   /**
    * Drops a type if it exists
    * @param typeName Type name
    * @throws Exception
    */
   void dropTypeIfExists(String typeName) throws Exception;
   /**
    * Checks if the PL/SQL construct (package,function,procedures) exists in the db
    * @param object PLSQL construct name
    * @param programType Construct type: FUNCTION|PACKAGE|PROCEDURE
    * @return true / false if the construct exists in the db
    * @throws Exception
    */
   boolean programExists(String object,String programType) throws Exception;
   /**
    * Drops database store procedures if the exists in the schema
    * @param procedureNames The list of procedures names separated by zero or more itemSeparator
    * @throws Exception
    */
   void dropProcedureIfExists(String... procedureNames) throws Exception;
/**
 * Checks if the given constraint exists on the given table.throws exception if constraint exists on another table.
 * @param tableName Table name
 * @param constraintName Constraint name
 * @return true if constraint exists on the table otherwise false.
 * @throws Exception
 */
   boolean constraintExists(String tableName,String constraintName) throws Exception;
   /**
    * Drops a DB function if it exists
    * @param funcNames Function name
    * @throws Exception
    */
   void dropFunctionIfExists(String... funcNames) throws Exception;
   /**
    * Checks if given index exists on the given table.throws exception if index exists on another table.
    * @param tableName Table name
    * @param indexName Index name
    * @return true if index exists on the given table,false otherwise.
    * @throws Exception
    */
 boolean indexExists(String tableName,String indexName) throws Exception;
 /**
  * Checks if DB index exists
  * @param indexName Index name
  * @return
  * @throws Exception
  */
 boolean indexExists(String indexName) throws Exception;
 /**
  * Checks if DB view exists
  * @param viewName View name
  * @return
  * @throws Exception
  */
 boolean viewExists(String viewName) throws Exception;
 /**
  * Checks if DB type (as in PL/SQL record types or packages) exists
  * @param typeName Package/types name
  * @return true if the type/package exists,otherwise false 
  * @throws Exception
  */
 boolean typeExists(String typeName) throws Exception;
 /**
  * Checks if DB Trigger exists
  * @param triggerName Trigger name
  * @return true if trigger exists otherwise false.
  * @throws Exception
  */
 boolean triggerExists(String triggerName) throws Exception;
 /**
  * Checks if DB Sequence exists. return false or throws exception if the DBMS 
  * doesn't have sequence functionality!
  * @param sequenceName Sequence name
  * @throws Exception
  */
 boolean sequenceExists(String sequenceName) throws Exception;
 /**
  * Drops a given sequence if exists
  * @param sequenceName Sequence name
  * @throws Exception
  */
 void dropSequenceIfExists(String sequenceName) throws Exception;
 
 /**
  * Drops a trigger if it exists; does nothing when the trigger is missing.
  */
 void dropTriggerIfExists(String triggerName) throws Exception;
}
