package com.syratec.voiceAPIService.db.exception;

/**
 * JSON body that BaseController writes for an NVoipRuntimeException, for example
 * {"id":2100001,"message":"Build Version:13.1.220 ..."}. The public getters are what Jackson
 * writes, so they are the field names.
 */
public class JSONRuntime {

	private final long id;
	private final String message;

	/**
	 * @param id		the nvoip error id (see ExceptionManager)
	 * @param message	the exception message
	 */
	public JSONRuntime(long id, String message) {
		this.id = id;
		this.message = message;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

}
