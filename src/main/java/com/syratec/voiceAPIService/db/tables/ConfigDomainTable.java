/*
 * Gives data access to the ConfigDomain table through one shared instance: inserts, updates,
 * deletes, and lookups that return one row or a list. Each method builds a parameterised SQL
 * string and an Object array of positional values in matching order, then passes both to
 * DBMysqlManager. ConfigDomainMysqlRowMapper or a scalar row mapper turns the results into
 * objects. Lookups by conference, user, station, number or call reach the domain through joins or
 * a subquery on other tables. The add and update methods turn a farm UID into its numeric farmId
 * through ConfigFarmTable. Both update methods build their SET lists from whichever arguments are
 * present, then pass only the filled part of the parameter array.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.validation.DomainValidation;
import com.syratec.voiceAPIService.validation.FarmValidation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * ConfigDomain table
 * =========================
 * domainId
 * domainUid
 * farmId
 * name
 * vccUrl
 */
public class ConfigDomainTable
{
	private static final Logger				logger			= LoggerFactory
																	.getLogger(ConfigDomainTable.class);

	/**
	 * Lazily created shared instance. Being volatile, it guarantees that a thread reading it as
	 * non-null under the double-checked locking in instance() sees a fully constructed object.
	 */
	private static volatile ConfigDomainTable	configDomainTable	= null;

	private ConfigDomainTable()
	{

	}

	public static ConfigDomainTable instance()
	{
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each creating an instance.
		if (configDomainTable == null)
		{
			synchronized (ConfigDomainTable.class)
			{
				if (configDomainTable == null)
				{
					configDomainTable = new ConfigDomainTable();
				}
			}
		}
		return configDomainTable;
	}

	/**
	 * Insert a row into ConfigDomain table
	 */
	public DBResultModel add(String domainUid, String farmUid, String domainName, String vccUrl, String type, int referTransfer,
			int routeToCloudSipProxy) throws Exception
	{
		DBResultModel dbResult;

		// Validate all inputs
		domainUid = DomainValidation.instance().validateDomainUid(domainUid, true, false);
		farmUid = FarmValidation.instance().validateFarmUid(farmUid, false, true);
		domainName = DomainValidation.instance().validateDomainName(domainName);
		// The farm is looked up so that its numeric farmId, not the UID, is stored. Only
		// getFarmId() of this row is used, in both insert branches below.
		ConfigFarm row = ConfigFarmTable.instance().get(farmUid);

		vccUrl = DomainValidation.instance().validateVccUrl(vccUrl);
		referTransfer = DomainValidation.instance().validateReferTransfer(referTransfer);
		routeToCloudSipProxy = DomainValidation.instance().validateRouteToCloudSipProxy(routeToCloudSipProxy);

		// A null or empty type picks the six-column insert, which leaves type out of the
		// statement. Otherwise type is bound as the fifth value. In both branches the params
		// follow the column list order exactly.
		if ((type != null) && !type.isEmpty())
		{
			String query = "INSERT INTO ConfigDomain (domainUid, farmId, name, vccUrl, type, referTransfer, routeToCloudSipProxy) VALUES (?,?,?,?,?,?,?);";
			Object[] params = new Object[7];

			params[0] = domainUid;
			params[1] = row.getFarmId();
			params[2] = domainName;
			params[3] = vccUrl;
			params[4] = type;
			params[5] = referTransfer;
			params[6] = routeToCloudSipProxy;

			dbResult = DBMysqlManager.instance().mysqlExecute(query, params);
		} else
		{
			String query = "INSERT INTO ConfigDomain (domainUid, farmId, name, vccUrl, referTransfer, routeToCloudSipProxy) VALUES (?,?,?,?,?,?);";
			Object[] params = new Object[6];

			params[0] = domainUid;
			params[1] = row.getFarmId();
			params[2] = domainName;
			params[3] = vccUrl;
			params[4] = referTransfer;
			params[5] = routeToCloudSipProxy;

			dbResult = DBMysqlManager.instance().mysqlExecute(query, params);
		}

		return dbResult;
	}

