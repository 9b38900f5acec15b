/*
 * Handles event callbacks on a single PUT path, choosing what to do from the body's "name" field.
 * CHANNEL_HANGUP clears state dialog rows tied to the channel uuid, replaces status and cause with
 * a result string derived from the SIP code, and forwards the map to vccUrl plus restUrl.
 * CHANNEL_UNBRIDGE removes bridge links for the uuid. Every event, including unknown ones, gets a
 * 200 reply. Of the path variables, only callId and eventId are read, and only for the log tag.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigSipProviderErrorCodesTable;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EventsController extends BaseController {
    private static final Logger logger = LoggerFactory.getLogger(EventsController.class);
    private static final String EVENT_PREFIX = "/event";


    /**
     * Lookup order: a negative code returns "UNKNOWN_ERROR" without any lookup. Otherwise the code
     * is looked up in ConfigSipProviderErrorCodesTable, then in FEEnvManager, then falls back to
     * "UNKNOWN_ERROR". A code of 0 goes through both lookups.
     */
    private String mapSipCodeToVccCode(int sipCode) {
        logger.debug("SIP CODE to look in the DB:" + sipCode);
        if (sipCode < 0) return "UNKNOWN_ERROR";
        String resultStr = ConfigSipProviderErrorCodesTable.instance().getResultString(sipCode);
        if (resultStr == null) resultStr = FEEnvManager.instance().getResultString(sipCode);
        return (resultStr==null) ? "UNKNOWN_ERROR" : resultStr;
    }

    @RequestMapping(
            value = EVENT_PREFIX
                    + "/{eventId}/user/{userId}/call/{callId:.+}/conference/{confId}/{api}/name/{name}/status/{status}",
            method = RequestMethod.PUT)
    @ResponseBody
    public String eventhandler(@PathVariable("eventId") String eventId, @PathVariable("userId") String userId,
            @PathVariable("callId") String callId, @PathVariable("confId") String confId,
            @PathVariable("api") String api,
            @PathVariable("name") String name, @PathVariable("status") String status,
            @RequestBody(required = false) Map<String, Object> map) throws Exception {
        MDC.put("tid", "|callId:" + callId + "|eventId:" + eventId);
        // A missing body becomes an empty map, so the get calls below cannot fail on null and the
        // request just returns 200.
        if (map == null) map = new HashMap<>();
        logger.info("Event [name:" + map.get("name") + "][uuid: [" + map.get("uuid") + "][ipv4:" + map.get("ipv4"));
        if (map.get("name") != null && map.get("name").toString().equalsIgnoreCase("CHANNEL_HANGUP")) {
            if (map.get("uuid")!=null && !map.get("uuid").toString().isEmpty()) {
                // When domain_uid is absent, "0" is used for the feature lookup.
                String domainUid = map.get("domain_uid") == null ? "0" : map.get("domain_uid").toString();
                // The feature chooses which linked rows are removed. In both branches the uuid's
                // own row is deleted afterwards.
                if (ConfigFeatureTable.getInstance().isFeatureEnabled(domainUid, "OPTIMIZE_CHANNEL_UPDATES"))
                    StateDialogTable.getInstance().deleteLinkedHaUuid(map.get("uuid").toString());
                else StateDialogTable.getInstance().deleteLinkedUuids(map.get("uuid").toString());
                logger.debug("CHANNEL_HANGUP event processed for the POP uuid:" + map.get("uuid") + " clearing the stateDialog table");
                StateDialogTable.getInstance().delete(map.get("uuid").toString());
            }
            // code stays 0 when sip_code is missing or blank. A value that is not numeric makes
            // parseInt throw, and that exception leaves the handler.
            int code = 0;
            if (map.get("sip_code") != null && StringUtils.isNotBlank(map.get("sip_code").toString()))
                code = Integer.parseInt(map.get("sip_code").toString());
            // Example: no sip_code and cause "BUSY" sets status to "BUSY". A sip_code of "486"
            // sets status to mapSipCodeToVccCode(486). In both cases cause is then overwritten
            // with status.
            if (code == 0 && map.get("cause") != null && !map.get("cause").toString().isEmpty())
                map.put("status", map.get("cause"));
            else map.put("status", mapSipCodeToVccCode(code));
            map.put("cause", map.get("status"));

            // The map is forwarded only when vccUrl is present and not "0" and restUrl is present.
            // The URL is plain concatenation, and the reply is ignored.
            if (map.get("vccUrl") != null && !map.get("vccUrl").equals("0") && map.get("restUrl") != null) {
                String url = map.get("vccUrl").toString() + map.get("restUrl").toString();
                FEManager.instance().sendRequest(HttpMethod.PUT, url, map);
            }
        }
        // This check runs separately from the hangup branch above.
        if (map.get("name") != null && map.get("name").toString().equalsIgnoreCase("CHANNEL_UNBRIDGE") &&
                map.get("uuid")!=null && !map.get("uuid").toString().isEmpty()){
            // When bridge_uuid is given, the pair link is removed first. The single-argument
            // delete runs for every CHANNEL_UNBRIDGE that has a uuid.
            if(map.get("bridge_uuid") !=null && !map.get("bridge_uuid").toString().isEmpty()){
                StateDialogTable.getInstance().deleteBridgeUuid(map.get("uuid").toString(),map.get("bridge_uuid").toString());
            }
            StateDialogTable.getInstance().deleteBridgeUuid(map.get("uuid").toString());
        }
        ResponseView resp = new ResponseView(200, "OK", "Event processed");
        return FEManager.instance().parseJson(resp);
    }
}
