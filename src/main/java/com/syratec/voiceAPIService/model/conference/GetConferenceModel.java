package com.syratec.voiceAPIService.model.conference;

import java.util.List;

public class GetConferenceModel {
    private String confId;
    private String recordInfo;
    private String eventId;
    List<String> members;

    public GetConferenceModel(String newdata, List<String> members, String api_id,String recordInfo) {
        this.confId = newdata;
        this.eventId = api_id;
        this.members = members;
        this.recordInfo=recordInfo;
    }

    public void setMembers(List<String> newdata) {
        this.members = newdata;
    }

    public List<String> getMembers() {
        return this.members;
    }

    public void setEventId(String newdata) {
        this.eventId = newdata;
    }

    public String getEventId() {
        return this.eventId;
    }

    public void setConfId(String newdata) {
        this.confId = newdata;
    }

    public String getConfId() {
        return this.confId;
    }
    public void setRecordInfo(String newData){
        this.recordInfo = newData;
    }
    public String getRecordInfo(){
        return this.recordInfo;
    }
}
