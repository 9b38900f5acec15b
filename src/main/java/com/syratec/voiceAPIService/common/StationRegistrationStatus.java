/*
 * Gives each station registration lookup outcome a fixed int code from 0 to 2, which valueOf()
 * returns.
 */
package com.syratec.voiceAPIService.common;

public enum StationRegistrationStatus {
	REGS_TABLE_NOT_FOUND(0), FOUND(1), NOT_FOUND(2);

	private final int status;

	public int valueOf() {
		return this.status;
	}

	private StationRegistrationStatus(int status) {
		this.status = status;
	}
}
