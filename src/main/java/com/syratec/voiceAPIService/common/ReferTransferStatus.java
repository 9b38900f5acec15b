/*
 * Maps each refer-transfer outcome to a fixed int code from 0 to 3, which valueOf() returns.
 */
package com.syratec.voiceAPIService.common;

public enum ReferTransferStatus {
	REFER_TRANSFER_NOT_APPLICABLE(0), REFER_TRANSFER_SUCCESS(1), REFER_TRANSFER_FAILED(2), REFER_TRANSFER_NOVAL(3);

	private final int status;

	public int valueOf() {
		return this.status;
	}

	private ReferTransferStatus(int status) {
		this.status = status;
	}
}
