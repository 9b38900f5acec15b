/*
 * Turns one JDBC result row into a ConfigDomain by reading eleven columns by name, including type,
 * which the user controller checks to decide on POP forwarding. The mapper keeps the last mapped
 * row so that toString can show it, or an empty string before any row.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigDomainMysqlRowMapper implements RowMapper<ConfigDomain> {
	private static final Logger logger = LoggerFactory.getLogger(ConfigDomainMysqlRowMapper.class);
	
	/**
	 * Holds the last row mapped by this instance. It stays null until mapRow first succeeds.
	 */
	private ConfigDomain configDomain = null;
	
	@Override
	public ConfigDomain mapRow(ResultSet rs, int rowNum) throws SQLException {
		ConfigDomain row = new ConfigDomain();
		
		// On SQLException the error is logged and thrown on, so no partial row is returned.
		try {
			row.setDomainId(rs.getLong("domainId"));
			row.setDomainUid(rs.getString("domainUid"));
			row.setFarmId(rs.getLong("farmId"));
			row.setName(rs.getString("name"));
			row.setVccUrl(rs.getString("vccUrl"));
			row.setStatus(rs.getInt("status"));
			row.setLanguage(rs.getInt("language"));
			row.setTimeZone(rs.getString("timeZone"));
			row.setType(rs.getInt("type"));
			row.setReferTransfer(rs.getInt("referTransfer"));
			row.setRouteToCloudSipProxy(rs.getInt("routeToCloudSipProxy"));
		} catch (SQLException e) {
			logger.error("The database exception reading a row of ConfigDomain ["+e.getMessage()+"] ");
			throw e;
		}
		
		// Set only after all eleven column reads have worked, because an SQLException is thrown
		// before this line.
		configDomain = row;
		return row;
	}
	
	@Override
	public String toString(){
	    // An empty string means that no row has been mapped yet.
	    if (configDomain == null) {
    		return "";
	    }else{
    		return configDomain.toString();
	    }
	}
}
