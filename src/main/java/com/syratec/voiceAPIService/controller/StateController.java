/*
 * Records SIP call dialogs, user registrations and conference inbound call ids in state tables,
 * driven by HTTP GET requests. Each handler copies its request parameters into the model map,
 * fills in defaults such as the region, and passes the values to a table singleton
 * (StateDialogTable, StateRegistrationTable, StateConferenceTable). It then turns the returned
 * DBResultModel into a JSON ResponseView through FEManager.parseJson. An error code of 0 becomes
 * 200/SUCCESS and any other code becomes 500/ERROR. Before logging, the dialog and conference
 * handlers put a "tid" key into the SLF4J MDC so this thread's log lines carry the call id or
 * uuid.
 */
package com.syratec.voiceAPIService.controller;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigStation;
import com.syratec.voiceAPIService.db.tables.ConfigStationTable;
import com.syratec.voiceAPIService.db.tables.StateConferenceTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.db.tables.StateRegistrationTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.view.ResponseView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StateController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(StateController.class);

    /**
     * The params list only lets this mapping match when every listed name is present in the query,
     * even those declared required=false. hostname and region are absent from that list, so only
     * they may be left out entirely. Spring uses a defaultValue when the parameter is missing or
     * empty. For example, state= with no value is stored as "early".
     */
    @RequestMapping(value="/add_sip_early_dialog", method = {RequestMethod.GET}, params = {"ipv4", "call_id", "uuid", "state", "domain_uid","user_uid","direction", "sip_to_user"})
    @ResponseBody
    public String addEarlyStateDialog(@RequestParam(value="ipv4") String ipv4,
                                      @RequestParam(value="call_id") String call_id,
                                      @RequestParam(value="uuid") String uuid,
                                      @RequestParam(value="hostname", required=false, defaultValue="") String hostname,
                                      @RequestParam(value="state", required=false, defaultValue="early") String state,
                                      @RequestParam(value="domain_uid", required=false, defaultValue="") String domain_uid,
                                      @RequestParam(value="user_uid", required=false, defaultValue="") String user_uid,
                                      @RequestParam(value="direction", required=false, defaultValue="") String direction,
                                      @RequestParam(value="sip_to_user", required=false, defaultValue="") String sip_to_user,
                                      @RequestParam(value="region", required=false, defaultValue="") String region,
                                      Map<String, String> data,
                                      HttpServletRequest request) throws Exception {
        // Tags every later log line on this request thread with the SIP call id, e.g.
        // "|callId:abc123".
        MDC.put("tid", "|callId:"+call_id);
        // The destination user is normalised through FEManager.convertPlus before it is stored, so
        // the dialog row holds the converted form and not the raw query value.
        sip_to_user = FEManager.instance().convertPlus(sip_to_user);
        data.put("ipv4",ipv4);
        data.put("hostname", hostname.trim());
        data.put("call_id",call_id);
        data.put("uuid",uuid);
        data.put("state",state);
        data.put("domain_uid",domain_uid);
        data.put("user_uid",user_uid);
        data.put("direction",direction);
        data.put("sip_to_user",sip_to_user);
        // An empty region falls back to this service's configured region from ConfManager. For
        // example, region= gives ConfManager.instance().getRegion(), while region=west is stored
        // as given.
        if (region == null || (region != null && region.isEmpty()))
        {
            data.put("region",ConfManager.instance().getRegion());
        }
        else {
            data.put("region",region);
        }
        // On this branch the handler returns the literal text "StateResultView" as the body, not
        // JSON, because @ResponseBody writes the returned String as is.
        if (data.get("call_id")==null||data.get("uuid")==null||data.get("ipv4")==null) {
            logger.warn("voiceAPIService StateDialogAddModel invalid params");
            data.put("result", "-1");
            return "StateResultView";
        } else {
            logger.debug("addEarlyStateDialog call_id:"+data.get("call_id")+", ipv4:"+data.get("ipv4")+", hostname:"+data.get("hostname")+", uuid:"+data.get("uuid"));
            // The values are read back from the map and passed to addEarly in a fixed positional
            // order. A new column has to be inserted at the same position in both places.
            DBResultModel ret = StateDialogTable.getInstance().addEarly(data.get("ipv4"), data.get("hostname"), data.get("call_id"), data.get("uuid"), data.get("state"), data.get("domain_uid"), data.get("user_uid"), data.get("direction"), data.get("sip_to_user"), data.get("region"));
            // Only error code 0 counts as success. The 200 or 500 is carried inside the JSON body
            // built from ResponseView.
            if (ret.getErrorCode() == 0L) {
                logger.debug("voiceAPIService StateDialogAddModel returning 200OK");
                return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
            } else {
                logger.warn("voiceAPIService StateDialogAddModel returning error");
                return FEManager.instance().parseJson(new ResponseView(500, "ERROR", "ERROR"));
            }
        }
    }


    /**
     * Only the parameters bound below are declared as arguments. hostname, the SIP tags,
     * five9_number_in_iwr and domain_uid are read straight from the request further down, so they
     * can be blank without changing how the request is bound.
     */
    @RequestMapping(value="/update_sip_dialog", method = {RequestMethod.GET}, params = {"ipv4", "call_id", "uuid", "sip_to_user", "sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag", "contact_user", "contact_host", "state", "direction", "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info", "rcd", "call_info_state"})
    @ResponseBody
    public String updateStateDialog(@RequestParam(value="ipv4") String ipv4,
                                    @RequestParam(value="call_id") String call_id,
                                    @RequestParam(value="uuid") String uuid,
                                    @RequestParam(value="sip_to_user", required=false, defaultValue="") String sip_to_user,
                                    @RequestParam(value="sip_from_user", required=false, defaultValue="") String sip_from_user,
                                    @RequestParam(value="contact_user", required=false, defaultValue="") String contact_user,
                                    @RequestParam(value="contact_host", required=false, defaultValue="") String contact_host,
                                    @RequestParam(value="state", required=false, defaultValue="") String state,
                                    @RequestParam(value="direction", required=false, defaultValue="") String direction,
                                    @RequestParam(value="contact", required=false, defaultValue="") String contact,
                                    @RequestParam(value="region", required=false, defaultValue="") String region,
                                    Map<String, String> data,
                                    HttpServletRequest request) throws Exception {
        MDC.put("tid", "|callId:"+call_id);
        // From, to and contact users are all normalised the same way as in the add handlers, so
        // rows written by add and by update hold comparable user values.
        sip_to_user = FEManager.instance().convertPlus(sip_to_user);
        sip_from_user = FEManager.instance().convertPlus(sip_from_user);
        contact_user = FEManager.instance().convertPlus(contact_user);
        data.put("ipv4",ipv4);
        data.put("call_id",call_id);
        data.put("uuid",uuid);
        data.put("sip_to_user",sip_to_user);
        data.put("sip_from_user",sip_from_user);
        data.put("contact_user",contact_user);
        data.put("contact_host",contact_host);
        data.put("state",state);
        data.put("direction",direction);
        data.put("contact",contact);
        // trimToEmpty turns a missing hostname into "" rather than null, and strips surrounding
        // spaces from a present one.
        data.put("hostname", StringUtils.trimToEmpty(request.getParameter("hostname")));
        if (region == null || (region != null && region.isEmpty()))
        {
            data.put("region",ConfManager.instance().getRegion());
        }
        else {
            data.put("region",region);
        }
        if (data.get("contact")==null||data.get("state")==null||data.get("direction")==null) {
            logger.warn("voiceAPIService StateDialogAddModel invalid params");
            data.put("result", "-1");
            return "StateResultView";
        } else {
            logger.debug("updateStateDialog username:"+data.get("sip_to_user")+", contact:"+data.get("contact")+", uuid:"+data.get("uuid"));
            DBResultModel ret = null;
            // A blank tag, meaning null, empty or whitespace only, becomes null; anything else is
            // trimmed. A null tag is then what updateByCallId receives on the transfer path.
            String sip_to_tag = StringUtils.isBlank(request.getParameter("sip_to_tag")) ? null : request.getParameter("sip_to_tag").trim();
            String sip_from_tag = StringUtils.isBlank(request.getParameter("sip_from_tag")) ? null : request.getParameter("sip_from_tag").trim();
            String fiveNumberInIWR = StringUtils.isBlank(request.getParameter("five9_number_in_iwr")) ? null : request.getParameter("five9_number_in_iwr").trim();
            String domainUid = StringUtils.isBlank(request.getParameter("domain_uid")) ? null : request.getParameter("domain_uid").trim();
            // Each value is run through Jsoup.clean with the basic whitelist before it reaches the
            // log, so markup outside that whitelist is removed. An empty value is logged as "".
            logger.debug("voiceAPIService updateSIPDialog sip_to_tag={}, sip_from_tag={}, five9_number_in_iwr={}", StringUtils.isEmpty(sip_to_tag) ? "" : Jsoup.clean(sip_to_tag, Whitelist.basic()),StringUtils.isEmpty(sip_from_tag) ? "" : Jsoup.clean(sip_from_tag, Whitelist.basic()),StringUtils.isEmpty(fiveNumberInIWR) ? "" : Jsoup.clean(fiveNumberInIWR, Whitelist.basic()), StringUtils.isEmpty(domainUid) ? "" : Jsoup.clean(domainUid, Whitelist.basic()));
            // Since && binds tighter than ||, the transfer path is taken when five9_number_in_iwr
            // is exactly "true" (case sensitive, so "TRUE" does not match). It is also taken when
            // the trimmed sip_to_user is "xfer_inbound" or "xfer_outbound". Any other combination
            // goes to the general update.
            if (StringUtils.equals("true", fiveNumberInIWR) || sip_to_user != null && (sip_to_user.trim().contentEquals("xfer_inbound") || sip_to_user.trim().contentEquals("xfer_outbound"))) {
                // Looks up an existing dialog row by call id so that a row is inserted first only
                // when none exists. The tag update below then always has a row to act on.
                StateDialog dialog = StateDialogTable.getInstance().getByCallId(data.get("call_id"));
                // Direction is stored as "inbound" whatever the request sent, and domain_uid is
                // stored only on this path.
                if (dialog == null) {
                    // no dialog stored for this call yet, so create it as inbound
                    StateDialogTable.getInstance().add(ipv4, data.get("hostname") == null ? "" : data.get("hostname"), data.get("call_id"), uuid, data.get("sip_to_user").trim(), data.get("sip_from_user").trim(), data.get("contact_user").trim(), data.get("state"), "inbound", data.get("contact").trim(), data.get("region"), domainUid);
                }
                // On the transfer path only the uuid, ipv4 and the two tags are written, keyed by
                // the trimmed call id. State, direction and contact from this request are not
                // applied here.
                ret = StateDialogTable.getInstance().updateByCallId(ipv4, uuid, sip_to_tag, sip_from_tag, data.get("call_id").trim());
            } else {
                // The general path updates the dialog with all bound fields. contact_host is read
                // with getOrDefault, so a missing key would be passed as "".
                ret = StateDialogTable.getInstance().update(data.get("ipv4"), data.get("call_id"), data.get("uuid"), data.get("sip_to_user"), data.get("sip_from_user"), data.get("contact_user"), data.get("state"), data.get("direction"), data.get("contact"),data.getOrDefault("contact_host",""));
            }
            // The result of whichever branch ran decides the response. ret is assigned on both
            // branches before this check.
            if (ret.getErrorCode() == 0l) {
                logger.debug("voiceAPIService StateDialogAddModel returning OK");
                return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
            } else {
                logger.warn("voiceAPIService StateDialogAddModel returning error");
                return FEManager.instance().parseJson(new ResponseView(500, "ERROR", "ERROR"));
            }
        }
    }


    /**
     * Links a call leg to its bridged leg and its ha leg by uuid. Unlike the other dialog
     * handlers, it has no region fallback.
     */
    @RequestMapping(value="/update_sip_dialog1", method = {RequestMethod.GET}, params = {"uuid","bridge_uuid","ha_uuid","region"})
    @ResponseBody
    public String updateStateDialog1(@RequestParam(value="uuid") String uuid,
                                     @RequestParam(value="bridge_uuid", required=false, defaultValue="") String bridge_uuid,
                                     @RequestParam(value="ha_uuid", required=false, defaultValue="") String ha_uuid,
                                     @RequestParam(value="region", required=false, defaultValue="") String region,
                                     Map<String, String> data,
                                     HttpServletRequest request) throws Exception {
        // The log tag uses the uuid here because this request carries no call id.
        MDC.put("tid", "|uuid:"+uuid);
        data.put("uuid",uuid);
        data.put("bridge_uuid",bridge_uuid);
        data.put("ha_uuid",ha_uuid);
        data.put("region",region);
        logger.debug("updateStateDialog1 uuid:"+data.get("uuid")+", bridge_uuid:"+data.get("bridge_uuid")+", ha_uuid:"+data.get("ha_uuid"));
        // Only uuid, bridge_uuid and ha_uuid reach the table. Empty bridge or ha values are passed
        // on as "".
        DBResultModel ret = StateDialogTable.getInstance().updateBridge(data.get("uuid"),data.get("bridge_uuid"),data.get("ha_uuid"));
        // A null result is treated as an error as well as a non-zero code, so either case answers
        // 500.
        if (ret==null||ret.getErrorCode()!=0l) {
            logger.warn("voiceAPIService updateStateDialog1 returning error");
            return FEManager.instance().parseJson(new ResponseView(500, "ERROR", "ERROR"));
        } else {
            logger.debug("voiceAPIService updateStateDialog1 returning OK");
            return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
        }
    }


    /**
     * Creates a full dialog row in one step. The params list requires the same parameter names as
     * /update_sip_dialog.
     */
    @RequestMapping(value="/add_sip_dialog", method = {RequestMethod.GET}, params = {"ipv4", "call_id", "uuid", "sip_to_user", "sip_to_host", "sip_to_tag", "sip_from_user", "sip_from_host", "sip_from_tag", "contact_user", "contact_host", "state", "direction", "profile_name", "hostname", "contact", "presence_id", "presence_data", "call_info", "rcd", "call_info_state"})
    @ResponseBody
    public String addStateDialog(@RequestParam(value="ipv4") String ipv4,
                                 @RequestParam(value="call_id") String call_id,
                                 @RequestParam(value="uuid") String uuid,
                                 @RequestParam(value="hostname", required=false, defaultValue="") String hostname,
                                 @RequestParam(value="sip_to_user", required=false, defaultValue="") String sip_to_user,
                                 @RequestParam(value="sip_from_user", required=false, defaultValue="") String sip_from_user,
                                 @RequestParam(value="contact_user", required=false, defaultValue="") String contact_user,
                                 @RequestParam(value="state", required=false, defaultValue="") String state,
                                 @RequestParam(value="direction", required=false, defaultValue="") String direction,
                                 @RequestParam(value="contact", required=false, defaultValue="") String contact,
                                 @RequestParam(value="region", required=false, defaultValue="") String region,
                                 @RequestParam(value="domain_uid", required=false, defaultValue="") String domain_uid,
                                 Map<String, String> data,
                                 HttpServletRequest request) throws Exception {
        MDC.put("tid", "|callId:"+call_id);
        sip_to_user = FEManager.instance().convertPlus(sip_to_user);
        sip_from_user = FEManager.instance().convertPlus(sip_from_user);
        contact_user = FEManager.instance().convertPlus(contact_user);
        data.put("ipv4",ipv4);
        // The hostname is trimmed before storage. It defaults to "" when empty, so trim never sees
        // null here.
        data.put("hostname", hostname.trim());
        data.put("call_id",call_id);
        data.put("uuid",uuid);
        data.put("sip_to_user",sip_to_user);
        data.put("sip_from_user",sip_from_user);
        data.put("contact_user",contact_user);
        data.put("state",state);
        data.put("direction",direction);
        data.put("contact",contact);
        // The same region fallback as in the early-dialog handler: an empty region becomes the
        // configured one.
        if (region == null || (region != null && region.isEmpty()))
        {
            data.put("region",ConfManager.instance().getRegion());
        }
        else {
            data.put("region",region);
        }
        data.put("contact",contact);
        data.put("domain_uid", domain_uid);
        if (data.get("contact")==null||data.get("state")==null||data.get("direction")==null) {
            logger.warn("voiceAPIService StateDialogAddModel invalid params");
            data.put("result", "-1");
            return "StateResultView";
        } else {
            logger.debug("voiceAPIService StateDialogAddModel callid:"+data.get("call_id")+", uuid:"+data.get("uuid"));
            // contact and region are trimmed at the point of insert, while the other values are
            // stored as the map holds them. region is never null here because of the fallback
            // above.
            DBResultModel response = StateDialogTable.getInstance().add(data.get("ipv4"), data.get("hostname"), data.get("call_id"), data.get("uuid"), data.get("sip_to_user"), data.get("sip_from_user"), data.get("contact_user"), data.get("state"), data.get("direction"), data.get("contact").trim(), data.get("region").trim(), data.get("domain_uid"));
            // Same mapping of result code to JSON status as in the other handlers: 0 gives
            // 200/SUCCESS and anything else gives 500/ERROR.
            if (response.getErrorCode() == 0l) {
                logger.debug("voiceAPIService StateDialogAddModel returning OK");
                return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
            } else {
                logger.warn("voiceAPIService StateDialogAddModel returning error");
                return FEManager.instance().parseJson(new ResponseView(500, "ERROR", "ERROR"));
            }
        }
    }


    /**
     * Shares the /modify_registration path with deleteStateRegistration. Spring prefers the
     * mapping whose params condition lists more names, so a request carrying this full list is
     * routed here. A request with only sip_user, sip_host, expires and contact goes to the delete
     * handler.
     */
    @RequestMapping(value="/modify_registration", method = {RequestMethod.GET}, params = {"call_id", "sip_user", "sip_host", "presence_hosts", "contact", "status", "rpid", "expires", "user_agent", "server_user", "server_host", "profile_name", "hostname", "network_ip", "network_port", "uac_ip", "uac_port", "sip_username", "sip_realm", "mwi_user", "mwi_host", "orig_server_host", "orig_hostname", "sub_host"})
    @ResponseBody
    public String addStateRegistration(@RequestParam(value="sip_user") String username,
                                       @RequestParam(value="contact") String contact,
                                       @RequestParam(value="expires") String expires,
                                       @RequestParam(value="network_ip", required=false, defaultValue="") String network_ip,
                                       @RequestParam(value="network_port", required=false, defaultValue="") String network_port,
                                       @RequestParam(value="uac_ip", required=false, defaultValue="") String uac_ip,
                                       @RequestParam(value="uac_port", required=false, defaultValue="") String uac_port,
			               Map<String, String> data,
                                       HttpServletRequest request) throws Exception {
        // The contact header is split on single spaces and only the last token is kept. For
        // example, "abc <sip:100@host>" stores "<sip:100@host>". An empty contact yields one empty
        // token, while a contact of only spaces yields no tokens, so indexing len-1 throws.
        String[] contacts = contact.split(" ");
        int len = contacts.length;
        // The registration stores the network address under the keys "ip" and "port", while the
        // uac address keeps its own names.
        data.put("username",username);
        data.put("contact",contacts[len-1]);
        data.put("expires",expires);
        data.put("ip",network_ip);
        data.put("port",network_port);
        data.put("uac_ip",uac_ip);
        data.put("uac_port",uac_port);
        logger.debug("addStateRegistration username:"+data.get("username")+", contact:"+data.get("contact")+", expires:"+data.get("expires"));
        if (data.get("contact")==null||data.get("username")==null) {
            logger.warn("voiceAPIService StateRegistrationAddModel invalid params");
            return FEManager.instance().parseJson(new ResponseView(500, "ERROR", "ERROR"));
        }
        else {
    	    // Rows for this username are deleted before the new registration is added, so a
    	    // re-registration replaces the earlier entry rather than adding beside it.
    	    StateRegistrationTable.getInstance().delete(data.get("username"));
    	    // The station for the username supplies the id stored with the registration. The
    	    // lookup result is dereferenced without a check, so it must exist for the request to
    	    // complete.
    	    ConfigStation station = ConfigStationTable.instance().getByUsername(data.get("username"));
    	    // The numeric station id is passed to the table as text.
    	    String stationId = String.valueOf(station.getStationId());
            DBResultModel ret = StateRegistrationTable.getInstance().add(stationId,data.get("username"),data.get("contact"),data.get("expires"),data.get("ip"),data.get("port"),data.get("uac_ip"),data.get("uac_port"));
            // Only the result of the add decides the status. The earlier delete's outcome is not
            // checked.
            if (ret.getErrorCode() == 0l) {
                logger.debug("voiceAPIService StateRegistrationAddModel returning OK");
                return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
            } else {
                logger.warn("voiceAPIService StateRegistrationAddModel returning error");
                return FEManager.instance().parseJson(new ResponseView(500, "ERROR", "ERROR"));
            }
        }
    }


    /**
     * Matches /modify_registration requests carrying just the four listed names, i.e. those
     * without the extra fields the add handler requires. The optional network and uac parameters
     * are bound but only logged through the map.
     */
    @RequestMapping(value="/modify_registration", method = {RequestMethod.GET}, params = {"sip_user", "sip_host", "expires", "contact"})
    @ResponseBody
    public String deleteStateRegistration(@RequestParam(value="sip_user") String username,
                                          @RequestParam(value="contact") String contact,
                                          @RequestParam(value="expires") String expires,
                                          @RequestParam(value="network_ip", required=false, defaultValue="") String network_ip,
                                          @RequestParam(value="network_port", required=false, defaultValue="") String network_port,
                                          @RequestParam(value="uac_ip", required=false, defaultValue="") String uac_ip,
                                          @RequestParam(value="uac_port", required=false, defaultValue="") String uac_port,
			                  Map<String, String> data,
                                          HttpServletRequest request) throws Exception {
        // The contact is reduced to its last space-separated token, exactly as in the add handler.
        String[] contacts = contact.split(" ");
        int len = contacts.length;
        data.put("username",username);
        data.put("contact",contacts[len-1]);
        data.put("expires",expires);
        data.put("ip",network_ip);
        data.put("port",network_port);
        data.put("uac_ip",uac_ip);
        data.put("uac_port",uac_port);
        logger.debug("deleteStateRegistration username:"+data.get("username")+", contact:"+data.get("contact")+", expires:"+data.get("expires"));
        if (data.get("contact")==null||data.get("username")==null) {
            logger.warn("voiceAPIService StateRegistrationDeleteModel invalid params");
            return FEManager.instance().parseJson(new ResponseView(500, "ERROR", "ERROR"));
        } else {
            // The delete is keyed by username alone, so contact and expires do not narrow which
            // rows are removed. The handler answers 200/SUCCESS without checking the delete's
            // result.
            StateRegistrationTable.getInstance().delete(data.get("username"));

                logger.debug("voiceAPIService StateRegistrationDeleteModel returning OK");
                return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
        }
    }

   
    /**
     * All eight listed parameters must be present for this mapping to match, but only name,
     * inboundUuid and ipv4 reach the table. uuid is used only for logging.
     */
    @RequestMapping(value="/update_conference", method = {RequestMethod.GET}, params = {"name","ipv4","uuid","conf_id","backend_api","event_id","vcc_url","inboundUuid"})
    @ResponseBody
    public String updateStateConference(@RequestParam(value="name") String name,
                                        @RequestParam(value="ipv4") String ipv4,
                                        @RequestParam(value="uuid") String uuid,
                                        @RequestParam(value="conf_id") String confId,
                                        @RequestParam(value="backend_api") String api,
                                        @RequestParam(value="event_id") String eventId,
                                        @RequestParam(value="vcc_url") String vccUrl,
                                        @RequestParam(value="inboundUuid") String inboundUuid,
                                        HttpServletRequest request) throws Exception {
        MDC.put("tid", "|uuid:"+uuid);
        // Stores the inbound call uuid on the conference row identified by name and ipv4.
        DBResultModel ret = StateConferenceTable.getInstance().updateInboundUuid(name, inboundUuid, ipv4);
        // A failed update is only logged at info level. The response below is 200/SUCCESS in both
        // cases, so the caller cannot tell the outcomes apart.
        if (ret.getErrorCode() == 0l) {
            logger.debug("Updated inboundUuid for conf "+name);
        } else {
            logger.info("failed to update StateConference for conf = "+name+" uuid = "+uuid);
        }
        return FEManager.instance().parseJson(new ResponseView(200, "SUCCESS", "SUCCESS"));
    }

}
