/*
 * Maps one JDBC result row to a ConfigSipProviderErrorCodes by reading its four columns by name.
 * It also keeps the last mapped row so that toString can show it.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProviderErrorCodesMysqlRowMapper implements RowMapper<ConfigSipProviderErrorCodes>{
	private static final Logger log = LoggerFactory.getLogger(ConfigSipProviderErrorCodesMysqlRowMapper.class);
	
	/**
	 * Set only after all four columns have been read without error, and stays null until the first
	 * successful mapRow.
	 */
	ConfigSipProviderErrorCodes configSipProviderErrorCodes = null;

	@Override
	public ConfigSipProviderErrorCodes mapRow(ResultSet rs, int rowNum) throws SQLException {    	   
		ConfigSipProviderErrorCodes row = new ConfigSipProviderErrorCodes();
        try {        	
        	row.setErrorCodeId(rs.getLong("errorCodeId"));
            row.setSipCode(rs.getInt("sipCode"));
            row.setResultString(rs.getString("resultString"));
            row.setProviderId(rs.getLong("providerId"));
            
        }
        catch (SQLException e) {
        	// The exception is logged and rethrown, so no partly filled row is returned.
        	log.error("Database exception reading a row of ConfigSipProviders:"+e.getMessage());    	
        	throw e;
        }
        configSipProviderErrorCodes = row;
        return row;
    }
		
	/**
	 * Returns an empty string until a row has been mapped.
	 */
	public String toString() {
		if (configSipProviderErrorCodes == null)
			return "";
		return this.configSipProviderErrorCodes.toString();
	}
}
