/*
 * Reads and writes ConfigSipProviderErrorCodes rows, keyed by sipCode, through the shared
 * DBMysqlManager, using one lazily created instance. add and update check the provider uid with
 * SipProviderErrorCodesValidation. They turn its NVoipRuntimeException into a DBResultModel
 * carrying the exception's id and message instead of throwing. The stored providerId is then
 * looked up from ConfigSipProviders by a subquery.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.exception.NVoipRuntimeException;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.validation.SipProviderErrorCodesValidation;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProviderErrorCodesTable {

	private final static Logger logger = LoggerFactory.getLogger(ConfigSipProviderErrorCodesTable.class);

	// Concurrent Singleton pattern
	private volatile static ConfigSipProviderErrorCodesTable configSipProviderErrorCodesTable = null;
	private ConfigSipProviderErrorCodesTable(){};
	public static ConfigSipProviderErrorCodesTable instance() {
		if (configSipProviderErrorCodesTable == null) {
			synchronized (ConfigSipProviderErrorCodesTable.class) {
				if (configSipProviderErrorCodesTable == null) 
					configSipProviderErrorCodesTable = new ConfigSipProviderErrorCodesTable();
			}
		}
		return configSipProviderErrorCodesTable;
	}

	/**
	 * sipCode arrives as text and is bound as given; only providerUid goes through validation. If
	 * no provider row has that uid, the scalar subquery yields NULL for providerId.
	 */
	public DBResultModel add(String sipCode, String resultString, String providerUid) {

		if (logger.isDebugEnabled())
			logger.debug("ConfigSipProviderErrorCodes add [sipCode="+sipCode+"][resultString="+resultString+"][providerUid="+providerUid+"] ");

		try {
			providerUid = SipProviderErrorCodesValidation.instance().validateProviderUid(providerUid,	false, true);
		}
		catch (NVoipRuntimeException exp) {
			return new DBResultModel(exp.getId(), exp.getMessageException());
		}
		
		String query = "INSERT INTO ConfigSipProviderErrorCodes (sipCode, resultString, providerId)" +
				" VALUES (?,?,(SELECT providerId FROM ConfigSipProviders WHERE providerUid=?));";
		Object[] params = { sipCode, resultString, providerUid};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Changes the result text and/or the provider of every row with this sipCode, setting only the
	 * arguments that are not blank. Example: with both given, the query is "UPDATE
	 * ConfigSipProviderErrorCodes SET resultString=?,providerId=(SELECT providerId FROM
	 * ConfigSipProviders WHERE providerUid=?) WHERE sipCode=?" with three values bound. The ten
	 * slots leave room beyond these three.
	 */
	public DBResultModel update(String sipCode, String resultString, String providerUid) {

		int i = 0;
		Object[] params = new Object[10];
		String query = "UPDATE ConfigSipProviderErrorCodes SET ";

		if (StringUtils.isNotBlank(resultString)) {
			if (i > 0)
				query = query + ",resultString=?";
			else
				query = query + "resultString=?";
			params[i++] = resultString;
		}
		
		if (StringUtils.isNotBlank(providerUid)) {
			try {
				providerUid = SipProviderErrorCodesValidation.instance().validateProviderUid(providerUid, false, true);
			}
			catch (NVoipRuntimeException exp) {
				return new DBResultModel(exp.getId(), exp.getMessageException());
			}
			if (i > 0)
				query = query + ",providerId=(SELECT providerId FROM ConfigSipProviders WHERE providerUid=?)";
			else
				query = query + "providerId=(SELECT providerId FROM ConfigSipProviders WHERE providerUid=?)";
			params[i++] = providerUid;
		}

		// With no column to set the row is left unchanged, and no statement with an empty SET list
		// is sent.
		if (i == 0)
			return new DBResultModel(0, "SUCCESS");
		query = query + " WHERE sipCode=?";
		params[i++] = sipCode;
		// Cut to i values so that the count matches the "?" markers.
		Object[]   final_params = new Object[i];
        System.arraycopy( params, 0, final_params, 0, i );
		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}
	
	public DBResultModel delete(String sipCode) {
		String query = "DELETE FROM ConfigSipProviderErrorCodes WHERE sipCode=?";
		Object[] params = new Object[] { sipCode };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * A null result is logged as a warning and returned as null.
	 */
	public ConfigSipProviderErrorCodes get(String sipCode) {
		String query = "SELECT * FROM ConfigSipProviderErrorCodes WHERE sipCode=? LIMIT 1;";
		Object[] params = new Object[] { sipCode };
		RowMapper<ConfigSipProviderErrorCodes> rowMapper = new ConfigSipProviderErrorCodesMysqlRowMapper();
		ConfigSipProviderErrorCodes row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		
		if (row == null) {
			logger.warn("get: No provider error code found in DB for the sipCode:"+sipCode);
			return null;
		}
		return row;
	}
	
	/**
	 * Fetches only the resultString column through StringMysqlRowMapper. Here sipCode is bound as
	 * an int, while get and delete bind it as text.
	 */
	public String getResultString(int sipCode) {
		String query = "SELECT resultString FROM ConfigSipProviderErrorCodes WHERE sipCode=? LIMIT 1;";
		Object[] params = new Object[] { sipCode };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String resultString = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		
		if (resultString == null) {
			logger.warn("get: No provider error code found in DB for the sipCode:"+sipCode);
			return null;
		}
		return resultString;
	}
	
}
