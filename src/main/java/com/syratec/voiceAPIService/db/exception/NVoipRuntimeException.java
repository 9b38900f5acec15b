package com.syratec.voiceAPIService.db.exception;

/**
 * An unchecked exception that carries a numeric id and a message in its own fields. Because
 * super() gets no message, getMessage() stays null.
 */
public class NVoipRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	private long id;
	private String messageException;
	
	public NVoipRuntimeException() {
		super();
	}
	
	public NVoipRuntimeException(long id, String messageException) {
		super();
		this.id = id;
		this.messageException = messageException;
	}
	
	public long getId() {
		return id;
	}

	public String getMessageException() {
		return messageException;
	}
}
