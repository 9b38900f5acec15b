/*
 * Ends supervisor monitoring for one station's call. getView validates the station and event id,
 * finds the station's live dialog (for a station of type 3, falling back to the dialog whose SIP
 * to-user matches the registered contact), tags the call with the event id, clears the monitor
 * uuid and sets monitor mode 0, then parks the call on its host. Clearing these fields undoes what
 * StationMonitorModel writes, so a later BARGEIN or WHISPER for this listener is refused until a
 * new SILENT start. Bad input goes to FEManager.throwExceptionModel with 404, and a station
 * without a live call gives a 500 ResponseView.
 */
package com.syratec.voiceAPIService.model.station;

import com.syratec.voiceAPIService.db.tables.ConfigStation;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.db.tables.StateRegistrationTable;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationStopMonitorModel {
	static Logger log = LoggerFactory.getLogger(StationStopMonitorModel.class);
	
    FSManager fsm = new FSManager();
    
    /**
     * Only the supervisor's station is needed, since the monitored call is reached through the
     * park rather than by its own id.
     */
    private String stationId;
    private String eventId;
    
    public StationStopMonitorModel(){
    	stationId = null;
    }
   
    public StationStopMonitorModel(String stationId, String eventId) {
    	this.stationId = stationId;
        this.eventId = eventId;
    }
    
    public void setStationId(String stationId){
    	this.stationId = stationId;
    }
    
    public String getStationId(){
    	return this.stationId;
    }
        
    public void setEventId(String eventId){
    	this.eventId = eventId;
    }
    
    public String getEventId(){
    	return this.eventId;
    }
    
    
    public ViewInterface getView() throws Exception {
    	
    	if(StringUtils.isEmpty(stationId)) {
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorCanNotFindUserId", "Cannot find the supervisor userid or agent userId in station Stop Monitor api");
    	}
    	if(StringUtils.isEmpty(eventId)) {
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorCanNotFindEventId", "Cannot find the event id in StationStopMonitor api");
    	}
    	// eventId is placed in a uuid_setvar_multi command, so separators and quote characters are
    	// refused.
    	if(!isEslValue(eventId)) {
    		FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorInvalidEventId", "Invalid event id in StationStopMonitor api");
    	}

    	ConfigStation station = ConfigStationTable.instance().get(stationId);
        
    	if(station == null){
        	FEManager.instance().throwExceptionModel(Level.WARN, 404, "StationStopMonitorCanNotFindStations", "Cannot find the stations in the config DB");
        }
        
        StateDialog callDialog = StateDialogTable.getInstance().getRowGivenStation(station);
        
        // A dialog with an empty uuid is treated like a missing one, because every later command
        // and state update is keyed by that uuid.
        if(callDialog == null || StringUtils.isEmpty(callDialog.getUuid())){
        	if (station.getType() == 3) {
                String contactUser = StateRegistrationTable.getInstance().getContactUsername(stationId);
                if (StringUtils.isNotEmpty(contactUser)) {
                	callDialog = StateDialogTable.getInstance().getRowBySipToUser(contactUser);
                }
            }
        	if (callDialog == null || StringUtils.isEmpty(callDialog.getUuid())) {
                return new ResponseView(500, "No connection present for the stationId:" + stationId, stationId);
            }
        }
     
        log.debug("StationStopMonitorModel uuid1:"+callDialog.getUuid());
        
        // The event id is set on the call before monitoring ends, so the result of the stop is
        // tied to this request.
        String cmd = "uuid_setvar_multi " + callDialog.getUuid() + " current_eventid=" + eventId;
        fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
        
        // The state rows are cleared before the park is sent and whether or not the ESL commands
        // succeed, so the table shows no monitor even if the switch did not act.
        StateDialogTable.getInstance().updateMonitorUuid(callDialog.getUuid(), null);
        StateDialogTable.getInstance().updateMonitorMode(callDialog.getUuid(), 0);
        // The park takes the call off its eavesdrop or bridge and leaves it on its current host.
        fsm.syncPark(callDialog.getUuid(), callDialog.getIpv4());
        
        log.debug("StationStopMonitorModel returning 200OK");
        return new ResponseView(200, "Sent ESL request", "ESL request sent");
    }

    /**
     * Same character rule as in StationMonitorModel: false for any whitespace, semicolon, comma,
     * brace, bracket, angle bracket, quote or caret.
     */
    private static boolean isEslValue(String value) {
        return StringUtils.containsNone(value, " \t\r\n;,{}[]<>'\"^");
    }
   
}
