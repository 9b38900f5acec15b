/*
 * A checked exception that carries an HTTP status code, an HTTP message and a separate error
 * message. The three-argument constructor calls the no-argument super, so getMessage() returns
 * null there. The message-only constructor leaves the code at 0 and both message fields null.
 */
package com.syratec.voiceAPIService.db.exception;

public class DBExceptionView extends Exception {
	private static final long serialVersionUID = 1L;

	private int httpErrorCode;
	private String httpErrorMessage;
	private String errorMessage;

	public DBExceptionView() {
		super();
	}

	public DBExceptionView(String message) {
		super(message);
	}

	public DBExceptionView(int httpErrorCode, String httpErrorMessage, String errorMessage) {
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
		this.errorMessage = errorMessage;
	}

	public void setHttpErrorCode(int httpErrorCode) {
		this.httpErrorCode = httpErrorCode;
	}

	public int getHttpErrorCode() {
		return httpErrorCode;
	}

	public void setHttpErrorMessage(String httpErrorMessage) {
		this.httpErrorMessage = httpErrorMessage;
	}

	public String getHttpErrorMessage() {
		return httpErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
