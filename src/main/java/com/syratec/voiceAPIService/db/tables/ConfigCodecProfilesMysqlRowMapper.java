/*
 * Turns one JDBC result row into a ConfigCodecProfiles by reading the six columns by name. It
 * keeps the last row it mapped so that toString can print it.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigCodecProfilesMysqlRowMapper implements RowMapper<ConfigCodecProfiles>{

	private static final Logger log = LoggerFactory.getLogger(ConfigCodecProfilesMysqlRowMapper.class);

	/**
	 * Holds the last row mapped by this instance. It is null until mapRow has succeeded once.
	 */
	private ConfigCodecProfiles configCodecProfiles = null;
	
	@Override
	public ConfigCodecProfiles mapRow(ResultSet rs, int rowNum) throws SQLException {
		ConfigCodecProfiles row = new ConfigCodecProfiles();

		// On SQLException the error is logged and thrown on, so no partly filled row is returned.
		try {
			row.setCodecId(rs.getLong("codecId"));
			row.setCodecUid(rs.getString("codecUid"));
			row.setFlag(rs.getInt("flag"));
			row.setCodecs(rs.getString("codecs"));
			row.setPtime(rs.getInt("ptime"));
			row.setPtype(rs.getInt("ptype"));
		} catch (SQLException e) {
			log.error("Database exception reading a row of ConfigCodecProfiles:"+e.getMessage());
			throw e;
		}

		// Stored only after every column read has succeeded, so toString never shows a partly
		// filled row.
		configCodecProfiles = row;

		return row;
	}

	@Override
	public String toString(){
		// An empty string stands for no row mapped yet.
		if (configCodecProfiles == null) {
			return "";
		}else{
			return configCodecProfiles.toString();
		}
	}
}
