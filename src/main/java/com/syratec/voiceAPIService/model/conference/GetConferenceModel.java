/*
 * Plain holder for a conference's id, member list, event id and record info, set through the
 * constructor or setters and read back unchanged.
 */
package com.syratec.voiceAPIService.model.conference;

import java.util.List;

public class GetConferenceModel {
    private String confId;
    private String recordInfo;
    private String eventId;
    /**
     * Package-private, unlike the other fields. The constructor and setMembers keep the caller's
     * list reference rather than copying it, so later changes to that list show through
     * getMembers.
     */
    List<String> members;

    public GetConferenceModel(String confId, List<String> members, String eventId,String recordInfo) {
        this.confId = confId;
        this.eventId = eventId;
        this.members = members;
        this.recordInfo=recordInfo;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getMembers() {
        return this.members;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return this.eventId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return this.confId;
    }
    public void setRecordInfo(String recordInfo){
        this.recordInfo = recordInfo;
    }
    public String getRecordInfo(){
        return this.recordInfo;
    }
}
