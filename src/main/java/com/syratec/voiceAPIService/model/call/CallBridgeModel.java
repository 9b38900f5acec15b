/*
 * Bridges two calls, each found by its call id in the StateDialog table, by sending commands to
 * FreeSWITCH through FSManager. getView can forward the request to the region where both legs
 * live, or run uuid_bridge directly when both legs are on one FreeSWITCH. When the legs are on
 * different servers, it first tries an INVITE_WITH_REPLACES (IWR) move, then originates a new leg
 * and bridges to it. Feature flags from ConfigFeatureTable for each leg's domain set the
 * jitter-buffer variables and decide whether the IWR and refer-transfer steps run. For
 * bridgeAndRecord, VmsBridgeCmdDispatcher adds recording to the set-variable command of the
 * recorded leg.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallBridgeModel {

	private String callid;
	private String toCallid;
	private String eventId;
	/**
	 * Feature names of the calling leg's domain. getView replaces this list when that dialog has a
	 * domainUid, and validateAndReferTransfer and isIWRFeatureEnabled read it, so it must be
	 * non-null by then; the no-argument constructor leaves it null.
	 */
	private ArrayList<String> enabledFeatures;
	/**
	 * Features of the toCall leg's domain; this is the same list object as enabledFeatures unless
	 * the two legs have different non-blank domainUids.
	 */
	private ArrayList<String> enabledFeatures_toCall;

	static Logger log = LoggerFactory.getLogger(CallBridgeModel.class);


	/**
	 * Each model owns its own FSManager, and every FreeSWITCH command of this class goes through
	 * it, including those sent by VmsBridgeCmdDispatcher.
	 */
	FSManager fsm = new FSManager();


        /**
         * Selects the recording path when it equals bridgeAndRecord, and is sent to FreeSWITCH as
         * the backend_api variable of an originated leg; getView calls equals on it, so it must be
         * set.
         */
        String backendApi;

