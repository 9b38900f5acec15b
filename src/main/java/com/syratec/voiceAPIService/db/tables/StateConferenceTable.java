/*
 * Reads and writes StateConference rows through the DBMysqlManager singleton, mostly keyed by
 * conferenceUid. Writers check their required strings first and return null without touching the
 * database when one is missing. IP literals are parsed with Guava and stored as a signed int.
 * Readers build rows with StateConferenceMysqlRowMapper. Member lookups first turn the uid into
 * the numeric conferenceId with getConferenceIdByConferenceUid and then query
 * StateConferenceMember, the same lookup StateConferenceMemberTable relies on. Lists with no rows
 * come back as null.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Singleton access to StateConference. Rows are found by conferenceUid, and ipv4 is stored as a
 * signed int.
 */
public class StateConferenceTable {
	private static final Logger logger = LoggerFactory.getLogger(StateConferenceTable.class);

	/**
	 * Lazily created by getInstance, and never reset once set.
	 */
	private static volatile StateConferenceTable dbStateConferenceTable = null;

	private StateConferenceTable() {
	}

	public static StateConferenceTable getInstance() {
		if (dbStateConferenceTable == null) {
			synchronized (StateConferenceTable.class) {
				if (dbStateConferenceTable == null) {
					dbStateConferenceTable = new StateConferenceTable();
				}
			}
		}

		return dbStateConferenceTable;
	}

	/**
	 * domainUid and conferenceUid are required; otherwise null is returned and nothing is
	 * inserted. uuid and ipv4 are optional and choose which INSERT is used.
	 */
	public DBResultModel add(String domainUid, String conferenceUid, String uuid, String ipv4) {
		if ((domainUid == null || domainUid.isEmpty()) || 
				(conferenceUid == null || conferenceUid.isEmpty())) {
			logger.warn("Cannot add conference because domain or conference is empty ");
			return null;
		}

		if(logger.isDebugEnabled()) {
			logger.debug("StateConferenceTable add [domainId="+domainUid+"][uuid="+uuid+"][conferenceUid="+conferenceUid+"][ipv4="+ipv4+"]");
		}

		String query = null;
		// Sized for the widest INSERT (four placeholders). i counts the slots actually filled, so
		// the copy at the end can trim the array.
		Object [] params = new Object[4];
		int ip = 0;
		int i = 0;

		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// The domain uid is turned into its id before a query is chosen. It is bound exactly as
		// returned, so every branch below depends on this lookup.
		String domainId = ConfigDomainTable.instance().getDomainId(domainUid);

		if (uuid != null && !uuid.isEmpty()) {
			if (ip != 0) {
				query = "INSERT INTO StateConference(domainId, conferenceUid, inboundUuid, ipv4) VALUES (?,?,?,?);";
				params[i++] = domainId;
				params[i++] = conferenceUid;
				params[i++] = uuid;
				params[i++] = ip;
			} else {
				// uuid given, but ip is not given.
				query = "INSERT INTO StateConference (domainId, conferenceUid, inboundUuid) VALUES (?,?,?);";
				params[i++] = domainId;
				params[i++] = conferenceUid;
				params[i++] = uuid;
			}
		} else {
			// uuid is empty
			if (ip != 0) {
				query = "INSERT INTO StateConference(domainId, conferenceUid, ipv4) VALUES (?,?,?);";
				params[i++] = domainId;
				params[i++] = conferenceUid;
				params[i++] = ip;
			} else {
				query = "INSERT INTO StateConference(domainId, conferenceUid) VALUES (?,?);";
				params[i++] = domainId;
				params[i++] = conferenceUid;
			}
		}

		// The array is trimmed to the i slots filled (2 to 4), so the parameter count matches the
		// placeholders.
		Object [] final_params = new Object[i];
		// Example: no uuid and no ip leaves i = 2, so only domainId and conferenceUid are passed
		// for the two placeholders.
		System.arraycopy(params, 0, final_params, 0, i);
		return DBMysqlManager.instance().mysqlExecute(query, final_params);
	}

