/*
 * Turns each ResultSet row of a ConfigFarm query into a ConfigFarm by reading columns by name. It
 * keeps the last row it built so that toString can show it. stationRegistrar is read only when the
 * result set has that column, so the same mapper works for queries that leave it out.
 */
package com.syratec.voiceAPIService.db.tables;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFarmMysqlRowMapper implements RowMapper<ConfigFarm>
{
	private static final Logger	logger	= LoggerFactory.getLogger(ConfigFarmMysqlRowMapper.class);

	/**
	 * Overwritten by every successful mapRow call, so it holds only the most recently mapped row.
	 */
	private ConfigFarm			configFarm	= null;

	@Override
	public ConfigFarm mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		ConfigFarm row = new ConfigFarm();
		// A SQLException is logged and thrown on, so no partly filled row is returned.
		try
		{
			row.setFarmId(rs.getLong("farmId"));
			row.setFarmUid(rs.getString("farmUid"));
			row.setRegion(rs.getString("region"));
			row.setCoreVip(rs.getString("coreVip"));
			row.setBeVip(rs.getString("beVip"));
			row.setFeVip(rs.getString("feVip"));
			row.setOutboundProxy(rs.getString("outboundProxy"));
			row.setDataCenter(rs.getInt("dataCenter"));
	        // The column is probed first because getString on an absent column throws and would
	        // fail the whole row. When the column is absent, the field is set to null.
	        row.setStationRegistrar((		isStationRegistrarExists(rs)) ? rs.getString("stationRegistrar") : null);
		}
		catch (SQLException e)
		{
			logger.error("Database exception reading a row of ConfigFarm [" + e.getMessage() + "] ");
			throw e;
		}

        configFarm = row;
		return row;
	}

    @Override
    public String toString()
    {
        if (configFarm == null)
		{
			// An empty string is returned until a row has been mapped.
			return "";
		}

        return configFarm.toString();
    }

	private boolean isStationRegistrarExists(ResultSet rs)
	{
		// Reading the column succeeds only if it is present. Any SQLException, not just an absent
		// column, makes this return false.
		boolean result = false;
		try
		{
			rs.getString("stationRegistrar");
			result = true;
		}
		catch(SQLException e)
		{
			// column not present in this result set
		}
		
		return result;
	}
}