public String getBackendApi(){
  return backendApi;
}
public void setBackendApi(String backendApi){
this.backendApi = backendApi;
}
	public CallBridgeModel() {
		super();
	}

	/**
	 * The argument order is callid, eventId, toCallid, backendApi, which differs from the field
	 * order; both feature lists start empty so getView can run when the dialog has no domainUid.
	 */
	public CallBridgeModel(String callid, String eventId, String toCallid, String backendApi) {
		super();
		this.callid = callid;
		this.toCallid = toCallid;
		this.eventId = eventId;
		this.enabledFeatures = new ArrayList<String>();
		this.enabledFeatures_toCall = new ArrayList<String>();
                this.backendApi = backendApi;
	}
    public void setCallid(String callid){
        this.callid=callid;
    }
	public String getCallid() {
		return callid;
	}
	public void setToCallid(String toCallid){
		this.toCallid=toCallid;
	}
	public String getToCallid(){
		return this.toCallid;
	}
	public void setEventId(String eventId){
		this.eventId=eventId;
	}
	public String getEventId(){
		return this.eventId;
	}
	public ArrayList<String> getEnabledFeatures() {
		return enabledFeatures;
	}
	public void setEnabledFeatures(ArrayList<String> enabledFeatures) {
	this.enabledFeatures=enabledFeatures;
	}
	/**
	 * Returns the dialog's carrier once its state is non-zero, re-reading the row every
	 * ReferXferAnsStateChkInterval ms up to ReferXferAnsStateChkMaxRetry times; with 500 ms and 6
	 * retries it waits at most 3000 ms. A dialog that is already answered returns at once without
	 * sleeping. It returns null when the dialog is missing, disappears while polling, or is still
	 * in state 0 after the last poll.
	 */
	public String waitForAnswerAndGetCarrier(StateDialog callDialog) {
		if (callDialog == null || StringUtils.isEmpty(callDialog.getUuid())){
			log.warn("waitForAnswerAndGetXCarrier - callDialog or uuid is null");
			return null;
		}
		int callState = callDialog.getState();
		String callUuid =  callDialog.getUuid();
		String carrier = callDialog.getCarrier();
		int queryInterval = ConfManager.instance().getReferXferAnsStateChkInterval();
		int maxQueryCount = ConfManager.instance().getReferXferAnsStateChkMaxRetry();
		int maxRetry = maxQueryCount;
		log.info("waitForAnswerAndGetXCarrier - Waiting for the state of uuid=" + callUuid + " to be in answered state");
		// poll the dialog until it leaves state 0 (not answered) or retries run out
		while(callState == 0 && maxQueryCount > 0){
			try {
				log.debug("Waiting for (" + queryInterval + " ms) the state of uuid=" + callUuid + " to be in answered state");
				// An interrupt only ends the current sleep early and is logged; polling continues.
				Thread.sleep(queryInterval);
			} catch (InterruptedException e) {
				log.error(e.getMessage());
			}
			StateDialog updatedCallDialog = StateDialogTable.getInstance().getRowByUuid(callUuid);
			if (updatedCallDialog == null || StringUtils.isEmpty(updatedCallDialog.getUuid())){
				log.warn("waitForAnswerAndGetXCarrier - dialog of uuid - "  + callUuid + " does not exist");
				return null;
			}
			callState = updatedCallDialog.getState();
			carrier = updatedCallDialog.getCarrier();
			maxQueryCount--;
		}
		if (callState == 0) {
			log.warn("waitForAnswerAndGetXCarrier - uuid = " + callUuid + " was not answered for " + (maxRetry * queryInterval) + " ms");
			return null;
		}
		log.info("waitForAnswerAndGetXCarrier - uuid = "  + callUuid + " is in answered state and carrier = " + carrier);
		return carrier;
	}

    /**
     * Runs its checks in order and returns false at the first one that fails; only when all pass
     * does it mark the outbound leg and ask FSManager for a refer transfer. Both feature checks
     * use enabledFeatures, which belongs to the calling leg's domain. Callers treat the result as
     * best effort, so false never fails the bridge.
     */
    public boolean validateAndReferTransfer(StateDialog callDialog, StateDialog toCallDialog) {
		if (ConfManager.instance().getDataCenterType() != 1) {
			log.info("validateAndReferTransfer - non-DC; Refer transfer is not supported");
			return false;
		}
		if (callDialog == null || StringUtils.isEmpty(callDialog.getUuid())){
			log.warn("validateAndReferTransfer - callDialog or uuid is null");
			return false;
		}
		if (toCallDialog == null || StringUtils.isEmpty(toCallDialog.getUuid())){
			log.warn("validateAndReferTransfer - toCallDialog or uuid is null");
			return false;
		}

		if (!enabledFeatures.contains("REFER_TRANSFER")) {
			log.info("validateAndReferTransfer - REFER_TRANSFER feature is disabled; Refer transfer is not supported");
			return false;
		}

		if (!enabledFeatures.contains("INVITE_WITH_REPLACES")) {
			log.info("validateAndReferTransfer - IWR feature is disabled; Refer transfer is not supported");
			return false;
		}
		String callUuid = callDialog.getUuid();
		String toCallUuid = toCallDialog.getUuid();
		//We need actual calls and not Agent calls
		if (ConfigStationTable.instance().isStation(callDialog.getSipToUser())) {
			log.info("validateAndReferTransfer - atleast one of the parties is an agent; Refer transfer is not supported");
			return false;
		}
		if (ConfigStationTable.instance().isStation(toCallDialog.getSipToUser())) {
			log.info("validateAndReferTransfer - atleast one of the parties is an agent; Refer transfer is not supported");
			return false;
		}

        String toUser = toCallDialog.getSipToUser();
        String user = callDialog.getSipToUser();
        // If either party's sipToUser starts with any of these prefixes, the transfer stops; the
        // list is matched literally, with and without the plus sign and the leading 1.
        if (user.startsWith("+1599") || user.startsWith("+1555") || user.startsWith("599") || user.startsWith("555") || user.startsWith("1599") || user.startsWith("1555")
         || toUser.startsWith("+1599") || toUser.startsWith("+1555") || toUser.startsWith("599") || toUser.startsWith("555") || toUser.startsWith("1599") || toUser.startsWith("1555")) {
			log.info("validateAndReferTransfer - loopback call; Refer transfer is not supported");
			return false;
        }

		//Check if the carrier is the same as the toCall
		String carrier = waitForAnswerAndGetCarrier(callDialog);
		if (StringUtils.isBlank(carrier)) {
			log.info("validateAndReferTransfer - carrier is null / empty for uuid -"  + callUuid + "; Refer transfer is not supported");
			return false;
		}
		// The toCall leg is waited on only after the calling leg, so the worst-case delay is twice
		// the configured polling time; the two carriers must then match exactly.
		String toCarrier = waitForAnswerAndGetCarrier(toCallDialog);
		if (StringUtils.isBlank(toCarrier)) {
			log.info("validateAndReferTransfer - carrier is null / empty for uuid -"  + toCallUuid + "; Refer transfer is not supported");
			return false;
		}
		if (!carrier.contentEquals(toCarrier)) {
			log.info("validateAndReferTransfer - Carrier mismatch; Refer transfer is not supported");
			return false;
		}

		//Refer transfer requires the toCall channel to be bridged
		if (!fsm.checkChannelStatus(toCallUuid,"bridge", null, toCallDialog.getIpv4(), true)) {
			log.info("validateAndReferTransfer - uuid - " + toCallUuid + "is NOT bridged; Refer transfer is not supported");
			return false;
		}

		String referUuid, referCallIpv4 = null;
		// The leg with direction 0 is the one referred, and the calling leg wins when both
		// qualify; its FreeSWITCH address is needed to send the commands.
		if (callDialog.getDirection() == 0) {
			referUuid = callUuid;
			referCallIpv4 = callDialog.getIpv4();
		}
		else if (toCallDialog.getDirection() == 0) {
			referUuid = toCallUuid;
			referCallIpv4 = toCallDialog.getIpv4();
		}
		else {
			log.info("validateAndReferTransfer - neither are outbound legs; Refer transfer is not supported");
			return false;
		}
		if (StringUtils.isBlank(referCallIpv4)){
			log.info("validateAndReferTransfer - ipv4 of uuid - "  + referUuid + " is null / empty; Refer transfer is not supported");
			return false;
		}

		// The phase-one variable is set before referTransfer is sent, and its reply is not
		// checked.
		String cmd = "uuid_setvar_multi "+referUuid+" fvs_refer_phase1_enabled=true";
		fsm.runFSThread(cmd, referCallIpv4, null, false);

		if (!fsm.referTransfer(referUuid, referCallIpv4)) {
			log.warn("Refer transfer failed for uuid-"+referUuid);
			return false;
		}
		return true;
	}


