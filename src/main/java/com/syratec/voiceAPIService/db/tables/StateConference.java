/*
 * Carries the state of one conference: ids, the inbound and outbound call uuids, region, event id,
 * a recording info string and an IPv4 address. The address is kept as a packed int. The
 * eight-argument constructor packs a dotted string with Guava, and getIpv4 unpacks it through
 * FEManager, with 0 standing for no address.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.manager.FEManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

public class StateConference {

	// long
	private long conferenceId;
	private long domainId;
	// string
	private String conferenceUid;
	private String inboundUuid;
	private String outboundUuid;
	/**
	 * Holds the four address bytes, first byte highest, as a signed int. Addresses whose first
	 * byte is 128 or more are therefore negative, and 0 means unset.
	 */
	private int ipv4;
	private String vccRecordInfo;
	private String eventId;
	private String region;

	public StateConference() {
		this.conferenceId = 0;
		this.domainId = 0;
		this.conferenceUid = null;
		this.inboundUuid = null;
		this.eventId=null;
		this.region = null;
		this.outboundUuid = null;
		this.ipv4 = 0;
		this.vccRecordInfo = null;
	}
	
	

	/**
	 * conferenceId is not a parameter and stays 0 until setConferenceId is called.
	 * InetAddresses.forString throws IllegalArgumentException for text that is not an IP literal,
	 * while a null or empty ipv4 leaves the field at 0.
	 */
	public StateConference(long domainId, String conferenceUid, String region, String eventId, String inboundUuid, String outboundUuid,
			String ipv4, String vccRecordInfo ) {
		if(ipv4!=null&&!ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			this.ipv4=InetAddresses.coerceToInteger(addr);
		}
	    this.conferenceUid = conferenceUid;
	    this.region = region ;
		this.inboundUuid = inboundUuid;
		this.outboundUuid = outboundUuid;
		this.domainId = domainId;
		this.eventId=eventId;
		this.vccRecordInfo = vccRecordInfo;
	}

	public void setConferenceId(long conferenceId) {
		this.conferenceId = conferenceId;
	}

	public long getConferenceId() {
		return conferenceId;
	}

	public void setConferenceUid(String conferenceUid) {
		this.conferenceUid = conferenceUid;
	}

	public String getConferenceUid() {
		return conferenceUid;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}

	public void setOutboundUuid(String outboundUuid) {
		this.outboundUuid = outboundUuid;
	}

	public String getOutboundUuid() {
		return outboundUuid;
	}

	public String getInboundUuid() {
		return inboundUuid;
	}

	public void setInboundUuid(String inboundUuid) {
		this.inboundUuid = inboundUuid;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	public long getDomainId() {
		return domainId;
	}


	public void setIpv4(int ipv4) {
		this.ipv4 = ipv4;
	}

	public String getIpv4() {
		if(ipv4==0) return null;
		return FEManager.instance().ipToString(this.ipv4);
	}


	public void setVccRecordInfo(String vccRecordInfo) {
		this.vccRecordInfo = vccRecordInfo;
	}

	public String getVccRecordInfo() {
		return vccRecordInfo;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}
	
	@Override
	public String toString() {
		// Prints ipv4 as the raw int and leaves out vccRecordInfo and eventId.
		return "StateConference [conferenceId=" + conferenceId + "][domainId=" + domainId
				+ "][conferenceUid=" + conferenceUid + "][inboundUuid=" + inboundUuid + "][outboundUuid=" + outboundUuid
				+ "][ipv4=" + ipv4 + "][region=" + region + "]";
	}
	
}
