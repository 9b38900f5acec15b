package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps the first column of a row to a String. A database error is logged and thrown on, and the
 * last value is kept for toString.
 */
public class StringMysqlRowMapper implements RowMapper<String>{

	private static final Logger log = LoggerFactory.getLogger(StringMysqlRowMapper.class);
	private String value = null;
	
	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		String response=null;
		try {
			response = rs.getString(1);
		} catch (SQLException e) {
			log.error("Database exception reading a string");
			throw e;
		}
		this.value = response;
		return response;
	}
	
	public String toString(){
		if(this.value == null)
			return "";
		else
			return this.value;
    }

}
