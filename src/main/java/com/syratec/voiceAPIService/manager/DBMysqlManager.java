package com.syratec.voiceAPIService.manager;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.IntMysqlRowMapper;
import com.syratec.voiceAPIService.db.tables.StringMysqlRowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.UncategorizedDataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Single shared gateway to the MySQL pool. The pool, template and transaction manager are static,
 * so setDataSource replaces them for every caller. It has to run before any query method, because
 * they all go through jdbcTemplate.
 */
public class DBMysqlManager {

	private static volatile DBMysqlManager dbManager = null;

	private static final Logger logger = LoggerFactory.getLogger(DBMysqlManager.class);

	private static DataSource dbcp = null;

	private static DataSourceTransactionManager txnManager = null;

	private static JdbcTemplate jdbcTemplate = null;

	private DBMysqlManager() {}

	/**
	 * Get the exception information and store it as a string so it can returned
	 * to the client
	 *
	 * @param ex
	 * @return
	 */
	public String printException(DataAccessException ex) {
		// getRootCause can be null when nothing is chained. getMostSpecificCause then falls back
		// to the exception itself, so the message always names at least one cause.
		String errorMsg = "DB Exception "
				+ "root cause [" + ex.getRootCause() + "] "
				+ "specific cause [" + ex.getMostSpecificCause() + "] "
				+ "error message [" + ex.getMessage() + "] ";
		logger.warn(errorMsg);
		return errorMsg;
	}

	/**
	 * Get the exception information and store it as a string so it can returned
	 * to the client
	 *
	 * @param ex
	 * @return
	 */
	public String printSQLException(SQLException ex) {
		// The counter is shared by every pass of the outer loop and caps the cause lines at 1024
		// in total. This also stops a cyclic cause chain from looping forever.
		int i = 0;
		String errorMsg = "";

		// The iterator walks the chained exceptions and their causes, skipping entries that are
		// not SQLExceptions. Each pass rebuilds errorMsg, so only the text from the last pass is
		// returned, while every pass is logged.
		for (Iterator<Throwable> it = ex.iterator(); it.hasNext();) {
			Throwable e = it.next();

			if (!(e instanceof SQLException))
				continue;

			errorMsg = "DB SQLException SQLState [" + ((SQLException) e).getSQLState()
					+ "] error code [" + ((SQLException) e).getErrorCode()
					+ "] message [" + e.getMessage() + "] ";

			for (Throwable t = e.getCause(); t != null && i++ < 1024; t = t.getCause()) {
				errorMsg += "\nDB SQLException cause [" + t + "]";
			}
			logger.warn(errorMsg);
		}
		return errorMsg;
	}

	/**
	 * Initialize the connection pool
	 */
	public void initConnectionPool() {
		// Runs a trivial query so the pool opens its first connection at startup instead of on the
		// first real request. The result is ignored.
		logger.debug("initConnectionPool");
		IntMysqlRowMapper mapper = new IntMysqlRowMapper();
		mysqlExecSelectOneRow("SELECT 1 ", null, mapper);
	}

	/**
	 * Set the data source
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		// The timeout is read from the same URL the pool connects with, so statements are
		// cancelled shortly before the driver's socket read would give up.
		logger.debug("DBMysqlManager setDataSource");
		dbcp = dataSource;
		jdbcTemplate = new JdbcTemplate(dbcp);
		txnManager = new DataSourceTransactionManager();
		txnManager.setDataSource(dbcp);
		int queryTimeout = getQueryTimeoutInSec(dbcp.getUrl());
		logger.debug("QueryTimeout: [" + queryTimeout + "]");
		jdbcTemplate.setQueryTimeout(queryTimeout);
	}

	/**
	 * Extracts the queryTimout  from SQL targeted URL:
	 * (i.e. Parses out socketTimeout=20000 from .../...?...&socketTimeout=20000&...
	 *
	 * @return the queryTimout from the db connetion string, default if not specified
	 */
	public int getQueryTimeoutInSec(String dbUrl) {
		// The digits are optional, so "socketTimeout=" with no value makes parseInt fail. That, a
		// null URL, or a value too big for int all land in the catch and keep the 10 second
		// default.
		String regex = "socketTimeout=(\\d*)";
		int queryTimeout = 10;
		try {
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(dbUrl);

			if (matcher.find()) {
				// Converts milliseconds to whole seconds, then subtracts one: 20000 gives 20, then
				// 19. Values of 1000 to 1999 give 1 and stay 1; under 1000 gives 0, which JDBC
				// treats as no limit.
				queryTimeout = Integer.parseInt(matcher.group(1)) / 1000;
				queryTimeout = queryTimeout > 1 ? queryTimeout-1 : queryTimeout;
			}
		} catch (Exception ex) {
			logger.warn("using default queryTimeout of [" + queryTimeout  + "]");
		}
		return queryTimeout;
	}

