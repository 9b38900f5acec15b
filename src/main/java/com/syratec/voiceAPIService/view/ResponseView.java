package com.syratec.voiceAPIService.view;

/**
 * The JSON reply of the API. The three getters are the JSON field names: httpResponseCode,
 * response and responseMessage. The code travels inside the body only; the HTTP status is set from
 * it just on the ExceptionView path of BaseController.
 */
public class ResponseView implements ViewInterface {

	private int httpResponseCode;
	private String response;
	private String responseMessage;

	/**
	 * @param httpResponseCode	HTTP-like status of the request, for example 200 or 500
	 * @param response			human readable text of the result
	 * @param responseMessage	detail of the result, for example "SUCCESS" or an id
	 */
	public ResponseView(int httpResponseCode, String response, String responseMessage) {
		this.httpResponseCode = httpResponseCode;
		this.response = response;
		this.responseMessage = responseMessage;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public String getResponse() {
		return response;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

}
