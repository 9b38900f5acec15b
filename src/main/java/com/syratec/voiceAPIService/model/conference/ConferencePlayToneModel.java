/*
 * Plays a tone into a conference by building a tone_stream spec from the request's frequencies,
 * durations and volumes, then broadcasting it on the conference's inbound leg. getView validates
 * the numeric fields, chooses between explicit frequencies and a ringing pattern, and tags the
 * spec with the event id before sending.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferencePlayToneModel  {
	private String confId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(ConferencePlayToneModel.class);
	FSManager fsm = new FSManager();

	public ConferencePlayToneModel(String confId,String eventId)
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


		log.debug("ConferenceStopPlayToneModel conference uid :"+confUid+", ipv4:"+confIpv4);
		
		// Each tone field may be empty or absent; otherwise it must be a number that
		// NumberUtils.isCreatable accepts. If not, a 500 view names the first bad key.
		for (String key : new String[] {"duration", "freq1", "freq2", "dcb1", "dcb2"}) {
			if (!isToneValue(data.get(key))) {
				log.warn("can't parse " + key);
				return new ResponseView(500, "Cannot parse " + key + " in conference playTone api", confId);
			}
		}
		
		//.tone_spec:  %(duration1,duration2,frequency1,frequency2), where the duration1 and duration2 are in ms, and the loop parameter part is optional.
		
        String file = "tone_stream://";
        
		if(!StringUtils.isEmpty(data.get("freq1")) && !data.get("freq1").contentEquals("0") || (!StringUtils.isEmpty(data.get("freq2")) && !data.get("freq2").contentEquals("0") )){

			if(!StringUtils.isEmpty(data.get("freq1"))   && !data.get("freq1").contentEquals("0")){
			
				if(!StringUtils.isEmpty(data.get("dcb1"))) {
					file += "v="+data.get("dcb1")+";";
				}
				
				file += "%("+data.get("duration")+",0,"+data.get("freq1")+",0);";
			
			}

			if(!StringUtils.isEmpty(data.get("freq2")) && !data.get("freq2").contentEquals("0")){
				if(!StringUtils.isEmpty(data.get("dcb2"))) {
					file += "v="+data.get("dcb2")+";";	
				}

				file += "%("+data.get("duration")+",0,"+data.get("freq2")+",0);";	
			}

		}
		else if(!StringUtils.isEmpty(data.get("type")) && data.get("type").contentEquals("RINGING")){
			file +="%(2000,4000,440,480);loops=-1";
		}
		
		file +="|event_id="+eventId+"|backend_api=playTone";
						
		String cmd =  "uuid_broadcast "+ confInbUid + " " + file;	

		fsm.runFSThread(cmd, confIpv4, null, false);

  		return new ResponseView(200,  "Sent ESL request", "ESL request sent");
	}

	private static boolean isToneValue(String value) {
		return StringUtils.isEmpty(value) || NumberUtils.isCreatable(value);
	}
}
