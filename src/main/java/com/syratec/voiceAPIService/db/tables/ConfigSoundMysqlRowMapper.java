/*
 * Maps one ConfigSound row (soundId, domainId, soundUid, path, type) into a ConfigSound object and
 * keeps the last row it built for toString, which gives an empty string until a row has been
 * mapped.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigSoundMysqlRowMapper implements RowMapper<ConfigSound>  {
    private static final Logger log = LoggerFactory.getLogger(ConfigSoundMysqlRowMapper.class);
    private ConfigSound configSound = null;

    @Override
    public ConfigSound mapRow(ResultSet rs, int rowNum) throws SQLException {
        ConfigSound row = new ConfigSound();
        try {
            row.setSoundId(rs.getLong("soundId"));
            row.setDomainId(rs.getLong("domainId"));
            row.setSoundUid(rs.getString("soundUid"));
            row.setPath(rs.getString("path"));
            // getInt returns 0 for a SQL NULL type. The type column is read last, so a failure
            // here drops the whole row.
            row.setType(rs.getInt("type"));

        } catch (SQLException e) {
            // A SQLException is logged and thrown on, so no partly filled row is returned.
            log.error("Database exception reading a row of ConfigUser [" + e.getMessage() + "] ");
            throw e;
        }
        // The field is set only after all five columns have been read successfully.
        configSound = row;
        return row;
    }

    @Override
    public String toString() {
        if ( configSound == null ) {
            return "";
        } else {
            return configSound.toString();
        }
    }

}
