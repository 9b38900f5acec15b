/*
 * Starts speech recognition on a conference's inbound leg while a prompt plays, by transferring
 * that leg to an inline dialplan of recognition, playback and park. getView type-checks and
 * validates the loosely typed request map. It then resolves the domain so FSManager can set
 * channel variables and possibly supply a backup file, builds the dialplan with FSManager helpers
 * and sends the transfer over XML-RPC. Any failed check returns a 500 view carrying confId;
 * otherwise the view is 200 once the request is sent.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.validation.ASRValidation;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferencePlayAndRecgModel {
	private String confId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(ConferencePlayAndRecgModel.class);
	FSManager fsm = new FSManager();
    
	public ConferencePlayAndRecgModel(String confId, String eventId) {
		    this.confId = confId;
		    this.eventId = eventId;
	}
	
	public ViewInterface getView(Map<String, Object> data) {
		String confUid = (String)data.get("_confUid");
		String confIpv4 = (String)data.get("_confIpv4");
		String confInbUid = (String)data.get("_confInbUid");


		// Each optional field is type-checked before the raw casts below, so a wrongly typed value
		// yields a 500 view instead of a ClassCastException. The casts themselves check neither
		// map entries nor list elements.
		if(data.get("headers")!=null && !(data.get("headers") instanceof Map)){
         	log.warn("can't parse headers");
         	return new ResponseView(500, "Cannot parse headers in conference startRecg api", confId);
 			 
         }
		if(data.get("recgParams")!=null && !(data.get("recgParams") instanceof List)){
         	log.warn("can't parse recgParams");
         	return new ResponseView(500, "Cannot parse recgParams in conference startRecg api", confId);
 			 
         }
		if(data.get("playEventId")!=null && !(data.get("playEventId") instanceof String)){
         	log.warn("can't parse playEventId");
         	return new ResponseView(500, "Cannot parse playEventId in conference startRecg api", confId);
 			 
         }
		if(data.get("ssml")!=null && !(data.get("ssml") instanceof String)){
         	log.warn("can't parse ssml");
         	return new ResponseView(500, "Cannot parse ssml in conference startRecg api", confId);
 			 
         }
		if(data.get("file")!=null && !(data.get("file") instanceof String)){
         	log.warn("can't parse file");
         	return new ResponseView(500, "Cannot parse file in conference startRecg api", confId);
 			 
         }
		
		Map<String, String> headers = (Map)data.get("headers");
		List<Map<String,String>> recgParams = (List)data.get("recgParams");
		String playEventId = (String)data.get("playEventId");
		String ssml = (String)data.get("ssml");
		String file = (String)data.get("file");
		
		
		if(!ASRValidation.validateRecgParams(recgParams)){
        	log.warn("insufficient params");
        	return new ResponseView(500, "Insufficient params in conference startRecg api", confId);
			 
        }
        // At least one of ssml or file must be non-empty, because the play step needs something to
        // play.
        if((ssml == null || ssml.isEmpty() ) && (file == null || file.isEmpty() )){
        	log.warn("insufficient params");
        	return new ResponseView(500, "Cannot find the ssml and file param in conference playAndRecg api", confId);
			 
        }
         
		
		String dialplan;

		
		log.debug("ConferenceStartRecgModel conference uid :"+confUid+", ipv4:"+confIpv4);
		// A missing or non-numeric _domainId makes Long.valueOf throw NumberFormatException. An
		// unknown domain id just passes a null domain uid on.
		ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(Long.valueOf((String)data.get("_domainId")));
		String domainUId = domain!=null?domain.getDomainUid():null;
		// sets channel variables and returns a backup file path, if any
        String backupFile = fsm.setChanVarsAndGetBackupFile(confIpv4, confInbUid, domainUId, file);
        
		// A non-blank backup file replaces the requested file in the play step. The result has the
		// shape "<asr>,<play>,park", ending in park so the leg stays parked after the applications
		// run.
		if(StringUtils.isNotBlank(backupFile)) {
			dialplan = String.format("%s,%s,park",
					fsm.makeASRDialplan(this.eventId, headers, recgParams),
					fsm.makePlayDialplan(playEventId, ssml, backupFile));
		}
		else {
		    dialplan = String.format("%s,%s,park",
					          fsm.makeASRDialplan(this.eventId, headers, recgParams),
					          fsm.makePlayDialplan(playEventId, ssml, file));	
		}
      	
        // The dialplan is encoded as a single application argument before it goes into the
        // space-separated uuid_transfer command.
        String cmd = String.format("uuid_transfer %s %s inline", confInbUid, fsm.encodeAppArg(dialplan));
        fsm.sendXmlRpc(cmd, confIpv4);
  		return new ResponseView(200,  "Sent ESL request", "ESL request sent");
	}
}
