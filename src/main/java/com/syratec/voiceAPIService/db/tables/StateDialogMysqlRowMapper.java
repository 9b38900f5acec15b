/*
 * Turns one row of a StateDialog query result into a StateDialog object for Spring's JDBC row
 * mapping by copying each named column into the matching setter. The mapper also keeps the last
 * row it built, so one instance reused across several queries reports through toString whichever
 * row it mapped most recently.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateDialogMysqlRowMapper implements RowMapper<StateDialog>{

	private static final Logger log = LoggerFactory.getLogger(StateDialogMysqlRowMapper.class);
	/**
	 * Stays null until mapRow succeeds once, and while null toString returns an empty string.
	 */
	private StateDialog stateDialog = null;
	
	@Override
	public StateDialog mapRow(ResultSet rs, int rowNum) throws SQLException {
		StateDialog row = new StateDialog();
		try {
			// getInt and getLong return 0 for an SQL NULL, so a null numeric column here cannot be
			// told apart from a stored zero.
			row.setIpv4(rs.getInt("ipv4"));
			row.setHostname(rs.getString("hostname"));
			row.setCallId(rs.getString("callId"));
			row.setVccCallId(rs.getString("vccCallId"));
			row.setUuid(rs.getString("uuid"));
			row.setBridgeUuid(rs.getString("bridgeUuid"));
			row.setHaUuid(rs.getString("haUuid"));
			row.setSipToUser(rs.getString("sipToUser"));
			row.setProviderId(rs.getLong("providerId"));
			row.setToTag(rs.getString("toTag"));
			row.setFromTag(rs.getString("fromTag"));
			row.setState(rs.getInt("state"));
			row.setDomainUid(rs.getString("domainUid"));
			row.setUserUid(rs.getString("userUid"));
			row.setEventId(rs.getString("eventId"));
			row.setDirection(rs.getInt("direction"));
			row.setContact(rs.getString("contact"));
			row.setContactHost(rs.getInt("contactHost"));
			row.setBridged(rs.getInt("bridged"));
			row.setVccRecordInfo(rs.getString("vccRecordInfo"));
			row.setMonitorUuid(rs.getString("monitorUuid"));
			row.setMonitorMode(rs.getInt("monitorMode"));
			row.setProviderId(rs.getLong("providerId"));
			row.setRegion(rs.getString("region"));
			row.setCarrier(rs.getString("carrier"));
		} catch (SQLException e) {
			log.info("Database exception reading a row of StateDialog:"+e.getMessage());
			// The exception is rethrown after logging, so the query fails instead of getting a
			// partly filled row.
			throw e;
		}
		this.stateDialog = row;
		return row;
	}
	
	public String toString(){
		if(this.stateDialog == null)
			return "";
		else
			return this.stateDialog.toString();
    }

}