	/**
	 * singleton implementation.
	 *
	 * @return
	 */
	public static DBMysqlManager instance() {
		// Double-checked locking; the field is volatile so a thread that skips the lock never sees
		// a half-built instance.
		if (dbManager == null) {
			synchronized (DBMysqlManager.class) {
				if (dbManager == null) {
					dbManager = new DBMysqlManager();
				}
			}
		}
		return dbManager;
	}

	/**
	 * Returns null when no data source is set or the pool cannot supply a connection; the failure
	 * is logged. The caller owns the returned connection and must close it.
	 */
	public Connection mysqlGetConnection() {
		if (dbcp == null)
			return null;

		Connection connection = null;
		try {
			long startTime = System.nanoTime();
			connection = dbcp.getConnection();
			long endTime = System.nanoTime();
			if (logger.isInfoEnabled()) {
				logger.info("mysqlGetConnection took time in ms:" + ((endTime - startTime) / 1000000));
			}
		}
		catch (SQLException e) {
			printSQLException(e);
		}
		return connection;
	}

	/**
	 * Execute a database query which doesn't expect a return value
	 * @param query
	 * @param params
	 * @return
	 */
	public DBResultModel mysqlExecute(String query, Object[] params) {
		if (query == null || query.isEmpty()) {
			return new DBResultModel(ExceptionManager.NVOIP_DB_ERROR, "Invalid Query");
		}
		long startTime = System.nanoTime();
		long endTime = 0;

		// The formatted string is only for the log; the statement itself binds params as
		// placeholders. Jsoup.clean strips markup from it before logging.
		String formattedQuery = FEManager.instance().sqlParamsFormat(query, params);
		int updatedRows = -1;//Initially no record updated for this query
		
		logger.info("PBQuery [{}]", Jsoup.clean(formattedQuery,Whitelist.basic()));
		// Only uncategorized, concurrency and resource failures are retried. With a configured
		// retry count of zero or less, no attempt is made and the call reports max retries
		// reached.
		for (int i = 0; i < ConfManager.instance().getDBMaxRetry(); i++) {
			try {
				startTime = System.nanoTime();
				PreparedStatementCreator psc = createPreparedStatementCreator(query, params);
				updatedRows = jdbcTemplate.update(psc);
				endTime = System.nanoTime();
				// Zero affected rows is reported with its own code rather than success, and is not
				// retried.
				if (updatedRows == 0) {
					return new DBResultModel(ExceptionManager.NVOIP_NOT_FOUND_IN_DB, "Nothing to update");
				}
				if (logger.isInfoEnabled()) {
					// Logging first argument as JSoup.clean to sanitize the Logging parameter user input and avoid CODE INJECTION
					logger.info("PBQuery {" + Jsoup.clean(String.valueOf(updatedRows), Whitelist.basic()) + "}(" + ((endTime - startTime) / 1000000) + "msec)");
					
				}
				return new DBResultModel(ExceptionManager.NVOIP_NO_ERROR,"SUCCESS");
			}
			catch (UncategorizedDataAccessException ex) {
				// Error 1290 or a "read-only" message means the connection reached a read-only
				// server. Purging drops the pooled connections so the next attempt gets a fresh
				// one, and mysqlGetConnection opens one ahead of it and returns it to the pool.
				if (ex.getCause() instanceof SQLException) {
					if (ex.getRootCause() != null && (((SQLException)ex.getCause()).getErrorCode() == 1290 ||
							ex.getCause().getMessage().contains("read-only"))){
						logger.info("Read-only connection detected, connection pool cleaning initiated");
						dbcp.getPool().purge();
						DataSourceUtils.releaseConnection(mysqlGetConnection(), dbcp);
						// no sleep needed before retry
					} else {
						printException(ex);
					}
				} else {
					printException(ex);
				}
			}
			catch (ConcurrencyFailureException | DataAccessResourceFailureException e) {
				printException(e);
			}
			catch (Exception ex) {
				String msg = printException((DataAccessException) ex);
				endTime = System.nanoTime();
				logger.warn("PBQuery Error (" + ((endTime - startTime) / 1000000) + "msec)");
				return new DBResultModel(ExceptionManager.NVOIP_DB_ERROR, msg);
			}
		} //End of retries for loop
		// startTime is reset on each attempt, so the elapsed time covers only the last attempt.
		endTime = System.nanoTime();
		logger.warn("PBQuery Error retries " + "(" + ((endTime - startTime) / 1000000) + "msec)");
		return new DBResultModel(ExceptionManager.NVOIP_DB_ERROR, "max retries reached");
	}

