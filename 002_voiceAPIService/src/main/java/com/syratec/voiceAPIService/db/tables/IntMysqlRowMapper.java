package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class IntMysqlRowMapper implements RowMapper<Integer> {
	
	private static final Logger log = LoggerFactory.getLogger(IntMysqlRowMapper.class);
	 private static Integer value = null;
	  /**
	   * Reads only column 1. A read error is logged and yields 0, which callers cannot tell apart
	   * from a real count of 0.
	   */
	  @Override
	  public Integer mapRow(ResultSet rs, int rowNum) {
	    int response = 0;
	    
		try {
			response = rs.getInt(1);
		} catch (SQLException e) {
			log.error("Database exception reading a int");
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
