package com.obvatro.dbupdater.oracle;

import com.obvatro.dbupdater.DBUpgrader;
import com.obvatro.dbupdater.ifaces.IDDLExecutor;
import com.obvatro.dbupdater.ifaces.ISQLCleaner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Oracle flavour of the statement cleaner. Each script statement loses its comment lines and
 * terminators. DDL whose effect is already present, or whose target is missing for drops, modifies
 * and renames, is replaced by an empty string, so a script can run again against a partly updated
 * schema.
 */
public class OracleSQLCleaner extends ISQLCleaner {

    private final static Logger LOGGER =
                Logger.getLogger(OracleSQLCleaner.class.getName());

    // ------------------------------------------------------------- Properties

    private static final String ADD_CONSTRAINT =
    "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)add(?:\\s*)Constraint(?:\\s*)(\\S*)(?:\\s*)";

    private static final String DROP_CONSTRAINT =
    "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)drop(?:\\s*)Constraint(?:\\s*)([^\\s;]*)";

    private static final String TABLE_RENAME_COLUMN =
    "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)rename(?:\\s*)column(?:\\s*)([^\\s;]*)";


    private static final String TABLE_DROP_COLUMN =
    "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)drop(?:\\s*)column(?:\\s*)([^\\s;]*)";

    /**
     * The add-column pattern alone requires a non-empty table name and whitespace before ADD. With
     * the looser form, "ALTER TABLE address MODIFY x" would match with an empty table name and
     * "ress" as the column, since "add" starts "address".
     */
    private static final String TABLE_ADD_COLUMN =
    "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S+)(?:\\s+)add(?:\\s*)([^\\s;]*)";

    /**
     * Matches only ALTER TABLE ... ENABLE or DISABLE; it is checked last, after every
     * existence-checked ALTER TABLE form.
     */
    private static final String ALTER_TABLE =
    "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)(disable|enable)";

    private static final String ALTER_TABLE_MODIFY =
    "^ALTER(?:\\s*)TABLE(?:\\s*)(\\S*)(?:\\s*)modify(?:\\s*)(\\S*)(?:\\s*)(?:\\s*)(\\S*)(?:\\s*)";

    private static final String CREATE_TYPE =
   "^Create(?:\\s*)TYPE(?:\\s*)(\\S*)(?:\\s*)AS(?:\\s*)OBJECT(?:\\s*)?(\\()";

    private static final String CREATE_VIEW =
    "^Create(?:\\s*)(?:or(?:\\s*)replace)?(?:(?:\\s*)force(?:\\s*))?(?:\\s*)view(?:\\s*)(\\S*)(?:\\s*)as(?:\\s*)([^\\s;]*)";
    
    private static final String DROP_PROCEDURE =
    "^DROP(?:\\s*)procedure(?:\\s*)([^\\s;]*)";

    private static final String DROP_INDEX =
    "^DROP(?:\\s*)index(?:\\s*)([^\\s;]*)";

    private static final String DROP_VIEW =
    "^DROP(?:\\s*)view(?:\\s*)([^\\s;]*)";

    private static final String DROP_TRIGGER =
    "^DROP(?:\\s*)trigger(?:\\s*)([^\\s;]*)";

    private static final String DROP_TABLE =
    "^DROP(?:\\s*)table(?:\\s*)([^\\s;]*)";

    private static final String DROP_TYPE =
    "^DROP(?:\\s*)type(?:\\s*)([^\\s;]*)";

    private static final String DROP_SEQUENCE =
    "^DROP(?:\\s*)sequence(?:\\s*)([^\\s;]*)";

    private static final String CREATE_SEQUENCE =
    "^create(?:\\s*)sequence(?:\\s*)([^\\s;]*)";

    /**
     * The DML and comment patterns end in ";$", so they only fire while the statement still ends
     * with a semicolon. DOTALL lets ".*?" span the line breaks of multi-line statements.
     */
    private static final String INSERT_INTO="^INSERT(?:\\s*)INTO(?:\\s*)(?:.*?);$";

    private static final String DELETE_FROM="^delete(?:\\s*)from(?:\\s*)(?:.*?);$";

    private static final String UPDATE_STMT="^UPDATE(?:.*?)set(?:.*?);$";

    private static final String COMMENT_STMT="^comment(?:.*?)on(?:.*?);$";

