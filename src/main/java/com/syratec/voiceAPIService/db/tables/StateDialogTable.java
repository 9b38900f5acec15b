/*
 * Keeps the StateDialog table of a MySQL database in step with call legs. Each public method
 * builds one parameterised SQL statement, or a short fixed sequence of them, passes it to
 * DBMysqlManager, and returns a DBResultModel, a mapped row, a list or a count. Writes turn the
 * textual IPv4 address into a 32-bit int and the "confirmed"/"inbound" strings into 1/0 flags, so
 * lookups must convert the same way to match. Single-row reads take the newest match by rowTime.
 * Bridge, haUuid and monitor links between legs are stored as uuids on each row and cleared by the
 * delete* updates.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * There is one shared instance, reached through getInstance. It holds no per-call state, so every
 * method reads and writes only the database.
 */
public class StateDialogTable {

	private final static Logger logger = LoggerFactory.getLogger(StateDialogTable.class);
	/**
	 * Volatile, so a thread that sees a non-null value in the unlocked check of getInstance also
	 * sees a fully constructed object.
	 */
	private static volatile StateDialogTable dbStateDialogTable = null;

	private StateDialogTable() {
	}

	public static StateDialogTable getInstance() {
		// Double-checked locking: the first test skips the lock once the instance exists, and the
		// second test, under the class lock, stops two threads that both saw null from each
		// building one.
		if (dbStateDialogTable == null) {
			synchronized (StateDialogTable.class) {
				if (dbStateDialogTable == null) {
					dbStateDialogTable = new StateDialogTable();
				}
			}
		}
		return dbStateDialogTable;
	}

