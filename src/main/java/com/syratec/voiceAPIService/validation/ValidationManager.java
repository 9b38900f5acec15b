package com.syratec.voiceAPIService.validation;

import com.google.common.net.InetAddresses;
import com.syratec.voiceAPIService.manager.ExceptionManager;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * Validations shared by the other validators, reached through a lazily created shared instance.
 */
public class ValidationManager {

	private static final ExceptionManager exception = ExceptionManager.instance();

	private static volatile ValidationManager validationManager = null;

	private ValidationManager() {

	}

	/**
	 * Double-checked locking over a volatile field, as in the table singletons. The object holds no
	 * state.
	 */
	public static ValidationManager instance() {
		if (validationManager == null) {
			synchronized (ValidationManager.class) {
				if (validationManager == null) {
					validationManager = new ValidationManager();
				}
			}
		}
		return validationManager;
	}

	/**
	 * Validate a dotted IPv4 address, such as "10.1.2.3".
	 * 
	 * @param ipAddress		the address to check
	 * @param isException	true to throw 2700001 when the address is missing, 2700002 when invalid
	 * @return the address as an unsigned 32-bit value, so every valid address except 0.0.0.0 is
	 *         positive. 0 when the address is missing or invalid and isException is false.
	 */
	public long validateIpAddress(String ipAddress, boolean isException) {

		if (StringUtils.isEmpty(ipAddress)) {
			exception.thrw(ExceptionManager.NVOIP_VALIDATION_IP_ADDRESS_NOT_FOUND, "The ip address is empty ",
					isException);
			return 0;
		}

		// Only a plain dotted IPv4 is accepted; IPv6 forms, including IPv4-mapped ones, are not.
		if (ipAddress.indexOf(':') >= 0 || !InetAddresses.isInetAddress(ipAddress)) {
			exception.thrw(ExceptionManager.NVOIP_VALIDATION_IP_INVALID, "The ip address [" + ipAddress + "] is invalid ",
					isException);
			return 0;
		}

		InetAddress addr = InetAddresses.forString(ipAddress);
		if (!(addr instanceof Inet4Address)) {
			exception.thrw(ExceptionManager.NVOIP_VALIDATION_IP_INVALID, "The ip address [" + ipAddress + "] is not IPv4 ",
					isException);
			return 0;
		}

		// Masked to unsigned, so addresses from 128.0.0.0 up are not negative.
		return InetAddresses.coerceToInteger(addr) & 0xFFFFFFFFL;
	}

}
