package com.syratec.voiceAPIService.db.tables;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of the ConfigUser table, filled by ConfigUserMysqlRowMapper. domainId is the numeric id
 * of the ConfigDomain row the user belongs to; userUid is the id used by the API.
 */
@XmlRootElement
public class ConfigUser
{
	private long	userId;
	private long	domainId;
	private String	userUid;
	private String	fname;
	private String	lname;
	private int		type;

	/**
	 * Text fields start as null and numeric fields as 0.
	 */
	public ConfigUser()
	{
		userId		= 0;
		domainId	= 0;
		userUid		= null;
		fname		= null;
		lname		= null;
		type		= 0;
	}

	public long getUserId()
	{
		return userId;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public long getDomainId()
	{
		return domainId;
	}

	public void setDomainId(long domainId)
	{
		this.domainId = domainId;
	}

	public String getUserUid()
	{
		return userUid;
	}

	public void setUserUid(String userUid)
	{
		this.userUid = userUid;
	}

	public String getFname()
	{
		return fname;
	}

	public void setFname(String fname)
	{
		this.fname = fname;
	}

	public String getLname()
	{
		return lname;
	}

	public void setLname(String lname)
	{
		this.lname = lname;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "ConfigUser [userId=" + userId + "][domainId=" + domainId + "][userUid=" + userUid + "][fname=" + fname + "][lname=" + lname + "][type=" + type + "]";
	}
}