	/*
	 * INSERT
	 */
	public DBResultModel add(String ipv4, String hostname, String call_id, String uuid, String sip_to_user,
			String sip_from_user, String contact_user,
			String state, String direction, String contact, String region, String domain_uid) {

		// Both numbers are converted before the swap below, so the stored sipToUser and the
		// contact fallback both use the converted form.
		sip_to_user = FEManager.instance().convertPlus(sip_to_user);
		sip_from_user = FEManager.instance().convertPlus(sip_from_user);

		// Only the logged copy of domain_uid goes through Jsoup.clean, a null one as "null". The
		// inserted value is unchanged.
		logger.debug("StateDialogTable add ipv4:" + ipv4 + ", hostname:" + hostname + ", state:" + state + ", contact:"
				+ contact + ", direction:" + direction + ", call_id:" + call_id
				+ ", uuid:" + uuid + ", sip_to_user:" + sip_to_user + ", sip_from_user:" + sip_from_user
				+ ", contact_user:" + contact_user + ", region:" + region + ", domain_uid:"
				+ Jsoup.clean(String.valueOf(domain_uid), Whitelist.basic()));

		int int_state = 0;
		int int_direction = 0;

		// contentEquals throws NullPointerException on a null state or direction, so callers must
		// pass both. Any state other than exactly "confirmed" (case-sensitive) stores 0.
		if (state.contentEquals("confirmed")) {
			int_state = 1;
		}
		// For any direction other than "inbound", the to and from users are swapped so the
		// sipToUser column holds the caller. Example: outbound with to "200" and from "100" stores
		// sipToUser "100".
		if (direction.contentEquals("inbound")) {
			int_direction = 1;
		} else {
			int_direction = 0;
			String to_user = sip_to_user;
			sip_to_user = sip_from_user;
			sip_from_user = to_user;
		}

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// Because of the swap, both branches pick the original to user. Inbound uses sip_to_user
		// unchanged; outbound uses sip_from_user, which now holds the old to user. In the outbound
		// example above, contact becomes "200".
		if (contact_user == null || contact_user.isEmpty()) {
			if (int_direction == 1) {
				contact_user = sip_to_user;
			} else {
				contact_user = sip_from_user;
			}
		}
		logger.debug("StateDialogTable add contact:" + contact);

		// The contact column receives contact_user. The contact argument is only logged, and
		// sip_from_user is not stored.
		String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, direction, sipToUser, contact, region, domainUid) VALUES (?,?,?,?,?,?,?,?,?,?);";
		Object[] params = { ip, hostname, call_id, uuid, int_state, int_direction, sip_to_user, contact_user, region,
				domain_uid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/*
	 * INSERT of an early dialog
	 */
	public DBResultModel addEarly(String ipv4, String hostname, String call_id, String uuid, String state,
			String domain_uid, String user_uid, String direction, String sip_to_user, String region) {

		logger.debug("StateDialogTable addEarly ipv4:" + ipv4 + ", hostname:" + hostname + ", state:" + state
				+ ", call_id:" + call_id + ", uuid:" + uuid + ", region:" + region);

		// Unlike add, no to/from swap is done here: sip_to_user is stored as given whatever the
		// direction. State and direction map to 1/0 by the same string tests.
		int int_direction = 1; // inbound
		if (!direction.contentEquals("inbound")) {
			int_direction = 0; // outbound
		}

		int int_state = 0;
		if (state.contentEquals("confirmed")) {
			int_state = 1;
		}

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// One of four INSERT shapes is chosen so that a null or empty domain_uid or user_uid is
		// left out of the statement instead of being written. Example: domain_uid "d1" with
		// user_uid "" takes the second branch with nine columns.
		if (domain_uid != null && !domain_uid.isEmpty()) {
			if (user_uid != null && !user_uid.isEmpty()) {
				String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, domainUid, userUid, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?,?,?)";
				Object[] params = { ip, hostname, call_id, uuid, int_state, domain_uid, user_uid, int_direction,
						sip_to_user, region };
				return DBMysqlManager.instance().mysqlExecute(query, params);
			} else {
				String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, domainUid, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?,?)";
				Object[] params = { ip, hostname, call_id, uuid, int_state, domain_uid, int_direction, sip_to_user,
						region };
				return DBMysqlManager.instance().mysqlExecute(query, params);
			}
		} else if (user_uid != null && !user_uid.isEmpty()) {
			String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, userUid, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?,?)";
			Object[] params = { ip, hostname, call_id, uuid, int_state, user_uid, int_direction, sip_to_user, region };
			return DBMysqlManager.instance().mysqlExecute(query, params);
		} else {
			String query = "INSERT INTO StateDialog (ipv4, hostname, callId, uuid, state, direction, sipToUser, region) VALUES (?,?,?,?,?,?,?,?)";
			Object[] params = { ip, hostname, call_id, uuid, int_state, int_direction, sip_to_user, region };
			return DBMysqlManager.instance().mysqlExecute(query, params);
		}
	}

	/*
	 * update of a previously inserted dialog
	 */
	public DBResultModel update(String ipv4, String call_id, String uuid, String sip_to_user, String sip_from_user,
			String contact_user, String state, String direction, String contact, String contact_host) {

		logger.debug("StateDialogTable update ipv4:" + ipv4 + ", state:" + state + ", contact:" + contact
				+ ", direction:" + direction + ", call_id:" + call_id + ", uuid:"
				+ uuid + ", sip_to_user:" + sip_to_user + ", sip_from_user:" + sip_from_user + ", contact_user:"
				+ contact_user + ", contact_host:" + contact_host);

		// State, direction, the swap and the contact fallback follow the same rules as add. For
		// the same inputs, a row written by add and rewritten here therefore keeps the same
		// sipToUser and contact.
		int int_state = 0;
		int int_direction = 0;

		if (state.contentEquals("confirmed")) {
			int_state = 1;
		}
		int_direction = 1;// inbound
		if (!direction.contentEquals("inbound")) {
			int_direction = 0;
			String to_user = sip_to_user;
			sip_to_user = sip_from_user;
			sip_from_user = to_user;
		}

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// contact_host goes through the same IPv4-to-int packing as ipv4, with 0 for null or
		// empty.
		int contactHost = 0;
		if (contact_host != null && !contact_host.isEmpty()) {
			InetAddress addr = InetAddresses.forString(contact_host);
			contactHost = InetAddresses.coerceToInteger(addr);
		}

		if (contact_user == null || contact_user.isEmpty()) {
			if (int_direction == 1) {
				contact_user = sip_to_user;
			} else {
				contact_user = sip_from_user;
			}
		}

		// The row is found by the packed ipv4 together with callId and uuid, so ipv4 must be the
		// same address used at insert time or no row matches.
		String query = "UPDATE StateDialog SET state=?, direction=?, sipToUser=?, contact=?, contactHost=? WHERE ipv4=? AND callId=? AND uuid=?";
		Object[] params = { int_state, int_direction, sip_to_user, contact_user, contactHost, ip, call_id, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/*
	 * update of a previously inserted dialog, looked up by call id
	 */
	public DBResultModel updateByCallId(String ipv4, String uuid, String sip_to_tag, String sip_from_tag,
			String callId) {

		// Each value is passed through Jsoup.clean for the log only, a null one as "null". The
		// statement binds the raw values.
		logger.debug("StateDialogTable updateByCallId ipv4:" + Jsoup.clean(String.valueOf(ipv4), Whitelist.basic()));
		logger.debug("StateDialogTable updateByCallId uuid:" + Jsoup.clean(String.valueOf(uuid), Whitelist.basic()));
		logger.debug("StateDialogTable updateByCallId sip_to_tag:" + Jsoup.clean(String.valueOf(sip_to_tag), Whitelist.basic()));
		logger.debug("StateDialogTable updateByCallId sip_from_tag:" + Jsoup.clean(String.valueOf(sip_from_tag), Whitelist.basic()));
		logger.debug("StateDialogTable updateByCallId callId:" + Jsoup.clean(String.valueOf(callId), Whitelist.basic()));

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// Every row sharing this callId gets the new address, uuid and tags, not only the newest
		// one.
		String query = "UPDATE StateDialog SET ipv4=?, uuid=?, toTag=?, fromTag=? WHERE callId=?";
		Object[] params = { ip, uuid, sip_to_tag, sip_from_tag, callId };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	// UPDATE
	public DBResultModel updateBridged(String uuid, int bridged) {
		// Sets bridged to whatever int is passed, while the other bridge methods write only 1 or
		// 0.
		String query = "UPDATE StateDialog SET bridged=? WHERE uuid=?";
		Object[] params = { bridged, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * A non-empty bridge_uuid also forces bridged to 1. A ha_uuid alone updates only haUuid and
	 * leaves bridged as it was.
	 */
	public DBResultModel updateBridge(String uuid, String bridge_uuid, String ha_uuid) {
		// 3 different cases:
		// case 1: bridge_uuid && ha_uuid
		// case 2: bridge_uuid && !ha_uuid
		// case 3: !bridge_uuid && ha_uuid
		if (bridge_uuid != null && !bridge_uuid.isEmpty()) {
			if (ha_uuid != null && !ha_uuid.isEmpty()) {
				String query = "UPDATE StateDialog SET bridged=?, bridgeUuid=?, haUuid=? WHERE uuid=?";
				Object[] params = { 1, bridge_uuid, ha_uuid, uuid };
				return DBMysqlManager.instance().mysqlExecute(query, params);
			} else {
				String query = "UPDATE StateDialog SET bridged=?, bridgeUuid=? WHERE uuid=?";
				Object[] params = { 1, bridge_uuid, uuid };
				return DBMysqlManager.instance().mysqlExecute(query, params);
			}
		} else if (ha_uuid != null && !ha_uuid.isEmpty()) {
			String query = "UPDATE StateDialog SET haUuid=? WHERE uuid=?";
			Object[] params = { ha_uuid, uuid };
			return DBMysqlManager.instance().mysqlExecute(query, params);
		}

		// When neither value is given, no statement runs and null is returned, so callers must
		// check for null before reading the result.
		return null;
	}

	/**
	 * Works in two steps. The newest row by rowTime whose bridgeUuid matches is found, and only
	 * that row, by its dialogId, has the link cleared and bridged reset to 0. Older rows with the
	 * same bridgeUuid keep theirs.
	 */
	public DBResultModel deleteBridgeUuid(String bridgeUuid) {
		// SELECT
		String query = "SELECT dialogId FROM StateDialog WHERE bridgeUuid=? order by rowTime DESC LIMIT 1;";
		Object[] params = { bridgeUuid };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		Long dialogId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		// UPDATE
		query = "UPDATE StateDialog SET bridgeUuid=NULL, bridged=0 WHERE dialogId=?";
		Object[] updateParams = { dialogId };

		return DBMysqlManager.instance().mysqlExecute(query, updateParams);
	}

	/**
	 * Uses the same two-step pattern as deleteBridgeUuid: only the newest row whose haUuid matches
	 * is cleared. deleteLinkedHaUuid, by contrast, clears every matching row.
	 */
	public DBResultModel deleteHaUuid(String uuid) {
		// SELECT
		String query = "SELECT dialogId FROM StateDialog WHERE haUuid=? order by rowTime DESC LIMIT 1;";
		Object[] params = { uuid };
		RowMapper<Long> rowMapper = new LongMysqlRowMapper();
		Long dialogId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		// UPDATE
		query = "UPDATE StateDialog SET haUuid=NULL WHERE dialogId=?";
		Object[] updateParams = { dialogId };

		return DBMysqlManager.instance().mysqlExecute(query, updateParams);
	}

	/**
	 * Clears haUuid on every row that points at this uuid, not only the newest.
	 */
	public DBResultModel deleteLinkedHaUuid(String uuid) {
		String query = "UPDATE StateDialog SET haUuid=NULL WHERE haUuid=?;";

		Object[] params = { uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * One value is bound three times. Any row linked to this uuid through haUuid, bridgeUuid or
	 * monitorUuid loses all three links, and its bridged and monitorMode are reset to 0. This
	 * holds even if it matched through only one of them.
	 */
	public DBResultModel deleteLinkedUuids(String uuid) {
		String query = "UPDATE StateDialog SET haUuid=NULL,bridgeUuid=NULL,bridged=0,monitorUuid=NULL,monitorMode=0 WHERE (haUuid=? OR bridgeUuid=? OR monitorUuid=?);";
		Object[] params = { uuid, uuid, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	// update VccCallID without eventId
	public DBResultModel updateVccCallID(String uuid, String vccCallId) {
		// Writes vccCallId onto every row carrying this uuid.
		String query = "UPDATE StateDialog SET vccCallId=? WHERE uuid=?";
		Object[] params = { vccCallId, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	// update VccRecordInfo without eventId
	public DBResultModel updateVccRecordInfo(String uuid, String recInfo) {
		String query = "UPDATE StateDialog SET vccRecordInfo=? WHERE uuid=?";
		Object[] params = { recInfo, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	// update the call state, falling back to a match on callId if the uuid update fails
	public DBResultModel updateCallState(String uuid, int call_state) {
		// call_state is written as given, while add maps strings to 0 or 1.
		String query = "UPDATE StateDialog SET state=? WHERE uuid=?";
		Object[] params = { call_state, uuid };
		DBResultModel response = DBMysqlManager.instance().mysqlExecute(query, params);
		// Only a non-zero error code triggers the retry. The retry reuses the same params array,
		// so the uuid string is the value compared against callId.
		if (response.getErrorCode() != 0) {
			query = "UPDATE StateDialog SET state=? WHERE callId=?";
			response = DBMysqlManager.instance().mysqlExecute(query, params);
		}
		return response;
	}

	// links both legs to each other
	public DBResultModel updateBridgeUuid(String uuid, String bridgeUuid) {
		// Runs two UPDATEs with the same text and swapped arguments. Row uuid gets bridgeUuid and
		// row bridgeUuid gets uuid, and both are marked bridged. The first result is discarded, so
		// the returned result reflects only the second leg.
		String query = "UPDATE StateDialog SET bridgeUuid=?, bridged=1 WHERE uuid=?";
		Object[] params = { bridgeUuid, uuid };
		DBMysqlManager.instance().mysqlExecute(query, params);
		query = "UPDATE StateDialog SET bridgeUuid=?, bridged=1 WHERE uuid=?";
		Object[] otherLegParams = { uuid, bridgeUuid };
		return DBMysqlManager.instance().mysqlExecute(query, otherLegParams);
	}

	public DBResultModel updateBridged(String uuid) {
		String query = "UPDATE StateDialog SET bridged=1 WHERE uuid=?";
		Object[] params = { uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Follows the same retry rule as updateCallState: on a non-zero error code the same params run
	 * against callId, so uuid is matched as a callId.
	 */
	public DBResultModel updateHaUuid(String uuid, String haUuid) {
		String query = "UPDATE StateDialog SET haUuid=? WHERE uuid=?";
		Object[] params = { haUuid, uuid };
		DBResultModel response = DBMysqlManager.instance().mysqlExecute(query, params);
		if (response.getErrorCode() != 0) {
			query = "UPDATE StateDialog SET haUuid=? WHERE callId=?";
			response = DBMysqlManager.instance().mysqlExecute(query, params);
		}
		return response;
	}

	// DELETE
	public DBResultModel delete(String uuid) {
		// Removes every row with this uuid, not just the newest one the getters return.
		String query = "DELETE FROM StateDialog WHERE uuid=?";
		Object[] params = { uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/*
	 * SELECT: given the session uuid to retrieve information from the table (aka
	 * linked process info)
	 */
	public StateDialog get(String uuid) {
		// Several rows can share a uuid. ORDER BY rowTime DESC LIMIT 1 makes the newest one win.
		String query = "SELECT * FROM StateDialog WHERE uuid=? order by rowTime DESC LIMIT 1;";
		Object[] params = { uuid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	/*
	 * SELECT: given the session uuid to retrieve information from the table (aka
	 * linked process info), matching uuid, callId or haUuid
	 */
	public StateDialog getConfMem(String uuid) {
		// One identifier is compared against uuid, callId and haUuid, so the newest row matching
		// any of the three is returned.
		String query = "SELECT * FROM StateDialog WHERE uuid=? OR callId = ? or haUuid = ? order by rowTime DESC LIMIT 1;";
		Object[] params = { uuid, uuid, uuid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	/*
	 * SELECT: given the call id get the information from the table (aka linked
	 * process info)
	 */
	public StateDialog getByCallId(String callid) {
		String query = "SELECT * FROM StateDialog WHERE callId=? order by rowTime DESC LIMIT 1;";
		Object[] params = { callid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}
	
	public String getCallIdByUuid(String uuid) {
		// Unlike the other getters, this picks the newest row by dialogId rather than by rowTime.
		String query = "SELECT callId FROM StateDialog WHERE uuid=? ORDER BY dialogId DESC LIMIT 1;";
		
		Object[] params = { uuid };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String callId = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		logger.debug("getDomainName from DB [" + callId + "] ");

		return callId;
	}

	/*
	 * SELECT: given the call id get the information from the table (aka linked
	 * process info), skipping mod_sofia contacts
	 */
	public StateDialog getRowByCallid(String callid) {
		// Rows whose contact is 'mod_sofia' are skipped. The IS NULL test is needed because in
		// SQL, contact != 'mod_sofia' is unknown rather than true for NULL, which would drop those
		// rows.
		String query = "SELECT * FROM StateDialog WHERE (contact IS NULL OR contact != 'mod_sofia') AND callId = ? order by rowTime DESC LIMIT 1;";
		Object[] params = { callid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public StateDialog getRowByUuid(String uuid) {
		String query = "SELECT * FROM StateDialog WHERE (contact IS NULL OR contact != 'mod_sofia') AND uuid=? order by rowTime DESC LIMIT 1;";
		Object[] params = { uuid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public StateDialog getRowByBridgeUuidAndVccCallId(String uuid, String vccCallId) {
		// With a null or empty uuid the bridgeUuid condition is dropped, and the newest row for
		// the vccCallId alone is returned, the same as getRowByVccCallid.
		if (uuid != null && !uuid.isEmpty()) {
			String query = "SELECT * FROM StateDialog WHERE vccCallId = ? AND bridgeUuid = ? order by rowTime DESC LIMIT 1;";
			Object[] params = { vccCallId, uuid };
			RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
			StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
			return row;
		} else {
			String query = "SELECT * FROM StateDialog WHERE vccCallId = ? order by rowTime DESC LIMIT 1;";
			Object[] params = { vccCallId };
			RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
			StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
			return row;
		}
	}

	public StateDialog getRowByVccCallid(String callid) {
		String query = "SELECT * FROM StateDialog WHERE vccCallId = ? order by rowTime DESC LIMIT 1;";
		Object[] params = { callid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	// unanswered dialogs of the domain whose vccUrl matches
	public List<StateDialog> getUnansweredDialogs(String vccUrl) {
		logger.debug("getUnansweredDialogs vccContact:" + vccUrl);
		// state=0 selects dialogs that add or addEarly stored as not "confirmed". vccUrl is a LIKE
		// pattern, so % and _ in it act as wildcards. MySQL fails the statement if the subquery
		// returns more than one domainUid.
		String query = "SELECT * FROM StateDialog WHERE state=0 and domainUid=(SELECT domainUid FROM ConfigDomain WHERE vccUrl LIKE ?);";

		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		Object[] params = { vccUrl };
		List<StateDialog> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);
		return list;
	}

	public StateDialog getByHaUuid(String uuid) {
		String query = "SELECT * FROM StateDialog WHERE haUuid=? order by rowTime DESC LIMIT 1;";
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		Object[] params = { uuid };
		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public StateDialog getRowByCallidAndIpv4(String callid, String ipv4) {

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		String query = "SELECT * FROM StateDialog WHERE (contact IS NULL OR contact != 'mod_sofia') AND callId=? and ipv4=? order by rowTime DESC LIMIT 1;";
		Object[] params = { StringEscapeUtils.escapeJava(callid), ip };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		// The ternary logs "null" when nothing matched and avoids calling getContact on a null
		// row.
		logger.debug("getContact from DB:" + (row == null ? row : row.getContact()));

		return row;
	}

	public StateDialog getRowByStationId(String stationUid, int type) {

		String query = null;

		// Type 2 matches sipToUser against the station's number; every other type matches its
		// username. The subquery must return at most one row for the station.
		if (type == 2) {
			query = "SELECT * FROM StateDialog WHERE (contact IS NULL OR contact != 'mod_sofia')  AND sipToUser = (SELECT number FROM ConfigStation WHERE stationUid=?) order by rowTime DESC LIMIT 1";
		} else {
			query = "SELECT * FROM StateDialog WHERE (contact IS NULL OR contact != 'mod_sofia') AND sipToUser = (SELECT username FROM ConfigStation WHERE stationUid=?) order by rowTime DESC LIMIT 1";
		}

		Object[] params = { stationUid };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public StateDialog getRowGivenStation(ConfigStation station) {
		String param = null;
		logger.debug("Station Type in getRowGivenStation " + station.getType());
		// Type 2 uses the station number, and any type other than 1 or 2 uses the numeric sip
		// username; both look across all domains. Type 1 is the only case that restricts the
		// search by domain.
		if (station.getType() == 2) {
			param = station.getNumber();
		} else if (station.getType() == 1) {
			String uri = station.getUri();
			if (StringUtils.isNotBlank(uri)) {
				logger.debug("getRowGivenStation - uri - " + uri);
				// The user part is everything before the first '@'. "1001@host" gives "1001", and
				// a uri with no '@' is used whole. "@host" gives an empty part, which falls
				// through to the log below and returns null.
				String[] userAndHost = uri.split("@");
				if (StringUtils.isNotBlank(userAndHost[0])) {
					return getRowBySipToUserAndDomain(userAndHost[0], station.getDomainId());
				}
			}
			logger.info("getRowGivenStation - Invalid uri - " + uri);
			return null;
		} else {
			param = Long.toString(station.getSipUsername());
		}

		logger.debug("Param in getRowGivenStation " + param);
		return getRowBySipToUser(param);
	}

	private StateDialog getRowBySipToUserAndDomain(String toUser, long domainId) {
		// A blank user or a domainId of 0 returns null before any query runs.
		if (StringUtils.isBlank(toUser) || domainId == 0) {
			logger.error("domainId or user invalid in getRowBySipToUserAndDomain " + domainId + " " + toUser);
			return null;
		}

		// The numeric domain id is resolved to its domainUid through ConfigDomainTable, because
		// the query matches StateDialog rows by the uid.
		ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(domainId);
		if (domain == null || StringUtils.isBlank(domain.getDomainUid())) {
			logger.info("Could not find domain for toUser " + toUser + " in domain " + domainId);
			return null;
		}

		String query = "SELECT * FROM StateDialog WHERE (contact IS NULL OR contact != 'mod_sofia') AND sipToUser = ? AND domainUid = ? order by rowTime DESC LIMIT 1";

		Object[] params = { toUser, domain.getDomainUid() };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;
	}

	public StateDialog getRowBySipToUser(String toUser) {
		// A blank value, including null or whitespace only, returns null without querying.
		if (StringUtils.isBlank(toUser)) {
			return null;
		}

		String query = "SELECT * FROM StateDialog WHERE (contact IS NULL OR contact != 'mod_sofia') AND sipToUser = ? order by rowTime DESC LIMIT 1";

		Object[] params = { toUser };
		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();

		StateDialog row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return row;

	}

	/*
	 * SELECT: return the number of recent calls on an instance
	 */
	public int getNumOfCalls(String ipv4) {

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// The window is today's rows whose hour is greater than the current hour minus 8. At 10:30
		// that means hour above 2, so from 03:00; at 05:00 the bound is -3, so all of today
		// counts. Rows from before midnight never count. intValue() is called directly on the
		// mapped result.
		String query = "SELECT COUNT(*) FROM StateDialog WHERE ipv4=? AND (contact != 'mod_sofia' OR contact IS NULL) AND DATE(`rowTime`) = CURDATE() AND HOUR(`rowTime`) > HOUR (CURTIME()) - 8";
		Object[] params = { ip };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper).intValue();
		return count;
	}

	/*
	 * SELECT: return the number of softphone agents on an instance
	 */
	public int getNumOfSoftphoneAgents(String ipv4) {

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}
		// Agents are counted as outbound (direction 0) dialogs whose sipToUser equals a station
		// username. Each joined row counts, so a sipToUser matching two stations counts twice. The
		// eight-hour window is the same as in getNumOfCalls.
		String query = "SELECT COUNT(*) FROM StateDialog d JOIN ConfigStation s on s.username =  d.sipToUser WHERE d.ipv4= ? AND d.direction=0 AND (d.contact != 'mod_sofia' OR d.contact IS NULL) AND DATE(d.rowTime) = CURDATE() AND HOUR(d.rowTime) > HOUR (CURTIME()) - 8";
		Object[] params = { ip };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper).intValue();
		return count;
	}

	/*
	 * SELECT: return the number of pstn agents on an instance
	 */
	public int getNumOfPstnAgents(String ipv4) {

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}
		// Same as the softphone count, but joins on the station number instead of the username.
		String query = "SELECT COUNT(*) FROM StateDialog d JOIN ConfigStation s on s.number =  d.sipToUser WHERE d.ipv4= ? AND d.direction=0 AND (d.contact != 'mod_sofia' OR d.contact IS NULL) AND DATE(d.rowTime) = CURDATE() AND HOUR(d.rowTime) > HOUR (CURTIME()) - 8 ;";
		Object[] params = { ip };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper).intValue();
		return count;
	}

	/*
	 * SELECT: return the number of recent calls on a host
	 */
	public int getNumOfCallsByHostname(String hostname) {

		// Same as getNumOfCalls, but filtered by the hostname string, so no address conversion is
		// needed.
		String query = "SELECT COUNT(*) FROM StateDialog WHERE hostname=? AND (contact != 'mod_sofia' OR contact IS NULL) AND DATE(`rowTime`) = CURDATE() AND HOUR(`rowTime`) > HOUR (CURTIME()) - 8";
		Object[] params = { hostname };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper).intValue();
		return count;
	}

	public int getNumOfSoftphoneAgentsByHostname(String hostname) {

		// Hostname form of getNumOfSoftphoneAgents, with the same join, direction filter and
		// window.
		String query = "SELECT COUNT(*) FROM StateDialog d JOIN ConfigStation s on s.username =  d.sipToUser WHERE d.hostname= ? AND d.direction=0 AND (d.contact != 'mod_sofia' OR d.contact IS NULL) AND DATE(d.rowTime) = CURDATE() AND HOUR(d.rowTime) > HOUR (CURTIME()) - 8 ;";
		Object[] params = { hostname };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper).intValue();
		return count;
	}

	public int getNumOfPstnAgentsByHostname(String hostname) {

		// Hostname form of getNumOfPstnAgents, joining on the station number.
		String query = "SELECT COUNT(*) FROM StateDialog d JOIN ConfigStation s on s.number =  d.sipToUser WHERE d.hostname=? AND d.direction=0 AND (d.contact != 'mod_sofia' OR d.contact IS NULL) AND DATE(d.rowTime) = CURDATE() AND HOUR(d.rowTime) > HOUR (CURTIME()) - 8 ;";
		Object[] params = { hostname };
		RowMapper<Integer> rowMapper = new IntMysqlRowMapper();
		int count = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper).intValue();
		return count;
	}

	// UPDATE, DELETE Bridge UUID
	public DBResultModel deleteBridgeUuid(String uuid, String bridgeUuid) {

		// Clears the link on both legs in one statement by matching either uuid. All other fields
		// of both rows are left as they are.
		String query = "UPDATE StateDialog SET bridgeUuid=NULL, bridged=0 WHERE uuid=? OR uuid=?";
		Object[] params = { uuid, bridgeUuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	// UPDATE, DELETE Monitor UUID
	public DBResultModel updateMonitorUuid(String uuid, String monitorUuid) {

		String query = null;

		// A null monitorUuid writes NULL through a separate statement. An empty string is stored
		// as given.
		if (monitorUuid != null) {
			query = "UPDATE StateDialog SET monitorUuid=? WHERE uuid=?";
			Object[] params = { monitorUuid, uuid };
			return DBMysqlManager.instance().mysqlExecute(query, params);
		} else {
			query = "UPDATE StateDialog SET monitorUuid=NULL WHERE uuid=?";
			Object[] params = { uuid };
			return DBMysqlManager.instance().mysqlExecute(query, params);
		}
	}

	public DBResultModel updateMonitorMode(String uuid, int mode) {

		// The mode is stored as given; deleteMonitorUuid later resets it to 0.
		String query = "UPDATE StateDialog SET monitorMode=? WHERE uuid=?";
		Object[] params = { mode, uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public DBResultModel deleteMonitorUuid(String uuid) {

		// Keyed by monitorUuid rather than uuid, so every row monitoring this leg has both monitor
		// fields reset.
		String query = "UPDATE StateDialog SET monitorUuid=NULL, monitorMode=0 WHERE monitorUuid=?";
		Object[] params = { uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public List<StateDialog> getDialogs(String domainUid) {
		logger.debug("geDialogs for domain:" + domainUid);
		// Returns every row of the domain, with no mod_sofia filter and no ordering.
		String query = "SELECT * FROM StateDialog WHERE domainUid = ?;";

		RowMapper<StateDialog> rowMapper = new StateDialogMysqlRowMapper();
		Object[] params = { domainUid };
		return DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);

	}

	public void deleteDialogs(String domainUid) {
		logger.debug("deleteDialogs for domain:" + domainUid);
		// DELETE
		String query = "DELETE FROM StateDialog WHERE domainUid = ?;";

		Object[] params = { domainUid };
		// The DBResultModel is discarded, so callers get no signal of whether any row was deleted
		// or the statement failed.
		DBMysqlManager.instance().mysqlExecute(query, params);

	}

	/*
	 * INSERT
	 */
	public DBResultModel addAll(String ipv4, String region, String hostname, String uuid, String bridgeUuid,
			String monitorUuid,
			String haUuid, String callId, int bridged, int monitorMode, String sipToUser, String toTag, String fromTag,
			long providerId, String contact, int contactHost, int state, int direction, String eventId,
			String domainUid, String userUid, String vccCallId, String vccRecordInfo, String carrier) {

		logger.debug("StateDialogTable addAll [ipv4=" + ipv4 + "][region=" + region + "] +[hostname=" + hostname
				+ "][uuid=" + uuid + "][bridgeUuid="
				+ bridgeUuid + "][monitorUuid=" + monitorUuid + "][haUuid=" + haUuid + "][callId=" + callId
				+ "][bridged=" + bridged + "][monitorMode="
				+ monitorMode + "][sipToUser=" + sipToUser + "][toTag=" + toTag + "][fromTag=" + fromTag
				+ "][providerId=" + providerId + "][contact="
				+ contact + "][state=" + state + "][direction=" + direction + "][eventId=" + eventId + "][domainUid="
				+ domainUid + "][userUid=" + userUid
				+ "][vccCallId=" + vccCallId + "][vccRecordInfo=" + vccRecordInfo + "][carrier=" + carrier + "]");

		// Only ipv4 is converted here. contactHost, state and direction arrive as ints and are
		// stored as passed, with no string mapping as in add.
		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// There are twenty-four columns and twenty-four placeholders, and the params array below
		// must list values in the same order as the column list.
		String query = "INSERT INTO StateDialog (ipv4, region, hostname, uuid, bridgeUuid, monitorUuid, haUuid, callId, bridged, monitorMode, sipToUser, toTag, fromTag, providerId, contact, contactHost, state, direction, eventId, domainUid,userUid, vccCallId,vccRecordInfo, carrier)"
				+
				"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
		Object[] params = { ip, region, hostname, uuid, bridgeUuid, monitorUuid, haUuid, callId, bridged, monitorMode,
				sipToUser, toTag, fromTag, providerId, contact, contactHost, state, direction, eventId, domainUid,
				userUid, vccCallId, vccRecordInfo, carrier };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/*
	 * UPDATE
	 */
	public DBResultModel updateAll(String ipv4, String region, String hostname, String uuid, String bridgeUuid,
			String monitorUuid, String haUuid, String callId, int bridged, int monitorMode, String sipToUser,
			String toTag, String fromTag, long providerId, String contact, int contactHost, int state, int direction,
			String eventId, String domainUid, String userUid, String vccCallId, String vccRecordInfo, String carrier) {

		logger.debug("StateDialogTable updateAll [ipv4=" + ipv4 + "][region=" + region + "] +[hostname=" + hostname
				+ "][uuid=" + uuid + "][bridgeUuid="
				+ bridgeUuid + "][monitorUuid=" + monitorUuid + "][haUuid=" + haUuid + "][callId=" + callId
				+ "][bridged=" + bridged + "][monitorMode="
				+ monitorMode + "][sipToUser=" + sipToUser + "][toTag=" + toTag + "][fromTag=" + fromTag
				+ "][providerId=" + providerId + "][contact="
				+ contact + "][state=" + state + "][direction=" + direction + "][eventId=" + eventId + "][domainUid="
				+ domainUid + "][userUid=" + userUid
				+ "][vccCallId=" + vccCallId + "][vccRecordInfo=" + vccRecordInfo + "][carrier=" + carrier + "]");

		int ip = 0;
		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			ip = InetAddresses.coerceToInteger(addr);
		}

		// Every column except uuid is overwritten, so a null argument writes null rather than
		// keeping the old value. uuid is the last parameter because it binds to the WHERE clause.
		String query = "UPDATE StateDialog SET ipv4 = ?, region = ?, hostname = ?, bridgeUuid = ?, monitorUuid = ?, haUuid = ?, callId = ?, bridged = ?, monitorMode = ?, sipToUser = ?, toTag = ?, fromTag = ?, providerId = ?, contact = ?, contactHost = ?, state = ?, direction = ?, eventId = ?, domainUid = ?,userUid = ?, vccCallId = ?,vccRecordInfo = ?, carrier = ? WHERE uuid= ?";
		Object[] params = { ip, region, hostname, bridgeUuid, monitorUuid, haUuid, callId, bridged, monitorMode,
				sipToUser, toTag, fromTag, providerId, contact, contactHost, state, direction, eventId, domainUid,
				userUid, vccCallId, vccRecordInfo, carrier, uuid };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

}
