/*
 * Holds one dialog's state as a mutable bean. It is filled either by the string constructor or,
 * field by field, through the setters, as StateDialogMysqlRowMapper does from a database row.
 * Address fields come in as dotted strings parsed with Guava InetAddresses, or as packed ints
 * through setIpv4 and setContactHost. They go out through getters that call FEManager.ipToString.
 * The sipToUser value passes through FEManager.convertPlus on both the constructor path and the
 * setter path.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.manager.FEManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * One row of the StateDialog table. The ipv4 and contactHost addresses are held as packed 32-bit
 * ints, and the getters turn them back into strings.
 */
public class StateDialog {

	/**
	 * No constructor assigns this, so it stays 0 unless setStationId is called.
	 */
	private long stationId;
	private int ipv4;
	private String hostname;
	private String uuid;
	private String bridge_uuid;
	private String callId;
	private String vccCallId;
	private String sipToUser;
	private String toTag;
	private String fromTag;
	private long providerId;
	private int state;
	private String domainUid;
	private String userUid;
	private String eventId;
	private int direction;
	private String contact;
	/**
	 * Packed like ipv4, but 0 is read by getContactHost as "no contact host". Neither constructor
	 * sets it.
	 */
	private int contactHost;
	/**
	 * Both constructors start this at 0; only setBridged changes it.
	 */
	private int bridged;
	private String haUuid;
	private String vccRecordInfo;
	private String monitorUuid;
	private int monitorMode;
	private String region;
	private String carrier;

	/**
	 * The explicit assignments match Java's field defaults. The userUid and stationId fields are
	 * not listed but are still null and 0, so every field starts empty.
	 */
	public StateDialog() {
		this.ipv4 = 0;
		this.hostname = null;
		this.callId = null;
		this.vccCallId = null;
		this.uuid = null;
		this.bridge_uuid = null;
		this.sipToUser = null;
		this.toTag = null;
		this.fromTag = null;
		this.providerId = 0;
		this.state = 0;
		this.direction = 0;
		this.contact = null;
		this.contactHost = 0;
		this.bridged = 0;
		this.haUuid = null;
		this.vccRecordInfo = null;
		this.domainUid = null;
		this.eventId = null;
		this.monitorUuid = null;
		this.monitorMode = 0;
		this.region = null;
		this.carrier = null;
	}