	/**
	 * Get ConfigDomain
	 * 
	 * @param domainUid
	 * @return
	 */
	public ConfigDomain get(String domainUid)
	{
		String query = "SELECT * FROM ConfigDomain WHERE domainUid=?;";

		Object[] params = new Object[1];

		params[0] = domainUid;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * Get ConfigDomain
	 * 
	 * @param domainId
	 * @return
	 */
	public ConfigDomain getByDomainId(long domainId)
	{
		// Same mapping as get, but keyed on the numeric domainId column instead of the UID.
		String query = "SELECT * FROM ConfigDomain WHERE domainId=?;";

		Object[] params = new Object[1];

		params[0] = domainId;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * Get domainId
	 * 
	 * @param domainUid
	 * @return
	 */
	public String getDomainId(String domainUid)
	{
		String query = "SELECT domainId FROM ConfigDomain WHERE domainUid=?;";

		Object[] params = new Object[1];

		params[0] = domainUid;

		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		// domainId is read through StringMysqlRowMapper, so callers receive it as text rather than
		// as a long.
		String domainId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		if (logger.isDebugEnabled())
		{
			logger.debug("getDomainName from DB [" + domainId + "] ");
		}

		return domainId;
	}

	/**
	 * Get domain name
	 * 
	 * @param domainUid
	 * @return name
	 */
	public String getDomainName(String domainUid)
	{
		String query = "SELECT name FROM ConfigDomain WHERE domainUid=?;";

		Object[] params = new Object[1];

		params[0] = domainUid;

		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		String name = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		if (logger.isDebugEnabled())
		{
			logger.debug("getDomainName from DB [" + name + "] ");
		}

		return name;
	}

	/**
	 * Get type
	 * 
	 * @param domainUid
	 * @return type
	 */
	public String getType(String domainUid)
	{
		String query = "SELECT type FROM ConfigDomain WHERE domainUid=?;";

		Object[] params = new Object[1];

		params[0] = domainUid;

		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();

		// The column is read as an Integer and unboxed to int before it is turned back into text
		// below.
		int type = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		if (logger.isDebugEnabled())
		{
			logger.debug("getType from DB [" + type + "] ");
		}

		// The value comes back as decimal text; for example, a stored 2 is returned as "2".
		return Integer.toString(type);
	}
	
	/**
	 * Get referTransfer
	 * 
	 * @param domainUid
	 * @return referTransfer
	 */
	public int getReferTransfer(String domainUid)
	{
		String query = "SELECT referTransfer FROM ConfigDomain WHERE domainUid=?;";
		
		Object[] params = new Object[1];
		
		params[0] = domainUid;
		
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		
		int referTransfer = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		
		// Unlike the other getters, this debug call has no isDebugEnabled guard, so the message
		// string is built even when debug is off.
		logger.debug("getReferTransfer from DB [" + referTransfer + "] ");
		
		return referTransfer;
	}
	
	/**
	 * Get domain IDs
	 * 
	 * @return domainIDs
	 */
	public List<String> getDomainUids()
	{
		String query = "SELECT domainUid FROM ConfigDomain;";

		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		// null is passed for params because the query has no placeholders. The list holds one
		// domainUid per ConfigDomain row.
		List<String> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, true);

		// A null or empty result becomes null, so callers must check for null rather than for an
		// empty list.
		if ((list == null) || list.isEmpty())
		{
			logger.warn("getDomainIds: No matching rows found in DB ");
			return null;
		}

		return list;
	}

	/**
	 * ConfigDomain row by conferenceUid
	 * 
	 * @param confUid
	 * @return ConfigDomain
	 */
	public ConfigDomain getByConferenceUid(String confUid)
	{
		// StateConference is joined on domainId to find the domain that owns the given
		// conferenceUid. LIMIT 1 keeps the result to at most one row for mysqlExecSelectOneRow.
		String query = "SELECT * " + 
						"FROM ConfigDomain d " + 
						"JOIN StateConference\tc " + 
						"ON c.domainId\t= d.domainId " + 
						"WHERE c.conferenceUid=? " + 
						"LIMIT 1;";

		Object[] params = new Object[1];

		params[0] = confUid;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * ConfigDomain row by userUid
	 * 
	 * @param userUid
	 * @return ConfigDomain
	 */
	public ConfigDomain getByUserUid(String userUid)
	{
		// ConfigUser is joined on domainId, so the result is the domain of the user with this
		// userUid.
		String query = "SELECT * " + 
						"FROM ConfigDomain d " + 
						"JOIN ConfigUser u on u.domainId = d.domainId " + 
						"WHERE u.userUid=? " + 
						"LIMIT 1;";

		Object[] params = new Object[1];

		params[0] = userUid;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * ConfigDomain row by stationUid
	 * 
	 * @param stationUid
	 * @return ConfigDomain
	 */
	public ConfigDomain getByStationUid(String stationUid)
	{
		// ConfigStation is joined on domainId, so the result is the domain of the station with
		// this stationUid.
		String query = "SELECT * " + 
						"FROM ConfigDomain d " + 
						"JOIN ConfigStation s on s.domainId = d.domainId " + 
						"WHERE s.stationUid=? " + 
						"LIMIT 1;";

		Object[] params = new Object[1];

		params[0] = stationUid;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * ConfigDomain row by callId
	 * 
	 * @param callId
	 * @return ConfigDomain
	 */
	public ConfigDomain getByCallId(String callId)
	{
		// The subquery takes the domainUid of the StateDialog row whose callId matches and whose
		// contact is not the excluded value. The outer query then returns the ConfigDomain row
		// with that domainUid.
		String query = "SELECT * " + 
						"FROM ConfigDomain " + 
						"WHERE domainUid = (SELECT domainUid FROM StateDialog WHERE callId=? AND contact != ?) " + 
						"LIMIT 1";

		Object[] params = new Object[2];

		params[0] = callId;
		// Bound to the second placeholder; dialog rows whose contact equals this string are
		// excluded.
		params[1] = "mod_sofia";

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * Delete a row from ConfigDomain table
	 * 
	 * @param domainUid
	 * @return DBResultModel
	 */
	public DBResultModel delete(String domainUid)
	{
		// Validate Uid input
		DomainValidation.instance().validateDomainUid(domainUid, false, true);

		// Delete the row
		String query = "DELETE FROM ConfigDomain WHERE domainUid=?";

		Object[] params = new Object[1];

		params[0] = domainUid;

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Update a row of ConfigDomain table
	 */
	public DBResultModel update(String domainUid, String farmUid, String domainName,
			String vccUrl, String type, int referTransfer, int routeToCloudSipProxy)
	{
		// This builds the SET list from the non-empty arguments. The array holds at most six SET
		// values plus the WHERE value, which makes seven.
		int i = 0;
		Object[] params = new Object[7];
		String query = "UPDATE ConfigDomain SET ";

		// Vcc URL
		if ((vccUrl != null) && !vccUrl.isEmpty())
		{
			// Validate inputs
			vccUrl = DomainValidation.instance().validateVccUrl(vccUrl);

			// vccUrl is the only SET entry written without a leading comma. Every later entry
			// starts with ",", and the replace below removes that comma when vccUrl was absent.
			query += "vccUrl=?";
			params[i] = vccUrl;
			i++;
		}

		// Type
		if ((type != null) && !type.isEmpty())
		{
			// type and name are bound exactly as given; unlike vccUrl and farmUid, they pass
			// through no validation call here.
			query += ",type=?";
			params[i] = type;
			i++;
		}

		// Domain name
		if ((domainName != null) && !domainName.isEmpty())
		{
			query += ",name=?";
			params[i] = domainName;
			i++;
		}

		// Farm ID
		if ((farmUid != null) && !farmUid.isEmpty())
		{
			// As in add, the farm UID is validated and then resolved to its numeric farmId, which
			// is the value actually written.
			farmUid = FarmValidation.instance().validateFarmUid(farmUid, false, true);

			ConfigFarm configFarm = ConfigFarmTable.instance().get(farmUid);

			query += ",farmId=?";
			params[i] = configFarm.getFarmId();
			i++;
		}
		
		// referTransfer
		query += ",referTransfer=?";
		// referTransfer and routeToCloudSipProxy are always written, so the SET list is never
		// empty, even when every string argument is null or empty. Passing 0 stores 0 rather than
		// keeping the old value.
		params[i] = referTransfer;
		i++;
		
		// routeToCloudSipProxy
		query += ",routeToCloudSipProxy=?";
		params[i] = routeToCloudSipProxy;
		i++;

		// Drop the leading comma when vccUrl was not set
		query = query.replace("SET ,", "SET ");

		// Condition
		query += " WHERE domainUid=?";
		// Example: with only type given, the query reads "UPDATE ConfigDomain SET
		// type=?,referTransfer=?,routeToCloudSipProxy=? WHERE domainUid=?". The params are [type,
		// referTransfer, routeToCloudSipProxy, domainUid] and i is 4.
		params[i] = domainUid;
		i++;

		// Only the i filled slots are copied, so the value count equals the number of
		// placeholders. The unused trailing slots of the seven-slot array are left out.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i);

		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	/**
	 * Get ConfigDomain for proper station
	 * 
	 * @param user
	 * @return ConfigDomain
	 */
	public ConfigDomain getByStationUser(String user)
	{
		// Finds the domain through ConfigStation by the station's username column, not by its UID.
		String query = "SELECT * " + 
						"FROM ConfigDomain d " + 
						"JOIN ConfigStation s on s.domainId = d.domainId " + 
						"WHERE s.username=? " + 
						"LIMIT 1;";

		Object[] params = new Object[1];

		params[0] = user;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * Get ConfigDomain for proper station
	 * 
	 * @param number
	 * @return ConfigDomain
	 */
	public ConfigDomain getByStationNumber(String number)
	{
		// Finds the domain through ConfigStation by the station's number column.
		String query = "SELECT * " + 
						"FROM ConfigDomain d " + 
						"JOIN ConfigStation s on s.domainId = d.domainId " + 
						"WHERE s.number=? " + 
						"LIMIT 1;";

		Object[] params = new Object[1];

		params[0] = number;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * Get ConfigDomain for proper number
	 * 
	 * @param number
	 * @return ConfigDomain
	 */
	public ConfigDomain getByNumber(String number)
	{
		// Follows two joins, number to user through userId and then user to domain through
		// domainId, to find the domain that owns the number.
		String query = "SELECT * " + 
						"FROM ConfigDomain d " + 
						"JOIN ConfigUser u on u.domainId = d.domainId " +
						"JOIN ConfigNumber s on s.userId = u.userId " +
						"WHERE s.number=? " + 
						"LIMIT 1;";

		Object[] params = new Object[1];

		params[0] = number;

		RowMapper<ConfigDomain> rowMapper = new ConfigDomainMysqlRowMapper();

		ConfigDomain row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	/**
	 * Inserts a fuller row from a numeric farmId that is already known, so no farm lookup is done.
	 * It also writes status, language and timezone. Only name and vccUrl go through validation;
	 * domainUid and the other values are bound as given.
	 */
	public DBResultModel addAll(long farmId, String domainUid, String domainName, String vccUrl, int status, int language, String timezone, int type, int referTransfer) throws Exception
	{
		// Validate all inputs
		domainName = DomainValidation.instance().validateDomainName(domainName);

		vccUrl = DomainValidation.instance().validateVccUrl(vccUrl);

		String query = "INSERT INTO ConfigDomain (farmId, domainUid, name, vccUrl, status, language, timezone, type, referTransfer) VALUES (?,?,?,?,?,?,?,?,?);";

		Object[] params = new Object[9];

		params[0] = farmId;
		params[1] = domainUid;
		params[2] = domainName;
		params[3] = vccUrl;
		params[4] = status;
		params[5] = language;
		params[6] = timezone;
		params[7] = type;
		params[8] = referTransfer;

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Keyed on the numeric domainId, so unlike update it can also change domainUid. Empty strings
	 * keep the current column values, while every int and the farmId always overwrite.
	 */
	public DBResultModel updateAll(long domainId, long farmId, String domainUid, String domainName, String vccUrl, int status, int language, String timezone, int type, int referTransfer)
	{
		int i = 0;
		// Ten slots: up to nine SET values plus domainId for the WHERE clause.
		Object[] params = new Object[10];
		String query = "UPDATE ConfigDomain SET ";

		// Vcc URL
		if ((vccUrl != null) && !vccUrl.isEmpty())
		{
			// Validate inputs
			vccUrl = DomainValidation.instance().validateVccUrl(vccUrl);

			query += "vccUrl=?";
			params[i] = vccUrl;
			i++;
		}

		// Type
		query += ",type=?";
		// type is always written, so when vccUrl is absent the statement starts "SET ,type=?"
		// until the replace below fixes it. For example, with vccUrl, name, timezone and domainUid
		// all empty, the query becomes "UPDATE ConfigDomain SET
		// type=?,farmId=?,referTransfer=?,status=?,language=? WHERE domainId=?;", with i ending at
		// 6.
		params[i] = type;
		i++;
		

		// Domain name
		if ((domainName != null) && !domainName.isEmpty())
		{
			query += ",name=?";
			params[i] = domainName;
			i++;
		}

		// farmId
		query += ",farmId=?";
		params[i] = farmId;
		i++;
		
		// referTransfer
		query += ",referTransfer=?";
		params[i] = referTransfer;
		i++;

		// timezone
		if ((timezone != null) && !timezone.isEmpty())
		{
			// A null or empty timezone leaves that column out of the SET list, so the stored value
			// stays unchanged.
			query += ",timezone=?";
			params[i] = timezone;
			i++;
		}
		
		// domainUid
		if ((domainUid != null) && !domainUid.isEmpty())
		{
			// domainUid is written only when non-empty, so a domain's UID can be renamed through
			// this call.
			query += ",domainUid=?";
			params[i] = domainUid;
			i++;
		}

		// status
		query += ",status=?";
		params[i] = status;
		i++;

		// language
		query += ",language=?";
		params[i] = language;
		i++;

		// Drop the leading comma when vccUrl was not set
		query = query.replace("SET ,", "SET ");

		// Condition
		query += " WHERE domainId=?;";
		// domainId is the last parameter because the WHERE placeholder comes after every SET
		// placeholder.
		params[i] = domainId;
		i++;

		// The array is trimmed to the i used slots so the value count matches the placeholders.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i);

		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}
}
