/*
 * Builds a StateRegistration from one result row for Spring JDBC, reading the station, username,
 * contact, expiry and the two address and port pairs by column name. The last row produced is kept
 * on the instance, and toString gives that row's text, or an empty string before any row has been
 * mapped.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateRegistartionMysqlRowMapper implements RowMapper<StateRegistration>{

	private static final Logger log = LoggerFactory.getLogger(StateRegistartionMysqlRowMapper.class);
	private StateRegistration stateRegistration = null;
	
	@Override
	public StateRegistration mapRow(ResultSet rs, int rowNum) throws SQLException {
		StateRegistration row = new StateRegistration();
		try {
			row.setUsername(rs.getLong("username"));
			row.setStationId(rs.getLong("stationId"));
			row.setContact(rs.getString("contact"));
			row.setExpires(rs.getInt("expires"));
			row.setIp(rs.getInt("ip"));
			row.setPort(rs.getInt("port"));
			// Addresses come back as plain ints, the same integer form StateRegistrationTable.add
			// stores.
			row.setUacip(rs.getInt("uacIp"));
			row.setUacport(rs.getInt("uacPort"));
		} catch (SQLException e) {
			// A failure is logged and thrown on, so no partly filled row is returned.
			log.error("Database exception reading a row of StateRegistration:"+e.getMessage());
			throw e;
		}
		// Saved only after every column was read, so toString never shows a partly mapped row.
		this.stateRegistration = row;
		return row;
	}
	
	public String toString(){
		if(this.stateRegistration == null)
			return "";
		else
			return this.stateRegistration.toString();
    }

}