	/**
	 * No input check here. The statement removes every StateConference row carrying this uid.
	 */
	public DBResultModel delete(String conferenceUid) {
		String query = "DELETE FROM StateConference WHERE conferenceUid=?";
		Object [] params = new Object[] { conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public StateConference getByConferenceUid(String conferenceUid) {
		// If several rows share the uid, the one with the highest conferenceId is returned.
		String query = "SELECT * FROM StateConference WHERE conferenceUid=? ORDER BY conferenceId DESC LIMIT 1;";
		Object [] params = new Object[] { conferenceUid };
		RowMapper<StateConference> rowMapper = new StateConferenceMysqlRowMapper();

		StateConference row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if(row == null){
			if (logger.isDebugEnabled()) {
				logger.debug("get: No conference found in DB for the name:" + conferenceUid);
			}
			return null;
		}

		return row;

	}

	public String getConferenceIdByConferenceUid(String conferenceUid) {

		// Unlike getByConferenceUid, there is no ORDER BY or LIMIT. Which row wins when several
		// share the uid is left to mysqlExecSelectOneRow.
		String query = "SELECT conferenceId FROM StateConference WHERE conferenceUid=?;";
		Object[] params = new Object[] { conferenceUid };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();

		Long conferenceId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (logger.isDebugEnabled()) {
			logger.debug("getConferenceIdByConferenceUid from DB [" + conferenceId + "] ");
		}

		// When no row is found, this returns null, not the text "null".
		return Objects.toString(conferenceId, null);
	}

	/**
	 * Takes two round trips: one for the uid-to-id lookup and one for the members. The id is bound
	 * as its decimal string.
	 */
	public List<StateConferenceMember> getMembers(String conferenceUid) {
		
		// An unknown uid binds NULL, which matches nothing, so null is returned.
		String conferenceId = getConferenceIdByConferenceUid(conferenceUid);

		String query = "SELECT * FROM StateConferenceMember WHERE conferenceId=?;";
		Object[] params = new Object[] { conferenceId };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();
		
		List<StateConferenceMember> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);

		// An empty result is reported as null.
		if (list == null || list.isEmpty()) {
			logger.warn("getMembers: No matching rows found in DB ");
			return null;
		}
		
		return list;
	}
	
	/**
	 * Skips the uid lookup and binds the Long directly. Like getMembers, it reports no rows as
	 * null rather than an empty list.
	 */
	public List<StateConferenceMember> getMembersGivenConfId(Long conferenceId) {
		
		String query = "SELECT * FROM StateConferenceMember WHERE conferenceId=?;";
		Object[] params = new Object[] { conferenceId };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();
		
		List<StateConferenceMember> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);

		if (list == null || list.isEmpty()) {
			logger.warn("getMembers: No matching rows found in DB ");
			return null;
		}
		
		return list;
	}

