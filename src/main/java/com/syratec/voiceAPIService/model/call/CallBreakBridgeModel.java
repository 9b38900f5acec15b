/*
 * Breaks the bridge of a call leg and tags that leg with the current event id. getView checks the
 * call id, the other leg's call id and the event id, then loads both dialogs from
 * StateDialogTable. In a data center of type 1, when both legs share a region that
 * isOutsideRequest accepts and the caller's domain is of type 1, it forwards the request as a PUT
 * to that region's pop. Otherwise it sets current_eventid on the first leg through FSManager and,
 * if the dialog is marked bridged and has a bridge uuid, asks FSManager to unbridge it. The second
 * leg serves only the region check and the logs, not the FreeSWITCH commands.
 */
package com.syratec.voiceAPIService.model.call;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class CallBreakBridgeModel {

    private String callid;
    private String toCallid;
    private String eventId;
    static Logger log = LoggerFactory.getLogger(CallBreakBridgeModel.class.getName());
    FSManager fsm = new FSManager();

    public CallBreakBridgeModel() {
    }

    public CallBreakBridgeModel(String callid, String eventId, String toCallid) {
        this.callid = callid;
        this.toCallid = toCallid;
        this.eventId = eventId;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getCallid() {
        return callid;
    }

    public void setToCallid(String toCallid) {
        this.toCallid = toCallid;
    }

    public String getToCallid() {
        return toCallid;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public ViewInterface getView() throws ExceptionView {

        if (callid == null || callid.isEmpty() || toCallid == null || toCallid.isEmpty() || eventId == null || eventId.isEmpty())
            FEManager.instance().throwExceptionModel(Level.WARN,404,"CallBreakBridgeModelCanNotFindCallId","Cannot find the callid  or toCallid or eventid in call break bridge api");
        // eventId goes into a uuid_setvar_multi line, where a semicolon would add a variable and a
        // line break would end the command.
        if (StringUtils.containsAny(eventId, ";\r\n"))
            FEManager.instance().throwExceptionModel(Level.WARN,400,"CallBreakBridgeModelInvalidEventId","Invalid event id in call break bridge api");



        StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
        // An unknown first leg returns the same 200 body as the success path at the end, without
        // sending any command.
        if (callDialog == null || callDialog.getUuid() == null || callDialog.getUuid().isEmpty()) {
            return new ResponseView(200,"Sent ESL request","ESL request sent");
        }





        // Looks for the other leg on the same FreeSWITCH server first. It falls back to any server
        // only when that lookup finds no usable uuid.
        StateDialog toCallDialog = StateDialogTable.getInstance().getRowByCallidAndIpv4(toCallid, callDialog.getIpv4());
        if (toCallDialog == null || toCallDialog.getUuid() == null || toCallDialog.getUuid().isEmpty()) {

            if (log.isDebugEnabled())
                log.debug("CallBreakBridgeModel getView() no call with callid:" + toCallid + " on FS:" + callDialog.getIpv4());

            toCallDialog = StateDialogTable.getInstance().getRowByCallid(toCallid);
            if (toCallDialog == null || toCallDialog.getUuid() == null || toCallDialog.getUuid().isEmpty())
                return new ResponseView(500, "Error getting the uuid for the callid", toCallid);

        }
        log.debug("CallBreakBridgeModel getView() DB call uuid:" + callDialog.getUuid());
        log.debug("CallBreakBridgeModel getView() DB call ipv4:" + callDialog.getIpv4());
        log.debug("CallBreakBridgeModel toCallDialog uuid:" + toCallDialog.getUuid());
        log.debug("CallBreakBridgeModel toCallDialog ipv4:" + toCallDialog.getIpv4());

        if (ConfManager.instance().getDataCenterType() == 1) {
            if (StringUtils.equals(toCallDialog.getRegion(), callDialog.getRegion()) && FEManager.instance().isOutsideRequest(toCallDialog.getRegion())) {
                ConfigDomain domain = ConfigDomainTable.instance().get(callDialog.getDomainUid());
                // Domain lookup order is the dialog's domain uid, then sipToUser as station user,
                // as station number and as plain number. The sipToUser steps are skipped when that
                // value is null, empty or "0".
                if (domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
                    domain = ConfigDomainTable.instance().getByStationUser(callDialog.getSipToUser());
                if (domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
                    domain = ConfigDomainTable.instance().getByStationNumber(callDialog.getSipToUser());
                if (domain == null && callDialog.getSipToUser() != null && !callDialog.getSipToUser().isEmpty() && !callDialog.getSipToUser().contentEquals("0"))
                    domain = ConfigDomainTable.instance().getByNumber(callDialog.getSipToUser());
                if (domain == null) {
                    log.warn("CallBreakBridgeModel Error getting domain for the callId:" + callDialog.getCallId());
                    return new ResponseView(500, "CallBreakBridgeModel error getting the domain for the callid", callid);
                }
                // For a type 1 domain, the view returned by forwardRequestToPop for the shared
                // region is returned as is, and nothing is sent to FreeSWITCH here. Other types
                // fall through to the local commands.
                if (domain.getType() == 1)
                    return FEManager.instance().forwardRequestToPop(HttpMethod.PUT, domain.getDomainId(), toCallDialog.getRegion(), callid, null);
            }
        }

        // The event id is set before the bridged check, so even an unbridged call gets
        // current_eventid.
        String cmd = "uuid_setvar_multi " + callDialog.getUuid() + " current_eventid=" + eventId;
        String ret = fsm.runFSThread(cmd, callDialog.getIpv4(), null, false);
        // A bridged value of 0 ends here with 200, whatever the setvar reply was.
        if (callDialog.getBridged() == 0) {
            return new ResponseView(200, "Call not bridged", "OK");
        }
        // Without a bridge uuid nothing is unbridged, yet the method still returns 200 if the
        // setvar reply had no -ERR.
        if (callDialog.getBridgeUuid() != null)

            fsm.unbridge(callDialog);



        // ret holds the setvar reply; the unbridge result is not checked.
        if (StringUtils.isNotBlank(ret) && ret.contains("-ERR"))
            return new ResponseView(500, "BreakBridge request failed", "Error response from FS");

        log.debug("CallBreakBridgeModel returning 200OK");
        return new ResponseView(200, "Sent ESL request", "ESL request sent");
    }
}
