package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigUserMysqlRowMapper implements RowMapper<ConfigUser> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigUserMysqlRowMapper.class);
	private ConfigUser configUser = null;

	public ConfigUserMysqlRowMapper() {
		super();
	}

	/**
	 * A read error is logged and thrown on, so no partly filled row is returned.
	 * JDBC matches column labels case-insensitively, so FName and LName read the fname and lname
	 * columns.
	 */
	@Override
	public ConfigUser mapRow(ResultSet rs, int rowNum) throws SQLException {
		ConfigUser row = new ConfigUser();
		try {
			row.setUserId(rs.getLong("userId"));
			row.setDomainId(rs.getLong("domainId"));
			row.setUserUid(rs.getString("userUid"));
			row.setFname(rs.getString("FName"));
			row.setLname(rs.getString("LName"));
			row.setType(rs.getInt("type"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of ConfigUser [" + e.getMessage() + "] ");
			throw e;
		}
		this.configUser = row;
		return row;
	}

	@Override
	public String toString() {
		// Empty until mapRow has run. After that it shows the last row mapped.
		if (configUser == null)
			return "";
		return configUser.toString();
	} 

}
