/*
 * Drives a versioned database upgrade: a factory method or properties loader builds a configured
 * upgrader, then upgradeDatabase reads the stored version and runs one numbered SQL script per
 * missing version through the file statements executor, recording each step with the version
 * provider. The collaborators (SQL cleaner, DDL executor, version provider, statements provider
 * and file executor) are plugged in through setters. Several getters create a default, or
 * instantiate a class named in the properties, on first use. One static instance is shared: the
 * factory methods and newFromProperties replace it, and reset releases its SQL executor. A JDBC
 * URL or JNDI name must be set before getSqlExecutor first runs, and upgrades are serialized on a
 * single static lock.
 */
package com.obvatro.dbupdater;

import com.obvatro.dbupdater.ifaces.IDDLExecutor;
import com.obvatro.dbupdater.ifaces.IDbVersionProvider;
import com.obvatro.dbupdater.ifaces.IFileStatementsExecutor;
import com.obvatro.dbupdater.ifaces.ISQLCleaner;
import com.obvatro.dbupdater.ifaces.IStatementsProvider;
import com.obvatro.dbupdater.ifaces.IVersionUpgradeCompleteHandler;
import com.obvatro.dbupdater.mysql.MySQLCleaner;
import com.obvatro.dbupdater.mysql.MySQLDDLExecutor;
import com.obvatro.dbupdater.oracle.OracleDDLExecutor;
import com.obvatro.dbupdater.oracle.OracleSQLCleaner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import jline.console.ConsoleReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public final class DBUpgrader {

    public static final String DB_PREPARE_ORACLE = "/dbPrepare.oracle.sql";
    public static final String DB_PREPARE_MYSQL = "/dbPrepare.mysql.sql";
    private static final String DBUPDATER_PROPERTIES_FILE = "dbupdater.properties";
    private static final String PROP_DB_CONN_STRING = "dbConnString";
    private static final String PROP_ALLLOWED_HOSTNAME = "alllowedHostname";
    /**
     * Computed once at class initialization from the manifest of the jar holding this class; it
     * becomes "*latest*" when the class is not loaded from a jar.
     */
    public static final String UPDATER_VERSION = getJarVersionFromManifest(DBUpgrader.class);

    /**
     * Regex for a line holding only "/", accepting either \n or \r\n line ends around it.
     */
    private static final String ORACLE_COMMAND_SEPARATOR = "\\r?\\n/\\r?\\n";

    private static final String START_LINES = "\n\n+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n++\n";
    private static final String END_LINES = "\n++\n+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n";
    /**
     * Placeholders {0} and {1} are always filled with the thread name and UPDATER_VERSION, so
     * message-specific arguments start at {2}.
     */
    private static final String MESSAGE_PREFIX = "++   Thread:[ {0} ]\n++   DBUpgrader Version {1}\n++   ";
    private static final String PROP_SQL_COMMAND_SEPARATOR = "sqlCommandSeparator";

    private static final Logger LOGGER = Logger.getLogger(DBUpgrader.class.getName());

    private static final String PROP_SQL_CLEANER = "sqlCleaner";
    private static final String PROP_DDL_EXECUTOR = "ddlExecutor";

    /**
     * Parses the command line, picks the Oracle or MySQL factory from -t, then applies the URL,
     * optional password prompt, file path and branch before upgrading to -v. Only ParseException
     * is turned into printed help. Validation failures and a non-numeric version propagate out of
     * main.
     */
    public static void main(String[] args) throws Exception {
        // create Options object
        Options options = new Options();

        // Takes a value, so commons-cli also accepts it attached to the short name, as in -tora.
        Option tinput = new Option("t", "type", true, "type of upgrader, one of 2 values: ora or mysql, ie -tora or -tmysql");
        tinput.setRequired(true);
        tinput.setType(String.class);
        options.addOption(tinput);

        // Has no value; only its presence is tested, through hasOption.
        Option apinput = new Option("ap", "askPassword", false, "is present, ask for jdbc password on command line."
                + "if ou do this, make sure you don't include it on jdbc url ");
        apinput.setRequired(false);
        apinput.setType(Boolean.class);
        options.addOption(apinput);

        Option jinput = new Option("j", "JdbcUrlString", true, "jdbc url string");
        jinput.setRequired(true);
        jinput.setType(String.class);
        options.addOption(jinput);

        Option finput = new Option("f", "FilesPackagePath", true, "sql Files Package Path, default is root path / ");
        finput.setRequired(false);
        finput.setType(String.class);
        options.addOption(finput);

        Option vbinput = new Option("vb", "VersionBranchName", true, "Version Branch Name");
        vbinput.setRequired(false);
        options.addOption(vbinput);

        Option vinput = new Option("v", "Version", true, "New Version Number to take database to. "
                + "always use one version higher than the latest sql file");
        vinput.setRequired(true);
        options.addOption(vinput);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine line;
        try {
            line = parser.parse(options, args);
            String type = line.getOptionValue("t");
            // The comparison ignores case, so "ORA" is accepted. Any other value makes Validate
            // throw IllegalArgumentException, which the ParseException handler does not catch.
            Validate.isTrue(type.equalsIgnoreCase("ora") || type.equalsIgnoreCase("mysql"), "type of upgrader, one of 2 values: ora or mysql, ie -tora or -tmysql");
            DBUpgrader upgrader = type.equalsIgnoreCase("ora") ? createOracleDBUpgrader() : createMySQLDBUpgrader();
            upgrader.setJdbcUrlString(line.getOptionValue("j"), line.hasOption("ap"));
            // May pass null when -f is absent; getFileNameForVersion then builds file names from
            // the root "/".
            upgrader.setFilesPackagePath(line.getOptionValue("f"));
            // The branch is passed on only when non-blank, so an empty -vb adds no directory
            // level.
            if (StringUtils.isNotBlank(line.getOptionValue("vb"))) {
                upgrader.setVersionBranchName(line.getOptionValue("vb"));
            }

            // Integer.parseInt throws NumberFormatException for a non-numeric -v, and this escapes
            // main.
            upgrader.upgradeDatabase(Integer.parseInt(line.getOptionValue("v")));
        } catch (ParseException exp) {
            // oops, something went wrong
            formatter.printHelp(DBUpgrader.class.getSimpleName(), options);

        }

    }

    /**
     * Starts empty. getProperty and the lazy getters read it, and setProperties replaces it as a
     * whole.
     */
    private Properties properties = new Properties();
    private IFileStatementsExecutor fileStatementsExecutor;
    private IDbVersionProvider dbVersionProvider;
    private IVersionUpgradeCompleteHandler versionUpgradeCompleteHandler;
    private DBUpdaterType dbUpdaterType;
    private SQLExecutor sqlExecutor;
    private ISQLCleaner sqlCleaner;
    private IStatementsProvider statementsProvider;
    private IDDLExecutor ddlExecutor;
    private DataSource dataSource;
    /**
     * Stays null until a factory or setValuesFromProperties sets it, and getSqlCommandSeparator
     * rejects that state.
     */
    private String sqlCommandSeparator = null;
    private boolean preparing = false;
    private String databasePreparerStatementsResource;
    /**
     * Static, so every upgrader in the JVM shares it, and upgradeDatabase calls run one at a time
     * even across instances.
     */
    private static final Object lock = new Object();
    /**
     * MessageFormat pattern with at least four digits and no grouping: version 7 gives
     * "dbUpdate_0007.sql", and 12345 gives "dbUpdate_12345.sql".
     */
    private static final String FILE_NAMES_FORMAT = "dbUpdate_{0,number,0000}.sql";
    /**
     * SimpleFormatter layout: date, time, level, source, message, then any thrown exception,
     * ending with a line separator.
     */
    public static final String LOGGER_FORMAT = "%1$tF %1$tT %4$s %2$s %5$s%6$s%n";
    private static final String SLASH = "/";
    private String filesPackagePath;
    private String alllowedHostname;

    /**
     * Private, so instances only come from the factory methods, instance() and newFromProperties.
     */
    private DBUpgrader() {

    }

    public static DBUpgrader createMySQLDBUpgrader() {
        // Sets a JVM-wide system property read by java.util.logging's SimpleFormatter, so it
        // affects every logger that uses that formatter.
        System.setProperty("java.util.logging.SimpleFormatter.format", LOGGER_FORMAT);

        // Replaces the shared static instance; unlike newFromProperties, this does not call reset
        // first.
        instance = new DBUpgrader();
        instance.setDbUpdaterType(DBUpdaterType.mysql);
        instance.setSqlCommandSeparator(ORACLE_COMMAND_SEPARATOR);
        instance.setSqlCleaner(new MySQLCleaner());
        instance.setDDLExecutor(new MySQLDDLExecutor());
        instance.setFileStatementsExecutor(new FileStatementsExecutor());
        instance.setStatementsProvider(new ResourceFileStatementsProvider());
        instance.setDbVersionProvider(new DbVersionProvider());
        instance.databasePreparerStatementsResource = DB_PREPARE_MYSQL;
        return instance;
    }

    public static DBUpgrader createOracleDBUpgrader() {
        System.setProperty("java.util.logging.SimpleFormatter.format", LOGGER_FORMAT);

        instance = new DBUpgrader();
        instance.setDbUpdaterType(DBUpdaterType.oracle);
        instance.setSqlCommandSeparator(ORACLE_COMMAND_SEPARATOR);
        instance.setSqlCleaner(new OracleSQLCleaner());
        instance.setDDLExecutor(new OracleDDLExecutor());
        instance.setFileStatementsExecutor(new FileStatementsExecutor());
        instance.setStatementsProvider(new ResourceFileStatementsProvider());
        instance.setDbVersionProvider(new DbVersionProvider());
        instance.databasePreparerStatementsResource = DB_PREPARE_ORACLE;

        return instance;
    }

    /**
     * Delegates to the version provider, which getDbVersionProvider creates on demand, so this
     * works even before a provider is set.
     */
    public DBUpgrader setVersionBranchName(String versionName) {
        getDbVersionProvider().setVersionBranchName(versionName);
        return this;

    }

    public DBUpdaterType getDbUpdaterType() {
        return dbUpdaterType;
    }

    /**
     * Also chooses the preparation script for the type. Any value other than oracle or mysql,
     * including null, throws IllegalStateException and leaves the type field already assigned.
     */
    public DBUpgrader setDbUpdaterType(DBUpdaterType dbUpdaterType) {
        this.dbUpdaterType = dbUpdaterType;
        if (this.dbUpdaterType == DBUpdaterType.oracle) {
            this.databasePreparerStatementsResource = DB_PREPARE_ORACLE;
        } else if (this.dbUpdaterType == DBUpdaterType.mysql) {
            this.databasePreparerStatementsResource = DB_PREPARE_MYSQL;
        } else {
            throw new IllegalStateException();
        }
        return this;
    }

    public String getVersionBranchName() {
        return getDbVersionProvider().getVersionBranchName();
    }

    /**
     * @return the databasePreparerStatementsResource
     */
    public String getDatabasePreparerStatementsResource() {
        return databasePreparerStatementsResource;
    }

    /**
     * @return the sqlCleaner
     */
    public ISQLCleaner getSqlCleaner() throws Exception {
        // When no cleaner was set, loads the class named by the sqlCleaner property through its
        // no-argument constructor. If that property is absent, Class.forName receives null and
        // throws.
        if (sqlCleaner == null) {
            sqlCleaner = (ISQLCleaner) Class.forName(getProperty(PROP_SQL_CLEANER)).newInstance();
        }
        return sqlCleaner;
    }

    /**
     * @param sqlCleaner the sqlCleaner to set
     */
    public DBUpgrader setSqlCleaner(ISQLCleaner sqlCleaner) {
        this.sqlCleaner = sqlCleaner;
        return this;
    }

    public DBUpgrader setVersionUpgradeCompleteHandler(IVersionUpgradeCompleteHandler val) {
        this.versionUpgradeCompleteHandler = val;
        return this;
    }

    /**
     * @return the versionUpgradeCompleteHandler
     */
    public IVersionUpgradeCompleteHandler getVersionUpgradeCompleteHandler() {
        return versionUpgradeCompleteHandler;
    }

    /**
     * @return the dbVersionProvider
     */
    public IDbVersionProvider getDbVersionProvider() {
        // Falls back to a default DbVersionProvider, which keeps branch calls and upgradeDatabase
        // working on a bare instance.
        if (dbVersionProvider == null) {
            dbVersionProvider = new DbVersionProvider();
        }
        return dbVersionProvider;
    }

    /**
     * @return the preparing
     */
    public boolean isPreparing() {
        return preparing;
    }

    /**
     * @param preparing the preparing to set
     */
    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    /**
     * @param dbVersionProvider the dbVersionProvider to set
     */
    public void setDbVersionProvider(IDbVersionProvider dbVersionProvider) {
        this.dbVersionProvider = dbVersionProvider;
    }

    /**
     * @return the fileStatementsExecutor
     */
    public IFileStatementsExecutor getFileStatementsExecutor() {
        // Created on first use when no executor was injected.
        if (fileStatementsExecutor == null) {
            fileStatementsExecutor = new FileStatementsExecutor();
        }

        return fileStatementsExecutor;
    }

    /**
     * @param fileStatementsExecutor the fileStatementsExecutor to set
     */
    public void setFileStatementsExecutor(IFileStatementsExecutor fileStatementsExecutor) {
        this.fileStatementsExecutor = fileStatementsExecutor;
    }

    public DBUpgrader setProperties(Properties p) {
        properties = p;
        return this;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * containsKey looks only at the table's own entries, so a key held only in a chained defaults
     * Properties yields null here.
     */
    public String getProperty(String propertyKey) throws Exception {

        if (properties.containsKey(propertyKey)) {
            return properties.getProperty(propertyKey);
        }
        return null;
    }

    /**
     * Reads dbupdater.properties from the classpath root through SQLExecutor's class loader. A
     * missing file leaves the current properties untouched without error, and the stream is closed
     * on every path.
     */
    private void loadProperties() throws Exception {
        InputStream isprops = null;
        try {

            isprops = SQLExecutor.class.getClassLoader().getResourceAsStream(DBUPDATER_PROPERTIES_FILE);

            if (isprops != null) {
                LOGGER.log(Level.INFO, "Will load dbupater properties from " + DBUPDATER_PROPERTIES_FILE + " file found in classpath.");
                properties.load(isprops);
            }
        } finally {
            IOUtils.closeQuietly(isprops);
        }
    }
    //get the single instance here

    private static DBUpgrader instance;

    /**
     * Does nothing when no instance exists. Otherwise it releases any open SQL executor before
     * dropping the shared instance, so the next factory call starts fresh.
     */
    public static void reset() throws Exception {
        if (instance == null) {
            return;
        }
        if (instance.sqlExecutor != null) {
            instance.sqlExecutor.release();
        }

        instance = null;
    }

    /**
     * Creates a bare instance with no type, data source or separator, which must be configured
     * before upgrading.
     */
    public static DBUpgrader instance() {
        if (instance == null) {
            instance = new DBUpgrader();
        }
        return instance;
    }

    /**
     * The properties field is never null, so setValuesFromProperties always runs, and a classpath
     * file lacking DBUpdaterType makes this throw.
     */
    public static DBUpgrader newFromProperties() throws Exception {
        reset();
        instance = new DBUpgrader();
        instance.loadProperties();
        if (instance.getProperties() != null) {
            setValuesFromProperties();
        }

        return instance;
    }

    /**
     * Same as the no-argument form, but uses the given Properties instead of reading the classpath
     * file.
     */
    public static DBUpgrader newFromProperties(Properties p) throws Exception {
        reset();

        instance = new DBUpgrader();

        instance.setProperties(p);
        setValuesFromProperties();

        return instance;
    }

    /**
     * Copies settings from the shared instance's properties onto it. The cleaner and DDL executor
     * are not set here; their getters load them lazily from the sqlCleaner and ddlExecutor keys.
     */
    private static void setValuesFromProperties() throws SQLException {
        String dbUpdaterType = instance.getProperties().getProperty("DBUpdaterType");

        Validate.notEmpty(dbUpdaterType, "\"DBUpdaterType\" property must be present");
        // valueOf is case-sensitive and needs an exact constant name, such as oracle or mysql;
        // other text throws IllegalArgumentException.
        instance.setDbUpdaterType(DBUpdaterType.valueOf(dbUpdaterType));

        String dbConnString = instance.getProperties().getProperty(PROP_DB_CONN_STRING);
        // Blank values are skipped, so the existing data source or hostname setting is kept.
        if (StringUtils.isNotBlank(dbConnString)) {
            instance.setJdbcUrlString(dbConnString);
        }

        String alllowedHostname = instance.getProperties().getProperty(PROP_ALLLOWED_HOSTNAME);
        if (StringUtils.isNotBlank(alllowedHostname)) {
            instance.setAlllowedHostname(alllowedHostname);
        }

        // Assigned even when the key is missing, leaving null, which getSqlCommandSeparator then
        // rejects.
        instance.setSqlCommandSeparator(instance.getProperties().getProperty(PROP_SQL_COMMAND_SEPARATOR));
    }

    public final void setSqlCommandSeparator(String sqlCommandSeparator) {
        this.sqlCommandSeparator = sqlCommandSeparator;

    }

    public String getSqlCommandSeparator() {
        // Throws IllegalArgumentException for null or empty values instead of returning them.
        Validate.notEmpty(sqlCommandSeparator, "sqlCommandSeparator is null or empty");
        return sqlCommandSeparator;
    }

    /**
     * @param FilesPackagePath the DB sql Files Package Path to set
     */
    public final DBUpgrader setFilesPackagePath(String FilesPackagePath) {
        this.filesPackagePath = FilesPackagePath;
        return this;
    }

    public String getFilesPackagePath() {
        return this.filesPackagePath;
    }

    public void setStatementsProvider(IStatementsProvider statementsProvider) {
        this.statementsProvider = statementsProvider;
    }

    public IStatementsProvider getStatementsProvider() {
        // Defaults to reading statements from resource files when none was injected.
        if (statementsProvider == null) {
            statementsProvider = new ResourceFileStatementsProvider();
        }
        return statementsProvider;
    }

    /**
     * @param val the DDL Executor to set
     */
    public void setDDLExecutor(IDDLExecutor val) {
        this.ddlExecutor = val;
    }

    /**
     * @return the DDL Executor
     */
    public IDDLExecutor getDDLExecutor() throws Exception {
        // When none was set, instantiates the class named by the ddlExecutor property. If that
        // property is blank, the Validate check below throws IllegalArgumentException.
        if (ddlExecutor == null) {
            String ddlexec = this.getProperty(PROP_DDL_EXECUTOR);
            if (StringUtils.isNotBlank(ddlexec)) {
                setDDLExecutor((IDDLExecutor) Class.forName(ddlexec).newInstance());
            }
        }

        Validate.notNull(ddlExecutor, "DDLExecutor is null.");
        return this.ddlExecutor;
    }

    /**
     * Creates a BasicDataSource on first use and only updates its URL afterwards. If a JNDI
     * DataSource of another type was set, the cast throws ClassCastException.
     */
    public final DBUpgrader setJdbcUrlString(String jdbcUrl) {
        if (dataSource == null) {
            dataSource = new BasicDataSource();
        }
        ((BasicDataSource) dataSource).setUrl(jdbcUrl);

        return this;
    }

    public final DBUpgrader setJdbcPassword(String password) {
        // A null data source also fails this instanceof check, so setJdbcUrlString must come
        // first.
        Validate.isTrue(dataSource instanceof BasicDataSource, "dataSource must be instanceof BasicDataSource");
        ((BasicDataSource) dataSource).setPassword(password);
        return this;
    }

    public final DBUpgrader setJdbcUsername(String username) {
        // Same precondition as setJdbcPassword: a BasicDataSource must already exist.
        Validate.isTrue(dataSource instanceof BasicDataSource, "dataSource must be instanceof BasicDataSource");
        ((BasicDataSource) dataSource).setUsername(username);
        return this;

    }

    /**
     * Prompts on the console for username and password, masking the password with '*'. An
     * IOException is logged and rethrown unchecked, and a BasicDataSource is created if none
     * exists.
     */
    public final DBUpgrader askAndSetDatasourceConnectionCredentials() {

        String username;
        String password;
        try {
            username = new ConsoleReader().readLine("Enter Username:");
            password = new ConsoleReader().readLine("Enter Database Password:", '*');
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }

        if (dataSource == null) {
            dataSource = new BasicDataSource();
        }

        Validate.isTrue(dataSource instanceof BasicDataSource, "dataSource must be instanceof BasicDataSource");
        ((BasicDataSource) dataSource).setUsername(username);
        ((BasicDataSource) dataSource).setPassword(password);

        return this;

    }

    /**
     * Sets the URL, then optionally prompts for a masked password. The username is not prompted,
     * so it must come from the URL or from setJdbcUsername.
     */
    public final DBUpgrader setJdbcUrlString(String connString, boolean askForPassword) {
        setJdbcUrlString(connString);
        if (askForPassword) {
            String password;
            try {
                ConsoleReader consoleReader = new ConsoleReader();
                consoleReader.setEchoCharacter('*');
                password = consoleReader.readLine("Enter Database Password:");
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex);
            }
            System.out.println("My connString is: " + connString);
            ((BasicDataSource) dataSource).setPassword(password);
        }
        return this;
    }

    /**
     * Replaces any current data source with the JNDI lookup result. Afterwards the JDBC setters
     * fail their checks unless that object is a BasicDataSource.
     */
    public final DBUpgrader setDataSourceString(String connString) {
        try {
            InitialContext ctx = new InitialContext();
            dataSource = (DataSource) ctx.lookup(connString);
            return this;
        } catch (Exception e) {

            LOGGER.log(Level.SEVERE, "Error in setupDataSource", e);
            throw new RuntimeException("Error Setting datasource:" + e.getMessage());
        }

    }

    /**
     * Deletes version rows above the given number. For example, with rows 1 to 8,
     * forceToVersion(5) removes 6, 7 and 8, so the next upgrade reruns those scripts. Any failure
     * is logged and rethrown as RuntimeException.
     */
    public final DBUpgrader forceToVersion(int version) {
        try {
            String vtname = getDbVersionProvider().getVersionTableName();

            getSqlExecutor().executeSQL("delete from  " + vtname + " where version > ? ", version);
            return this;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in forceToVersion", e);
            throw new RuntimeException("Error forceToVersion:" + e.getMessage());
        }
    }

    /**
     * Locks the version table for the target before reading, so the version is read while the
     * table is held.
     */
    private int getVersionAndLockTable(int targetDatabaseVersion) throws Exception {
        getDbVersionProvider().lockVersionTable(targetDatabaseVersion);
        return getDbVersionProvider().getDatabaseVersion();

    }

    /**
     * Holding the static lock, it runs the preparer, skips the work if another upgrade is recorded
     * as running, and otherwise compares the stored version with the target. The version table and
     * SQL executor are always released at the end.
     */
    public final void upgradeDatabase(int targetDatabaseVersion) throws Exception {

        synchronized (lock) {
            try {
                // Runs on every call, before the in-progress check, so it must tolerate an already
                // prepared database.
                new DBPreparer().prepareDB();
                String tname = Thread.currentThread().getName();
                LOGGER.fine(MessageFormat.format("Thread checking for already running:{0}", tname));
                CurrentUpgradeProcess currentUpgradeProcess = getDbVersionProvider().getCurrentUpdateProcess();
                // A null result means no other upgrade is recorded as running. Otherwise the else
                // branch only logs its start time and host and returns.
                if (currentUpgradeProcess == null) {

                    int dbversion = getVersionAndLockTable(targetDatabaseVersion);
                    

                    LOGGER.info(MessageFormat.format(" ** database version on thread [{0}] is:{1,number,0000} ** ", tname, dbversion));
                    // An equal version does no work. A higher one is logged as SEVERE but returns
                    // normally, without throwing.
                    if (dbversion == targetDatabaseVersion) {
                        LOGGER.log(Level.INFO, MessageFormat.format(START_LINES
                                + MESSAGE_PREFIX
                                + "Database is up to date, version is {2}"
                                + END_LINES, tname, UPDATER_VERSION, String.valueOf(dbversion)));
                    } else if (dbversion > targetDatabaseVersion) {
                        LOGGER.log(Level.SEVERE, MessageFormat.format(START_LINES
                                + MESSAGE_PREFIX
                                + "Suspicious State: Version in Database: {2}.Version in code:{3}.    ++\n"
                                + "++   Version in database_version table must be equal or less than version specified in Java Code.    ++\n"
                                + "++    This situation may mean that the database was upgraded already to a higher number than what it is on your code "
                                + END_LINES, tname, UPDATER_VERSION, dbversion, targetDatabaseVersion));
                    } else {
                        LOGGER.log(Level.INFO, MessageFormat.format(START_LINES
                                + MESSAGE_PREFIX
                                + "Upgrading database to version {2} from {3}"
                                + END_LINES, tname, UPDATER_VERSION, targetDatabaseVersion, dbversion));
                        // Each script moves the database from its own number to the next. For
                        // stored version 3 and target 5, it runs dbUpdate_0003.sql and then
                        // dbUpdate_0004.sql, stopping at 5. This is why the target must be one
                        // above the latest file.
                        while (dbversion < targetDatabaseVersion) {
                            String scriptFileName = getFileNameForVersion(dbversion);
                            // Only {1} appears in the pattern, so the version argument at index 0
                            // is not printed.
                            LOGGER.log(Level.INFO, MessageFormat.format("Executing File: {1}", String.valueOf(dbversion), scriptFileName));
                            getFileStatementsExecutor().executeFileStatements(scriptFileName);
                            // Recorded only after the script returns, so a failing script stops
                            // the loop with the version unchanged, and the finally block still
                            // releases everything.
                            getDbVersionProvider().incrementVersion(dbversion);
                            if (getVersionUpgradeCompleteHandler() != null) {
                                LOGGER.log(Level.INFO, "calling  getVersionUpgradeCompleteHandler");
                                // Receives the version number from before the increment; for
                                // script 0003 the handler is passed 3.
                                getVersionUpgradeCompleteHandler().updateCompletedToVersion(dbversion);
                            }
                            dbversion++;
                        }
                        // {3} is not in this pattern, so the final loop version is not printed.
                        LOGGER.log(Level.INFO, MessageFormat.format(START_LINES
                                + MESSAGE_PREFIX
                                + "SUCCESS: Upgrading database to version {2} completed"
                                + END_LINES, tname, UPDATER_VERSION, targetDatabaseVersion, dbversion));
                    }
                } else {
                    LOGGER.log(Level.INFO, MessageFormat.format(START_LINES
                            + MESSAGE_PREFIX
                            + "Exiting Database is in upgrade mode now, started at:\"{2}\" on host:{3}"
                            + END_LINES, tname, UPDATER_VERSION, currentUpgradeProcess.getUpgradeStart(), currentUpgradeProcess.getHostname()));
                }
            } finally {
                // Runs on every path, including exceptions and the already-running case;
                // getSqlExecutor may open a connection just to release it.
                getDbVersionProvider().releaseVersionTable();
                getSqlExecutor().release();
            }
        }
    }

    /**
     * Opens a connection from the data source on first use and replaces it whenever the executor
     * reports it needs a fresh one. If no data source was set, Validate throws.
     */
    public SQLExecutor getSqlExecutor() throws Exception {
        if (sqlExecutor == null) {
            Validate.notNull(dataSource, "Datasource string not set");
            sqlExecutor = new SQLExecutor(dataSource.getConnection());
        } else if (sqlExecutor.needsRefreshedConnection()) {
            sqlExecutor.setConnection(dataSource.getConnection());
        }
        return sqlExecutor;
    }

    /**
     * Finds the class file's URL and rebuilds the manifest path from it. For example,
     * "jar:file:/x/app.jar!/com/.../DBUpgrader.class" is cut after "!" to give
     * "jar:file:/x/app.jar!/META-INF/MANIFEST.MF". When no "jar" occurs, as in a classes
     * directory, it returns "*latest*".
     */
    public static String getJarVersionFromManifest(Class clas) {

        String className = clas.getSimpleName();
        String classFileName = className + ".class";
        String pathToThisClass = clas.getResource(classFileName).toString();

        int mark = pathToThisClass.indexOf("!");
        // lastIndexOf returns the start of "jar", so adding 3 keeps the full "jar" text before the
        // manifest suffix.
        int markJar = pathToThisClass.lastIndexOf("jar"); //if '!' isn't found, fall back to the last "jar" in the path

        String jarVersion;
        if (mark > -1) {
            String pathToManifest = pathToThisClass.substring(0,
                    mark + 1)
                    + "/META-INF/MANIFEST.MF";
            jarVersion = getVersionFromManifest(pathToManifest);
        } else if (markJar > -1) {
            String pathToManifest = pathToThisClass.substring(0,
                    markJar + 3)
                    + "/META-INF/MANIFEST.MF";
            jarVersion = getVersionFromManifest(pathToManifest);
        } else {
            jarVersion = "*latest*";
            System.err.println("Can't get jar version when debugging");
        }
        return jarVersion;
    }

    /**
     * Never throws for I/O: a bad URL or an unreadable manifest turns into an "ERROR GETTING
     * VERSION:" string. A manifest without Implementation-Version returns null.
     */
    private static String getVersionFromManifest(String pathToManifest) {
        String jarVersion;
        try {
            java.util.jar.Manifest manifest = new java.util.jar.Manifest(new URL(pathToManifest).openStream());
            java.util.jar.Attributes attr = manifest.getMainAttributes();
            jarVersion = attr.getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VERSION);
        } catch (IOException e) {
            jarVersion = "ERROR GETTING VERSION:" + e.getMessage();
        }
        return jarVersion;
    }

    /**
     * Builds a resource path as package path, optional branch directory and numbered file name.
     * For path "sql", branch "v2" and version 7 this gives "sql/v2/dbUpdate_0007.sql". A null path
     * gives "/dbUpdate_0007.sql".
     */
    public String getFileNameForVersion(int dbversion) {
        StringBuilder pattern = new StringBuilder();
        if (getFilesPackagePath() == null) {
            pattern.append(SLASH);
        } else {
            // Appends "/" only when the path lacks one, so "sql" and "sql/" produce the same
            // result.
            pattern.append(getFilesPackagePath().endsWith(SLASH) ? getFilesPackagePath() : getFilesPackagePath() + SLASH);
        }
        if (StringUtils.isNotBlank(getVersionBranchName())) {
            pattern.append(getVersionBranchName()).append("/");
        }
        pattern.append(FILE_NAMES_FORMAT);
        return MessageFormat.format(pattern.toString(), dbversion);

    }

    /**
     * @return the alllowedHostname
     */
    public String getAlllowedHostname() {
        return alllowedHostname;
    }

    /**
     * @param alllowedHostname the alllowedHostname to set
     */
    public void setAlllowedHostname(String alllowedHostname) {
        this.alllowedHostname = alllowedHostname;
    }

    /**
     * @return true if no allowed hostname is set or it matches the local hostname
     * @throws UnknownHostException if the local hostname cannot be resolved
     */
    public boolean canRunOnThisServer() throws UnknownHostException {
        // Resolving the local host can throw UnknownHostException, which the caller receives.
        String hostName = InetAddress.getLocalHost().getHostName();
        String valllowedHostname = this.getAlllowedHostname();

        // A blank allowed name permits every host. Otherwise the match is exact and
        // case-sensitive, so allowed "db-host" against local "DB-HOST" gives false.
        boolean ret = !StringUtils.isNotBlank(valllowedHostname) || valllowedHostname.equals(hostName);
        if (!ret) {
            String msg = MessageFormat.format("This server hostname is {0} Only hostName {1} is allowed to do the upgrade.", hostName, valllowedHostname);
            LOGGER.log(Level.INFO, msg);
        }
        return ret;
    }

}
