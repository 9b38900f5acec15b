package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class IntMysqlRowMapper implements RowMapper<Integer> {
	
	private static final Logger log = LoggerFactory.getLogger(IntMysqlRowMapper.class);
	 private Integer value = null;
	  /**
	   * Reads only column 1. A read error is logged and thrown on, so it is not taken for a
	   * count of 0.
	   */
	  @Override
	  public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
	    int response = 0;
	    
		try {
			response = rs.getInt(1);
		} catch (SQLException e) {
			log.error("Database exception reading a int");
			throw e;
		}
		value = response;
	    return response;
	  }

	  @Override
	  public String toString() {
		  if(value==null)
			  return ""; 
		return value.toString();
	  }
	}
