/*
 * Maps each row of a pop query into a ConfigPop, reading the region, the farm id and the vip,
 * proxy and registrar columns by name.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Builds one ConfigPop per result row. Each mapRow call replaces the row remembered for toString.
 */
public class ConfigPopMysqlRowMapper implements RowMapper<ConfigPop> {
    private static final Logger logger = LoggerFactory.getLogger(ConfigPopMysqlRowMapper.class);

    private ConfigPop configPop = null;

    @Override
    public ConfigPop mapRow(ResultSet rs, int rowNum) throws SQLException {
        ConfigPop row = new ConfigPop();
        try {
            // getLong gives 0 for a SQL NULL popId or farmId, while the string columns come back
            // as null.
            row.setPopId(rs.getLong("popId"));
            row.setRegion(rs.getString("region"));
            row.setFarmId(rs.getLong("farmId"));
            row.setCoreVip(rs.getString("coreVip"));
            row.setBeVip(rs.getString("beVip"));
            row.setFeVip(rs.getString("feVip"));
            row.setOutboundProxy(rs.getString("outboundProxy"));
            row.setStationRegistrar(rs.getString("stationRegistrar"));
        } catch (SQLException e) {
            logger.error("Database exception reading a row of ConfigFarm [" + e.getMessage() + "] ");
            // The exception is rethrown after logging, so the query fails and configPop still
            // holds the previous row.
            throw e;
        }
        configPop = row;
        return row;
    }

    @Override
    public String toString() {
        // Before any row is mapped, toString gives an empty string rather than null.
        if (configPop == null) return "";
        return configPop.toString();
    }
}
