/*
 * Maps a ResultSet row from the StateConference table into a StateConference object. It reads nine
 * named columns: ipv4 as an int, the numeric conferenceId and string conferenceUid, region,
 * inbound and outbound uuids, domainId, vccRecordInfo and eventId.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateConferenceMysqlRowMapper implements RowMapper<StateConference> {
	private static final Logger log = LoggerFactory.getLogger(StateConferenceMysqlRowMapper.class);
	private StateConference stateConference = null;
	
	@Override
	public StateConference mapRow(ResultSet rs, int rowNum) throws SQLException {
		StateConference row = new StateConference();
		
		try {
			// Every column is read by name. A result set lacking any one of them makes the JDBC
			// getter throw the SQLException handled below.
			row.setIpv4(rs.getInt("ipv4"));
			row.setConferenceUid(rs.getString("conferenceUid"));
			row.setRegion(rs.getString("region"));
			row.setInboundUuid(rs.getString("inboundUuid"));
			row.setOutboundUuid(rs.getString("outboundUuid"));
			row.setDomainId(rs.getLong("domainId"));
			row.setConferenceId(rs.getLong("conferenceId"));
			row.setVccRecordInfo(rs.getString("vccRecordInfo"));
			row.setEventId(rs.getString("eventId"));
		} catch (SQLException e) {
			log.error("Database exception reading a row of StateConference:" + e.getMessage());
			// The SQLException is logged and thrown on, so no null row is returned.
			throw e;
		}
		
		// This keeps the last mapped row for toString.
		stateConference = row;
		return row;
	}
	
	public String toString() {
		// Before any row is mapped, toString returns an empty string rather than null.
		if(stateConference == null) {
			return "";
		}
		
		return stateConference.toString();
	}
}
