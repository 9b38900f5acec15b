/*
 * Pairs each retry choice with an int, 0 or 1, which valueOf() returns.
 */
package com.syratec.voiceAPIService.common;

public enum Retry {
	NO_RETRY(0), RETRY(1);

	private final int noRetries;

	public int valueOf() {
		return this.noRetries;
	}

	private Retry(int noRetries) {
		this.noRetries = noRetries;
	}
}
