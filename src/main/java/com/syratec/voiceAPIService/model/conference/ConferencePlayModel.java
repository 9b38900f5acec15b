/*
 * Plays an audio file into a conference by broadcasting it on the conference's inbound leg.
 * getView validates the file name and maps recording paths onto the NAS prefixes from ConfManager.
 * It then lets FSManager set channel variables and possibly return a backup file, and sends a
 * uuid_broadcast to the conference's server.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferencePlayModel  {
	private String confId;
	private String eventId;
	static Logger log = LoggerFactory.getLogger(ConferencePlayModel.class);
	FSManager fsm = new FSManager();

	public ConferencePlayModel(String confId,String eventId)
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

		log.debug("ConferencePlayModel conference conferenceUid :"+confUid+", ipv4:"+confIpv4);
		
		ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(Long.valueOf(data.get("_domainId")));
		String domainUId = domain!=null?domain.getDomainUid():null;
		
		log.info("FILENAME:"+data.get("file"));
		// The file must be present and free of whitespace, because the broadcast command is space
		// separated.
		if(data.get("file") == null || StringUtils.containsWhitespace(data.get("file"))) {
			log.warn("can't parse file");
			return new ResponseView(500, "Cannot parse file in conference play api", confId);
		}
		// Recording paths are rewritten from the local to the remote NAS prefix, and the new name
		// is written back into the caller's map. With local prefix /mnt/a and remote prefix /b,
		// /mnt/a/user/recording/x.wav becomes /b/user/recording/x.wav. Note that replaceFirst
		// treats the local prefix as a regular expression.
		if(data.get("file").contains("/user/recording")) {
			  String lprefix= ConfManager.instance().getNasLocalPrefix();
		      String rprefix = ConfManager.instance().getNasRemotePrefix();

		      String fname="";
			  if(lprefix.isEmpty()){
				  // no local prefix: prepend the remote prefix with a separator
				  fname = rprefix+"/"+data.get("file");
			  }
			  else {
				  fname = data.get("file").replaceFirst(lprefix, rprefix);
			  }
			  data.put("file", fname);
			  log.info("Changed FILENAME:"+data.get("file"));		      
		}
		
		// sets channel variables and returns a backup file path, if any
        String backupFile = fsm.setChanVarsAndGetBackupFile(confIpv4, confInbUid, domainUId, data.get("file"));
        
        String filePath = null;
        // A non-blank backup file is played instead of the requested one. Either way, the event id
        // and backend_api=play are appended after | separators, for example
        // "x.wav|event_id=E1|backend_api=play".
        if(StringUtils.isNotBlank(backupFile)) {
        	filePath = backupFile+"|event_id="+eventId+"|backend_api=play";
        }
        else {
        	filePath = data.get("file")+"|event_id="+eventId+"|backend_api=play";
        }
		String cmd =  "uuid_broadcast "+ confInbUid + " " + filePath;	
		fsm.runFSThread(cmd, confIpv4, null, false);
				
		log.debug("ConferencePlayModel returning 200OK");
		return new ResponseView(200,  "Sent ESL request", "ESL request sent");
		
	}
}
