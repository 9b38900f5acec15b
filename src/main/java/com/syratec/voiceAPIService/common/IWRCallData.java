package com.syratec.voiceAPIService.common;

/**
 * Body of the call move request: the dialog of a call that moves between data centers, or the
 * region and domain of a move to another POP. It is forwarded to the POP as it came.
 */
public class IWRCallData {
	private String region;
	private String fromTag;
	private String toTag;
	private String sbcIPAddress;
	private String domainUid;
	private String callerIdNumber;
	private String uuid;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getFromTag() {
		return fromTag;
	}

	public void setFromTag(String fromTag) {
		this.fromTag = fromTag;
	}

	public String getToTag() {
		return toTag;
	}

	public void setToTag(String toTag) {
		this.toTag = toTag;
	}

	public String getSbcIPAddress() {
		return sbcIPAddress;
	}

	public void setSbcIPAddress(String sbcIPAddress) {
		this.sbcIPAddress = sbcIPAddress;
	}

	public String getDomainUid() {
		return domainUid;
	}

	public void setDomainUid(String domainUid) {
		this.domainUid = domainUid;
	}

	public String getCallerIdNumber() {
		return callerIdNumber;
	}

	public void setCallerIdNumber(String callerIdNumber) {
		this.callerIdNumber = callerIdNumber;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		return "IWRCallData [region=" + region + "][fromTag=" + fromTag + "][toTag=" + toTag + "][sbcIPAddress="
				+ sbcIPAddress + "][domainUid=" + domainUid + "][callerIdNumber=" + callerIdNumber + "][uuid="
				+ uuid + "]";
	}
}
