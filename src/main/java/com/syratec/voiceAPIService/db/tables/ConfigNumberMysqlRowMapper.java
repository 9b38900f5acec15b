/*
 * Turns each JDBC result row into a ConfigNumber for the ConfigNumberTable queries. It reads
 * columns by name, so it ignores any other columns a query returns, such as those from a join.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * mapRow remembers the row it built for toString, so an instance reflects only the last row it
 * mapped.
 */
public class ConfigNumberMysqlRowMapper implements RowMapper<ConfigNumber> {
    private static final Logger log = LoggerFactory.getLogger(ConfigNumberMysqlRowMapper.class);

    private ConfigNumber configNumber = null;

    @Override
    public ConfigNumber mapRow(ResultSet rs, int rowNum) throws SQLException {
        ConfigNumber row = new ConfigNumber();
        try {
            // For a SQL NULL, getLong and getInt give 0 and getString gives null, so a missing
            // userId or areaCode comes back as 0.
            row.setNumberId(rs.getLong("numberId"));
            row.setNumberUid(rs.getString("numberUid"));
            row.setNumber(rs.getString("number"));
            row.setUserId(rs.getLong("userId"));
            row.setIntlCode(rs.getInt("intlCode"));
            row.setCountryCode(rs.getInt("countryCode"));
            row.setAreaCode(rs.getInt("areaCode"));

        } catch (SQLException e) {
            log.error("Database exception reading a row of ConfigNumber:" + e.getMessage());
            // The exception is logged and rethrown, so the caller's query fails and toString keeps
            // showing the previous row.
            throw e;
        }
        configNumber = row;
        return row;
    }

    @Override
    public String toString() {
        if (configNumber == null) return "";
        return configNumber.toString();
    }
}