	/**
	 * The state and direction arguments go through Integer.parseInt, so a null or non-numeric
	 * value throws NumberFormatException. A null or empty ipv4 leaves the address at 0. The
	 * stationId, providerId and contactHost fields are not set here and keep 0.
	 */
	public StateDialog(String ipv4, String hostname, String call_id, String vccCallId, String uuid, String bridge_uuid,
			String haUuid, String sip_to_user, String toTag, String fromTag, String state, String domainUid,
			String userUid, String eventId, String direction, String contact, String vccRecordInfo, String monitorUuid,
			int monitorMode, String region, String carrier) {

		if (ipv4 != null && !ipv4.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ipv4);
			this.ipv4 = InetAddresses.coerceToInteger(addr);
		}
		this.hostname = hostname;
		this.callId = call_id;
		this.vccCallId = vccCallId;
		this.uuid = uuid;
		this.bridge_uuid = bridge_uuid;
		// The setter applies convertPlus too, so sipToUser holds the converted form on both paths.
		this.sipToUser = FEManager.instance().convertPlus(sip_to_user);
		this.toTag = toTag;
		this.fromTag = fromTag;
		// If parsing fails here or at direction, the constructor throws, so no half-filled object
		// reaches the caller even though earlier fields were assigned.
		this.state = Integer.parseInt(state);
		this.userUid = userUid;
		this.domainUid = domainUid;
		this.eventId = eventId;
		this.direction = Integer.parseInt(direction);
		this.contact = contact;
		// This resets the bridge flag on each new object, whatever the bridge_uuid argument holds.
		this.bridged = 0;
		this.haUuid = haUuid;
		this.vccRecordInfo = vccRecordInfo;
		this.monitorUuid = monitorUuid;
		this.monitorMode = monitorMode;
		this.region = region;
		this.carrier = carrier;
	}

	public void setBridged(int bridged) {
		this.bridged = bridged;
	}

	public int getBridged() {
		return bridged;
	}

	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public long getStationId() {
		return stationId;
	}

	/**
	 * Takes the already packed int, as the row mapper reads it with ResultSet.getInt. Pass a
	 * dotted string through the constructor instead if the value needs parsing.
	 */
	public void setIpv4(int ipv4) {
		this.ipv4 = ipv4;
	}

	/**
	 * The setter takes the packed int, but this getter returns the string form from ipToString.
	 */
	public String getIpv4() {
		// Unlike getContactHost, this does not map 0 to null. An unset address of 0 is handed to
		// ipToString as it is.
		return FEManager.instance().ipToString(ipv4);
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getHostname() {
		return hostname;
	}

	public void setCallId(String call_id) {
		this.callId = call_id;
	}

	public String getCallId() {
		return callId;
	}

	public void setVccCallId(String vccCallId) {
		this.vccCallId = vccCallId;
	}

	public String getVccCallId() {
		return vccCallId;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContact() {
		return contact;
	}

	/**
	 * Stores the packed value unchanged. A 0 here makes getContactHost return null.
	 */
	public void setContactHost(int contactHost) {
		this.contactHost = contactHost;
	}

	public String getContactHost() {
		// A value of 0 means unset and returns null. Any other packed value is turned into a
		// string; an address from 128.0.0.0 up is stored as a negative int.
		if (contactHost != 0) {
			return FEManager.instance().ipToString(contactHost);
		} else {
			return null;
		}
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}

	public String getUserUid() {
		return userUid;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}

	public String getBridgeUuid() {
		return bridge_uuid;
	}

	public void setBridgeUuid(String bridge_uuid) {
		this.bridge_uuid = bridge_uuid;
	}

	public void setSipToUser(String sip_to_user) {
		// The conversion runs on each call, so a value set twice, or read back from the database,
		// goes through convertPlus each time.
		this.sipToUser = FEManager.instance().convertPlus(sip_to_user);
	}

	public String getSipToUser() {
		return sipToUser;
	}

	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}

	public long getProviderId() {
		return providerId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public String getDomainUid() {
		return domainUid;
	}

	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}

	public void setHaUuid(String haUuid) {
		this.haUuid = haUuid;
	}

	public String getHaUuid() {
		return haUuid;
	}

	public void setVccRecordInfo(String vccRecordInfo) {
		this.vccRecordInfo = vccRecordInfo;
	}

	public String getVccRecordInfo() {
		return vccRecordInfo;
	}

	public void setMonitorUuid(String monitorUuid) {
		this.monitorUuid = monitorUuid;
	}

	public String getMonitorUuid() {
		return monitorUuid;
	}

	public void setMonitorMode(int monitorMode) {
		this.monitorMode = monitorMode;
	}

	public int getMonitorMode() {
		return monitorMode;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}

	public String getToTag() {
		return toTag;
	}

	public void setToTag(String sip_to_tag) {
		this.toTag = sip_to_tag;
	}

	public String getFromTag() {
		return fromTag;
	}

	public void setFromTag(String sip_from_tag) {
		this.fromTag = sip_from_tag;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	/**
	 * The output keeps the same bracketed "[name=value]" layout across all fields. stationId and
	 * providerId appear even when never set, as 0. userUid, eventId, haUuid's neighbours
	 * vccRecordInfo and others are printed only where listed here; userUid, eventId and
	 * vccRecordInfo are not included.
	 */
	@Override
	public String toString() {
		// The ipv4 and contactHost values print as raw packed ints here, not in dotted form.
		return "StateDialog [StationId=" + this.stationId + "][ipv4=" + this.ipv4 + "][hostname=" + this.hostname
				+ "][uuid=" + this.uuid + "][bridge_uuid=" + this.bridge_uuid + "][haUuid=" + this.haUuid + "][callId=" + this.callId + "][vccCallId="+this.vccCallId+"]"
				+ "[sipToUser=" + this.sipToUser + "][providerId=" + this.providerId
				+ "][domainUid=" + this.domainUid + "][toTag=" + this.toTag + "][fromTag=" + this.fromTag + "][state=" + this.state
				+ "][direction=" + this.direction + "][region=" + this.region + "][contact=" + this.contact + "][contactHost=" + this.contactHost + "][bridged="
				+ this.bridged + "][monitorUuid=" + this.monitorUuid + "][monitorMode=" + this.monitorMode + "][carrier="+this.carrier+"]";
	}
}
