/*
 * Speaks SSML into a conference by building a text-to-speech dialplan with FSManager for the
 * request's ssml and eventId, then appending park. The conference's inbound leg is transferred to
 * that dialplan inline over XML-RPC, and the view is 200 once the request is sent.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferencePlayTTSModel  {
	private String confId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(ConferencePlayTTSModel.class);
	FSManager fsm = new FSManager();

	public ConferencePlayTTSModel(String confId,String eventId)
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
		String confInbUid = data.get("_confInbUid");


		log.debug("ConferencePlayTTSModel conference uid :"+confUid+", ipv4:"+confIpv4);
		
        String dialplan = fsm.makeTTSDialplan(eventId,data.get("ssml"));
		// Park comes last so the leg stays parked after the speech step. The encoded dialplan
		// travels as a single argument of the space-separated uuid_transfer command.
		dialplan = dialplan + ",park";
        String cmd = String.format("uuid_transfer %s %s inline", confInbUid, fsm.encodeAppArg(dialplan));
        fsm.sendXmlRpc(cmd,confIpv4);
  		return new ResponseView(200,  "Sent ESL request", "ESL request sent");

		
	}
}
