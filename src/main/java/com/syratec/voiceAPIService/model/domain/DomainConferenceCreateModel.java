/*
 * Creates a conference for a domain. getView checks the ids, picks and validates a conference
 * name, and adds a conference state row. In data-center type 1, when data carries a
 * comma-separated list of call ids, it groups their dialogs by region and core IP; if the chosen
 * region is not the local one, it forwards the request to that region's pop and returns on
 * success. Otherwise it records the local region, settles on a core IP, and sends an originate
 * command carrying the domain's VCC URL and enabled features through FSManager.runFSThread.
 */
package com.syratec.voiceAPIService.model.domain;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFarm;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.ConfigPop;
import com.syratec.voiceAPIService.db.tables.ConfigPopTable;
import com.syratec.voiceAPIService.db.tables.StateConferenceTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.db.tables.StateDialogTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FEManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class DomainConferenceCreateModel {
   static Logger log = LoggerFactory.getLogger(DomainConferenceCreateModel.class);
   private String eventId;
   private String domainId;

   FSManager fsm = new FSManager();

   /**
    * Leaves domainId and eventId null, so getView reports 404 unless the setters are called first.
    */
   public DomainConferenceCreateModel() {
   }

   public DomainConferenceCreateModel(String domainId, String eventId) {
      this.domainId = domainId;
      this.eventId = eventId;
   }

   public void setDomainId(String domainId) {
      this.domainId = domainId;
   }

   public String getDomainId() {
      return this.domainId;
   }

   public void setEventId(String eventId) {
      this.eventId = eventId;
   }

   public String getEventId() {
      return this.eventId;
   }

   /**
    * Supplies the unique suffix of default conference names. For example, domain d1 gives conf_d1_
    * followed by a 36-character hyphenated UUID, which hasSeparator accepts.
    */
   public static String randomString() {
      return UUID.randomUUID().toString();
   }

   public ViewInterface getView(Map<String, String> data) throws ExceptionView {
      ExceptionManager exception = ExceptionManager.instance();
      // Reported through ExceptionManager.thrw, as are the database and dialog errors further
      // down.
      if (this.domainId == null) {
         exception.thrw(404L, "Cannot find the domain id in domain create conference api");
      }

      if (this.eventId == null) {
         exception.thrw(404L, "Cannot find the event id in domain create conference api");
      }

      String coreIp = null;
      String confRegion = ConfManager.instance().getRegion();
      String confName = "conf_" + this.domainId + "_" + randomString();
      // A non-empty confName from the caller replaces the generated name; an empty string keeps
      // the generated one.
      if (data != null && data.get("confName") != null && !data.get("confName").isEmpty()) {
         confName = data.get("confName");
      }

      // confName goes inside the {var=value,...} block of the originate command and also appears
      // as a space-separated argument, so commas, braces or whitespace would break that command.
      if (hasSeparator(confName)) {
         return new ResponseView(400, "Invalid confName", "confName must not contain whitespace, control characters, ',', '{' or '}'");
      }

      ConfigFarm farm = ConfigFarmTable.instance().getByDomainUid(this.domainId);
      // The row is added before any region is known. It is later filled in by updateRegionAndIpv4
      // after a successful forward, or by updateRegion otherwise.
      DBResultModel result = StateConferenceTable.getInstance().add(this.domainId, confName, null, null);
      if (result.getErrorCode() != 0L) {
         log.warn("Error adding conference into DB:" + confName);
         exception.thrw(1000001L, result.getErrorString());
      }

      // Region routing applies only when the data-center type is 1 and list names at least one
      // call id.
      if (ConfManager.instance().getDataCenterType() == 1 && data != null && data.get("list") != null && !data.get("list").isEmpty()) {
         String[] array = data.get("list").split(",");
         ArrayList<String> regions = new ArrayList<>();
         Map<String, ArrayList<String>> cores = new HashMap<>();

         // Group the dialogs' core IPs by region to pick where the conference runs
         for (String callid : array) {
            log.debug("DomainConferenceCreateModel list callid:" + callid);
            StateDialog callDialog = StateDialogTable.getInstance().getRowByCallid(callid);
            // Dialogs with no row, no uuid or no ipv4 are skipped, so they add neither a region
            // nor a core.
            if (callDialog == null || callDialog.getUuid() == null || callDialog.getUuid().isEmpty() || callDialog.getIpv4() == null) {
               log.debug("DomainConferenceCreateMode Error getting the dialog details for the callid:" + callid);
               continue;
            }

            String region = callDialog.getRegion();
            String ipv4 = callDialog.getIpv4();
            regions.add(region);
            ArrayList<String> regionCores = cores.get(region);
            if (regionCores == null) {
               regionCores = new ArrayList<>();
               cores.put(region, regionCores);
            }

            // An empty ipv4 still counts toward its region but adds no core, so a region's core
            // list can be empty.
            if (ipv4 != null && !ipv4.isEmpty()) {
               regionCores.add(ipv4);
            }
         }

         // Reached when every call id was skipped and there is no region to choose from.
         if (regions.size() <= 0) {
            log.warn("Error getting the dialog detail from DB:" + confName);
            exception.thrw(1000001L, "Error getting the list dialogs from the DB");
         }

         confRegion = FEManager.instance().getMaxOccurances(regions);
         coreIp = FEManager.instance().getMaxOccurances(cores.get(confRegion));
         // Forwarding happens only when the chosen region differs from this service's own region
         // and the farm has a pop there.
         if (!confRegion.contentEquals(ConfManager.instance().getRegion())) {
            ConfigPop pop = ConfigPopTable.instance().getByRegion(farm.getFarmId(), confRegion);
            if (pop != null) {
               // These puts change the caller's map. coreIp falls back to the pop's core VIP when
               // no dialog core was found.
               data.put("confName", confName);
               data.put("coreIp", coreIp != null ? coreIp : pop.getCoreVip());
               ResponseView view = FEManager.instance().forwardRequestToPop(HttpMethod.PUT, pop.getFeVip(), confRegion, confName, data);
               // On a non-200 reply the code falls through to local creation, and the coreIp just
               // put into data then takes precedence below.
               if (view.getHttpResponseCode() == 200) {
                  view.setResponseMessage("conferenceId:" + confName);
                  StateConferenceTable.getInstance().updateRegionAndIpv4(confName, confRegion, coreIp);
                  return view;
               }
            }
         }
      }

      StateConferenceTable.getInstance().updateRegion(confName, ConfManager.instance().getRegion());
      // Core IP precedence is a non-empty coreIp in data first, then the one chosen from the
      // dialogs, then the farm's core IP from FEEnvManager.
      if (data != null && data.get("coreIp") != null && !data.get("coreIp").isEmpty()) {
         coreIp = data.get("coreIp");
      } else if (coreIp == null) {
         coreIp = FEEnvManager.instance().getCoreIp(farm);
      }

      if (StringUtils.isEmpty(coreIp)) {
         // The 500 carries the domain id as its message.
         return new ResponseView(500, "Error getting the core ip for the domainId", this.domainId);
      } else {
         ConfigDomain domain = ConfigDomainTable.instance().get(this.domainId);
         String vccUrl = FEEnvManager.instance().getVccUrl(domain);
         boolean noComfortNoise = false;
         ArrayList<String> enabledFeatures = ConfigFeatureTable.getInstance().getEnabledFeatures(domain.getDomainUid());
         // FLUSH_CHANNEL_JB_ON_DTX is passed to buildFeatureCommand as a masked feature, alongside
         // the enabled list.
         ArrayList<String> maskedFeatures = new ArrayList<>(Arrays.asList("FLUSH_CHANNEL_JB_ON_DTX"));
         if (StringUtils.isNotBlank(this.getDomainId())) {
            noComfortNoise = enabledFeatures.contains("NO_COMFORTNOISE_ON_CONFERENCE");
         }

         String profile = "";
         // With NO_NOISE_GATE_ON_CONFERENCE enabled, the conference argument becomes
         // confName@no-noise-gate.
         if (StringUtils.isNotBlank(this.getDomainId()) && enabledFeatures.contains("NO_NOISE_GATE_ON_CONFERENCE")) {
            profile = "@no-noise-gate";
         }

         String jitterBuf_msec = "jitterbuffer_msec=120:200:20";
         // Without JB_ON_CONFERENCE the variable is still sent, but with an empty value.
         if (!enabledFeatures.contains("JB_ON_CONFERENCE")) {
            jitterBuf_msec = "jitterbuffer_msec=";
         }

         // For confName conf_d1_x without NO_NOISE_GATE_ON_CONFERENCE, the command ends in
         // }loopback/CONFLOOP-conf_d1_x conference:conf_d1_x++flags{endconf} inline. conf_id,
         // event_id, vcc_url, domain_uid and, when enabled, no_comfort_noise=true are set in the
         // brace block before it.
         String originate_str = "originate {origination_caller_id_name='PBX',origination_caller_id_number='PBX',dtmf_seq=0," + (noComfortNoise ? "no_comfort_noise=true," : "") + "conf_id=" + confName + ",backend_api=" + "createConference" + ",event_id=" + this.eventId + ",vcc_url=" + vccUrl + ",domain_uid=" + domain.getDomainUid() + "," + jitterBuf_msec + FEManager.instance().buildFeatureCommand(enabledFeatures, maskedFeatures) + "}loopback/CONFLOOP-" + confName + " conference:" + confName + profile + "++flags{endconf} inline";
         log.debug("user connect originate request: [" + originate_str + "] ");
         this.fsm.runFSThread(originate_str, coreIp, null, false);
         log.debug("DomainConferenceCreatetModel returning 200OK");
         return new ResponseView(200, "Sent Originate request", "conferenceId:" + confName);
      }
   }

   /**
    * Stricter than the conference models' checks: besides whitespace and ISO control characters,
    * it rejects ',', '{' and '}'. Null and empty give false.
    */
   private static boolean hasSeparator(String value) {
      if (value == null) {
         return false;
      }
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (Character.isWhitespace(c) || Character.isISOControl(c) || c == ',' || c == '{' || c == '}') {
            return true;
         }
      }
      return false;
   }
}
