/*
 * Holds one SIP provider row: its numeric id and uid, a name, a flags value, the from-user,
 * from-domain and to-domain, a codec id and an inbound delay. It has plain getters and setters,
 * and none of them checks its value.
 */
package com.syratec.voiceAPIService.db.tables;

public class ConfigSipProviders {

	private long providerId;
	private String providerUid;
	private String name;
	private long flags;
	private String fromUser;
	private String fromDomain;
	private String toDomain;
	private long   codecId;
	private long inboundDelay;
	
	/**
	 * Sets every number to zero and every text field to null, so any field that no setter touches
	 * reads as 0 or null.
	 */
	public ConfigSipProviders() {		  	
		providerId = 0L;
		providerUid = null;
		name = null;
		flags = 0L;
		fromUser = null;
		fromDomain = null;
		toDomain = null;
		codecId = 0L;
		inboundDelay = 0L;
	}
	
	/**
	 * Takes all nine fields in declaration order and stores each argument as given.
	 */
	public ConfigSipProviders(long providerId, String providerUid, String name, long flags, String fromUser,
			String fromDomain, String toDomain, long codecId, long inboundDelay) {
		super();
		this.providerId = providerId;
		this.providerUid = providerUid;
		this.name = name;
		this.flags = flags;
		this.fromUser = fromUser;
		this.fromDomain = fromDomain;
		this.toDomain = toDomain;
		this.codecId = codecId;
		this.inboundDelay = inboundDelay;
	}

	public long getProviderId() {
		return providerId;
	}
	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}
	public String getProviderUid() {
		return providerUid;
	}
	public void setProviderUid(String providerUid) {
		this.providerUid = providerUid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getFlags() {
		return flags;
	}
	public void setFlags(long flags) {
		this.flags = flags;
	}
	public long getCodecId() {
		return codecId;
	}
	public void setCodecId(long codecId) {
		this.codecId = codecId;
	}
	public long getInboundDelay() {
		return inboundDelay;
	}
	public void setInboundDelay(long inboundDelay) {
		this.inboundDelay = inboundDelay;
	}
	public String getFromUser() {
		return fromUser;
	}
	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}
	public String getFromDomain() {
		return fromDomain;
	}
	public void setFromDomain(String fromDomain) {
		this.fromDomain = fromDomain;
	}
	public String getToDomain() {
		return toDomain;
	}
	public void setToDomain(String toDomain) {
		this.toDomain = toDomain;
	}
	
	@Override
	public String toString() {
		return "ConfigSipProviders [providerId=" + providerId + "][providerUid="
				+ providerUid + "][name=" + name + "][flags=" + flags
				+ "][fromUser=" + this.fromUser + "][fromDomain=" + this.fromDomain 
				+ "][toDomain=" + this.toDomain + "][codecId=" + codecId + "] [inboundDelay=" + inboundDelay + "]";
	}
	
}
