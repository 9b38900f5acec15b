/*
 * Writes, removes and looks up rows of the StateRegistration table, passing each SQL statement and
 * its positional parameters to the shared DBMysqlManager. The class is a lazily created singleton
 * reached through getInstance. add converts address text into the int form the row mapper reads
 * back, delete first resolves a username to its station through ConfigStationTable, and the two
 * lookups return the newest contact for a station uid, the second cut down to its SIP user part.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class StateRegistrationTable {

	private final static Logger logger = LoggerFactory.getLogger(StateRegistrationTable.class);

	/**
	 * volatile is what makes the double-checked locking in getInstance work; without it another
	 * thread could see the reference before the object is fully built.
	 */
	private static volatile StateRegistrationTable dbStateRegistrationTable = null;

	private StateRegistrationTable() {
	}

	public static StateRegistrationTable getInstance() {
		// The outer check skips the lock once the instance exists; the inner one stops two threads
		// that both saw null from creating two instances.
		if (null == dbStateRegistrationTable) {
			synchronized (StateRegistrationTable.class) {
				if (null == dbStateRegistrationTable) {
					dbStateRegistrationTable = new StateRegistrationTable();
				}
			}
		}
		return dbStateRegistrationTable;
	}

	public DBResultModel add(String stationId, String username, String contact, String expires, String ip, String port,
			String uacip, String uacport) {
		if(logger.isDebugEnabled())
			logger.debug("StateRegistrationTable add username:" + username + ", contact:" + contact + ", Expires:" + expires + ", StationId:"+stationId);
		// Missing address and port values become "0"; for ip and uacip this also skips the parsing
		// below and stores 0.
		if(ip == null || ip.isEmpty())
			ip = "0";
		if(port == null || port.isEmpty())
			port = "0";
		if(uacip == null || uacip.isEmpty())
			uacip = "0";
		if(uacport == null || uacport.isEmpty())
			uacport = "0";
		int ip_address = 0;
		int uacip_address = 0;
		if(ip != null && !ip.isEmpty() && !ip.contentEquals("0")) {
			InetAddress addr = InetAddresses.forString(ip);
			ip_address = InetAddresses.coerceToInteger(addr);
		}
		if(uacip != null && !uacip.isEmpty() && !uacip.contentEquals("0")) {
			InetAddress addr = InetAddresses.forString(uacip);
			uacip_address = InetAddresses.coerceToInteger(addr);
		}
		String query = "INSERT INTO StateRegistration (stationId, username, contact, expires, ip, port, uacIp, uacPort) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
		// stationId, username, expires, port and uacport go in as text for the database to
		// convert; only the two addresses are passed as ints.
		Object[] params = new Object[]{stationId, username, contact, expires, ip_address, port, uacip_address, uacport};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public DBResultModel delete(String username) {
		ConfigStation station = ConfigStationTable.instance().getByUsername(username);
		// The match is on stationId, so every registration of that user's station is removed, not
		// just one row.
		String query = "DELETE FROM StateRegistration WHERE stationId=?";
		Object[] params = new Object[]{station.getStationId()};
		return DBMysqlManager.instance().mysqlExecute(query, params);
	}

	public String getContact(String stationUid){
		// When there are several registrations, only the newest contact by rowTime is returned.
		String query = "SELECT contact FROM StateRegistration WHERE stationId=(SELECT stationId FROM ConfigStation WHERE stationUid=?) ORDER BY rowTime DESC LIMIT 1;";
		Object[] params = new Object[]{stationUid};
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String contact = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		return contact;
	}

	public String getContactUsername(String stationUid){
		String query = "SELECT contact FROM StateRegistration WHERE stationId=(SELECT stationId FROM ConfigStation WHERE stationUid=?) ORDER BY rowTime DESC LIMIT 1;";
		Object[] params = new Object[]{stationUid};
		RowMapper<String> rowMapper = new StringMysqlRowMapper();
		String contact = DBMysqlManager.instance().mysqlExecSelectOneRow(query, params, rowMapper);
		// Reduce a "sip:user@host" contact to its user part
		if(contact != null && !contact.isEmpty()) {
			String[] sipParts = contact.split("sip:");
			if(sipParts.length > 1 && sipParts[1] != null) {
				String[] userAndHost = sipParts[1].split("@");
				contact = userAndHost[0];
			}
		}
		return contact;
	}

}
