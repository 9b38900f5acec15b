/*
 * Manages ConfigUser rows through DBMysqlManager from one lazily created instance. add validates
 * the uid, domain uid, names and type, resolves the domain row, deletes any row with the same uid
 * and inserts a new one, so adding an existing uid replaces it. The readers translate between
 * userUid and the numeric userId and load whole rows through ConfigUserMysqlRowMapper. The list
 * readers return null, not an empty list, when nothing matches, and getUsersDomainModel passes
 * that null on.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.exception.DBExceptionView;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.model.user.GetUserModel;
import com.syratec.voiceAPIService.validation.DomainValidation;
import com.syratec.voiceAPIService.validation.UserValidation;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigUserTable {
    private static final Logger logger = LoggerFactory.getLogger(ConfigUserTable.class);
    private static final ExceptionManager exception = ExceptionManager.instance();
	/**
	 * Volatile for the same double-checked locking used in instance(), so threads that skip the
	 * lock see a fully built object.
	 */
	private static volatile ConfigUserTable configUserTable = null;

	private ConfigUserTable() {

	}

	public static ConfigUserTable instance() {
		if (configUserTable == null) {
			synchronized (ConfigUserTable.class) {
				if (configUserTable == null) {
					configUserTable = new ConfigUserTable();
				}
			}
		}
		return configUserTable;
	}


	/**
	 * Every validation and the domain lookup run before the existing row is deleted. A check that
	 * throws therefore leaves the stored user untouched.
	 */
	public DBResultModel add(String userUid, String domainUid, String firstName, String lastName, String type) throws DBExceptionView
			 {
		// Validate the uid
		userUid = UserValidation.instance().validateUserUid(userUid, true, false);
		domainUid = DomainValidation.instance().validateDomainUid(domainUid, false, false);
		firstName = UserValidation.instance().validateFirstName(firstName);
		lastName = UserValidation.instance().validateLastName(lastName);

		ConfigDomain row = ConfigDomainTable.instance().get(domainUid);
		int intType = UserValidation.instance().validateUserType(type);

		if (row == null) {
			exception.thrw(ExceptionManager.NVOIP_USER_DOMAIN_NOT_FOUND, "Cannot find domain uid [" + domainUid + "] in user add ");
		}

		// If the user exists, delete the user
		deleteUserIfExists(userUid);

		// Generate INSERT STRING
		Object[] params = { userUid, row.getDomainId(), firstName, lastName, intType };
		String query = "INSERT INTO ConfigUser (userUid, domainId, fname, lname, type) VALUES (?,?,?,?,?); ";
		// Execute INSERT query
		return DBMysqlManager.instance().mysqlExecute(query,params);
	}

	/**
	 * Delete the user if the user exists
	 *
	 * @param userUid
	 */
	public void deleteUserIfExists(String userUid) {

		// Query checks if the user exists and counts them
		String query = "SELECT COUNT(*) FROM ConfigUser WHERE userUid=?;";
        Object[] params = { userUid };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		// The count query runs first, so the delete is issued only when a row with this uid
		// exists.
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params,rowMapper);
		// If the user exists, delete it
		if (count > 0) {
			query = "DELETE FROM ConfigUser WHERE userUid=?;";
            Object[] deleteParams = { userUid };
			DBMysqlManager.instance().mysqlExecute(query, deleteParams);
		}
	}


	/**
	 * Returns 0 rather than null when no row matches, so callers test for 0 to detect an unknown
	 * uid.
	 */
	public long getUserId(String userUid) {
		// Generate a query to request a user id from the table for the
		// user uid provided
		String query = "SELECT userId FROM ConfigUser WHERE userUid=?;";
        Object[] params = { userUid };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		Long  userId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params,rowMapper);
		if(logger.isDebugEnabled()) {
		    logger.debug("getUserId from DB by UserUid [" + userUid + "] ");
		}
		
		if (userId == null) {
			logger.warn("Cannot find user id for user uid [" + userUid + "] ");
			return 0;
		}
		return userId;
	}

	public ConfigUser get(long userId) {
		// Generate query
		String query = "SELECT * FROM ConfigUser WHERE userId=?;";
		Object[] params = { userId };
		RowMapper<ConfigUser> rowMapper = new ConfigUserMysqlRowMapper();
		ConfigUser row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	/**
	 * The uid is validated only when isExist is true. With false the query runs without that
	 * check, and the caller gets whatever mysqlExecSelectOneRow yields when no row matches.
	 */
	public ConfigUser getUserRow(String userUid, boolean isExist) {
		// Validate the user
		if (isExist)
			UserValidation.instance().validateUserUid(userUid, false, true);

		// Generate query
		String query = "SELECT * FROM ConfigUser WHERE userUid=?;";
		Object[] params = { userUid };
		RowMapper<ConfigUser> rowMapper = new ConfigUserMysqlRowMapper();
		ConfigUser row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public String getUserUid(long userId) {
		// Generate a query to request a user uid from the table for the
		// user id provided
		String query = "SELECT userUid FROM ConfigUser WHERE userId=?;";
        Object[] params = { userId };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String userUid = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params,rowMapper);
		if(logger.isDebugEnabled()) {
		   logger.debug("getUserUid from DB [" + userId + "] ");
		}
		
		return userUid;
	}

	/**
	 * Joins ConfigDomain to ConfigUser on domainId, so callers can filter by domainUid without
	 * first resolving the numeric id.
	 */
	public List<ConfigUser> getUsersDomain(String domainUid) {
		// Query to get the users associated with the domain uid
		String query = "SELECT s.* FROM ConfigDomain d JOIN ConfigUser s ON d.domainId = s.domainId WHERE d.domainUid=?;";
        Object[] params = { domainUid };
		RowMapper<ConfigUser> rowMapper = new ConfigUserMysqlRowMapper();
		List<ConfigUser> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params,rowMapper,true);
		if (list == null || list.isEmpty()) {
			logger.warn("getUsersDomain: No matching rows found in DB ");
			return null;
		}
		return list;
	}

	/**
	 * Wraps each ConfigUser in a GetUserModel, in the order the query returned them. A domain with
	 * no users gives null, not an empty list.
	 */
	public List<GetUserModel> getUsersDomainModel(String domainUid) {
		List<ConfigUser> list = getUsersDomain(domainUid);
		List<GetUserModel> responseList = new ArrayList<GetUserModel>();
		// model the response
		if (list == null) {
			logger.warn("Cannot find user domain model ");
			return null;
		}
		for (ConfigUser user : list) {
			responseList.add(new GetUserModel(user));
		}

		return responseList;
	}

	public List<String> getUserUids() {
		// Query to get all user uids
		String query = "SELECT userUid FROM ConfigUser;";
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		// A null params array is passed because the query has no placeholders.
		List<String> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, true);
		if (list == null || list.isEmpty()) {
			logger.warn("getUserIds: No matching rows found in DB ");
			return null;
		}
		return list;
	}

	public DBResultModel delete(String userUid) {
		logger.debug("User delete is called ");
		// Validate the user
		UserValidation.instance().validateUserUid(userUid, false, true);

		String query = "DELETE FROM ConfigUser WHERE userUid = ? ;";

		Object[] params = { userUid };
		return DBMysqlManager.instance().mysqlExecute(query,params);
	}

	/**
	 * Only String and Long values are checked; any other type, such as an autoboxed Integer,
	 * returns false after the debug log.
	 */
	public boolean isColExist(String col, Object value) {

		if(logger.isDebugEnabled()) {
		   logger.debug("Check if user value [" + value + "] in column [" + col + "] exists for user ");
		}
		
		if (value instanceof String)
			return DBMysqlManager.instance().isStringColExist(col, (String) value,"ConfigUser");
		
		if (value instanceof Long)
			return DBMysqlManager.instance().isLongColExist(col, (Long) value,"ConfigUser");
		
		return false;
	}

}
