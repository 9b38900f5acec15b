/*
 * Reads and writes rows of the ConfigFarm table through the shared DBMysqlManager singleton,
 * binding every caller-supplied value as a ? parameter instead of splicing it into the SQL. Insert
 * and update first run their inputs through FarmValidation, and the values it returns are what get
 * written. Single-row lookups by farm, domain, user or station use ConfigFarmMysqlRowMapper; the
 * joined ones select only the ConfigFarm columns that getSelectFields lists under the alias f.
 * Beyond its lazily created singleton the class keeps no state, so one instance serves every
 * caller.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.validation.FarmValidation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFarmTable {

	/**
	 * Volatile is required for the double-checked locking in instance(), so that a thread reading
	 * a non-null reference never sees a partly constructed object.
	 */
	private volatile static ConfigFarmTable configFarmTable = null;
	private static final Logger logger = LoggerFactory.getLogger(ConfigFarmTable.class);

	private ConfigFarmTable() {

	}

	public static ConfigFarmTable instance() {
		//
		// Double-Checked Locking Singleton
		//
		if (configFarmTable == null) {
			synchronized (ConfigFarmTable.class) {
				// Two threads can both pass the outer null check; this second check under the lock
				// stops the later one from creating another instance.
				if (configFarmTable == null)
					configFarmTable = new ConfigFarmTable();
			}
		}
		return configFarmTable;
	}

	/**
	 * Builds a comma-separated, alias-qualified column list with no trailing comma, so it can be
	 * followed directly by " FROM". For example, "f" gives
	 * "f.farmId,f.farmUid,f.region,f.coreVip,f.feVip,f.beVip,f.outboundProxy,f.dataCenter".
	 */
	public String getSelectFields(String tableName) {
		StringBuilder sb = new StringBuilder();

		sb.append(tableName).append(".").append("farmId").append(",").append(tableName).append(".").append("farmUid")
				.append(",").append(tableName).append(".").append("region").append(",").append(tableName).append(".")
				.append("coreVip").append(",").append(tableName).append(".").append("feVip").append(",")
				.append(tableName).append(".").append("beVip").append(",").append(tableName).append(".")
				.append("outboundProxy").append(",").append(tableName).append(".").append("dataCenter");

		return sb.toString();
	}

	public DBResultModel add(String farmUid, String region, String coreVip, String beVip, String feVip,
			String outboundProxy, String stationRegistrar) {

		// The three VIPs are always validated, and the returned values, not the raw arguments, are
		// what the INSERT binds.
		String coreip_address = FarmValidation.instance().validateCoreVip(coreVip);
		String beip_address = FarmValidation.instance().validateBeVip(beVip);
		String feip_address = FarmValidation.instance().validateFeVip(feVip);

		// Optional values that are null, empty or whitespace-only skip validation and keep the
		// value the caller passed.
		if (outboundProxy != null && !outboundProxy.isEmpty() && !outboundProxy.trim().isEmpty()) {
			outboundProxy = FarmValidation.instance().validateOutboundProxy(outboundProxy);
		}
		if (stationRegistrar != null && !stationRegistrar.isEmpty() && !stationRegistrar.trim().isEmpty()) {
			stationRegistrar = FarmValidation.instance().validateStationRegistrar(stationRegistrar);
		}
		// Runs after the optional fields are checked, and its returned value replaces farmUid for
		// the insert.
		farmUid = FarmValidation.instance().validateFarmUid(farmUid, true, false);

		// The column list is chosen by nullness alone, so a blank but non-null value is still
		// inserted as given. For example, outboundProxy "  " with stationRegistrar null takes the
		// second branch and writes six columns.
		if (outboundProxy != null && stationRegistrar != null) {

			String query = "INSERT INTO ConfigFarm (farmUid,region, coreVip,beVip, feVip, outboundProxy, stationRegistrar) VALUES (?, ?, ?, ?, ?, ?,?);";

			Object[] params = { farmUid, region, coreip_address, beip_address, feip_address, outboundProxy,
					stationRegistrar };

			return DBMysqlManager.instance().mysqlExecute(query, params);

		}

		else if (outboundProxy != null) {

			String query = "INSERT INTO ConfigFarm (farmUid,region, coreVip,beVip, feVip, outboundProxy) VALUES (?, ?, ?, ?, ?, ?);";

			Object[] params = { farmUid, region, coreip_address, beip_address, feip_address, outboundProxy };

			return DBMysqlManager.instance().mysqlExecute(query, params);

		} else if (stationRegistrar != null) {

			String query = "INSERT INTO ConfigFarm (farmUid,region, coreVip,beVip, feVip, stationRegistrar) VALUES (?, ?, ?, ?, ?, ?);";

			Object[] params = { farmUid, region, coreip_address, beip_address, feip_address, stationRegistrar };

			return DBMysqlManager.instance().mysqlExecute(query, params);

		}

		else {

			// Neither optional column is named here, so the table's own defaults apply to them.
			String query = "INSERT INTO ConfigFarm (farmUid, region, coreVip,beVip, feVip) VALUES (?, ?, ?, ?, ?);";

			Object[] params = { farmUid, region, coreip_address, beip_address, feip_address };

			return DBMysqlManager.instance().mysqlExecute(query, params);

		}

	}

	public DBResultModel update(String farmUid, String region, String coreVip, String beVip, String feVip,
			String outboundProxy, String stationRegistrar) {
		String coreip_address = null;
		String beip_address = null;
		String feip_address = null;
		// i counts filled slots in params and is also the next free index. Seven slots cover at
		// most six SET columns plus the farmUid for WHERE, so the array cannot overflow.
		int i = 0;
		Object[] params = new Object[7];

		String query = "UPDATE ConfigFarm SET ";

		// The validated farmUid is the value bound in the WHERE clause below.
		farmUid = FarmValidation.instance().validateFarmUid(farmUid, false, true);

		// Each optional block follows the same pattern: null, empty or blank input leaves the
		// column untouched, and i > 0 decides whether a comma comes first. The block order fixes
		// both the SET order and the params order, which must stay in step.
		if (outboundProxy != null) {
			if (!outboundProxy.isEmpty() && !outboundProxy.trim().isEmpty()) {
				outboundProxy = FarmValidation.instance().validateOutboundProxy(outboundProxy);
				if (i > 0) {
					query += ",outboundProxy=?";
				} else {
					query += "outboundProxy=?";
				}
				params[i] = outboundProxy;
				i++;
			}
		}

		if (region != null) {
			if (!region.isEmpty() && !region.trim().isEmpty()) {
				region = FarmValidation.instance().validateRegion(region);
				if (i > 0) {
					query += ",region=?";
				} else {
					query += "region=?";
				}
				params[i] = region;
				i++;
			}
		}

		if (stationRegistrar != null) {
			if (!stationRegistrar.isEmpty() && !stationRegistrar.trim().isEmpty()) {
				stationRegistrar = FarmValidation.instance().validateStationRegistrar(stationRegistrar);
				if (i > 0) {
					query += ",stationRegistrar=?";
				} else {
					query += "stationRegistrar=?";
				}
				params[i] = stationRegistrar;
				i++;
			}
		}

		if (coreVip != null) {
			if (!coreVip.isEmpty() && !coreVip.trim().isEmpty()) {
				coreip_address = FarmValidation.instance().validateCoreVip(coreVip);
				if (i > 0) {
					query += ",coreVip=?";
				} else {
					query += "coreVip=?";
				}
				params[i] = coreip_address;
				i++;
			}
		}

		if (beVip != null) {
			if (!beVip.isEmpty() && !beVip.trim().isEmpty()) {
				beip_address = FarmValidation.instance().validateBeVip(beVip);
				if (i > 0) {
					query += ",beVip=?";
				} else {
					query += "beVip=?";
				}
				params[i] = beip_address;
				i++;
			}
		}

		if (feVip != null) {
			if (!feVip.isEmpty() && !feVip.trim().isEmpty()) {
				feip_address = FarmValidation.instance().validateFeVip(feVip);
				if (i > 0) {
					query += ",feVip=?";
				} else {
					query += "feVip=?";
				}
				params[i] = feip_address;
				i++;
			}
		}

		// Example: if only region and feVip are given, the query is "UPDATE ConfigFarm SET
		// region=?,feVip=? WHERE farmUid=?". In that case params holds [region, feVip, farmUid] and
		// i is 3. With no column to set the row is left unchanged, and no statement with an empty SET
		// list is sent.
		if (i == 0) {
			return new DBResultModel(0, "SUCCESS");
		}
		query += " WHERE farmUid=?";
		params[i] = farmUid;
		i++;

		// The trimmed copy has exactly as many elements as the statement has ? placeholders; the
		// unused trailing slots of params are dropped.
		Object[] final_params = new Object[i];
		System.arraycopy(params, 0, final_params, 0, i);

		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	public ConfigFarm get(String farmUid) {
		// SELECT * hands the mapper every column of the row, whereas the joined lookups give it
		// only the getSelectFields list. LIMIT 1 returns the first match.
		String query = "SELECT * FROM ConfigFarm WHERE farmUid=? LIMIT 1;";

		Object[] params = { farmUid };
		RowMapper<ConfigFarm> rowMapper = new ConfigFarmMysqlRowMapper();

		ConfigFarm row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public ConfigFarm getByDomainId(long domainId) {

		String query = "SELECT " + getSelectFields("f") + " FROM ConfigFarm f JOIN ConfigDomain d on f.farmId = d.farmId"
				+ " WHERE d.domainId=? LIMIT 1;";

		Object[] params = { domainId };
		RowMapper<ConfigFarm> rowMapper = new ConfigFarmMysqlRowMapper();

		ConfigFarm row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	public ConfigFarm getByDomainUid(String domainUid) {

		String query = "SELECT " + getSelectFields("f") + " FROM ConfigFarm f JOIN ConfigDomain d on f.farmId = d.farmId"
				+ " WHERE d.domainUid=? LIMIT 1;";

		Object[] params = { domainUid };
		RowMapper<ConfigFarm> rowMapper = new ConfigFarmMysqlRowMapper();

		ConfigFarm row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public ConfigFarm getByUserUid(String userUid) {

		String query = "SELECT " + getSelectFields("f") + " FROM ConfigFarm f JOIN ConfigDomain d on f.farmId = d.farmId"
				+ " JOIN ConfigUser u on u.domainId = d.domainId" + " WHERE u.userUid=? LIMIT 1;";

		Object[] params = { userUid };
		RowMapper<ConfigFarm> rowMapper = new ConfigFarmMysqlRowMapper();

		ConfigFarm row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	public ConfigFarm getByStationUid(String stationUid) {

		// The tab characters inside this string are ordinary whitespace to SQL and act like
		// spaces.
		String query = "SELECT " + getSelectFields("f")
				+ " FROM ConfigFarm f JOIN ConfigDomain\td ON f.farmId \t= d.farmId "
				+ "JOIN ConfigStation s on d.domainId = s.domainId " + "WHERE s.stationUid=? LIMIT 1;";

		Object[] params = { stationUid };
		RowMapper<ConfigFarm> rowMapper = new ConfigFarmMysqlRowMapper();

		ConfigFarm row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return row;
	}

	public String getFarmUid(long farmId) {

		String query = "SELECT farmUid FROM ConfigFarm" + " WHERE farmId=? LIMIT 1;";
		Object[] params = { farmId };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String farmUid = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		// The guard avoids building the log string when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug("getFarmUid from DB [" + farmId + "] ");
		}

		return farmUid;
	}

	public boolean getFarmHeartbeat() {

		String query = "SELECT 1 FROM ConfigFarm LIMIT 1;";
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();

		List<Long> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, false);

		// Only the nullness of the list is checked, so a non-null empty list also yields true.
		return list != null;
	}

	public List<Long> getFarmUids() {

		String query = "SELECT farmUid FROM ConfigFarm;";
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();

		List<Long> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, true);

		// Null and empty results both collapse to a null return with a warning, so callers check
		// for null and never receive an empty list.
		if ((list == null) || list.isEmpty()) {
			logger.warn("getFarmIds: No matching rows found in DB ");
			return null;
		}

		return list;
	}

	public DBResultModel delete(String farmUid) {

		FarmValidation.instance().validateFarmUid(farmUid, false, true);

		String query = "DELETE FROM ConfigFarm WHERE farmUid=?";
		Object[] params = { farmUid };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Only codes 1 and 2 have names; any other value falls to the empty default and returns null,
	 * so getDataCenter(3) gives null.
	 */
	public String getDataCenter(int dataCenter) {
		String datacenter_name = null;
		switch (dataCenter) {
		case 1:
			datacenter_name = "SantaClara";
			break;
		case 2:
			datacenter_name = "Atlanta";
			break;
		default:

		}
		return datacenter_name;
	}

	public ConfigFarm getByFarmId(long farmId) {
		String query = "SELECT * FROM ConfigFarm WHERE farmId=?;";

		Object[] params = { farmId };
		RowMapper<ConfigFarm> rowMapper = new ConfigFarmMysqlRowMapper();

		ConfigFarm row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	/**
	 * Reads the Voice DB version and logs it at debug level.
	 */
	public String getDBVersion() {
		String query = "SELECT @@version;";
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		// The query has no placeholders, so null is passed in place of a parameter array.
		String version = DBMysqlManager.instance().mysqlExecSelectOneRow(query, null, rowMapper);
		logger.debug("Voice DB version is [" + version + "] ");

		return version;
	}
}
