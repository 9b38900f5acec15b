/*
 * Stores and reads station rows in the ConfigStation table through the shared DBMysqlManager,
 * using one lazily created instance of this class. add checks the domain and the uri or number
 * that the station type needs. It then removes any station that shares a key with the new one
 * through deleteStationIfExists, and inserts a row whose type column holds the code from getType.
 * The readers look stations up by uid or SIP username, and isStation tests whether a dialled user
 * matches a station's username, number or uri prefix. Validation failures and missing rows are
 * reported through ExceptionManager.thrw.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.validation.NumberValidation;
import com.syratec.voiceAPIService.validation.StationValidation;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigStationTable {
    private static final Logger logger = LoggerFactory.getLogger(ConfigStationTable.class);
    private static final ExceptionManager exception = ExceptionManager.instance();
	/**
	 * Kept volatile so that the double-checked locking in instance() hands a fully built object to
	 * threads that skip the synchronized block.
	 */
	private static    volatile ConfigStationTable configStationTable = null;
	
	private ConfigStationTable() {
		
	}
	public static ConfigStationTable instance() {
		if (configStationTable == null) {
			synchronized (ConfigStationTable.class) {
				if (configStationTable == null) {
					configStationTable = new ConfigStationTable();
				}
			}
		}
		return configStationTable;
	}
	

	/**
	 * The steps run in a fixed order: domain lookup, type and uri or number validation, delete of
	 * clashing stations, codec lookup, uid validation, then the softphone checks and the insert.
	 * The returned DBResultModel comes straight from mysqlExecute.
	 */
	public DBResultModel add(String stationUid, String domainUid, long sipUsername, String ha1, String password, String stationType,
			String uri, String number, String codecUid, String primaryRegion, String backupRegion) {

		if(domainUid==null||domainUid.isEmpty()) {
			exception.thrw(ExceptionManager.NVOIP_STATION_DOMAIN_NOT_FOUND, "The domainId is empty ");
		}
		
		ConfigDomain domainRow = ConfigDomainTable.instance().get(domainUid);
		if(domainRow==null ||domainRow.getDomainId()<=0) {
			// Check if the domain exists in the DB
			exception.thrw(ExceptionManager.NVOIP_STATION_DOMAIN_NOT_FOUND, "The domainId is not available in the DB ");
		}

		// Validate the station type, and the uri or number of its type, before any station is
		// replaced
		stationType = StationValidation.instance().validateType(stationType);
		// Only the validated form of uri or number is kept. deleteStationIfExists below matches on
		// this same value, so a gateway uri or a pstn number is compared in the form it will be
		// stored in.
		if (stationType.equals("gateway")) {
			uri = StationValidation.instance().validateURI(uri);
		}
			
		if (stationType.equals("pstn")) {
			number = NumberValidation.instance().validateNumber(number, true, false);
		}

		// If the station id exists, delete the station
		deleteStationIfExists(stationUid, sipUsername, uri, number);

		String codecId = ConfigCodecProfilesTable.instance().getCodecId(codecUid);
		String query = "INSERT INTO ConfigStation (stationUid, domainId, username, ha1, password, type, uri, number, codecId, primaryRegion, backupRegion ) VALUES (?,?,?,?,?,?,?,?,?,?,?);";
		// Validate the station uid. It and the SIP username below must not be in use, so they are
		// checked after the delete that frees them for the replacing station.
		stationUid = StationValidation.instance().validateStationUid(stationUid, true, false);
		// Based on type check if the parameters are correct
		if (stationType.equals("softphone")) {
			if(primaryRegion!=null&&!primaryRegion.isEmpty()) {
				primaryRegion= StationValidation.instance().validateRegion(primaryRegion);
			}
			if(backupRegion!=null&&!backupRegion.isEmpty()) {
			   backupRegion= StationValidation.instance().validateRegion(backupRegion);
			}
			sipUsername = StationValidation.instance().validateSipUsername(sipUsername);
			// When an ha1 is given it is validated and the password is left as passed; the
			// password is validated only when ha1 is null or empty. Both values are stored either
			// way.
			if(ha1!=null&&!ha1.isEmpty()) {
			   ha1 = StationValidation.instance().validateHa1(ha1);
			}else {
				if(password!=null&&!password.isEmpty()) {
			      password = StationValidation.instance().validatePassword(password);
				}
			}
			
		}
			
		int type = getType(stationType);
			
		// A non-softphone station with sipUsername 0 stores a null username and null regions.
		// Every other case, including a gateway or pstn with a nonzero sipUsername, stores the
		// username and both regions as they stand at this point.
		if (stationType!=null&&(!stationType.equals("softphone"))&&sipUsername == 0) {
			 Object[] params = { stationUid, domainRow.getDomainId(), null, ha1, password, type,
							uri, number, codecId,null,null };
			 return DBMysqlManager.instance().mysqlExecute(query,params);
		}else {//SIP "softphone" requires the "username".
		     Object[] params = { stationUid, domainRow.getDomainId(), sipUsername, ha1, password, type, uri,
							number, codecId, primaryRegion, backupRegion};
		     return DBMysqlManager.instance().mysqlExecute(query,params);
		}
		
	}



	public ConfigStation get(String stationUid) {
		// Generate query
		String query = "SELECT * FROM ConfigStation WHERE stationUid = ?;";
        Object[] params = { stationUid };
		RowMapper<ConfigStation> rowMapper = new ConfigStationMysqlRowMapper(); 
		ConfigStation row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	
	public ConfigStation getByUsername(String username) {
		// Generate query
		String query = "SELECT * FROM ConfigStation WHERE username = ?;";
        Object[] params = { username };
		RowMapper<ConfigStation> rowMapper = new ConfigStationMysqlRowMapper(); 
		ConfigStation row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	/**
	 * Unlike get(String), a missing row is logged at debug and then reported through thrw with the
	 * station-id-not-found code.
	 */
	public ConfigStation get(String stationUid, boolean isExists) {
		ConfigStation configStation = get(stationUid);
		if (configStation == null) {
			if(logger.isDebugEnabled()) {
			   logger.debug("Could not find station id [" + stationUid + "] ");
			}
			exception.thrw(ExceptionManager.NVOIP_STATION_VALIDATION_STATION_ID_NOT_FOUND, "Could not find station id [" + stationUid + "] ");
		}
		
		return configStation;
	}

	/**
	 * Maps the type name to the integer stored in the type column; for example "pstn" gives 2. The
	 * 0 at the end is reached only if thrw returns without throwing.
	 */
	public int getType(String type) {

		if (type.equals("softphone")) {
			return 3;
		}
		if (type.equals("pstn")) {
			return 2;
		}
		if (type.equals("gateway")) {
			return 1;
		}

		exception.thrw(ExceptionManager.NVOIP_STATION_CONFIG_STATION_TYPE_DOES_NOT_EXIST, "Cannot find the type [" + type + "] in config station type ");

		return 0;
	}



	public DBResultModel delete(String stationUid) {
		// Validate
		StationValidation.instance().validateStationUid(stationUid, false, true);
		// Generate query
		String query = "DELETE FROM ConfigStation WHERE stationUid = ?;";

		Object[] params = { stationUid };
		return DBMysqlManager.instance().mysqlExecute(query,params);
	}


	public String getStationIdByStationUid(String stationUid) {
		// Generate query
		String query = "SELECT stationId FROM ConfigStation WHERE stationUid = ?;";
        Object[] params = { stationUid };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		Long  stationId = DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
		if(logger.isDebugEnabled()) {
		    logger.debug("getStationIdByStationUid from DB [" + stationId + "] ");
		}
		
		// Objects.toString with a null default keeps a missing id as null rather than the text
		// "null".
		return Objects.toString(stationId, null);
	}

	/**
	 * Picks the DBMysqlManager check by the runtime type of value, so only String and Long are
	 * looked up. An int argument autoboxes to Integer and gives false without any query.
	 */
	public boolean isColExist(String col, Object value) {
		
		if (value instanceof String)
		    return DBMysqlManager.instance().isStringColExist(col,(String) value,"ConfigStation");
		
		if (value instanceof Long)
			return DBMysqlManager.instance().isLongColExist(col,(Long) value,"ConfigStation");
		
		return false;
	}
	/**
	 * This method is called when a delete and add is called on the same station id.
	 * delete the station if it exists
	 * 
	 * @param stationUid
	 * @param sipUsername
	 * @param uri
	 * @param number
	 */
	public void deleteStationIfExists(String stationUid, long sipUsername, String uri, String number) {

		// query checks to see if the station exists
		String countQuery = "SELECT COUNT(*) FROM ConfigStation WHERE ";
		String deleteQuery = "DELETE  FROM ConfigStation WHERE ";
		String conditions = "";
		Object params[] = new Object[7];
		// i counts the keys added so far. It chooses between the leading form and the OR form of
		// each condition and is also the next free slot in params. Example: stationUid "s1",
		// sipUsername 0, uri "u" and an empty number give the conditions " stationUid=?  OR uri=?
		// " with params {"s1","u"} and i = 2.
		int i = 0;
		if(stationUid !=null && !stationUid.isEmpty() ) {
			conditions += " stationUid=? ";
			params[i] = stationUid;
			i++;
		}
		if(sipUsername !=0  ) {
			if(i>0) {
			   conditions += " OR username=? ";
			}else {
				conditions += "  username=? ";
			}
			params[i] = sipUsername;
			i++;
		}
		if(uri != null && !uri.isEmpty()) {
			if(i>0) {
				conditions += " OR uri=? ";
			}else {
				conditions += " uri=? ";
			}
			params[i] = uri;
			i++;
		}
		
		if(number != null && !number.isEmpty()) {
			if(i>0) {
				conditions += " OR number=? ";
			}else {
				conditions += " number=? ";
			}
			params[i] = number;
			i++;
		}
		// With no key given no station can match, and the WHERE clause would be empty.
		if (i == 0) {
			return;
		}
		// Only the first i slots hold bound values, so the array is cut to that length to match
		// the placeholders in conditions.
		Object final_params[] = new Object[i];
		System.arraycopy( params, 0, final_params, 0, i );
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		// The count and the delete share the same conditions and parameters, so the delete runs
		// only when at least one row matches.
		int count =  DBMysqlManager.instance().mysqlExecSelectOneRow(countQuery+conditions, final_params,rowMapper);
		if(count >0) {
			    DBMysqlManager.instance().mysqlExecute(deleteQuery+conditions, final_params);
		}
	
	}

	public boolean isStation(String sipToUser) {

	    // Check whether the user matches a station username, number or uri
		String query = "SELECT EXISTS(SELECT * FROM ConfigStation WHERE username =? UNION SELECT * FROM ConfigStation WHERE number=? UNION SELECT * FROM ConfigStation WHERE uri LIKE ?)" ;
		// The third parameter turns the user into a prefix pattern, so "1001" matches a uri such
		// as "1001@host", while username and number must match exactly. EXISTS yields 1 or 0, so
		// any count above 0 means a match.
		Object params[] = {sipToUser,sipToUser,sipToUser+"@%"};
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count =  DBMysqlManager.instance().mysqlExecSelectOneRow(query, params,rowMapper);
		logger.info("isStation count [" + count + "] ");
		if(count >0) {
			return true;
		}
		
		return false;
	}


}
