/*
 * Reports whether a SIP username has a live registration by searching every regs table that
 * information_schema lists. isRegistered asks getTableNames for the candidate tables and queries
 * each one in turn, stopping at the first hit.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.common.StationRegistrationStatus;
import com.syratec.voiceAPIService.manager.DBMysqlManager;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class RegsTable {

    private static final Logger logger = LoggerFactory.getLogger(RegsTable.class);
    
	/**
	 * Volatile so that the double-checked locking in getInstance() hands a fully built object to
	 * threads that skip the lock.
	 */
	private static    volatile RegsTable dbRegsTable = null;
	
	
	private RegsTable() {

	}

	public static RegsTable getInstance() {
		if (dbRegsTable == null) {
			synchronized (RegsTable.class) {
				if (dbRegsTable == null) {
					dbRegsTable = new RegsTable();
				}
			}
		}
		return dbRegsTable;
	}

	
	public StationRegistrationStatus isRegistered(String username) {

		List<String> regsTableNames = getTableNames();
		if (regsTableNames == null || regsTableNames.isEmpty()) {
			return StationRegistrationStatus.REGS_TABLE_NOT_FOUND;
		}

		for (String tableName : regsTableNames) {
			logger.debug("Regis table name = " + tableName);
			// Table names containing "attr" are skipped and never queried.
			if(!tableName.contains("attr")) {
			// Generate query
			String query = "SELECT * FROM "+ tableName +" WHERE username = ? and expires > convert_tz(now(), @@time_zone, 'US/Pacific') order by last_modified desc limit 1";
            Object[] params = { username };
			RowMapper<Long> rowMapper = new LongMysqlRowMapper(); 
			Long contact = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
			logger.debug("Contact from regs table = " + contact);
			// The first table with a matching row ends the search with FOUND, and the tables after
			// it are not queried.
			if (contact != null) {
				return StationRegistrationStatus.FOUND;
			}
			}
		}
		
		logger.warn("Station Registration not found in regs table, returning  NOT_FOUND for " + username);
		// Contact null and not empty indicates that the station is not found
		// If the list was empty we could not check for station registration status
		return StationRegistrationStatus.NOT_FOUND;
	}

	
		private  static List<String> getTableNames() {

		// Generate a query to request a list of registration table names
		String query = "SELECT table_name FROM information_schema.tables where table_name like 'regs_%' ";
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		List<String> names =  DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null,rowMapper,true);
		// A null or empty result becomes an empty list, so isRegistered returns
		// REGS_TABLE_NOT_FOUND instead of meeting a null.
		if (names == null || names.isEmpty()) {
			logger.warn("getTableNames: NO REGS_ TABLES FOUND IN DB ");
			names = Collections.emptyList();
		}
		logger.debug("List of Regs table Names = " + names.toString());
		return names;
	}
}
