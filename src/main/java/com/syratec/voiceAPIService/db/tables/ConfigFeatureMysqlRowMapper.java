package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a result-set row to a ConfigFeature. Each instance keeps the most recently mapped row for
 * toString().
 */
public class ConfigFeatureMysqlRowMapper implements RowMapper<ConfigFeature> {

	private static final Logger log = LoggerFactory.getLogger(ConfigFeatureMysqlRowMapper.class);

	private ConfigFeature feature = null;

	/**
	 * Mapper for a ConfigFeature row from MySQL database.
	 * 
	 * @param rs     - Resultset from the MySQL database
	 * @param rowNum - Row number of the Resultset
	 */
	@Override
	public ConfigFeature mapRow(ResultSet rs, int rowNum) throws SQLException {
		ConfigFeature row = new ConfigFeature();

		try {

			row.setFeatureId(rs.getLong("featureId"));
			row.setDomainUid(rs.getString("domainUid"));
			row.setFeature(rs.getString("feature"));
			row.setFeatureStatus(rs.getInt("featureStatus"));

		} catch (SQLException e) {
			log.error("Database exception reading a row of StateFeature:" + e.getMessage());
			// A read error is logged and thrown on, so callers never receive a null row.
			throw e;
		}

		// This overwrites the previous row.
		feature = row;

		return row;
	}

	/**
	 * toString - Print the ConfigFeature database row
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		if (feature == null) {
			// Empty when nothing has been mapped yet.
			return "";
		}

		return feature.toString();
	}

}
