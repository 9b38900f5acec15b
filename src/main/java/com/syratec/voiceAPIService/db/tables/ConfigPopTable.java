/*
 * Reads and writes rows of the ConfigPop table through the shared DBMysqlManager, using one lazily
 * created instance per process. Writes pass each text value through FarmValidation and bind the
 * returned value as a "?" parameter. update builds its SET list from only the non-blank arguments.
 * Lookups filter ConfigPop directly, or reach it from a farm, domain, user, number or station uid
 * through subqueries and joins on farmId, and map each row with ConfigPopMysqlRowMapper.
 * Single-row lookups end in LIMIT 1, and most list lookups turn an empty result into null.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.validation.FarmValidation;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class ConfigPopTable {

	// Concurrent Singleton pattern
	private volatile static ConfigPopTable configPopTable = null;
	private ConfigPopTable(){};
	public static ConfigPopTable instance() {
		// The outer check skips the lock once the instance exists, and the inner check stops two
		// threads that both saw null from each creating one.
		if (configPopTable == null) {
			synchronized (ConfigPopTable.class) {
				if (configPopTable == null) 
					configPopTable = new ConfigPopTable();
			}
		}
		return configPopTable;
	}

	/**
	 * Builds a comma-separated list of the eight ConfigPop columns, each qualified with the given
	 * table name or alias, for SELECTs that join other tables. For example, getSelectFields("f")
	 * gives
	 * "f.popId,f.region,f.farmId,f.coreVip,f.feVip,f.beVip,f.outboundProxy,f.stationRegistrar". No
	 * spaces are added at either end, so the caller supplies "SELECT " and " FROM".
	 */
	public String getSelectFields(String tableName) {

		return tableName + "." + "popId" + "," +
				tableName + "." + "region" + "," +
				tableName + "." + "farmId" + "," +
				tableName + "." + "coreVip" + "," +
				tableName + "." + "feVip" + "," +
				tableName + "." + "beVip" + "," + 
				tableName + "." + "outboundProxy" + "," +
				tableName + "." + "stationRegistrar";

	}

	/**
	 * Every text argument is replaced by the value FarmValidation returns for it, while farmId is
	 * bound as given. Binding is positional, so the column order in the INSERT and the order of
	 * params must stay in step.
	 */
	public DBResultModel add(long farmId, String region, String coreVip, String beVip, String feVip,
			String outboundProxy, String stationRegistrar) {
		
		String coreip_address = FarmValidation.instance().validateCoreVip(coreVip);
		String beip_address = FarmValidation.instance().validateBeVip(beVip);
		String feip_address = FarmValidation.instance().validateFeVip(feVip);
		outboundProxy = FarmValidation.instance().validateOutboundProxy(outboundProxy);
		stationRegistrar = FarmValidation.instance().validateStationRegistrar(stationRegistrar);
		region = FarmValidation.instance().validateRegion(region);

		String query = "INSERT INTO ConfigPop (farmId, region, coreVip," +
				"beVip, feVip, outboundProxy, stationRegistrar) VALUES (?, ?, ?, ?, ?, ?, ?);";

		Object[] params = new Object[] { farmId, region, coreip_address, beip_address, feip_address,
				outboundProxy, stationRegistrar};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Updates the row that matches both farmId and region, setting only the columns whose argument
	 * is non-null and not blank; region is only a key here and is never changed. The counter i is
	 * both the next free slot in params and the number of columns added so far, so it decides
	 * whether a leading comma is needed.
	 */
	public DBResultModel update(long farmId, String region, String coreVip, String beVip, String feVip,
			String outboundProxy, String stationRegistrar) {
		
		int i = 0;
		
		String outbound_proxy = null;
		String coreip_address = null;
		String beip_address = null;
		String feip_address = null;
		
		// Seven slots cover the largest case: five optional columns plus the two WHERE values.
		Object[] params = new Object[7];
		String query = "UPDATE ConfigPop SET ";

		// A blank value such as "  " is skipped, so the column keeps its stored value.
		if (outboundProxy != null && outboundProxy.isEmpty() == false && outboundProxy.trim().isEmpty() == false) {
			outbound_proxy = FarmValidation.instance().validateOutboundProxy(outboundProxy);
			if (i > 0)
				query = query + ",outboundProxy=?";
			else
				query = query + "outboundProxy=?";
			params[i++] = outbound_proxy;
		}
		if (stationRegistrar != null && stationRegistrar.isEmpty() == false && stationRegistrar.trim().isEmpty() == false) {
			stationRegistrar = FarmValidation.instance().validateStationRegistrar(stationRegistrar);
			if (i > 0)
				query = query + ",stationRegistrar=?";
			else
				query = query + "stationRegistrar=?";
			params[i++] = stationRegistrar;
		}
		if (coreVip != null && coreVip.isEmpty() == false && coreVip.trim().isEmpty() == false) {
			coreip_address = FarmValidation.instance().validateCoreVip(coreVip);
			if (i > 0)
				query = query + ",coreVip=?";
			else
				query = query + "coreVip=?";
			params[i++] = coreip_address;
		}
		if (beVip != null && beVip.isEmpty() == false && beVip.trim().isEmpty() == false) {
			beip_address = FarmValidation.instance().validateBeVip(beVip);
			if (i > 0)
				query = query + ",beVip=?";
			else
				query = query + "beVip=?";
			params[i++] = beip_address;
		}
		if (feVip != null && feVip.isEmpty() == false && feVip.trim().isEmpty() == false) {
			feip_address = FarmValidation.instance().validateFeVip(feVip);
			if (i > 0)
				query = query + ",feVip=?";
			else
				query = query + "feVip=?";
			params[i++] = feip_address;
		}

		
		// With no column to set the row is left unchanged, and no statement with an empty SET list
		// is sent.
		if (i == 0)
			return new DBResultModel(0, "SUCCESS");
		// Example: with only outboundProxy and feVip given, the query becomes "UPDATE ConfigPop
		// SET outboundProxy=?,feVip=? WHERE farmId=? and region = ?". At that point i is 4 and
		// params holds the proxy, the fe value, farmId and region.
		query = query + " WHERE farmId=? and region = ?";
		params[i++] = farmId;
		params[i++] = region;
		// The array is cut to the i filled slots so that the number of values matches the number
		// of "?" markers.
		Object[]   final_params = new Object[i];
        System.arraycopy( params, 0, final_params, 0, i );
		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	/**
	 * farmId arrives as a string and is bound as such. If the farm has several pops, LIMIT 1 with
	 * no ORDER BY leaves the choice of row to the database.
	 */
	public ConfigPop get(String farmId) {
		String query = "SELECT * FROM ConfigPop WHERE farmId=? LIMIT 1;";
		Object[] params = new Object[] { farmId };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
		
	/**
	 * A subquery resolves the farm from its farmuid, and then one of its pops is returned, as in
	 * get.
	 */
	public ConfigPop getByFarmUid(String farmUid) {
		String query = "SELECT * FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigFarm WHERE farmuid= ?) LIMIT 1;";
		Object[] params = new Object[] { farmUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
		
	/**
	 * Returns null rather than an empty list when nothing matches, so callers must check for null.
	 */
	public List<ConfigPop> getAllPopsByFarmUid(String farmUid) {
		String query = "SELECT * FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigFarm WHERE farmuid= ?);";
		Object[] params = new Object[] { farmUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		if (list != null && list.isEmpty() == false)
			return list;
		return null;
	}
		
	public List<ConfigPop> getAllPopsByDomainUid(String domainUid) {
		String query = "SELECT * FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigDomain WHERE domainUid=?); ";
		Object[] params = new Object[] { domainUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		if (list != null && list.isEmpty() == false)
			return list;
		return null;
	}
	
	/**
	 * Follows number, user, domain and farm through the joins and returns every pop of that farm.
	 * Because of SELECT *, each result row also carries the columns of the three joined tables.
	 */
	public List<ConfigPop> getAllPopsByNumberUid(String numberUid) {
		String query = "SELECT * FROM ConfigPop f "+
				"JOIN ConfigDomain d on f.farmId = d.farmId "+
				"JOIN ConfigUser u on u.domainId = d.domainId "+
				"JOIN ConfigNumber n on n.userId = u.userId "+
				"WHERE n.numberUid=? ;";
		Object[] params = new Object[] { numberUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		if (list != null && list.isEmpty() == false)
			return list;
		return null;
	}
		
	public List<ConfigPop> getAllPopsByUserUid(String userUid) {
		String query = "SELECT * FROM ConfigPop f "+
				"JOIN ConfigDomain d on f.farmId = d.farmId "+
				"JOIN ConfigUser u on u.domainId = d.domainId WHERE u.userUid=?;";
		Object[] params = new Object[] { userUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		if (list != null && list.isEmpty() == false)
			return list;
		return null;
	}
	
	/**
	 * Here the alias u names ConfigStation, not ConfigUser.
	 */
	public List<ConfigPop> getAllPopsByStationUid(String stationUid) {
		String query = "SELECT * FROM ConfigPop f "+
				"JOIN ConfigDomain d on f.farmId = d.farmId "+
				"JOIN ConfigStation u on u.domainId = d.domainId WHERE u.stationUid=?;";
		Object[] params = new Object[] { stationUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		if (list != null && list.isEmpty() == false)
			return list;
		return null;
	}
		
	public ConfigPop getByRegion(long farmId, String region) {
		String query = "SELECT * FROM ConfigPop WHERE farmId = ? AND region= ? LIMIT 1;";
		Object[] params = new Object[] { farmId, region };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	/**
	 * Same lookup as the numeric overload, but the farm is given by its farmuid and resolved
	 * through a subquery.
	 */
	public ConfigPop getByRegion(String farmUid, String region) {
		String query = "SELECT * FROM ConfigPop WHERE farmId=(SELECT farmId FROM ConfigFarm WHERE farmuid= ?) AND region= ? LIMIT 1;";
		Object[] params = new Object[] { farmUid, region };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	public ConfigPop getByDomainUid(String domainUid) {
		String query = "SELECT * FROM ConfigPop f JOIN ConfigDomain d on f.farmId = d.farmId WHERE d.domainUid=? LIMIT 1;";
		Object[] params = new Object[] { domainUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	public ConfigPop getByUserUid(String userUid) {
		String query = "SELECT * FROM ConfigPop f JOIN ConfigDomain d on f.farmId = d.farmId " +
						"JOIN ConfigUser u on u.domainId = d.domainId WHERE u.userUid=? LIMIT 1;";
		Object[] params = new Object[] { userUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	/**
	 * Unlike the SELECT * joins, this query lists only ConfigPop's columns through
	 * getSelectFields("f"), so no ConfigDomain or ConfigStation column comes back beside them. The
	 * tab characters in the FROM clause are ordinary whitespace to SQL.
	 */
	public ConfigPop getByStationUid(String stationUid) {
		String query = "SELECT "+ this.getSelectFields("f") +
						" FROM ConfigPop f JOIN ConfigDomain\td ON f.farmId \t= d.farmId JOIN ConfigStation s on d.domainId = s.domainId WHERE s.stationUid=? LIMIT 1;";
		Object[] params = new Object[] { stationUid };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public ConfigPop getByDomainIdAndRegion(long domainId, String region) {
	

		String query = "SELECT "+ this.getSelectFields("p") + " FROM ConfigPop p JOIN ConfigDomain d "
							   + "ON p.farmId = d.farmId WHERE d.domainId=? AND p.region=? LIMIT 1;";
		Object[] params = new Object[] { domainId,region };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
		
	public DBResultModel delete(String popUid) {
		String query = "DELETE FROM ConfigPop WHERE popUid=?";
		Object[] params = new Object[] { popUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public ConfigPop getByOutboundProxy(String proxy) {
		String query = "SELECT * FROM ConfigPop WHERE outboundProxy= ? LIMIT 1;";
		Object[] params = new Object[] { proxy };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	/**
	 * When several pops in this farm share the proxy, sorting by rowTime in descending order picks
	 * the one with the latest rowTime.
	 */
	public ConfigPop getByOutboundProxy(String proxy, String farmId) {
		String query = "SELECT * FROM ConfigPop WHERE outboundProxy= ? and farmId = ? order by rowTime desc LIMIT 1;";
		Object[] params = new Object[] { proxy,farmId };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		ConfigPop row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
		/**
		 * Unlike the uid-based list lookups, this method returns the manager's list unchanged,
		 * without turning an empty result into null.
		 */
		public List<ConfigPop> getAllPopsByFarmId(long farmId) {
		String query = "SELECT * FROM ConfigPop WHERE farmId = ? ;";
		Object[] params = new Object[] { farmId };
		RowMapper<ConfigPop> rowMapper = new ConfigPopMysqlRowMapper();
		List<ConfigPop> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		return list;
	}
}