/**
 * Checks the ids and loads both dialogs and the domain, then prepares recording for
 * bridgeAndRecord or forwards the request to another region. Otherwise it parks the answered legs,
 * loads features, sets the event and jitter variables, and bridges on one server or across
 * servers. Most failures come back as a ResponseView with status 400 or 500.
 */
public 	ViewInterface getView(Map<String, Object> data) throws Exception{
		// Missing ids are reported through FEManager.throwExceptionModel with status 404.
		if (StringUtils.isEmpty(this.callid) || StringUtils.isEmpty(this.toCallid) || StringUtils.isEmpty(eventId)){
			FEManager.instance().throwExceptionModel(Level.WARN, 404, "CallBridgeModelCanNotFindCallId", "Cannot find the callid " +
			" or toCallid or eventid in call bridge api");

	      }
		// eventId is inserted into FreeSWITCH commands, both in uuid_setvar_multi pairs and in the
		// originate variable block, so a value such as ev1;x=y could add variables; it is refused
		// with 400.
		if (StringUtils.isNotEmpty(eventId) && !isValidCommandValue(eventId)) {
			log.warn("CallBridgeModel getView() eventId contains characters not allowed in FS commands");
			return new ResponseView(400, "CallBridge request rejected for invalid eventId", this.callid);
		}
		String cmd=null;

		StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(this.callid);
		String recordFilePath = null;
		String recordMultiVariable = null;
		String recordRecMax = "";

		// The default dispatcher has no recording fields, so its exec always sends the single
		// command; bridgeAndRecord replaces it below.
		VmsBridgeCmdDispatcher vmsBridgeCmdDispatcher = new VmsBridgeCmdDispatcher();

		if (callDialog == null || StringUtils.isEmpty(callDialog.getUuid())){
			return  new ResponseView(500, "CallBridgeModel Error getting the dialog details for the callid:", this.callid);
		} else {
			// A toCall leg on the calling leg's FreeSWITCH is looked up first, so the same-server
			// bridge is taken when one exists; otherwise any dialog with that call id is used.
			StateDialog toCallDialog = StateDialogTable.getInstance().getRowByCallidAndIpv4(this.toCallid, callDialog.getIpv4());
			if(toCallDialog==null || toCallDialog.getUuid()==null || toCallDialog.getUuid().isEmpty()){
				log.debug("CallBridgeModel getView() no call with callid:"+this.toCallid+" on FS:"+callDialog.getIpv4());
				toCallDialog = StateDialogTable.getInstance().getRowByCallid(this.toCallid);
				if (toCallDialog == null || StringUtils.isEmpty(toCallDialog.getUuid())){
					return new ResponseView(500, "CallBridgeModel Error getting the dialog details for the callid:", this.toCallid);
				}
			}
			log.debug("CallBridgeModel getView() DB call uuid:"+callDialog.getUuid());
			log.debug("CallBridgeModel getView() DB call ipv4:"+callDialog.getIpv4());
			String call_region = callDialog.getRegion();
			String call_uuid = callDialog.getUuid();
			String call_ipv4 = callDialog.getIpv4();
			int call_state = callDialog.getState();

			log.debug("CallBridgeModel toCallDialog uuid:"+toCallDialog.getUuid());
			log.debug("CallBridgeModel toCallDialog ipv4:"+toCallDialog.getIpv4());
			String toCall_region = toCallDialog.getRegion();
			String toCall_uuid = toCallDialog.getUuid();
			String toCall_ipv4 = toCallDialog.getIpv4();
			int toCall_state = toCallDialog.getState();

			ConfigDomain domain = getDomain(callDialog);
			if(domain==null) {
				log.warn("CallBridgeModel Error getting domain for the callId:"+callDialog.getCallId());
				return new ResponseView(500, "CallBridgeModel error getting the domain for the callid", this.callid);
			}
			// recordCallUuid must be the uuid of one of the two legs; the recording variables are
			// built from that leg's dialog and from the request's recordParams and recordEventId.
			if (this.backendApi.equals("bridgeAndRecord")){
				   if (isInvalidBridgeRecordParams(data)){ 
						return new ResponseView(500, "BridgeAndRecord request rejected for invalid recordParams", null);
					}
                    String recordCallUuid = data.get("recordCallUuid").toString();
					if (!(recordCallUuid.equals(call_uuid) || recordCallUuid.equals(toCall_uuid))){
						return new ResponseView(500, "CallBridgeModel error getting invalid record callId", this.callid);
					}
                    StateDialog recordStateDialog = recordCallUuid.equals(call_uuid) ? callDialog : toCallDialog;
					recordFilePath = FEManager.instance().getRecordFilePath((Map) data.get("recordParams"), this.eventId, this.backendApi);
					log.debug("recordFilePath - " + recordFilePath);
					recordMultiVariable = FEManager.instance().getRecordMultiVariable((Map) data.get("recordParams"), 
						(String)data.get("recordEventId"), domain, recordStateDialog, this.backendApi, null);
					log.debug("recordMultiVariable - " + recordMultiVariable);
					recordRecMax = FEManager.instance().getRecMaxTime((Map) data.get("recordParams"), (String)data.get("recordEventId"), this.backendApi);
					log.debug("recordRecMax - " + recordRecMax);
                    vmsBridgeCmdDispatcher = new VmsBridgeCmdDispatcher(recordCallUuid, recordFilePath, recordMultiVariable,
					recordRecMax);   					
			}
			// With data center type 1, a request for a domain of type 1 whose two legs share a
			// region other than this service's is handled by that region's POP; the long domainId
			// selects the forwarding overload.
			if (ConfManager.instance().getDataCenterType() == 1 && toCall_region.contentEquals(call_region) &&
				!toCall_region.contentEquals(ConfManager.instance().getRegion())  && domain.getType() == 1){
				//forward request to the region where call exists
				return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), toCall_region, this.callid, data);
			}
			// Only answered legs (state not 0) are parked before bridging.
			if (call_state != 0) {
				fsm.syncPark(call_uuid, call_ipv4);
			}
			if (toCall_state != 0) {
				fsm.syncPark(toCall_uuid, toCall_ipv4);
			}

			// Features are loaded only when the calling leg has a domainUid; otherwise both lists
			// keep their earlier values. For example, a call in domain A and a toCall in domain B
			// give two lists, while a toCall with a blank domainUid reuses A's list.
			if (StringUtils.isNotBlank(callDialog.getDomainUid())) {
                enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(callDialog.getDomainUid());
                if (!StringUtils.isBlank(toCallDialog.getDomainUid()) && !StringUtils.equals(callDialog.getDomainUid(), toCallDialog.getDomainUid())) {
                    log.warn("callDialog and toCallDialog are in different domains");
                    enabledFeatures_toCall = ConfigFeatureTable.getInstance().getEnabledFeatures(toCallDialog.getDomainUid());
                } else {
                    enabledFeatures_toCall = enabledFeatures;
								}
            }
			// ask fs to bridge
			String jb_during_bridge=";rtp_jitter_buffer_during_bridge=false";
			String jb_agent_or_call_user=null;
			String jb_agent_or_call_toUser=null;
			// The toCall leg's event id is set with no retry, and the reply is not checked.
			cmd = "uuid_setvar_multi "+toCall_uuid+" current_eventid="+this.eventId;
			//Not worrying about the response
			fsm.runFSThread(cmd, toCall_ipv4, null, false, Retry.NO_RETRY);
			cmd ="uuid_setvar_multi "+call_uuid+" current_eventid="+this.eventId;
			jb_agent_or_call_user = ConfigStationTable.instance().isStation(callDialog.getSipToUser()) ? "JB_FOR_AGENT" : "JB_FOR_CALL";
			// Set to true only when the calling leg's class feature (JB_FOR_AGENT for a station,
			// JB_FOR_CALL otherwise) and JB_ON_BRIDGE are both enabled; the leading semicolon
			// separates it from current_eventid in the uuid_setvar_multi pair list.
			if (enabledFeatures.contains(jb_agent_or_call_user) && enabledFeatures.contains("JB_ON_BRIDGE")) {
				jb_during_bridge=";rtp_jitter_buffer_during_bridge=true";
			}
			cmd += jb_during_bridge;
			// When the calling leg is the recorded one, the dispatcher also sends the recording
			// variables and appends execute_on_pre_bridge to this command.
			vmsBridgeCmdDispatcher.exec(cmd, call_uuid, call_ipv4);

			// Legs on different FreeSWITCH servers cannot be joined by uuid_bridge alone; the
			// same-server case is the else branch.
			if(!toCall_ipv4.contentEquals(call_ipv4)){
				log.info("Call FS:"+call_ipv4+" toCall FS:"+toCall_ipv4);
				log.info("Call Region:"+call_region+" toCall Region:"+toCall_region);
				String toUser = toCallDialog.getSipToUser();
				boolean isToUserStation = ConfigStationTable.instance().isStation(toUser);
				String contactHost = toCallDialog.getContactHost();
				// Used in the originate below; without the calling leg's class feature, the
				// variable is sent with an empty value. maskedFeatures is the mask list given to
				// buildFeatureCommand.
				String jitterBuf_msec= "jitterbuffer_msec=120:200:20";
				ArrayList<String> maskedFeatures = new ArrayList<String>(Arrays.asList("FLUSH_CONFERENCE_JB_ON_DTX"));
				if (!enabledFeatures.contains(jb_agent_or_call_user)) {
					jitterBuf_msec= "jitterbuffer_msec=";
				}
				// The IWR move is tried only when both legs are answered and in this service's
				// region, and the toCall leg is not a station and has a contact host and both SIP
				// tags. INVITE_WITH_REPLACES must also be enabled for the calling domain.
				if (toCall_region.contentEquals(call_region) && toCall_region.contentEquals(ConfManager.instance().getRegion())
					&& toCall_state != 0 && call_state != 0 &&
					!isToUserStation && StringUtils.isNotBlank(contactHost) && StringUtils.isNotBlank(toCallDialog.getFromTag()) && StringUtils.isNotBlank(toCallDialog.getToTag())
					&& isIWRFeatureEnabled(callDialog.getDomainUid())) {
						String bridge_uuid = call_uuid;
						String xfer_uuid = toCall_uuid;
						// Direction 0 maps to the dial api and any other direction to inboundCall;
						// the same value restores the backend api if the IWR command fails.
						String api = (toCallDialog.getDirection()==0) ? "dial" : "inboundCall";
						String toCallEventId = toCallDialog.getEventId();
					  	ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(toCallDialog.getDomainUid());
						String dtmfSeq = FEManager.instance().getDtmfSeq(xfer_uuid, toCall_ipv4);
						// Mark the xfer_uuid's backend api as fs_xfer before sending the IWR command
						FEManager.instance().setBackendApi(xfer_uuid, "fs_xfer", toCall_ipv4);
						String originate_str = FEManager.instance().buildIWRCommand(toCallDialog, api, farm, enabledFeatures, dtmfSeq, toCallEventId, false);
						// The IWR command runs on the calling leg's FreeSWITCH, and a non-blank
						// reply without -ERR counts as success; after that, xfer_uuid is addressed
						// on that same server.
						String ret = fsm.runFSThread(originate_str, call_ipv4, null, false, Retry.NO_RETRY);
						if (StringUtils.isNotBlank(ret) && !ret.contains("-ERR")) {
							//Set other variables over to the new xfer_uuid
							cmd = "uuid_setvar_multi "+xfer_uuid;
							// No pair precedes this one, so it follows the uuid with a space;
							// JB_FOR_CALL is used because this branch excludes station users.
							jb_during_bridge=" rtp_jitter_buffer_during_bridge=false";
							if (enabledFeatures_toCall.contains("JB_FOR_CALL") && enabledFeatures_toCall.contains("JB_ON_BRIDGE")) {
								jb_during_bridge=" rtp_jitter_buffer_during_bridge=true";
							}

							cmd += jb_during_bridge;
							vmsBridgeCmdDispatcher.exec(cmd, xfer_uuid, call_ipv4);
							//uuid bridge using dest_uuid as the toCall uuid
							cmd = "uuid_bridge "+bridge_uuid+" "+xfer_uuid;
							ret = fsm.runFSThread(cmd, call_ipv4, null, false);
							if ( StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
								return new ResponseView(500, "CallBridge request failed", "Error response from FS");
							}
							// Stores xfer_uuid as the bridge uuid of the calling leg's row.
							StateDialogTable.getInstance().updateBridgeUuid(bridge_uuid, xfer_uuid);

							// ** Refer Transfer feature - proceed best effort; do not return even if we fail
							if (this.validateAndReferTransfer(callDialog, toCallDialog)) {
								log.info("Refer Transfer successful after bridge between Call-Ids "+ this.callid + " and " + this.toCallid);
							}
							log.debug("CallBridgeModel returning 200OK");
							return new ResponseView(200, "Sent Originate request", "ESL request sent");
						} else {
							log.warn("BridgeRequest - IWR failed with error: " + ret + ", falling back to connecting channels for Call-Ids "+ this.callid + " and " + this.toCallid);
							// x_fs_api is now changed to xfer_uuid's record. So changing it back to toCall.
							FEManager.instance().setBackendApi(xfer_uuid, api, toCall_ipv4);
						}
				}

				//uuid bridge using dest_url
				//First step is to originate a new leg from the call's FS to the toCall's FS
				String new_uuid = null;
				// Reached when the legs are on different servers and the IWR move was skipped or
				// failed. Variables inside originate braces are comma-separated, hence the leading
				// comma.
				jb_agent_or_call_toUser = ConfigStationTable.instance().isStation(toCallDialog.getSipToUser()) ? "JB_FOR_AGENT" : "JB_FOR_CALL";
				if (enabledFeatures_toCall.contains(jb_agent_or_call_toUser) && enabledFeatures_toCall.contains("JB_ON_BRIDGE")) {
					jb_during_bridge=",rtp_jitter_buffer_during_bridge=true";
				} else {
					jb_during_bridge=",rtp_jitter_buffer_during_bridge=false";
				}

				// Originates a new leg from the calling leg's FreeSWITCH to the toCall user at the
				// toCall server and parks it. Its caller id name carries the toCall uuid, and
				// hangup_after_bridge ends it after the bridge.
				String originate_str = "originate {origination_caller_id_name="+toCallDialog.getUuid()+",origination_caller_id_number='FS',hangup_after_bridge=true,event_id="+this.eventId+",backend_api="+this.backendApi+",sip_h_X-Domain="+ callDialog.getDomainUid() +","+jitterBuf_msec+jb_during_bridge+
									FEManager.instance().buildFeatureCommand(enabledFeatures, maskedFeatures)+"}"+
									"sofia/sipinterface/"+toCallDialog.getSipToUser()+"@"+toCallDialog.getIpv4()+" &park()";
				String response = fsm.send(originate_str, call_ipv4);
				// A reply containing OK is split on spaces and its second token is taken as the
				// new uuid; for example, +OK abc followed by a line break gives abc plus that
				// break, which trim later removes before uuid_bridge.
				if (StringUtils.isNotBlank(response) && response.contains("OK")){
					String[] tokens = response.split(" ");
					new_uuid = tokens[1];
					new_uuid.replace("\n", "").replace("\r", "");
				}
				if (StringUtils.isEmpty(new_uuid)){
					log.warn("new_uuid is null");
					return new ResponseView(500, "CallBridge request failed", "incorrect response from FS");
				}
				// The toCall leg's own jitter buffer is switched off before bridging, whatever its
				// features.
				cmd = "uuid_setvar_multi " + toCall_uuid + " rtp_jitter_buffer_during_bridge=false";
				vmsBridgeCmdDispatcher.exec(cmd, toCall_uuid, toCall_ipv4);
				new_uuid = new_uuid.trim();
				cmd = "uuid_bridge "+call_uuid+" "+new_uuid;
				String ret = fsm.runFSThread(cmd, call_ipv4, null, false);
				if ( StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
					return new ResponseView(500, "CallBridge request failed", "Error response from FS");
				}
				String view_res = null;
				// Data center type 0 reports the new bridge to the farm's FE VIP through
				// update_sip_dialog1; the reply is only logged and never fails the request.
				if (ConfManager.instance().getDataCenterType() == 0) {
					if (domain != null) {
						ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
						if (farm != null && farm.getFeVip() != null) {
							String queryString = "uuid=" + call_uuid + "&bridge_uuid=" + new_uuid + "&ha_uuid=" + new_uuid +
								"&region=" + ConfManager.instance().getRegion();
							String url = FEManager.instance().getPopUrl(farm.getFeVip(), "/update_sip_dialog1?" + queryString);
							view_res = FEManager.instance().sendRequest(HttpMethod.GET, url, null);
							logResponse(view_res);
						}
					}
				}
				// The new leg is stored as both the bridge uuid and the HA uuid of the calling
				// leg.
				StateDialogTable.getInstance().updateBridgeUuid(call_uuid, new_uuid);
				StateDialogTable.getInstance().updateHaUuid(call_uuid, new_uuid);
				// The bridge logic isn't 100% accurate and there are some delay is bridging because of which the disconnect event gets
				// triggered. To avoid such race condition, wait for the configured post-bridge delay.
				try {
					log.info("Waiting for [" + ConfManager.instance().getPostBridgeDelay() + "] for the bridge to succssefuly create ");
					// Holds this request thread for the configured delay; an interrupt only cuts
					// the wait short.
					Thread.sleep(ConfManager.instance().getPostBridgeDelay());
				} catch (InterruptedException e) {
					log.error(e.getMessage());
				}
				log.debug("CallBridgeModel returning 200OK");
				return new ResponseView(200, "Sent Originate request", "ESL request sent");
			} else {
			// Both legs are on one FreeSWITCH, so only the toCall leg's jitter variable is set and
			// uuid_bridge joins the two existing uuids without a new leg.
			cmd = "uuid_setvar_multi " + toCall_uuid;
			jb_during_bridge=" rtp_jitter_buffer_during_bridge=false";
			jb_agent_or_call_toUser = ConfigStationTable.instance().isStation(toCallDialog.getSipToUser()) ? "JB_FOR_AGENT" : "JB_FOR_CALL";
			if (enabledFeatures_toCall.contains(jb_agent_or_call_toUser) && enabledFeatures_toCall.contains("JB_ON_BRIDGE")) {
				jb_during_bridge=" rtp_jitter_buffer_during_bridge=true";
			}

			cmd += jb_during_bridge;
			vmsBridgeCmdDispatcher.exec(cmd, toCall_uuid, call_ipv4);
				cmd = "uuid_bridge "+call_uuid+" "+toCall_uuid;
				String ret = fsm.runFSThread(cmd, call_ipv4, null, false);
				if ( StringUtils.isNotBlank(ret) && ret.contains("-ERR")){
					return new ResponseView(500, "bridge request failed", "Error response from FS");
				}
				// Sends the same report as the cross-server path, with toCall_uuid as the bridge
				// uuid.
				if (ConfManager.instance().getDataCenterType() == 0) {
					if (domain != null) {
						ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(domain.getDomainUid());
						if (farm != null && farm.getFeVip() != null) {
							String queryString = "uuid=" + call_uuid + "&bridge_uuid=" + toCall_uuid + "&ha_uuid=" +
 								"&region=" + ConfManager.instance().getRegion();
							String url = FEManager.instance().getPopUrl(farm.getFeVip(), "/update_sip_dialog1?" + queryString);
							ret = FEManager.instance().sendRequest(HttpMethod.GET, url, null);
							logResponse(ret);
						}
					}
				}
				StateDialogTable.getInstance().updateBridgeUuid(call_uuid, toCall_uuid);
				// ** Refer Transfer feature - proceed best effort; do not return even if we fail
				if (this.validateAndReferTransfer(callDialog, toCallDialog)) {
					log.info("Refer Transfer successful after bridge between Call-Ids "+ this.callid + " and " + this.toCallid);
				}
				log.debug("CallBridgeModel returning 200OK uuid bridge");
				return new ResponseView(200, "Sent Originate request", "ESL request sent");
			}
	    }
	}

	/**
	 * Looks up the domain by the dialog's domainUid, then falls back in order to station user,
	 * station number and number lookups on sipToUser. The fallbacks are skipped when sipToUser is
	 * null, empty or 0, and null is returned when every lookup fails.
	 */
	private ConfigDomain getDomain(StateDialog callDialog) {
		ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());

		if (domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0")) {
			domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
		}
		if (domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0")) {
			domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
		}
		if (domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0")) {
			domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
		}
        return domain;
    }

    /**
     * True when data is null, when recordParams is missing, empty or {}, or when recordCallUuid or
     * recordEventId is missing or empty.
     */
    private boolean isInvalidBridgeRecordParams(Map<String, Object> data) {
		return data == null || data.get("recordParams") == null || data.get("recordParams").toString().isEmpty() || 
								  data.get("recordParams").toString().equals("{}") || data.get("recordCallUuid") == null ||
								  data.get("recordCallUuid").toString().isEmpty() || data.get("recordEventId") == null || ((String)data.get("recordEventId")).isEmpty();
	}

	/**
	 * Rejects whitespace, control characters and the characters ; , ' { }, which separate
	 * FreeSWITCH variables or quote values; evt-42 passes and evt 42 fails. An empty string
	 * passes.
	 */
	private static boolean isValidCommandValue(String value) {
		for (char c : value.toCharArray()) {
			if (Character.isWhitespace(c) || Character.isISOControl(c) || ";,'{}".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A blank reply or one containing -ERR is logged as a failure; nothing else is done with it.
	 */
	private void logResponse(String res){
		if(StringUtils.isBlank(res) || res.contains("-ERR")) {
			log.info("Unable to send updateStateDialog1 API request to US data center due to "+res);
		} else {
			log.info("Successfully sent updateStateDialog1 API request to US data center");
		}
	}

	/**
	 * domainUid only gates the check; the answer comes from enabledFeatures, which has already
	 * been loaded for the calling leg's domain.
	 */
	private boolean isIWRFeatureEnabled(String domainUid) {
		boolean featureEnabled = false;
		if (StringUtils.isNotBlank(domainUid)) {
			featureEnabled = enabledFeatures.contains("INVITE_WITH_REPLACES");
		} else {
			log.info("DomainUid is NULL, featureEnabled is set to false");
		}
		log.info("Feature :" + "INVITE_WITH_REPLACES" + "for domain " + domainUid + " is " + ((featureEnabled) ? "enabled" : "disabled"));
		return featureEnabled;
	}

	/**
	 * An inner class, so it can use the outer fsm and backendApi; it adds recording to the
	 * set-variable commands sent for the recorded leg.
	 */
	public class VmsBridgeCmdDispatcher {
		private String recordCallUuid;
		private String recordFilePath;
		private String recordMultiVariable;
		private String recordRecMax;

		public VmsBridgeCmdDispatcher() {
			super();
		}
		public VmsBridgeCmdDispatcher(String recordCallUuid, String recordFilePath, String recordMultiVariable,
				String recordRecMax) {
			super();
			this.recordCallUuid = recordCallUuid;
			this.recordFilePath = recordFilePath;
			this.recordMultiVariable = recordMultiVariable;
			this.recordRecMax = recordRecMax;
		}

		/**
		 * Builds two lines: first the recording variables on the recorded leg, then cmd with
		 * execute_on_pre_bridge appended as another semicolon pair, so cmd must be a
		 * uuid_setvar_multi command. recordRecMax follows the file path with no separator.
		 */
		private List<String> buildCommandLines(String cmd){
			List<String> commandLines = new ArrayList<>();
			commandLines.add("uuid_setvar_multi "+ recordCallUuid + " " + recordMultiVariable);
			commandLines.add(cmd + ";execute_on_pre_bridge='record_session::" + recordFilePath + recordRecMax + "'");
			return commandLines;
		}

		/**
		 * Recording needs a non-empty uuid, file path and variable string, and backendApi must be
		 * bridgeAndRecord; recordRecMax may be empty.
		 */
		private boolean isValidBridgeAndRecordCMD() {
			return (StringUtils.isNotEmpty(this.recordCallUuid) &&
					StringUtils.isNotEmpty(this.recordFilePath) &&
					StringUtils.isNotEmpty(this.recordMultiVariable) &&
					backendApi.equals("bridgeAndRecord"));
		}

		public void exec(String cmd, String callUuid, String callIpv4){
			// The uuid match ignores case; any other leg gets the plain command.
			if(isValidBridgeAndRecordCMD() && callUuid.equalsIgnoreCase(this.recordCallUuid)){
				fsm.runFSThreadMultiLine(buildCommandLines(cmd), callIpv4, null);
				return;
			}

			fsm.runFSThread(cmd, callIpv4, null, false);
		}
	}
}
