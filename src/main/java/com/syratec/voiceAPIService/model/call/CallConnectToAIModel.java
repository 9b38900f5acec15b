/*
 * Connects an existing call to an AI endpoint by originating a second SIP leg from the call's
 * FreeSWITCH server and bridging the two. getView validates the ids and the moduleName,
 * projectName and provider parameters. It loads the dialog, its domain and the domain's farm for
 * the outbound proxy, builds an expand originate command from channel variables and enabled
 * features, sends it with FSManager.send and reads the new leg's uuid from the reply. It then
 * parks the call if its state is not 0, sets current_eventid, bridges the AI leg to the call, and
 * stores the bridge uuid and a vcc call id for the AI leg.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallConnectToAIModel
{
    private  String callid;

    private String eventId;
    FSManager fsm = new FSManager();
    static Logger log = LoggerFactory.getLogger(CallConnectToAIModel.class);


    public CallConnectToAIModel() {
    }

    public CallConnectToAIModel(String callid, String eventId) {
        this.callid = callid;
        this.eventId = eventId;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return callid;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public ViewInterface getView( Map<String,Object> data) throws Exception {
        if (StringUtils.isEmpty(callid) || StringUtils.isEmpty(eventId))
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallConnectToAIModel","Cannot find the callid  or  eventid in CallConnectToAI api");
        if (data == null || data.get("moduleName") ==null || data.get("moduleName").toString().isEmpty() || data.get("projectName") ==null || data.get("projectName").toString().isEmpty()
            || data.get("provider") ==null || data.get("provider").toString().isEmpty())
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallConnectToAIModel","Cannot find moduleName or projectName or provider parameters");
        // The values go into the originate's {var=value,...} list, its dial string and uuid_setvar_multi.
        if (StringUtils.containsAny(eventId, " ,;{}'\r\n") || StringUtils.containsAny(data.get("moduleName").toString(), " ,{}'\r\n")
            || StringUtils.containsAny(data.get("projectName").toString(), " ,{}'@\r\n") || StringUtils.containsAny(data.get("provider").toString(), " ,{}'@\r\n"))
            FEManager.instance().throwExceptionModel(Level.WARN,400,"CallConnectToAIModelInvalidParams","Invalid eventId or moduleName or projectName or provider in CallConnectToAI api");

        StateDialog callDialog  = StateDialogTable.getInstance().getRowByCallid(callid);
        // The ipv4 is required because both the originate and the bridge are sent to that server.
        if (callDialog == null || StringUtils.isEmpty(callDialog.getUuid() )|| callDialog.getIpv4() == null )
            return new ResponseView(500,"Error getting the dialog details for the callid:",callid);

        ConfigDomain domain = ConfigDomainTable.instance().getByCallId(callid);
        if (domain == null || domain.getDomainUid()== null )
            return new ResponseView(500,"Error getting the domain details for the callid:",callid);

        ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
        // The farm's outbound proxy becomes sip_route_uri, so the AI leg is routed through it.
        if (farm == null || farm.getOutboundProxy()== null )
            return new ResponseView(500,"Error getting the farm details for the callid:",callid);

        String proxy = farm.getOutboundProxy();

        String fsAiUuid = null;
        // Used for both leg_progress_timeout and originate_timeout.
        int timeout = 300;
        // For provider p1 and projectName demo this gives FS_TO_AI_p1_demo. It is used as caller
        // id name and number and later reused in the vcc call id.
        String callerId = "FS_TO_AI_" + data.get("provider") +  "_" + data.get("projectName");
        String cmd = "expand originate {leg_progress_timeout=" + timeout + ",originate_timeout=" + timeout + ",hangup_after_bridge=true,ignore_early_media=true,origination_caller_id_name=" + callerId + ",origination_caller_id_number=" + callerId;
        cmd = cmd + ",sip_route_uri=sip:" + proxy + ",curl_connect_timeout=" + ConfManager.instance().getCurlConnTimeout() + ",curl_timeout=5,playback_delimiter=|,playback_terminators=none,hangup_after_bridge=true,event_id=" + eventId +",backend_api=ai_connect,sip_h_X-UUI=true";
        cmd = cmd + ",sip_h_Module_Name="+ data.get("moduleName").toString();
        //adding Jitter Buffer if enabled
        ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());
        // The features in this list go to buildFeatureCommand as masked, alongside the enabled
        // ones.
        ArrayList<String> maskedFeatures = new ArrayList<>(Arrays.asList("FLUSH_CONFERENCE_JB_ON_DTX"));
        String jitterBuf_msec = "jitterbuffer_msec=120:200:20";
        // Without JB_FOR_CALL the variable is still emitted, but with an empty value.
        if (!enabledFeatures.contains("JB_FOR_CALL"))
            jitterBuf_msec = "jitterbuffer_msec=";
        cmd = cmd + "," + jitterBuf_msec;
        if (enabledFeatures.contains("REFER_TRANSFER"))
            cmd = cmd + ",fvs_refer_phase1_enabled=true";
        if (data.get("sipHeaders")!= null)
        {
            // Only when the request carries sipHeaders is their text appended, inside the variable
            // list and before the closing brace.
            cmd = cmd + FEManager.instance().getSipHeaders((Map<String, String>) data.get("sipHeaders"));
        }
        cmd = cmd + FEManager.instance().buildFeatureCommand(enabledFeatures,maskedFeatures);
        cmd = cmd + "}";
        // Dials projectName@provider over the sipinterface profile and parks the new leg until it
        // is bridged.
        cmd =  cmd + "sofia/sipinterface/" + data.get("projectName").toString() + "@" + data.get("provider") + " &park() ";


        String response = fsm.send(cmd,callDialog.getIpv4());
        // A successful originate reply reads "+OK <uuid>", so the second space-separated token is
        // the new leg's uuid, with CR and LF stripped.
        if(StringUtils.isNotBlank(response) && response.contains("OK")) {

            String[] tokens = response.split(" ");
            fsAiUuid = tokens[1];
            fsAiUuid = fsAiUuid.replace("\n", "").replace("\r", "");

        }
        if (fsAiUuid == null || fsAiUuid.isEmpty())
            return new ResponseView(500,"Error creating the call to  AI :",data.get("projectName").toString() + "@" + data.get("provider"));


        // A call whose state is not 0 is parked synchronously first; a call in state 0 is bridged
        // as it is.
        if (callDialog.getState() !=0  )
            fsm.syncPark(callDialog.getUuid(),callDialog.getIpv4());
        cmd = "uuid_setvar_multi " + callDialog.getUuid() + " current_eventid=" + eventId;
        fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
        fsAiUuid = fsAiUuid.trim();
         cmd =  "uuid_bridge " + fsAiUuid + " " + callDialog.getUuid();
        fsm.runFSThread(cmd,callDialog.getIpv4(),null,true);

        // Records the AI leg as the call's bridge partner and gives it the vcc call id
        // callerId_eventId, for example FS_TO_AI_p1_demo_42 for event 42.
        StateDialogTable.getInstance().updateBridgeUuid(fsAiUuid,callDialog.getUuid());
        StateDialogTable.getInstance().updateVccCallID(fsAiUuid,callerId+ "_" + eventId) ;
        log.debug("CallConnectToAIModel returning 200OK");
        return new ResponseView(200,"Sent Originate request","ESL request sent");
    }
}