    private static final Pattern PATTERN_TABLE_DROP_COLUMN =
                                                        Pattern.compile(TABLE_DROP_COLUMN,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_TABLE_ADD_COLUMN  =
                                                        Pattern.compile(TABLE_ADD_COLUMN,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);


    private static final Pattern PATTERN_CREATE_VIEW =

      Pattern.compile(CREATE_VIEW,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_SEQUENCE =
      Pattern.compile(DROP_SEQUENCE,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_CREATE_SEQUENCE =
      Pattern.compile(CREATE_SEQUENCE,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_ALTER_TABLE_MODIFY =
      Pattern.compile(ALTER_TABLE_MODIFY,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_TABLE_RENAME_COLUMN =
      Pattern.compile(TABLE_RENAME_COLUMN,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_CREATE_TYPE =
      Pattern.compile(CREATE_TYPE,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_ADD_CONSTRAINT =
      Pattern.compile(ADD_CONSTRAINT,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_CONSTRAINT =
      Pattern.compile(DROP_CONSTRAINT,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_INDEX  =
      Pattern.compile(DROP_INDEX,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_PROCEDURE =
      Pattern.compile(DROP_PROCEDURE,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_VIEW =
      Pattern.compile(DROP_VIEW,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_TRIGGER =
      Pattern.compile(DROP_TRIGGER,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_TABLE =
      Pattern.compile(DROP_TABLE,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DROP_TYPE =
      Pattern.compile(DROP_TYPE,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_INSERT_INTO =Pattern.compile(INSERT_INTO,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_DELETE_FROM =Pattern.compile(DELETE_FROM,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_UPDATE_STMT =Pattern.compile(UPDATE_STMT,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_ALTER_TABLE =Pattern.compile(ALTER_TABLE,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final Pattern PATTERN_COMMENT =Pattern.compile(COMMENT_STMT,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

    private static final String CALL_PREFIX = "call ";
    private static final String SLASH = "/";
    private static final String COMMENT_MARKER = "--";
    protected static final String SEMICOLON = ";";

    /**
     * Trims first, then strips exactly one trailing semicolon, so "DROP TABLE t ;; " becomes "DROP
     * TABLE t ;". Text without a final semicolon comes back only trimmed.
     */
    private static String removeLastSemicolon(String finalSql) {
        finalSql=finalSql.trim();
        if(finalSql.endsWith(SEMICOLON)){
            int len = finalSql.length();
            return finalSql.substring(0,len-1);
        }
        else
            return finalSql;
    }

    /**
     * Perform mapping on an individual SQL statement.
     *
     * @param sqlString SQL statement to be mapped.
     * @return The transformed SQL statement.
     */
    @Override
    public String cleanStatement(String sqlString)
            throws Exception
    {
        IDDLExecutor oddl=DBUpgrader.instance().getDDLExecutor();

        Validate.notNull(sqlString);
        String finalSql = sqlString.trim();
        
        // A null fails at Validate above. Blank input returns here before
        // cleanStartAndEndComments, which needs at least one line.
        if(StringUtils.isBlank(sqlString))
            return "";

        //remove leading and trailing comments
        finalSql=cleanStartAndEndComments(finalSql).trim();

        // Only one trailing "/" is removed, and only when it is the very last character. "END;\n/"
        // becomes "END;\n", keeping the semicolon after END.
        if(finalSql.endsWith(SLASH))
            finalSql=finalSql.substring(0,finalSql.length()-1);
        
        // CALL statements skip every existence check and lose their final semicolon. The prefix
        // includes a space, so "call" followed by a newline or tab is not taken here.
        if(finalSql.toLowerCase().startsWith(CALL_PREFIX)){
            finalSql = removeLastSemicolon(finalSql);
            return finalSql;
        }
        // The first pattern that finds a match decides the outcome, so order matters. Add
        // constraint must stay ahead of add column, because "ALTER TABLE t ADD CONSTRAINT c" also
        // fits the add-column pattern with "CONSTRAINT" as the column name.
        Matcher createTableMatcher=PATTERN_CREATE_TABLE.matcher(finalSql);

        if(createTableMatcher.find()){
            String tableName=createTableMatcher.group(1);
            if(oddl.tableExists(tableName)){
                // While preparing, this skip is silent. Only create table and the two sequence
                // branches check isPreparing; the other skip messages always log.
                if(!DBUpgrader.instance().isPreparing())
                    LOGGER.info(MessageFormat.format("--> Table \"{0}\" already exists,create table skipped!",tableName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }

        }

        Matcher addConstrMatcher=PATTERN_ADD_CONSTRAINT.matcher(finalSql);
        if(addConstrMatcher.find()){
            String tableName=addConstrMatcher.group(1);
            String constrName=addConstrMatcher.group(2);
            if(oddl.constraintExists(tableName, constrName)){
                LOGGER.info(MessageFormat.format("--> CONSTRAINT \"{0}.{1}\" already exists, create constraint skipped!",tableName,constrName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }
        }
        Matcher dropConstrMatcher=PATTERN_DROP_CONSTRAINT.matcher(finalSql);
        if(dropConstrMatcher.find()){
            String tableName=dropConstrMatcher.group(1);
            String constrName=dropConstrMatcher.group(2);
            if(!oddl.constraintExists(tableName, constrName)){
                LOGGER.info(MessageFormat.format("--> CONSTRAINT \"{0}.{1}\" does not exist, drop skipped !",tableName,constrName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }
        }

        Matcher addCol=PATTERN_TABLE_ADD_COLUMN.matcher(finalSql);
        if(addCol.find()){
            String tableName=addCol.group(1);
            String colName=addCol.group(2);
            if(oddl.columnExists(tableName, colName))
            {
                LOGGER.info(MessageFormat.format("--> column \"{0}.{1}\" already exists, alter table add column skipped !",tableName,colName));
                return "";
            }
            else{
                // The statement is still returned for execution after this message.
                LOGGER.severe("--> please use dbupdater.column_add to add columns to table!!!");
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }
        }

        Matcher dropCol=PATTERN_TABLE_DROP_COLUMN.matcher(finalSql);
        if(dropCol.find()){
            String tableName=dropCol.group(1);
            String colName=dropCol.group(2);
            if(!oddl.columnExists(tableName, colName)){
                LOGGER.info(MessageFormat.format("--> column \"{0}.{1}\" does not exist, alter table drop column skipped !",tableName,colName));

                return "";
            }
            else{
                LOGGER.severe("--> please use dbupdater.column_drop to drop columns from table!!!");
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }
        }

        Matcher modifyCol=PATTERN_ALTER_TABLE_MODIFY.matcher(finalSql);
        if(modifyCol.find()){
            String tableName=modifyCol.group(1);
            String colName=modifyCol.group(2);
            if(!oddl.columnExists(tableName, colName)){
                LOGGER.info(MessageFormat.format("--> column \"{0}.{1}\" does not exist, alter table modify skipped !",tableName,colName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }
        }

        Matcher renameColumn=PATTERN_TABLE_RENAME_COLUMN.matcher(finalSql);
        if(renameColumn.find()){
            String tableName=renameColumn.group(1);
            String colName=renameColumn.group(2);
            if(!oddl.columnExists(tableName, colName)){
               LOGGER.info(MessageFormat.format("--> column \"{0}.{1}\" does not exist, rename skipped !",tableName,colName));
               return "";
            }
            else{
               finalSql = removeLastSemicolon(finalSql);
               return finalSql;
            }
        }

        // Views get no existence check; the statement always passes through, minus its semicolon.
        Matcher createViewMatcher=PATTERN_CREATE_VIEW.matcher(finalSql);
        if(createViewMatcher.find()){
            finalSql = removeLastSemicolon(finalSql);
            return finalSql;
        }

        Matcher createIndexMatcher=PATTERN_CREATE_INDEX.matcher(finalSql);
        if(createIndexMatcher.find()){
            // Here group 1 is the index name and group 2 the table name, the reverse of the
            // two-group ALTER TABLE patterns.
            String tableName=createIndexMatcher.group(2);
            String indexName=createIndexMatcher.group(1);
            if(oddl.indexExists(tableName, indexName)){
                LOGGER.info(MessageFormat.format("--> INDEX \"{0}.{1}\" exists, create index skipped !",tableName,indexName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }

        }

        Matcher dropProc=PATTERN_DROP_PROCEDURE.matcher(finalSql);
        if(dropProc.find()){
            String procName=dropProc.group(1);
            if(!oddl.programExists(procName,"PROCEDURE")){
                LOGGER.info(MessageFormat.format("--> PROCEDURE \"{0}\" does not exist, drop skipped !",procName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }
        }
        

        Matcher dropIndexMatcher=PATTERN_DROP_INDEX.matcher(finalSql);
        if(dropIndexMatcher.find()){
            // The name stops before whitespace or a semicolon, so "DROP INDEX i;" checks "i", and
            // trailing clauses stay in the returned text.
            String indexName=dropIndexMatcher.group(1);

            // Dropping checks the index by name alone, while creating checks it against its table.
            if(!oddl.indexExists(indexName)){
                LOGGER.info(MessageFormat.format("--> INDEX \"{0}\" does not exist, drop index skipped !",indexName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }

        }

        Matcher dropSeq=PATTERN_DROP_SEQUENCE.matcher(finalSql);
        if(dropSeq.find()){
            String seqName=dropSeq.group(1);
            //check if the sequence exists in the schema
            //Skipping the drop if the sequence does not exists
            if(!oddl.sequenceExists(seqName)){
                if(!DBUpgrader.instance().isPreparing())
                    LOGGER.info(MessageFormat.format("--> sequence \"{0}\" does not exist, drop skipped !",seqName));
                return "";
            }
            else{
                //sequence exists, continue.. drop sequence
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }
        }

        Matcher createSeq=PATTERN_CREATE_SEQUENCE.matcher(finalSql);
        if(createSeq.find()){
            String seqName=createSeq.group(1);
            //check if the sequence exists in the schema
            //The sequence is skipped if it exists
            if(oddl.sequenceExists(seqName)){
                if(!DBUpgrader.instance().isPreparing())
                    LOGGER.info(MessageFormat.format("--> sequence \"{0}\" already exists, create skipped !"
                            ,seqName));
                return "";
            }
            else{
                //Sequence does not exists, continue with sequence creation.
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
           }
        }


        Matcher dropViewMatcher=PATTERN_DROP_VIEW.matcher(finalSql);
        if(dropViewMatcher.find()){
            String viewName=dropViewMatcher.group(1);
            if(!oddl.viewExists(viewName)){
                LOGGER.info(MessageFormat.format("--> VIEW \"{0}\" does not exist, drop skipped !",viewName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }

        }

        Matcher dropTriggerMatcher=PATTERN_DROP_TRIGGER.matcher(finalSql);
        if(dropTriggerMatcher.find()){
            String triggerName=dropTriggerMatcher.group(1);
            if(!oddl.triggerExists(triggerName)){
                LOGGER.info(MessageFormat.format("--> Trigger \"{0}\" does not exist, drop skipped !"
                        ,triggerName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
               return finalSql;
            }

       }


        Matcher dropTableMatcher=PATTERN_DROP_TABLE.matcher(finalSql);
        if(dropTableMatcher.find()){
            String tableName=dropTableMatcher.group(1);
            if(!oddl.tableExists(tableName)){
                LOGGER.info(MessageFormat.format("--> table \"{0}\" does not exist, drop skipped !"
                        ,tableName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }

        }

        Matcher dropTypeMatcher=PATTERN_DROP_TYPE.matcher(finalSql);
        if(dropTypeMatcher.find()){
            String typeName=dropTypeMatcher.group(1);
            if(!oddl.typeExists(typeName)){
                LOGGER.info(MessageFormat.format("--> type \"{0}\" does not exist, drop skipped !"
                        ,typeName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }

        }

        // Only object types ("AS OBJECT (") match here. Other CREATE TYPE forms fall through
        // unchanged, semicolon included, with no existence check.
        Matcher typeCreateMatcher=PATTERN_CREATE_TYPE.matcher(finalSql);
        if(typeCreateMatcher.find()){
            String typeName=typeCreateMatcher.group(1);
            if(oddl.typeExists(typeName)){
                LOGGER.info(MessageFormat.format("--> type \"{0}\" already exists, create skipped !"
                        ,typeName));
                return "";
            }
            else{
                finalSql = removeLastSemicolon(finalSql);
                return finalSql;
            }

        }
        //Normal SQL script so remove last semicolon
        if(PATTERN_ALTER_TABLE.matcher(finalSql).find() ||
           PATTERN_INSERT_INTO.matcher(finalSql).find() ||
           PATTERN_DELETE_FROM.matcher(finalSql).find() ||
           PATTERN_UPDATE_STMT.matcher(finalSql).find() ||
           PATTERN_COMMENT.matcher(finalSql).find()){
           finalSql = removeLastSemicolon(finalSql);
           return finalSql;
          }

        // Anything no pattern matched, such as a PL/SQL block, keeps its trailing semicolon.
        // Oracle needs the one after END of a block but rejects it after a plain SQL statement
        // sent through JDBC.
        return finalSql;
    }

    /**
     * Comment lines are removed only when the first or last line starts with "--", and then every
     * such line goes, including ones between statement lines. Lines indented before "--" are kept,
     * and the kept lines are trimmed. Empty lines are dropped by the split, so "-- a\nCREATE TABLE
     * t (x NUMBER)\n\n-- b" becomes "CREATE TABLE t (x NUMBER)". Without a leading or trailing
     * comment the text comes back untouched. The input needs at least one character other than a
     * newline, or there is no first line to inspect.
     */
    public String cleanStartAndEndComments(String finalSql) {
        String[] lines = StringUtils.split(finalSql, "\n");
        if(!lines[0].startsWith(COMMENT_MARKER) && !lines[lines.length - 1].startsWith(COMMENT_MARKER))
            return finalSql;
        List<String> ret = new ArrayList<String>();
        for(String line : lines) {
            if(!line.startsWith(COMMENT_MARKER))
                ret.add(line.trim());
        }
        return StringUtils.join(ret, "\n");
    }
}
