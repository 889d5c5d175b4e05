/*
 * Reads a classpath resource as UTF-8 text and splits it into statements on the separator from the
 * DBUpgrader singleton. String.split treats the separator as a regular expression, so regex
 * metacharacters in it need escaping. A missing resource fails through Validate.notNull with the
 * file name, and the stream is closed in finally either way.
 */
package com.obvatro.dbupdater;

import com.obvatro.dbupdater.ifaces.IStatementsProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * An implementation that would read statements from an SQL file within the application
 * 
 */
public class ResourceFileStatementsProvider implements IStatementsProvider {
	private static final String UTF8 = "UTF-8";
	private static final Logger LOGGER = Logger.getLogger(ResourceFileStatementsProvider.class.getName());

	@Override
	public List<String> getStatements(String scriptFileName) throws IOException {
		InputStream strm = null;

		try {
			// A name without a leading slash is resolved relative to this class's package.
			strm = ResourceFileStatementsProvider.class.getResourceAsStream(scriptFileName);
			Validate.notNull(strm, "SQL Upgrade file not found:\"" + scriptFileName + "\"");
			String sqlFileAsString = IOUtils.toString(strm, UTF8);
			String sqlCommandSeparator = DBUpgrader.instance().getSqlCommandSeparator();
			String[] fileStmts = sqlFileAsString.split(sqlCommandSeparator);

			// The count is logged for every script except the preparer script.
			if (!scriptFileName.equals(DBUpgrader.instance().getDatabasePreparerStatementsResource())){
				LOGGER.info(MessageFormat.format("Found {0} statements in file {1}", fileStmts.length,scriptFileName));
			}

			// split drops trailing empty pieces but keeps blank ones in between, which
			// FileStatementsExecutor skips.
			return Arrays.asList(fileStmts);
		} finally {
			IOUtils.closeQuietly(strm);
		}
	}

}
