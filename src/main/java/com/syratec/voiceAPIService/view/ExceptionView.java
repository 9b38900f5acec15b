package com.syratec.voiceAPIService.view;

/**
 * A checked exception thrown by the models (through FEManager.throwExceptionModel and
 * throwExceptionView). BaseController answers it with the HTTP status httpErrorCode and a
 * ResponseView built from the three fields, so httpErrorCode must be a real HTTP status.
 */
public class ExceptionView extends Exception {
	private static final long serialVersionUID = 1L;

	private final int httpErrorCode;
	private final String httpErrorMessage;
	private final String errorMessage;

	/**
	 * As in DBExceptionView, super(message) is not called, so getMessage() returns null and the
	 * texts live only in the fields.
	 */
	public ExceptionView(int httpErrorCode, String httpErrorMessage, String errorMessage) {
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
		this.errorMessage = errorMessage;
	}

	public int getHttpErrorCode() {
		return httpErrorCode;
	}

	public String getHttpErrorMessage() {
		return httpErrorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

}
