package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferencePauseRecordModel  {
	private String confId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(ConferencePauseRecordModel.class);
	FSManager fsm = new FSManager();

	public ConferencePauseRecordModel(String confId,String eventId)
	{
		this.confId = confId;
		this.eventId = eventId;
	}
	
   	public void setConfId(String confId)
	{
		this.confId = confId;
	}
	
	public String getConfId()
	{	
		return this.confId;
	}
	public void setEventId(String eventId)
	{
		this.eventId = eventId;
	}
	public String getEventId()
	{	
		return eventId;
	}
	

	public ViewInterface getView(Map<String, String> data) throws ExceptionView {
		String confUid = data.get("_confUid");
		String confIpv4 = data.get("_confIpv4");



		log.debug("ConferencePauseRecordModel conference conferenceUid :"+confUid+", ipv4:"+confIpv4);
		
		// The command is space separated, so a file name containing whitespace would split into
		// extra arguments. Such names are rejected, with confId carried in the error view.
		if(StringUtils.containsWhitespace(data.get("file"))) {
			log.warn("can't parse file");
			return new ResponseView(500, "Cannot parse file in conference pauseRecord api", confId);
		}
		
		String cmd = "conference " + confUid + " recording pause " + data.get("file");
		
		fsm.runFSThread(cmd, confIpv4, null, false);
				
		log.debug("ConferencePauseRecordModel returning 200OK");
		return new ResponseView(200,  "Sent ESL request", "ESL request sent");
		
	}
}
