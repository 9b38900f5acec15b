/*
 * Gives a single shared object that writes and reads the ConfigCodecProfiles table by codecUid or
 * codecId. Each method builds a parameterised SQL statement with ? placeholders and passes it,
 * with an Object[] of values, to DBMysqlManager. Writes return its DBResultModel; reads map rows
 * with a RowMapper and return null when nothing is found. Add and update first pass the uid
 * through SipProviderValidation and use the value it returns.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.validation.SipProviderValidation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigCodecProfilesTable {
    private static final Logger logger = LoggerFactory.getLogger(ConfigCodecProfilesTable.class);
    
	/**
	 * volatile is needed for the double-checked locking in instance(), so no thread sees the
	 * reference before the object is fully built.
	 */
	private static volatile ConfigCodecProfilesTable configCodecProfilesTable = null;

	private ConfigCodecProfilesTable(){
	}

	public static ConfigCodecProfilesTable instance() {
		// The first check skips the lock once the instance exists, and the second check inside the
		// lock stops two threads from each creating one.
		if (configCodecProfilesTable == null) {
			synchronized (ConfigCodecProfilesTable.class) {
				if (configCodecProfilesTable == null) {
					logger.debug("Creating new instance of codec profiles ");
					configCodecProfilesTable = new ConfigCodecProfilesTable();
				}
			}
		}
		return configCodecProfilesTable;
	}

	/**
	 * Values arrive as strings and are bound as given.
	 */
	public DBResultModel add(String codecUid, String codecs, String flag, String ptime, String ptype){
		if( logger.isDebugEnabled()) {
			logger.debug("ConfigCodecProfilesTable add [codecId=" + codecUid + "][flag=" + flag
					+ "][ptime=" + ptime + "][ptype=" + ptype + "] ");
		}

		// The validated value replaces the argument and is what gets inserted.
		codecUid = SipProviderValidation.instance().validateCodecUid(codecUid, true, false);

		String query = "INSERT INTO ConfigCodecProfiles (codecUid, codecs, flag, ptime, ptype) VALUES (?,?,?,?,?);";
		Object[] params = new Object[] {codecUid, codecs, flag, ptime, ptype };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public DBResultModel update(String codecUid, String codecs, String flag, String ptime, String ptype
			)
	{
		// The array is sized above the five values at most used, four optional columns plus the
		// uid. It is trimmed to the used length below.
		Object[]	params = new Object[10];
		int			i = 0;

		codecUid = SipProviderValidation.instance().validateCodecUid( codecUid, false, true);

		// Build the SQL statement based on the parameters passed in
		String query = "UPDATE ConfigCodecProfiles SET ";

		// A column is set only when its value is non-null and not blank, so a blank argument
		// leaves that column as it is.
		if (codecs != null && !codecs.isEmpty() && !codecs.trim().isEmpty()) {
			// A comma goes before each assignment except the first one added.
			if (i>0) {
				query+=",codecs=?";
			}else{
				query+="codecs=?";
			}
			params[i]= codecs;
			i++;
		}
		if (flag != null && !flag.isEmpty() && !flag.trim().isEmpty()) {
			if (i>0) {
				query+=",flag=?";
			}else{
				query+="flag=?";
			}
			params[i]= flag;
			i++;
		}
		if (ptime != null && !ptime.isEmpty() && !ptime.trim().isEmpty()) {
			if (i>0) {
				query+=",ptime=?";
			}else{
				query+="ptime=?";
			}
			params[i]= ptime;
			i++;
		}
		if (ptype != null && !ptype.isEmpty() && !ptype.trim().isEmpty()) {
			if (i>0) {
				query+=",ptype=?";
			}else{
				query+="ptype=?";
			}
			params[i]= ptype;
			i++;
		}

		// With no non-blank field the row is left unchanged, and no statement with an empty SET list
		// is sent.
		if (i == 0) {
			return new DBResultModel(0, "SUCCESS");
		}
		// The uid is always the last parameter, matching the WHERE placeholder after the SET
		// values.
		query += " WHERE codecUid=?";
		params[i]= codecUid;
		i++;

		// Now get the final set of parameters for the sql call
		Object[] final_params = new Object[i];
		// For example, codecs PCMU, flag blank, ptime 20 and ptype null give SET codecs=?,ptime=?
		// WHERE codecUid=?, with parameters PCMU, 20 and the uid, so i is 3.
		System.arraycopy( params, 0, final_params, 0, i);
		
		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	public String getCodecId(String codecUid) {
    	String query = "SELECT * FROM ConfigCodecProfiles WHERE codecUid=? LIMIT 1;";
    	Object[] params = new Object[] {codecUid};
    	RowMapper<String> rowMapper = new StringMysqlRowMapper();
        // The whole row is selected and then reduced to a single String by StringMysqlRowMapper.
        String codecId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if( logger.isDebugEnabled())
			logger.debug("getCodecId from DB [" + codecId + "] ");

        return codecId;
	}

	public ConfigCodecProfiles getById(long codecId)
	{
		String query = "SELECT * FROM ConfigCodecProfiles WHERE codecId=? LIMIT 1;";
		Object[] params = new Object[] {codecId};
		RowMapper<ConfigCodecProfiles> rowMapper = new ConfigCodecProfilesMysqlRowMapper();
		ConfigCodecProfiles row = DBMysqlManager.instance().
				mysqlExecSelectOneRow(query, params, rowMapper);
		// No row is reported as null plus a warning, not as an exception.
		if( row== null) {
			logger.warn("get: No sip codec profile found in DB for the codecId:" + codecId);
			return null;
		}

		return row;
	}

	public DBResultModel delete(String codecUid){
		String query = "DELETE FROM ConfigCodecProfiles WHERE codecUid=?";

		Object[] params = new Object[] {codecUid};
		// No row check is made here; the DBResultModel from the execute call is returned as it is.
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public ConfigCodecProfiles get(String codecUid)
	{
		// Same lookup as getById, but keyed by codecUid; LIMIT 1 makes a single row the most that
		// can come back.
		String query = "SELECT * FROM ConfigCodecProfiles WHERE codecUid=? LIMIT 1;";
		Object[] params = new Object[] {codecUid};
		RowMapper<ConfigCodecProfiles> rowMapper = new ConfigCodecProfilesMysqlRowMapper();
		ConfigCodecProfiles row = DBMysqlManager.instance().
				mysqlExecSelectOneRow(query, params, rowMapper);
		if( row== null) {
			logger.warn("get: No sip codec profile found in DB for the codecId:" + codecUid);
			return null;
		}

		return row;
	}
}
