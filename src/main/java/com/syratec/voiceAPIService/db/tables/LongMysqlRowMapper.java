/*
 * Reads column 1 of a row as a Long for single-value lookups such as getUserId and isRegistered,
 * and keeps the last value read for toString.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class LongMysqlRowMapper implements RowMapper<Long> {
	
	private static final Logger log = LoggerFactory.getLogger(LongMysqlRowMapper.class);
	 private  Long value = null;
	  /**
	   * Reads column 1 only, whatever the query selects. A read error is logged and thrown on.
	   */
	  @Override
	  public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
	    long response = 0;
	    
		try {
			// getLong gives 0 for SQL NULL, so a NULL value yields 0, not null.
			response = rs.getLong(1);
		} catch (SQLException e) {
			log.error("Database exception reading a long");
			throw e;
		}
		value = response;
	    return response;
	  }

	  @Override
	  public String toString() {
		  // Empty until mapRow has run.
		  if(value==null)
			  return ""; 
		return value.toString();
	  }
	}