	/**
	 * Executes a specific operation or SQL query and returns the result based on the row mapper provided.
	 * @param query
	 * @param params
	 * @param mapper
	 * @param <T>
	 * @return
	 */
	public <T> T mysqlExecSelectOneRow(String query, Object[] params, RowMapper<T> mapper) {
		// Null is returned alike for an empty query, no rows, a row mapped to null, a failure and
		// exhausted retries, so callers cannot tell these apart.
		if (query != null && !query.isEmpty()) {
			long startTime = System.nanoTime();
			String formattedQuery = FEManager.instance().sqlParamsFormat(query, params);
			long endTime = System.nanoTime();

			if (logger.isDebugEnabled()) {
				logger.debug("debug printing took time in ms:" + ((endTime - startTime) / 1000000));
			}
			ArrayList<T> list = null;

			if (logger.isInfoEnabled()) {
				logger.info("PBQuery [" + formattedQuery + "]");
			}

			for (int i = 0; i < ConfManager.instance().getDBMaxRetry(); i++) {
				try {
					startTime = System.nanoTime();
					PreparedStatementCreator psc = createPreparedStatementCreator(query, params);
					list = (ArrayList<T>) jdbcTemplate.query(psc, mapper);
					endTime = System.nanoTime();
					if (list != null && !list.isEmpty()) {
						// one result object for one row
						T t = DataAccessUtils.singleResult(list); //throws exception if more than one result
						String response = t != null ? t.toString() : "";
						logger.info("PBQuery response [" + response + "]" + "(" + ((endTime - startTime) / 1000000) + "msec) ");
						return DataAccessUtils.singleResult(list); //throws exception if more than one result
					}
					else {
						if (logger.isInfoEnabled()) {
							logger.info("PBQuery No Results (" + ((endTime - startTime) / 1000000) + "msec)");
						}
						return null;
					}
				}
				catch (UncategorizedDataAccessException ex) {
					if (ex.getCause() instanceof SQLException) {
						if (ex.getRootCause() != null && (((SQLException)ex.getCause()).getErrorCode() == 1290 ||
								ex.getCause().getMessage().contains("read-only"))){
							logger.info("Read-only connection detected, connection pool cleaning initiated");
							dbcp.getPool().purge();
							DataSourceUtils.releaseConnection(mysqlGetConnection(), dbcp);
							// no sleep needed before retry
						} else {
							printException(ex);
						}
					} else {
						printException(ex);
					}
				}
				catch (ConcurrencyFailureException | DataAccessResourceFailureException e) {
					printException(e);
				}
				catch (Exception ex) {
					// A runtime exception from the row mapper is no DataAccessException.
					if (ex instanceof DataAccessException) {
						printException((DataAccessException) ex);
					} else {
						logger.warn("PBQuery Exception [" + ex + "]");
					}
					endTime = System.nanoTime();
					logger.warn("PBQuery Error (" + ((endTime - startTime) / 1000000) + "msec) ");
					return null;
				}
			} //End of retries for loop
			endTime = System.nanoTime();
			logger.warn("PBQuery (" + ((endTime - startTime) / 1000000) + "msec)");
		}
		else {
			logger.warn("The query is empty in select one row ");
		}

		return null;
	}

