/*
 * Holds one registration: station id, numeric username, contact text, expiry, and two addresses
 * each with a port, where the addresses are kept as ints. The no-argument constructor leaves
 * everything at zero or null for a row mapper to fill through setters. The other constructor
 * parses every value from text and turns dotted address text into an int with Guava's
 * InetAddresses. toString shows only station id, username, contact and expiry.
 */
package com.syratec.voiceAPIService.db.tables;

import com.google.common.net.InetAddresses;

import java.io.Serializable;
import java.net.InetAddress;

public class StateRegistration implements Serializable {

	private static final long serialVersionUID = 1L;

	private long stationId;
	private long username;
	private String contact;
	private int expires;
	private int ip;
	private int port;
	private int uacIp;
	private int uacPort;

	public StateRegistration() {
		this.stationId = 0;
		this.username = 0;
		this.contact = null;
		this.expires = 0;
		this.ip = 0;
		this.port = 0;
		this.uacIp = 0;
		this.uacPort = 0;
	}

	/**
	 * Null or non-numeric stationId, username, expires, port or uac_port throws
	 * NumberFormatException; only ip and uac_ip may be null or empty, in which case they stay 0.
	 */
	public StateRegistration(String stationId, String username, String contact, String expires, String ip, String port,
			String uac_ip, String uac_port) {
		this.stationId = Long.parseLong(stationId);
		this.username = Long.parseLong(username);
		this.contact = contact;
		this.expires = Integer.parseInt(expires);
		if(ip != null && !ip.isEmpty()) {
			InetAddress addr = InetAddresses.forString(ip);
			this.ip = InetAddresses.coerceToInteger(addr);
		}
		if(uac_ip != null && !uac_ip.isEmpty()) {
			InetAddress addr = InetAddresses.forString(uac_ip);
			this.uacIp = InetAddresses.coerceToInteger(addr);
		}
		this.port = Integer.parseInt(port);
		this.uacPort = Integer.parseInt(uac_port);
	}

	public long getUsername() {
		return username;
	}

	public void setUsername(long username) {
		this.username = username;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public long getStationId() {
		return stationId;
	}

	public void setStationId(long station_id) {
		this.stationId = station_id;
	}
	
	public int getExpires() {
		return expires;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}
	
	public int getIp() {
		return ip;
	}

	public void setIp(int ip) {
		this.ip = ip;
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getUacip() {
		return uacIp;
	}

	public void setUacip(int uac_ip) {
		this.uacIp = uac_ip;
	}
	
	public int getUacport() {
		return uacPort;
	}

	public void setUacport(int uac_port) {
		this.uacPort = uac_port;
	}
	
	public String toString() {
		return "Registration [stationId=" + this.stationId +
			", username="+this.username+", contact="+this.contact+", expires="+this.expires+"]";
	}
}
