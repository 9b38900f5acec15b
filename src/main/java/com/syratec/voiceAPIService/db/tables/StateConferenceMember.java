/*
 * Holds one row of the StateConferenceMember table: the conference's numeric id, the member's own
 * memberId, a uuid string and an int id. It has plain getters and setters and a bracketed text
 * form for logging.
 */
package com.syratec.voiceAPIService.db.tables;

public class StateConferenceMember {
	private long conferenceId = 0;
	private long memberId = 0;
	private String uuid = null;
	private int id = 0;

	public StateConferenceMember() {
	}
	
	/**
	 * memberId is not set by this constructor, so it stays 0 until setMemberId is called.
	 */
	public StateConferenceMember(long conferenceId, String uuid, int id) {
		this.uuid = uuid;
		this.conferenceId = conferenceId;
		this.id = id;
	}

	public void setConferenceId(long conferenceId) {
		this.conferenceId = conferenceId;
	}
	public long getConferenceId() {
		return conferenceId;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getUuid() {
		return uuid;
	}
	
	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}
	public long getMemberId() {
		return memberId;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("StateConference [");
		builder.append("conferenceId=" + conferenceId + "]");
		builder.append("[memberId=" + memberId + "]");
		builder.append("[uuid=" + uuid + "]");
		builder.append("[id=" + id + "]");

		return builder.toString();
	}

}
