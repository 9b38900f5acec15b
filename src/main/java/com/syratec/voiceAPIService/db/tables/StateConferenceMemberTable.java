/*
 * Runs the SQL for the StateConferenceMember table through the DBMysqlManager singleton, passing
 * query strings with ? placeholders and positional parameter arrays. Callers address conferences
 * by their conferenceUid string. Most statements turn that into the numeric conferenceId with a
 * subquery on StateConference. Two lookups first fetch the id through StateConferenceTable, and
 * one of them also uses StateDialogTable. Write methods return the manager's DBResultModel, member
 * reads map through StateConferenceMemberMysqlRowMapper, and string reads use
 * StringMysqlRowMapper.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateConferenceMemberTable {
	private static final Logger logger = LoggerFactory.getLogger(StateConferenceMemberTable.class);

	/**
	 * volatile lets the double-checked locking in getInstance hand a fully built object to other
	 * threads.
	 */
	private static volatile StateConferenceMemberTable dbStateConferenceMemberTable = null;
	
	private StateConferenceMemberTable() {
	}
	
	public static StateConferenceMemberTable getInstance() {
		// The first check skips the lock once the instance exists. The second check inside the
		// lock stops two threads that both saw null from each creating an instance.
		if (dbStateConferenceMemberTable == null) {
			synchronized (StateConferenceMemberTable.class) {
				if (dbStateConferenceMemberTable == null) {
					dbStateConferenceMemberTable = new StateConferenceMemberTable();
				}
			}
		}

		return dbStateConferenceMemberTable;
	}
	
	public DBResultModel add(String confUid, String uuid, String id) {
		if ((confUid == null || confUid.isEmpty()) || 
				(uuid == null || uuid.isEmpty()) || 
				(id == null || id.isEmpty())) {
			// Any null or empty argument returns null without touching the database, so callers
			// must handle null as well as a DBResultModel.
			return null;
		}

		if(logger.isDebugEnabled()) {
			logger.debug("StateConferenceMemberTable add confUid:" + confUid + ", uuid:" + uuid + ", id:" + id);
		}

		// If no StateConference row has this conferenceUid, the scalar subquery yields NULL for
		// conferenceId. What the insert does then depends on that column's definition.
		String query = "INSERT INTO StateConferenceMember (conferenceId, uuid, id) VALUES ((SELECT conferenceId FROM StateConference WHERE conferenceUid=?),?,?);";
		Object[] params = new Object[] { confUid, uuid, id };

		return DBMysqlManager.instance().mysqlExecute(query, params);
	}
	
	public DBResultModel delete(String confUid, String uuid) {
		if ((confUid == null || confUid.isEmpty()) || 
				(uuid == null || uuid.isEmpty())) {
			return null;
		}

		if(logger.isDebugEnabled()) {
			logger.debug("StateConferenceMemberTable delete confUid:" + confUid + ", uuid:" + uuid);
		}

		String query = "DELETE FROM StateConferenceMember WHERE uuid=? AND conferenceId=(SELECT conferenceId FROM StateConference WHERE conferenceUid =?)";
		// The order matches the placeholders: uuid first, then confUid for the subquery.
		Object[] params = new Object[] { uuid, confUid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	/**
	 * Delete the conference members given the uuid
	 * 
	 * @param uuid
	 * @return {@link DBResultModel}
	 */
	public DBResultModel delete(String uuid) {
		// Unlike the two-argument delete, this removes the uuid's rows in every conference and
		// does no null or empty check on uuid.
		String query = "DELETE FROM StateConferenceMember WHERE uuid=?";
		Object[] params = new Object[] { uuid };
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public StateConferenceMember get(String uuid) {
		String query = "SELECT * FROM StateConferenceMember WHERE uuid=?;";
		Object[] params = new Object[] { uuid };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();
		
		StateConferenceMember row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		// When no row matches, a warning is logged and null is returned.
		if(row == null) {
			logger.warn("get: No conference member found in DB for the uuid:" + uuid);
			return null;
		}

		return row;

	}
	
	/**
	 * Get conference member row detail based on the callId and cnfUid
	 * @param callid
	 * @return {@link StateConferenceMember}	
	 */
	public StateConferenceMember getByCallidAndConfId(String callid,String conferenceUid) {

		// The conference id comes back as a String and is bound as that String to the conferenceId
		// placeholder.
		String conferenceId = StateConferenceTable.getInstance().getConferenceIdByConferenceUid(conferenceUid);

		String query = "SELECT * FROM StateConferenceMember WHERE conferenceId = ? AND uuid=?;";
		Object[] params = new Object[] { conferenceId, callid };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();

		StateConferenceMember row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("get: No conference member found in DB for the callId [" + callid + "] ");
			return null;
		}

		return row;

	}
	
	public StateConferenceMember getByHaUuid(String callid, String conferenceUid) {

		String conferenceId = StateConferenceTable.getInstance().getConferenceIdByConferenceUid(conferenceUid);
		// The value returned here is matched against StateDialog.haUuid. The member found is
		// therefore any dialog in the conference that shares that haUuid, not necessarily callid
		// itself.
		String haUuid 		= StateDialogTable.getInstance().getCallIdByUuid(callid);

		// LIMIT 1 keeps a single row when several dialogs in the conference share the haUuid.
		String query = "SELECT * FROM StateConferenceMember m JOIN StateDialog d on d.uuid =  m.uuid WHERE d.haUuid=? AND m.conferenceId=? LIMIT 1;";
		Object[] params = new Object[] { haUuid, conferenceId };
		RowMapper<StateConferenceMember> rowMapper = new StateConferenceMemberMysqlRowMapper();

		StateConferenceMember row = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		if (row == null) {
			logger.warn("get: No conference member found in DB for the callId [" + callid + "] ");
			return null;
		}

		return row;
	}
	
	public String getConfUidByUuid(String uuid) {

		// The scalar subquery needs at most one member row for the uuid. The outer query then
		// selects that conference's conferenceUid, which StringMysqlRowMapper maps as a plain
		// string.
		String query = "SELECT conferenceUid FROM StateConference WHERE conferenceId = (SELECT conferenceId FROM StateConferenceMember WHERE uuid=?);";
		Object[] params = new Object[] { uuid };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();

		String conferenceUid = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);

		return conferenceUid;
	}
	
	public List<String> getAllMemberUuids(String confUid) {
		String query = "SELECT uuid FROM StateConferenceMember WHERE conferenceId = (SELECT conferenceId FROM StateConference WHERE conferenceUid=?);"; 
		Object[] params = new Object[] { confUid };
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		
		List<String> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, true);

		// Both a null result and an empty list come back as null, so callers never receive an
		// empty list.
		if (list == null || list.isEmpty()) {
			logger.warn("getAllMemberUuids: No matching rows found in DB ");
			return null;
		}
		
		return list;
	}
	
}
