/*
 * Starts recording a conference's inbound channel by sending two ESL command lines to the media
 * server at _confIpv4. getView first rejects non-digit timing values and file names with spaces or
 * ';', and stores any vccRecordInfo for the conference. It then builds a uuid_setvar_multi line of
 * channel variables and a uuid_record start line, and dispatches both together through FSManager.
 * The variables are silence timeouts, a playback delimiter and, only when the conference's region
 * matches the local one, a RECORD_COMMENT query string. commandLines is per instance and only
 * grows, so each instance serves a single getView call.
 */
package com.syratec.voiceAPIService.model.conference;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.StateConferenceTable;
import com.syratec.voiceAPIService.manager.ConfManager;
import com.syratec.voiceAPIService.manager.FEEnvManager;
import com.syratec.voiceAPIService.manager.FSManager;
import com.syratec.voiceAPIService.view.ExceptionView;
import com.syratec.voiceAPIService.view.ResponseView;
import com.syratec.voiceAPIService.view.ViewInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConferenceRecordModel {

    static Logger log = LoggerFactory.getLogger(ConferenceRecordModel.class);

    /**
     * Each model instance creates its own FSManager, which dispatches the ESL commands built here.
     */
    FSManager fsm = new FSManager();

    private String confId;
    private String eventId;

    /**
     * getView appends lines here and sends the whole list, so reusing an instance would resend the
     * lines from earlier calls.
     */
    List<String> commandLines = new ArrayList<>();

    /**
     * confId is only echoed back in 400 responses; eventId is embedded in the recording path and
     * in RECORD_COMMENT.
     */
    public ConferenceRecordModel( String confId , String eventId ){
        this.confId = confId;
        this.eventId = eventId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getConfId() {
        return confId;
    }

    public void setEventId(String eventId) {this.eventId = eventId;}

    public String getEventId() {return eventId;}

    public ViewInterface getView(Map<String,String> data) throws ExceptionView, UnsupportedEncodingException {

        String confUid = data.get("_confUid");
        String confIpv4 = data.get("_confIpv4");
        String confInbUid = data.get("_confInbUid");
        // _confRegion must be present, because it is dereferenced without a null check in the
        // region comparison below.
        String confRegion =  data.get("_confRegion");
        log.debug("ConferenceRecordModel conference uid :" + confUid + ", ipv4:" + confIpv4);

        // Absent or empty values pass; only non-empty values with a non-digit are refused, so "-5"
        // or "1.5" give a 400 while "3000" passes.
        for (String numericParam : new String[] {"recMaxSilence", "recMaxInitialSilence", "recMaxTime"}) {
            String value = data.get(numericParam);
            if (!StringUtils.isEmpty(value) && !StringUtils.isNumeric(value)) {
                log.warn("invalid " + numericParam + " in call record api");
                return new ResponseView( 400 , "Invalid " + numericParam + " in conference record api" , confId );
            }
        }
        // The file name is placed unquoted into ESL command lines, where a space would split
        // arguments and ';' separates variables in uuid_setvar_multi.
        if (StringUtils.containsWhitespace(data.get("file")) || StringUtils.containsAny(data.get("file"), ';')) {
            log.warn("invalid file in call record api");
            return new ResponseView( 400 , "Invalid file in conference record api" , confId );
        }

        if (!StringUtils.isEmpty(data.get("vccRecordInfo"))) {
            log.debug("vccRecordInfo in call record api:" + data.get("vccRecordInfo"));
            // This is stored before any command is sent, keyed by the conference uid.
            StateConferenceTable.getInstance().updateVccRecordInfo(data.get("_confUid"), data.get("vccRecordInfo"));
        }

        /* support updating RECORD_INITIAL_TIMEOUT_MS and RECORD_FINAL_TIMEOUT_MS */
        String channelVariables = " ";
        // For file "rec/a.wav" and eventId "e1" this gives
        // "rec/a.wav|event_id=e1|backend_api=record", used both as the uuid_record target and
        // inside RECORD_COMMENT.
        String filePath = data.get("file") + "|event_id=" + eventId + "|backend_api=record";

        // Missing timeouts default to 0. With recMaxSilence "3000" and no initial value the string
        // becomes "
        // RECORD_FINAL_TIMEOUT_MS=3000;RECORD_INITIAL_TIMEOUT_MS=0;playback_delimiter=|". The
        // leading space separates it from the uid.
        if( !StringUtils.isEmpty(data.get("recMaxSilence"))){
            log.debug("recMaxSilence in call record api:" + data.get("recMaxSilence"));
            channelVariables += "RECORD_FINAL_TIMEOUT_MS=" + data.get("recMaxSilence");
        }
        else{
            channelVariables += "RECORD_FINAL_TIMEOUT_MS=0";
        }
        if (!StringUtils.isEmpty(data.get("recMaxInitialSilence"))){
            log.debug("recMaxInitialSilence in call record api:" + data.get("recMaxInitialSilence"));
            channelVariables+=";RECORD_INITIAL_TIMEOUT_MS=" + data.get("recMaxInitialSilence");
        }
        else{
            channelVariables+=";RECORD_INITIAL_TIMEOUT_MS=0";
        }
        // add separator for playback with slient play back
        channelVariables+=";playback_delimiter=|";

        // When the regions differ, no RECORD_COMMENT is set and the setvar line carries only the
        // timeouts and the delimiter.
        if (confRegion.contentEquals(ConfManager.instance().getRegion())) {
            String vccUrl = data.get("vccUrl");
            // fall back to the domain's vccUrl when the request has none
            ConfigDomain domain = ConfigDomainTable.instance().getByConferenceUid(data.get("_confUid"));
            if (StringUtils.isEmpty(vccUrl)) {
                // vccUrl must end up non-null here, because URLEncoder.encode throws on null.
                vccUrl = FEEnvManager.instance().getVccUrl(domain);
            }

            // vccUrl and filePath are URL-encoded so that their '|', '&' and '=' cannot break the
            // key=value pairs of this query string.
            String recordComment = String.format("uuid=%s&conf_id=%s&event_id=%s&vcc_url=%s&name=RECORD_DONE&playfile=%s",confInbUid, data.get("_confUid"),eventId, URLEncoder.encode(vccUrl, "UTF-8"), URLEncoder.encode(filePath, "UTF-8"));

            // The domain looked up above must exist, since getDomainUid is called on it without a
            // check.
            boolean lengthControlFeatureEnabled =
                    ConfigFeatureTable.getInstance().isFeatureEnabled(domain.getDomainUid(), "RECORDING_LENGTH_CONTROL");

            if ( lengthControlFeatureEnabled ) {

                // Record start timestamp for the recording length check
                log.debug("Feature RECORDING_LENGTH_CONTROL_FEATURE is enabled, setting recordStartEpochTime for confId: "
                        + confInbUid);
                // The start time is taken in epoch milliseconds before the record command is
                // dispatched.
                String recordStartEpochTime = String.valueOf(Instant.now().toEpochMilli());
                recordComment += String.format("&recordStartEpochTime=%s", recordStartEpochTime);

                // Add minimum duration before enabling length control feature
                recordComment +=
                        String.format("&recordMinDurForLengthControl=%s", ConfManager.instance().getFsRecordMinDurForLengthControl());
            }

            // Any non-empty value, including "false", turns on RECORD_IN_G711=true; only an absent
            // or empty value gives false.
            if( StringUtils.isNotEmpty(data.get("recordInG711"))) {
                log.debug("recordInG711 in call record api:" + data.get("recordInG711"));
                recordComment += "&RECORD_IN_G711=true";
            }
            else{
                recordComment += "&RECORD_IN_G711=false";
            }

            channelVariables+=";RECORD_COMMENT=" + recordComment;
        }
        // The setvar line is queued before the record line, so the variables are on the channel
        // before uuid_record starts.
        commandLines.add("uuid_setvar_multi " + confInbUid + channelVariables);
        String cmd = "uuid_record "+ confInbUid + " start "+ filePath;

        // recMaxTime was already checked to be digits only, and it becomes a trailing argument of
        // uuid_record.
        if (!StringUtils.isEmpty(data.get("recMaxTime"))) {
            cmd+=" "+data.get("recMaxTime");
            log.debug("recMaxTime in call record api:" + data.get("recMaxTime"));
        }
        commandLines.add(cmd);
        fsm.runFSThreadMultiLine(commandLines,confIpv4,null);
        log.debug("ConferenceRecordModel returning 200OK");
        // The 200 response only reports that the lines were handed to FSManager, not the outcome
        // of the commands.
        return new ResponseView( 200 , "Sent ESL request" , "ESL request sent" );
    }
}