	/**
	 * No input check. A null recInfo clears vccRecordInfo, and every row with the uid is updated.
	 */
	public DBResultModel updateVccRecordInfo(String conferenceUid, String recInfo) {
		String query = "UPDATE StateConference SET vccRecordInfo=? WHERE conferenceUid=?;";
		Object[] params = new Object[] { recInfo, conferenceUid };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Reads the value written by updateVccRecordInfo. Absence of a row and a stored NULL are
	 * handled by mysqlExecSelectOneRow, and the result is passed back unchanged.
	 */
	public String getRecordInfo(String conferenceUid) {
		String query = "SELECT vccRecordInfo FROM StateConference WHERE conferenceUid=?;";
		Object[] params = new Object[] { conferenceUid };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		String recordInfo = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return recordInfo;
	}

	/**
	 * Every argument except eventId is required. A null eventId still overwrites the stored value.
	 * All rows with this conferenceUid are updated.
	 */
	public DBResultModel update(String conferenceUid, String uuid, String ipv4, String eventId) {
		// The ipv4 check comes before parsing, so a missing address returns null instead of
		// reaching forString.
		if (ipv4 == null || 
				ipv4.isEmpty() || 
				uuid == null || 
				uuid.isEmpty() || 
				conferenceUid == null || 
				conferenceUid.isEmpty()) {
			return null;
		}

		InetAddress addr = InetAddresses.forString(ipv4);
		int ip = InetAddresses.coerceToInteger(addr);

		// The parameters are bound in placeholder order: outboundUuid, ip, eventId, then the uid
		// in the WHERE clause. Reordering either side would write values into the wrong columns.
		String query = "UPDATE StateConference SET outboundUuid=?, ipv4=?, eventId=? WHERE conferenceUid=?";
		Object [] params = new Object[] { uuid, ip, eventId, conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Both region and uid must be non-empty. Otherwise the method returns null and the stored
	 * region is left as it was.
	 */
	public DBResultModel updateRegion(String conferenceUid, String region) {
		if (region == null || 
				region.isEmpty() || 
				conferenceUid == null || 
				conferenceUid.isEmpty()) {
			return null;
		}

		String query = "UPDATE StateConference SET region=? WHERE conferenceUid=?";
		Object [] params = new Object[] { region, conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Only uuid and uid are checked up front. ipv4 goes straight to parsing, so both the IP and
	 * inboundUuid are overwritten together.
	 */
	public DBResultModel updateInboundUuid(String conferenceUid, String uuid, String ipv4) {
		if (uuid == null || 
				uuid.isEmpty() || 
				conferenceUid == null || 
				conferenceUid.isEmpty()) {
			return null;
		}

		// ipv4 must be a valid IP literal here; forString throws IllegalArgumentException
		// otherwise.
		InetAddress addr = InetAddresses.forString(ipv4);
		int ip = InetAddresses.coerceToInteger(addr);

		String query = "UPDATE StateConference SET ipv4=?,inboundUuid=? WHERE conferenceUid=?";
		Object [] params = new Object[] { ip, uuid, conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Writes only ipv4, in the same signed-int form that add and the other updaters produce.
	 */
	public DBResultModel updateIpv4(String conferenceUid, String ipv4) {
		if (ipv4 == null || 
				ipv4.isEmpty() || 
				conferenceUid == null || 
				conferenceUid.isEmpty()) {
			return null;
		}

		InetAddress addr = InetAddresses.forString(ipv4);
		int ip = InetAddresses.coerceToInteger(addr);

		String query = "UPDATE StateConference SET ipv4=? WHERE conferenceUid=?";
		Object [] params = new Object[] { ip, conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	
	/**
	 * confId is bound as a string against the numeric conferenceId column, which suits the String
	 * that getConferenceIdByConferenceUid returns.
	 */
	public StateConference getById(String confId) {
		// Rows are filtered by conferenceId, and the newest by rowTime is kept.
		String query = "SELECT * FROM StateConference WHERE conferenceId=? order by rowTime DESC LIMIT 1;";
		Object[] params = new Object[] { confId };
		RowMapper<StateConference> rowMapper = new StateConferenceMysqlRowMapper();
		
		StateConference row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if(row == null) {
			logger.warn("get: No conference found in DB for the ID:" + confId);
			return null;
		}
		
		return row;
	}

	public DBResultModel updateRegionAndIpv4(String conferenceUid, String region, String ipv4) {
		// isBlank also rejects strings of only whitespace, which the isEmpty checks in the other
		// updaters let through.
		if (StringUtils.isBlank(conferenceUid) || StringUtils.isBlank(region) || StringUtils.isBlank(ipv4)) {
			return null;
		}

		// Because of the isBlank checks above, parsing only runs when all three arguments have
		// visible text. An invalid literal still throws here, before the UPDATE is sent.
		InetAddress addr = InetAddresses.forString(ipv4);
		int ip = InetAddresses.coerceToInteger(addr);

		String query = "UPDATE StateConference SET region=?, ipv4=? WHERE conferenceUid=?";
		Object[] params = new Object[] { region, ip, conferenceUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}
}
