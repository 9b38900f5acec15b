/*
 * Holds one domain's settings as a mutable bean in which every field has a plain getter and
 * setter, and no setter checks its input, so a row carries whatever the mapper or caller stores.
 * CallBridgeModel reads domainUid, domainId and type to find the domain's farm and to decide
 * whether a bridge request is forwarded to another region.
 */
package com.syratec.voiceAPIService.db.tables;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of the ConfigDomain table, filled by ConfigDomainMysqlRowMapper. type 1 marks a global
 * domain that is replicated to the POPs; referTransfer and routeToCloudSipProxy are 0/1 flags.
 */
@XmlRootElement
public class ConfigDomain
{
	/**
	 * domainId must stay a primitive long: FEManager.forwardRequestToPop is overloaded on
	 * (long domainId) and (String hostIp).
	 */
	private long	domainId;
	/**
	 * String identifier of the domain; CallBridgeModel passes it to ConfigFarmTable.getByDomainUid
	 * to find the domain's farm.
	 */
	private String	domainUid;
	private long	farmId;
	private String	name;
	private String	vccUrl;
	private int		status;
	private int		language;
	private String	timeZone;
	/**
	 * CallBridgeModel.getView compares this with 1: only such domains can have a bridge request
	 * forwarded to the region where both legs live.
	 */
	private int		type;
	private int		referTransfer;
	private int		routeToCloudSipProxy;

	/**
	 * Text fields start as null and numeric fields as 0.
	 */
	public ConfigDomain()
	{
		domainId	= 0;
		domainUid	= null;
		farmId		= 0;
		name		= null;
		vccUrl		= null;
		status		= 0;
		language	= 0;
		timeZone	= null;
		type		= 0;
		referTransfer	= 0;
		routeToCloudSipProxy	= 0;
	}

	public long getDomainId()
	{
		return domainId;
	}

	/**
	 * No check is made, and 0 is the value the constructor leaves, so a domainId of 0 cannot be
	 * told apart from one that was never set.
	 */
	public void setDomainId(long domainId)
	{
		this.domainId = domainId;
	}

	public String getDomainUid()
	{
		return domainUid;
	}

	public void setDomainUid(String domainUid)
	{
		this.domainUid = domainUid;
	}

	public long getFarmId()
	{
		return farmId;
	}

	public void setFarmId(long farmId)
	{
		this.farmId = farmId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getVccUrl()
	{
		return vccUrl;
	}

	public void setVccUrl(String vccUrl)
	{
		this.vccUrl = vccUrl;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(String timeZone)
	{
		this.timeZone = timeZone;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getReferTransfer()
	{
		return referTransfer;
	}

	public void setReferTransfer(int referTransfer)
	{
		this.referTransfer = referTransfer;
	}

	public int getRouteToCloudSipProxy()
	{
		return routeToCloudSipProxy;
	}

	public void setRouteToCloudSipProxy(int routeToCloudSipProxy)
	{
		this.routeToCloudSipProxy = routeToCloudSipProxy;
	}

	@Override
	public String toString()
	{
		// Writes each field as [name=value] in declaration order, with unset text printed as null;
		// a fresh object gives ConfigDomain [domainId=0][domainUid=null][farmId=0]... and so on to
		// routeToCloudSipProxy=0.
		return "ConfigDomain [domainId=" + domainId + "][domainUid=" + domainUid + "][farmId=" + farmId + "][name=" + name + "][vccUrl=" + vccUrl + "][status=" + status + "][language=" + language + "][timeZone=" + timeZone + "][type=" + type + "][referTransfer=" + referTransfer + "][routeToCloudSipProxy=" + routeToCloudSipProxy + "]";
	}
}
