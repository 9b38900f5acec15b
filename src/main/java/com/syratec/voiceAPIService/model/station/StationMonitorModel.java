/*
 * Validates a supervisor monitoring request and issues FreeSWITCH ESL commands so one station's
 * call listens to, whispers to or barges into another station's call. getView checks the ids,
 * event id and type, resolves both stations and their live dialogs from the state tables, tags
 * both legs with the event id, then either switches an existing monitor's mode by DTMF or starts a
 * new eavesdrop. The listener dialog's monitor uuid and monitor mode are the shared state: SILENT
 * writes them, and BARGEIN and WHISPER require that monitor uuid to equal the target's call uuid.
 * Bad input is passed to FEManager.throwExceptionModel with 404; missing calls or a missing prior
 * monitor give a 500 ResponseView.
 */
package com.syratec.voiceAPIService.model.station;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigStation;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.db.tables.StateRegistrationTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationMonitorModel {
	static Logger log = LoggerFactory.getLogger(StationMonitorModel.class);
	
    /**
     * Each model instance has its own FSManager, which sends every ESL command this class issues.
     */
    FSManager fsm = new FSManager();
    
    private String stationId;
    private String toStationId;
    private String eventId;
    private String type;
    
    public StationMonitorModel(){
    	stationId = null;
    }
   
    /**
     * The parameter order (stationId, eventId, toStationId, type) differs from the field order, so
     * callers must pass the event id second.
     */
    public StationMonitorModel(String stationId, String eventId, String toStationId, String type) {
    	this.stationId = stationId;
        this.eventId = eventId;
        this.toStationId = toStationId;
        this.type = type;
    }
    
    public void setStationId(String stationId){
    	this.stationId = stationId;
    }
    
    public String getStationId(){
    	return this.stationId;
    }
    
    public void setToStationId(String toStationId){
    	this.toStationId = toStationId;
    }
    
    public String getToStationId(){
    	return this.toStationId;
    }
    
    public void setEventId(String eventId){
    	this.eventId = eventId;
    }
    
    public String getEventId(){
    	return this.eventId;
    }
    
    public void setType(String type){
    	this.type = type;
    }
    
    public String getType(){
    	return this.type;
    }
    
    public ViewInterface getView() throws ExceptionView {
    	if(stationId == null || stationId.isEmpty() || toStationId == null || toStationId.isEmpty()) {
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindUserId", "Cannot find the supervisor userid or agent userId in station Monitor api");
    	}
    	if(eventId == null || eventId.isEmpty()) {
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindEventId", "Cannot find the event id in station monitor api");
    	}
    	// eventId is spliced into ESL commands and originate variables, so characters that split
    	// arguments or variable blocks are refused here.
    	if(!isEslValue(eventId)) {
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorInvalidEventId", "Invalid event id in station monitor api");
    	}
    	if(type ==null || type.isEmpty()) {
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindType", "Cannot find the type in StationMonitor api");
    	}
    	// The comparison ignores case, so "bargein" passes and is then normalised below.
    	if(!type.equalsIgnoreCase("SILENT") && !type.equalsIgnoreCase("BARGEIN") &&
    			!type.equalsIgnoreCase("WHISPER")){
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorInvalidType", "Cannot find recognize type param in StationMonitor api");
    	}
    	// Later branches use case-sensitive contentEquals, so the type must be upper case from
    	// here on, e.g. "Whisper" becomes "WHISPER".
    	type = type.toUpperCase();
    	
    	ConfigStation station = ConfigStationTable.instance().get(stationId);
        ConfigStation toStation = ConfigStationTable.instance().get(toStationId);
        
        if(station == null || toStation == null){
        	FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationMonitorCanNotFindStations", "Cannot find the stations in the config DB");
        }
        
        // If the domain row is missing, the feature check is skipped and monitoring goes ahead;
        // only a found domain with SUPERVISOR_MONITORING off gives a 500.
        ConfigDomain domain = ConfigDomainTable.instance().getByDomainId(station.getDomainId());
        if (domain != null && !ConfigFeatureTable.getInstance().isFeatureEnabled(domain.getDomainUid(), "SUPERVISOR_MONITORING")) {
            return new ResponseView(500, "SUPERVISOR_MONITORING disabled for domain " + domain.getDomainUid(), stationId);
        }
    	
        String codecString = null;
        // The listener is the supervisor station. Its dialog is looked up by station first; for a
        // station of type 3 with no dialog, the registered contact username is used to find the
        // dialog by SIP to-user.
        StateDialog listenerDialog = StateDialogTable.getInstance().getRowGivenStation(station);
        if(listenerDialog == null || listenerDialog.getUuid() == null || listenerDialog.getUuid().isEmpty()) {
        	if (station.getType() == 3) {
                String contactUser = StateRegistrationTable.getInstance().getContactUsername(stationId);
                if (contactUser != null && !contactUser.isEmpty()) {
                    listenerDialog = StateDialogTable.getInstance().getRowBySipToUser(contactUser);
                    // The opus codec string is set only when the listener was found through this
                    // fallback, and it is used only by the cross-host originate below.
                    codecString = ",codec_string=\\'opus@48000h@20i\\'";
                }
            }
        	if (listenerDialog == null || listenerDialog.getUuid() == null || listenerDialog.getUuid().isEmpty()) {
                return new ResponseView(500, "No connection present for the stationId:" + stationId, stationId);
            }
        }
        String listenerUuid = listenerDialog.getUuid();
        log.debug("StationMonitorModel uuid1:"+listenerDialog.getUuid());
        
        // The target dialog is resolved with the same station-then-contact fallback, but this path
        // never adds a codec string.
        StateDialog targetDialog = StateDialogTable.getInstance().getRowGivenStation(toStation);
        if (targetDialog == null || targetDialog.getUuid() == null || targetDialog.getUuid().isEmpty()) {
        	if (toStation.getType() == 3) {
                String contactUser = StateRegistrationTable.getInstance().getContactUsername(toStationId);
                if (contactUser != null && !contactUser.isEmpty()) {
                    targetDialog = StateDialogTable.getInstance().getRowBySipToUser(contactUser);
                }
            }
        	if (targetDialog == null || targetDialog.getUuid() == null || targetDialog.getUuid().isEmpty()) {
                return new ResponseView(500, "No connection present for the stationId:" + toStationId, toStationId);
            }
        }
        
        String targetUuid = targetDialog.getUuid();
        log.debug("StationMonitorModel uuid2:" + targetDialog.getUuid());
        String cmd;
        
        // BARGEIN and WHISPER only change the mode of a running monitor. They need a SILENT start,
        // which stores the target's call uuid as the listener's monitor uuid, even on the
        // cross-host path, because that value is written before the originate replaces targetUuid.
        if((type.contentEquals("BARGEIN") || type.contentEquals("WHISPER") )&& !StringUtils.equals(listenerDialog.getMonitorUuid(), targetUuid)){
        	return new ResponseView(500, "Monitor never started for:" + toStationId, toStationId);
        }
        
        // Both legs get current_eventid, each on the host in its own dialog's ipv4, before any
        // mode change or transfer.
        cmd = "uuid_setvar_multi " + listenerDialog.getUuid() + " current_eventid=" + eventId;
        fsm.runFSThread(cmd,listenerDialog.getIpv4(),null,false);
        
        cmd = "uuid_setvar_multi " + targetDialog.getUuid() + " current_eventid=" + eventId;
        fsm.runFSThread(cmd,targetDialog.getIpv4(),null,false);
        
        // BARGEIN sends digit 3 into the listener's call and records monitor mode 3; WHISPER below
        // does the same with 2.
        if(type.contentEquals("BARGEIN")){
        	cmd = "uuid_recv_dtmf " + listenerUuid + " 3";
        	fsm.runFSThread(cmd,listenerDialog.getIpv4(),null,false);
        	StateDialogTable.getInstance().updateMonitorMode(listenerUuid, 3);
        	return new ResponseView(200, "Sent ESL request", "ESL request sent");
        }
        
        if(type.contentEquals("WHISPER")){
        	cmd = "uuid_recv_dtmf " + listenerUuid + " 2";
        	fsm.runFSThread(cmd,listenerDialog.getIpv4(),null,false);
        	StateDialogTable.getInstance().updateMonitorMode(listenerUuid, 2);
        	return new ResponseView(200, "Sent ESL request", "ESL request sent");
        }
        
        if(type.contentEquals("SILENT")){
        	// A monitor mode above zero means a monitor is already recorded, so SILENT sends digit
        	// 0 and sets the mode back to 1 instead of starting a second eavesdrop.
        	if(listenerDialog.getMonitorMode() > 0){
        		cmd = "uuid_recv_dtmf " + listenerUuid + " 0";
            	fsm.runFSThread(cmd,listenerDialog.getIpv4(),null,false);
            	StateDialogTable.getInstance().updateMonitorMode(listenerUuid, 1);
            	return new ResponseView(200, "Sent ESL request", "ESL request sent");
        	}
        
            // Monitor uuid and mode are written before the transfer is sent. The ESL result is not
            // checked, but a failed cross-host originate clears them again.
            StateDialogTable.getInstance().updateMonitorUuid(listenerUuid, targetUuid);
            StateDialogTable.getInstance().updateMonitorMode(listenerUuid, 1);
            
            // When both calls are on the same host, the listener is transferred inline to the
            // eavesdrop application on the target uuid. Otherwise a new leg is originated from the
            // listener's host to the target's SIP user at the target's host, parked, and then
            // bridged to the listener.
            if(listenerDialog.getIpv4().contentEquals(targetDialog.getIpv4()))
            	cmd = "uuid_transfer " +  listenerUuid + " eavesdrop:" + targetUuid + " inline";
            else {
                ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(listenerDialog.getDomainUid());
                ArrayList<String> maskedFeatures = new ArrayList<>(Arrays.asList("FLUSH_CONFERENCE_JB_ON_DTX"));
                String jitterBuf_msec = "jitterbuffer_msec=120:200:20";

                // Without JB_FOR_CALL the variable is still emitted, but with an empty value, so
                // the originate string keeps the same shape either way.
                if (!enabledFeatures.contains("JB_FOR_CALL")) {
                    jitterBuf_msec = "jitterbuffer_msec=";
                }
                String originate_str = "originate {sip_from_uri='FS_Monitor',origination_caller_id_name='FS_monitor',origination_caller_id_number='FS_monitor',hangup_after_bridge=true," + jitterBuf_msec;

                if (codecString != null) {
                    originate_str += codecString;
                }
                originate_str += FEManager.instance().buildFeatureCommand(enabledFeatures,maskedFeatures);
                originate_str += ",call_type=monitor," + "event_id=" + eventId + ",backend_api=monitor,sip_h_X-Domain=" + listenerDialog.getDomainUid() + "}"
                        + "sofia/sipinterface/" + targetDialog.getSipToUser() + "@" + targetDialog.getIpv4() + " &park()";
                String res = fsm.send(originate_str,listenerDialog.getIpv4());
                // A reply containing "OK" is split on spaces and its second token is taken as the
                // new leg's uuid; for "+OK <uuid>\n", tokens[1] is "<uuid>\n" and the trim below
                // removes the newline.
                if (StringUtils.isNotBlank(res) && res.contains("OK")) {
                    String[] tokens = res.split(" ");
                    targetUuid = tokens[1];
                    targetUuid.replace("\n","").replace("\r","");
                } else {
                    // This undoes the monitor uuid and mode written before the originate, so a
                    // later BARGEIN or WHISPER is refused.
                    StateDialogTable.getInstance().updateMonitorUuid(listenerUuid, null);
                    StateDialogTable.getInstance().updateMonitorMode(listenerUuid, 0);
                    return new ResponseView(500, "Error originating the monitor leg for:" + toStationId, toStationId);
                }
                targetUuid = targetUuid.trim();
            	cmd = "uuid_bridge " +  listenerUuid + " " + targetUuid + " inline";
                
            }
            
            // For either path, the result of the transfer or bridge command is not checked, and
            // 200 is returned.
            fsm.runFSThread(cmd,listenerDialog.getIpv4(),null,false);
        }
        
        log.debug("StationMonitorModel returning 200OK");
        return new ResponseView(200, "Sent ESL request", "ESL request sent");
    }

    /**
     * Returns false if the value contains whitespace, a semicolon, a comma, braces, brackets,
     * angle brackets, a quote or a caret, all of which could end or extend an ESL argument or
     * variable list.
     */
    private static boolean isEslValue(String value) {
        return StringUtils.containsNone(value, " \t\r\n;,{}[]<>'\"^");
    }
   
}