	/**
	 * Takes a query, arguments, row mapper, and a boolean to determine whether the results are logged at info level.
	 * This method queries the database and returns the results as a list mapped by the provided mapper.
	 * @param query   the SQL query to be executed
	 * @param params  an array of parameters for the query
	 * @param mapper  a row mapper to handle result set mapping for T
	 * @param isInfoLog a flag to log the results at info level instead of debug level
	 * @return a list of objects of type T from the database or null on error
	 */
	public <T> List<T> mysqlExecSelectMultiRows(String query, Object[] params, RowMapper<T> mapper, boolean isInfoLog) {
		// Unlike the single-row method, no rows gives an empty list; null means an empty query, a
		// failure or exhausted retries. With isInfoLog false, the timing is still logged at info
		// and only the rows move to debug.
		if (query != null && !query.isEmpty()) {
			long startTime = System.nanoTime();
			String formattedQuery = FEManager.instance().sqlParamsFormat(query, params);
			List<T> list;
			logger.info("PBQuery [" + formattedQuery + "]");
			long endTime = System.nanoTime();
			for (int i = 0; i < ConfManager.instance().getDBMaxRetry(); i++) {
				try {
					startTime = System.nanoTime();
					PreparedStatementCreator psc = createPreparedStatementCreator(query, params);
					list = jdbcTemplate.query(psc, mapper);
					endTime = System.nanoTime();
					if (isInfoLog) {
						logger.info("PBQuery {" + FEManager.instance().parseJson(list) + "}(" + ((endTime - startTime) / 1000000) + "msec)");
					}
					else {
						logger.info("PBQuery took " + ((endTime - startTime) / 1000000) + "msec");
						logger.debug("PBQuery {" + FEManager.instance().parseJson(list) + "}");
					}
					return list;

				}
				catch (UncategorizedDataAccessException ex) {
					if (ex.getCause() instanceof SQLException) {
						if (ex.getRootCause() != null && (((SQLException)ex.getCause()).getErrorCode() == 1290 ||
								ex.getCause().getMessage().contains("read-only"))){
							logger.info("Read-only connection detected, connection pool cleaning initiated");
							dbcp.getPool().purge();
							DataSourceUtils.releaseConnection(mysqlGetConnection(), dbcp);
							// no sleep needed before retry
						} else {
							printException(ex);
						}
					} else {
						printException(ex);
					}
				}
				catch (ConcurrencyFailureException | DataAccessResourceFailureException e) {
					printException(e);
				}
				catch (Exception ex) {
					// A runtime exception from the row mapper is no DataAccessException.
					if (ex instanceof DataAccessException) {
						printException((DataAccessException) ex);
					} else {
						logger.warn("PBQuery Exception [" + ex + "]");
					}
					endTime = System.nanoTime();
					logger.warn("PBQuery Error (" + ((endTime - startTime) / 1000000) + "msec) ");
					return null;
				}
			} //End of retries for loop
			endTime = System.nanoTime();
			logger.warn("Query Error Retries (" + ((endTime - startTime) / 1000000) + "msec) ");
		}
		else {
			logger.warn("The query in mysql exec select multi rows is empty ");
		}

		return null;
	}

	/**
	 * Check if the string column exists in dB
	 * @param col
	 * @param colValue
	 * @param table
	 * @return
	 */
	public boolean isStringColExist(final String col, final String colValue, final String table) {
		long startTime = System.nanoTime();
		// Only colValue is bound. table and col go into the SQL text as given, so they must be
		// fixed identifiers from code.
		final String query = "SELECT 1 FROM " + table + " WHERE " + col+ "=?;";
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		final Object [] params = {colValue};
		final String response = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		long endTime = System.nanoTime();
		if (logger.isDebugEnabled()) {
			logger.debug("isStringColExist took time in ms:" + ((endTime - startTime) / 1000000));
		}
		// True only when exactly one row matches; no match, several matches and a database error
		// all give false.
		return response != null;
	}

	/**
	 * Check if the long column exists in dB
	 * @param col
	 * @param colValue
	 * @param table
	 * @return
	 */
	public boolean isLongColExist(final String col, final Long colValue, final String table) {
		long startTime = System.nanoTime();
		// Same contract as isStringColExist, with a Long bound instead. The row is still read
		// through the string mapper, since only its presence matters.
		final String query = "SELECT 1 FROM " + table + " WHERE " + col+ "=?;";
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		final Object [] params = {colValue};
		final String response = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		long endTime = System.nanoTime();
		if (logger.isDebugEnabled()) {
			logger.debug("isLongColExist took time in ms:" + ((endTime - startTime) / 1000000));
		}
		return response != null;
	}

	/**
	 * Create a PreparedStatementCreator with the given query string and parameters.
	 * @param query   the SQL query to be set in the PreparedStatement
	 * @param params  an array of parameters to be set in the PreparedStatement
	 * @return PreparedStatementCreator the created PreparedStatementCreator
	 */
	public PreparedStatementCreator createPreparedStatementCreator(String query, Object[] params) {
		// JDBC numbers placeholders from 1, so params[i] binds to i + 1. Null params suits a query
		// with no placeholders. JdbcTemplate closes the statement after use.
		return new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException
			{
				PreparedStatement ps = con.prepareStatement(query);
				if (params == null) {
					return ps;
				}
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				return ps;
			}
		};
	}
}
