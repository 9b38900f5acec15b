/*
 * Maps one row of the ConfigSipProviders table into a ConfigSipProviders object by reading nine
 * columns by name, and remembers the last row it built so toString can print it.
 * ConfigSipProvidersTable creates a new instance for each select query and passes it to the
 * database manager, which calls mapRow for each row returned.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSipProvidersMysqlRowMapper implements RowMapper<ConfigSipProviders> {
    private static final Logger log = LoggerFactory.getLogger(  ConfigSipProvidersMysqlRowMapper.class );
    // Keep a reference to the last mapped row for toString
    ConfigSipProviders configSipProviders = null;

    @Override
    public ConfigSipProviders mapRow(ResultSet rs, int rowNum) throws SQLException {
        ConfigSipProviders row = new ConfigSipProviders();
        try {
            // Every column is read by name, so the select must return all nine of them; getLong
            // returns 0 for a SQL NULL, so a provider with no codecId or inboundDelay comes back
            // with 0 in that field.
            row.setProviderId(rs.getLong("providerId"));
            row.setProviderUid(rs.getString("providerUid"));
            row.setName(rs.getString("name"));
            row.setFlags(rs.getLong("flags"));
            if(log.isDebugEnabled()) {
                log.debug("ConfigSipProvidersMysqlRowMapper flags:" + row.getFlags() );
            }
            row.setCodecId(rs.getLong("codecId"));
            row.setFromUser(rs.getString("fromUser"));
            row.setFromDomain(rs.getString("fromDomain"));
            row.setToDomain(rs.getString("toDomain"));
            row.setInboundDelay(rs.getLong("inboundDelay"));
        } catch (SQLException e) {
            // A SQLException is logged and thrown on, so no partly filled row is returned.
            log.error("Database exception reading a row of ConfigSipProviders:" + e.getMessage() );
            throw e;
        }
        // The stored row changes only after every column has been read, so a failed read leaves
        // the previous row in place.
        configSipProviders = row;
        return row;
    }

    @Override
    public String toString() {
        // Before any row has been mapped, toString gives an empty string rather than "null".
        if ( configSipProviders == null ) {
            return "";
        } else {
            return configSipProviders.toString();
        }
    }

}
