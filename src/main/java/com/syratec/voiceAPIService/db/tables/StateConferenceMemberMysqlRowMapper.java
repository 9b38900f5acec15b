/*
 * Turns each ResultSet row into a StateConferenceMember by reading the id, uuid, memberId and
 * conferenceId columns by name. It remembers the most recently mapped row so that toString can
 * print it.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateConferenceMemberMysqlRowMapper implements RowMapper<StateConferenceMember> {
	private static final Logger log = LoggerFactory.getLogger(StateConferenceMemberMysqlRowMapper.class);
	private StateConferenceMember stateConferenceMember = null;
	
	@Override
	public StateConferenceMember mapRow(ResultSet rs, int rowNum) throws SQLException {
		StateConferenceMember row = new StateConferenceMember();
		
		try {
			row.setId(rs.getInt("id"));
			row.setUuid(rs.getString("uuid"));
			row.setMemberId(rs.getLong("memberId"));
			row.setConferenceId(rs.getLong("conferenceId"));
		} catch (SQLException e) {
			log.error("Database exception reading a row of StateConference:" + e.getMessage());
			// The SQLException is logged and thrown on, so no null row is returned.
			throw e;
		}
		
		// The mapper keeps this state between calls, so toString on one mapper instance shows only
		// the last row it mapped.
		stateConferenceMember = row;
		return row;
	}
	
	public String toString() {
		// Until a row has been mapped, toString gives an empty string rather than null.
		if(stateConferenceMember == null) {
			return "";
		}
		
		return stateConferenceMember.toString();
	}
}
