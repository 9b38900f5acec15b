/*
 * Holds one row of ConfigSipProviderErrorCodes: a SIP response code, its result text and the
 * owning provider's id. The no-argument constructor sets every number to zero and the text to
 * null, and ConfigSipProviderErrorCodesMysqlRowMapper then fills it through the setters.
 */
package com.syratec.voiceAPIService.db.tables;

public class ConfigSipProviderErrorCodes {

	private long errorCodeId;	
	private int sipCode;	
	private String resultString;
	private long providerId;	
	 
	public ConfigSipProviderErrorCodes() {
		super();
		errorCodeId  = 0L;
		sipCode = 0;
		resultString = null;
		providerId  = 0L;
	}
	
	public ConfigSipProviderErrorCodes(long errorCodeId, int sipCode,
			String resultString, long providerId) {
		super();
		this.errorCodeId = errorCodeId;
		this.sipCode = sipCode;
		this.resultString = resultString;
		this.providerId = providerId;
	}
	
	public void setErrorCodeId(long errorCodeId) {
		this.errorCodeId = errorCodeId;
	}
	public long getErrorCodeId() {
		return errorCodeId;
	}
	public void setSipCode(int sipCode) {
		this.sipCode = sipCode;
	}
	public int getSipCode() {
		return sipCode;
	}
	public String getResultString() {
		return resultString;
	}
	public void setResultString(String resultString) {
		this.resultString = resultString;
	}
	public void setProviderId(long providerId) {
		this.providerId = providerId;
	}
	public long getProviderId() {
		return providerId;
	}
	
	/**
	 * Prints each field inside its own brackets, for example "ConfigSipProviderErrorCodes
	 * [errorCodeId=1][sipCode=404][resultString=null][providerId=2]".
	 */
	@Override
	public String toString() {
		return "ConfigSipProviderErrorCodes [errorCodeId=" + errorCodeId
				+ "][sipCode=" + sipCode + "][resultString="
				+ resultString + "][providerId=" + providerId + "]";
	}
	
}
