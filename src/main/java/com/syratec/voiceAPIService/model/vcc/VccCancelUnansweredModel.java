/*
 * Fetches the unanswered dialogs that match the vcc contact and hangs up those in this front end's
 * region through CallHangupModel, passing the body along. A hangup that throws is logged and
 * skipped, so the remaining calls are still tried.
 */
package com.syratec.voiceAPIService.model.vcc;

import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.model.call.CallHangupModel;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hangs up the unanswered calls of the domain whose vcc url contains the vcc contact. The body,
 * when given, carries the hangup cause.
 */
public class VccCancelUnansweredModel {
    private String vccContact;

    static Logger log = LoggerFactory.getLogger(VccCancelUnansweredModel.class);

    public VccCancelUnansweredModel(String vccContact) {
        this.vccContact = vccContact;
    }

    public ViewInterface getView(Map<String, String> data) throws Exception {
        // The contact is wrapped in '%' on both sides, so contact "abc" is passed as "%abc%".
        List<StateDialog> calls = StateDialogTable.getInstance().getUnansweredDialogs("%" + this.vccContact + "%");
        // Counts only hangups that returned without throwing; calls of other regions and failed
        // calls are left out.
        int count = 0;
        if (calls != null) {
            log.info("Number of unanswered calls to hangup for vcc " + this.vccContact + " is " + calls.size());
            for (StateDialog call : calls) {
                try {
                    // Calls of other regions are hung up by their own front end.
                    if (StringUtils.isNotEmpty(call.getRegion()) && call.getRegion().contentEquals(ConfManager.instance().getRegion())) {
                        new CallHangupModel(call.getCallId(), call.getEventId()).getView(data);
                        count++;
                    }
                } catch (Exception exp) {
                    log.info("Error in call hangup for " + call.getCallId());
                }
            }
        }
        // Status is always 200, even when the lookup returned null (count 0) or every hangup
        // failed.
        return new ResponseView(200, "Sent disconnect request for " + count + " unanswered calls", "ESL request sent");
    }
}
