/*
 * Holds one farm configuration row: numeric id, UID, region, the coreVip, beVip and feVip strings,
 * outbound proxy, station registrar and a data-center number. Each field has a getter and a
 * setter, and ConfigFarmMysqlRowMapper fills them from query results. Through @XmlRootElement,
 * JAXB can marshal it as a root element, which needs the public no-arg constructor.
 */
package com.syratec.voiceAPIService.db.tables;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ConfigFarm
{
	private long 	farmId;
	private String 	farmUid;
	private String 	region;
	private String 	coreVip;
	private String 	beVip;
	private String 	feVip;
	private String 	outboundProxy;
	private String 	stationRegistrar;
	private int 	dataCenter;

	/**
	 * region starts as an empty string while the other string fields start as null, so getRegion()
	 * returns "" on a fresh object.
	 */
	public ConfigFarm()
	{
		farmId 	= 0;
		region	= "";
		farmUid	= null;
		coreVip	= null;
		beVip	= null;
		feVip	= null;
		outboundProxy = null;
		stationRegistrar = null;
		dataCenter		= 0;
	}

	/**
	 * dataCenter comes before stationRegistrar in this parameter list, unlike the field order, so
	 * positional callers must follow this order.
	 */
	public ConfigFarm(long farmId, String farmUid, String region, String coreVip, String beVip, String feVip, String outboundProxy, int dataCenter, String stationRegistrar)
	{
		this.farmId		= farmId;
		this.farmUid	= farmUid;
		this.region		= region;
		this.coreVip	= coreVip;
		this.beVip		= beVip;
		this.feVip		= feVip;
		this.outboundProxy		= outboundProxy;
		this.stationRegistrar	= stationRegistrar;
		this.dataCenter			= dataCenter;
	}

	public String getFarmUid()
	{
		return farmUid;
	}

	public void setFarmUid(String farmUid)
	{
		this.farmUid = farmUid;
	}

	public void setFarmId(long farmId)
	{
		this.farmId = farmId;
	}

	public long getFarmId()
	{
		return farmId;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public void setCoreVip(String coreVip)
	{
		 this.coreVip = coreVip;
	}

	public String getCoreVip()
	{
		return coreVip;
	}

	public void setFeVip(String feVip)
	{
		 this.feVip = feVip;
	}

	public String getFeVip()
	{
		return feVip;
	}

	public void setBeVip(String beVip)
	{
		 this.beVip = beVip;
	}

	public String getBeVip()
	{
		return beVip;
	}

	public void setOutboundProxy(String outboundProxy)
	{
		 this.outboundProxy = outboundProxy;
	}

	public String getOutboundProxy()
	{
		return outboundProxy;
	}

	public void setDataCenter(int dataCenter)
	{
		 this.dataCenter = dataCenter;
	}

	public int getDataCenter()
	{
		return dataCenter;
	}

	public void setStationRegistrar(String stationRegistrar)
	{
		 this.stationRegistrar = stationRegistrar;
	}

	public String getStationRegistrar()
	{
		return stationRegistrar;
	}
	
	@Override
	public String toString()
	{
		// Prints every field in bracketed form. ConfigFarmMysqlRowMapper.toString returns this
		// text for the last row it mapped.
		return "ConfigFarm [farmId=" + farmId + "][farmUid=" + farmUid + "][coreVip=" + coreVip + "][beVip=" + beVip + "][feVip=" + feVip + "][outboundProxy=" + outboundProxy + "][dataCenter=" + dataCenter + "][region=" + region + "][stationRegistrar=" + stationRegistrar + "]";
	}
}
