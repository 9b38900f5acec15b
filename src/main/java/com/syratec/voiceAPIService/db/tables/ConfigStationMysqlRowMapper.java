/*
 * Maps one ConfigStation row into a ConfigStation object by reading twelve columns by name, and
 * keeps the last station it built so toString can print it.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigStationMysqlRowMapper implements RowMapper<ConfigStation>  {
    private static final Logger logger = LoggerFactory.getLogger(ConfigStationMysqlRowMapper.class);
    private ConfigStation configStation = null;

    @Override
    public ConfigStation mapRow(ResultSet rs, int rowNum) throws SQLException {
        ConfigStation row = new ConfigStation();
        try {
            row.setStationId(rs.getLong("stationId"));
            row.setDomainId(rs.getLong("domainId"));
            row.setStationUid(rs.getString("stationUid"));
            // The "username" column is read with getLong into sipUsername; a SQL NULL there
            // becomes 0.
            row.setSipUsername(rs.getLong("username"));
            row.setHa1(rs.getString("ha1"));
            row.setPassword(rs.getString("password"));
            row.setUri(rs.getString("uri"));
            row.setNumber(rs.getString("number"));
            row.setCodecId(rs.getLong("codecId"));
            // The regions are read with getString, so a NULL column replaces the constructor's
            // empty-string default with null.
            row.setBackupRegion( rs.getString("backupRegion") );
            row.setPrimaryRegion( rs.getString("primaryRegion") );
            row.setType(rs.getInt("type"));
        } catch (SQLException e) {
            // A SQLException is logged and thrown on, so no partly filled station is returned.
            logger.error("Database exception reading a row of ConfigStation:" + e.getMessage() );
            throw e;
        }
        // Set only after all twelve columns have been read, so a failed read leaves the previously
        // stored station unchanged.
        configStation = row;
        return row;
    }

    @Override
    public String toString() {
        // Returns an empty string until a row has been mapped, and otherwise the full station
        // text, credentials included.
        if ( configStation == null ) {
            return "";
        } else {
            return configStation.toString();
        }
    }

}
