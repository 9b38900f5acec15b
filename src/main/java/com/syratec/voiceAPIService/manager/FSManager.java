/*
 * Sends commands to FreeSWITCH media servers and builds the dialplan strings they run. Text API
 * commands go through an RPCThread, either inline or on a shared cached thread pool; there are
 * also raw XML-RPC posts and parallel HTTP calls bounded by a configured timeout. Channel helpers
 * use these to poll a channel's current application, park legs, simplify a refer and scan a
 * channel dump for a recording file. Inline dialplans for speech recognition, TTS and file
 * playback are assembled with two layers of argument escaping. Backup NAS paths are derived from
 * configured prefixes and sent, with feature-driven channel variables, as one command batch.
 */
package com.syratec.voiceAPIService.manager;

import com.syratec.voiceAPIService.common.Retry;
import com.syratec.voiceAPIService.db.tables.ConfigFeatureTable;
import com.syratec.voiceAPIService.db.tables.StateDialog;
import com.syratec.voiceAPIService.thread.HttpThread;
import com.syratec.voiceAPIService.thread.RPCThread;

import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FSManager {

    private static final Logger logger = LoggerFactory.getLogger(FSManager.class);

    /**
     * Static, so every FSManager instance shares one pool; the cached pool creates threads on
     * demand and reuses idle ones, which serves both fire-and-forget commands and the runHttp
     * batches.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Replaces the configured retry count in checkChannelStatus when its maxCount flag is true.
     */
    int MAX_FREESWITCH_RETRY = 50;
    /**
     * Timeout argument appended to every uuid_park_sync command built by syncPark.
     */
    int PARK_TIMEOUT = 2000;

    @PreDestroy
    public void FSManagerPreDestroy() {
    }


    /**
     * Wraps the single command in a one-element list, so single and multi-line commands share the
     * runCommands path.
     */
    public String runFSThread(String command, String dst, HashMap<String, Object> vars, boolean isThread, Retry retry) {

        logger.debug("command [" + command + "] destination [" + dst + "] is thread[" + isThread + "] retry [" + retry + "]");
        List<String> commandLines = new ArrayList<String>();
        commandLines.add(command);
        return runCommands(commandLines, dst, vars, isThread, retry);
    }

    public String runFSThread(String command, String dst, HashMap<String, Object> vars, boolean isThread) {
        return runFSThread(command, dst, vars, isThread, Retry.RETRY);
    }

    /**
     * With isThread the worker is queued on the pool and null comes back at once, so the caller
     * gets no command output; otherwise exec runs on the caller's thread and its result is
     * returned.
     */
    public String runCommands(List<String> commandLines, String dst, HashMap<String, Object> vars, boolean isThread, Retry retry) {
        RPCThread worker = new RPCThread(commandLines, dst, vars, retry);
        if (isThread) {
            executorService.execute(worker);
        } else {
            return worker.exec();
        }
        return null;

    }

    /**
     * Builds one HttpThread per URL, all sharing the same method, request entity and retry policy;
     * an empty URL list yields an empty result list.
     */
    public List<Future<String>> runHttp(List<String> urls, HttpMethod method, Object requestEntity, Retry retry) {
        List<Future<String>> resultList = null;
        List<HttpThread> callables = new ArrayList<>();
        for (String url : urls) {
            HttpThread httpThread = new HttpThread(url, method, requestEntity, retry);
            callables.add(httpThread);
        }
        try {

            // invokeAll blocks until every task finishes or the configured millisecond timeout
            // passes; tasks still running then are cancelled, so get on their futures throws
            // CancellationException. If invokeAll itself throws, the exception is only logged and
            // the method returns null.
            resultList = executorService.invokeAll(callables, ConfManager.instance().getHttpRequestTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception exp) {
            logger.info("Exception in sending http request in parallel " + exp.getMessage());
        }
        return resultList;
    }

    /**
     Dial Plan Commands  set: or cmd app
     Api Commands uuid_
     */
    public String runFSThreadMultiLine(List<String> commandLines, String dst, HashMap<String, Object> vars) {
        logger.debug("runFSThreadMultiLine destination [" + dst + "] ");
        return runCommands(commandLines, dst, vars, false, Retry.RETRY);

    }

    /**
     * The command is split at its first space into the API name and its arguments, so it needs at
     * least one space because params[1] is read; for example, "uuid_getvar abc
     * current_application" sends name "uuid_getvar" and argument string "abc current_application".
     */
    public String sendXmlRpc(String command, String dst) {
        logger.debug("sendXmlRpc: [" + dst + "] [" + command + "]");
        String[] params = command.split(" ", 2);
        // Any "]]>" inside the arguments is split across two CDATA sections so it cannot end the
        // section early: "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser reads back as
        // "a]]>b".
        String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>freeswitch.api</methodName><params><param><value>%s</value></param><param><value><string><![CDATA[%s]]></string></value></param></params></methodCall>", params[0], params[1].replace("]]>", "]]]]><![CDATA[>"));
        // Only the API name is logged at info level; the argument payload stays out of the log.
        logger.info("sendXmlRpc: [" + dst + "] [" + params[0] + "] [XML Data]");
        URI url = UriComponentsBuilder.newInstance().scheme("http").
                host(dst).
                port(ConfManager.instance().getFreeSWITCHConnectionPort()).
                path("RPC2").build().toUri();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        // The body is encoded as UTF-8 to match the encoding declared in its XML prolog.
        byte[] binaryBody = body.getBytes(StandardCharsets.UTF_8);
        HttpEntity<byte[]> request = new HttpEntity<>(binaryBody, headers);
        return FEManager.instance().sendHttp(url, HttpMethod.POST, request, String.class);
    }

    public String send(String command, String dst) {
        logger.debug("Sending to  [" + dst + "] RPC [" + command + "]");
        // A null URL means FEManager could not map the command to a web API URL; nothing is sent
        // and null is returned.
        String url = FEManager.instance().commandToWebAPI(dst, command);
        if (url == null) {
            logger.warn("Could not send command because the url is empty ");
            return null;
        }
        return FEManager.instance().sendGet(url);
    }

    public String getChannelStatus(String uuid, String ipv4) {
        // Synchronous call that returns the raw text of the current_application channel variable,
        // or null when no response came back.
        String response = runFSThread("uuid_getvar " + uuid + " current_application", ipv4, null, false);
        if (response == null) {
            logger.warn("Could not find any channels ");
            return null;
        }
        logger.debug("The channel info for uuid [" + uuid + "] is [" + response + "] ");
        return response;
    }

    /**
     * Polls until the channel's current application equals state, sleeping before each check. It
     * returns false at once on a "No such channel" response or an interrupt, and false after
     * retryCount misses. After each miss a non-null cmd is resent through send. Example: a
     * configured retry count of 5 with a 200 ms timeout gives up to five checks over about a
     * second; maxCount raises this to 50 checks.
     */
    public boolean checkChannelStatus(String uuid, String state, String cmd, String ipv4, boolean maxCount) {

        int i;
        int retryCount = ConfManager.instance().getFreeswitchMaxRetry();
        if (maxCount) {
            retryCount = MAX_FREESWITCH_RETRY;
        }
        int timeout = ConfManager.instance().getFreeswitchRetryTimeout();

        for (i = 0; i < retryCount; i++) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
                // Restores the interrupt flag that the caught exception cleared, so code further
                // up can still see the interruption.
                Thread.currentThread().interrupt();
                return false;
            }
            String application = getChannelStatus(uuid, ipv4);
            if (application != null && application.equals(state)) {
                return true;
            } else if (application != null && application.contains("No such channel")) {
                return false;
            }
            logger.debug("Application is still not in " + state + " state trying to check again [" + i + "] ");
            if (cmd != null) {
                send(cmd, ipv4);
            }
        }
        return false;
    }

    public boolean syncPark(String uuid, String ipv4) {
        String cmd = "uuid_park_sync " + uuid + " " + PARK_TIMEOUT;
        String ret = runFSThread(cmd, ipv4, null, false);
        // Success unless the response contains "-ERR"; a null or blank response also counts as
        // success.
        return StringUtils.isBlank(ret) || !ret.contains("-ERR");
    }

    public void unbridge(StateDialog dialog) {
        // When the bridge uuid equals the HA uuid, only this leg is parked. Otherwise both legs
        // are parked, the bridged one only when there is one.
        if ((dialog.getBridgeUuid() == null || dialog.getHaUuid() == null) ||
                (dialog.getHaUuid().isEmpty() || !dialog.getBridgeUuid().contentEquals(dialog.getHaUuid()))) {
            // Both branches park the dialog's own leg first, so they differ only in whether the
            // bridged leg is parked as well.
            syncPark(dialog.getUuid(), dialog.getIpv4());
            if (dialog.getBridgeUuid() != null)
                syncPark(dialog.getBridgeUuid(), dialog.getIpv4());
        } else {
            syncPark(dialog.getUuid(), dialog.getIpv4());
        }
    }

    /**
     * Blank uuid or ipv4 returns false before any command is sent; otherwise uuid_simplify is
     * sent, using the same "-ERR" success rule as syncPark.
     */
    public boolean referTransfer(String uuid, String ipv4) {
        if (StringUtils.isBlank(uuid)) {
            logger.warn("referTransfer - uuid is null");
            return false;
        }
        if (StringUtils.isBlank(ipv4)) {
            logger.warn("referTransfer - ipv4 is null");
            return false;
        }

        logger.info("referTransfer - Refer transfer initiated");
        String cmd = "uuid_simplify " + uuid;
        String ret = runFSThread(cmd, ipv4, null, false);
        return StringUtils.isBlank(ret) || !ret.contains("-ERR");
    }

    /**
     * Scans uuid_dump output line by line. Each line containing variable_RECORD_FILE sets file to
     * the text between its first and second colon, so the last such line wins. Any line containing
     * variable_record_stop_reason returns null at once. Example: "variable_RECORD_FILE: /r/a.wav"
     * gives " /r/a.wav" with the space after the colon kept.
     */
    public String checkRecordStatus(String uuid, String ipv4) {
        String file = null;
        String response = runFSThread("uuid_dump " + uuid, ipv4, null, false);
        if (response == null || response.isEmpty()) {
            logger.warn("Could not find any channels");
            return null;
        }
        String[] lines = response.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("variable_RECORD_FILE")) {
                String[] fields = lines[i].split(":");
                file = fields[1];
            }
            if (lines[i].contains("variable_record_stop_reason"))

            {
                return null;

            }
        }

        return file;

    }


    /**
     * Encode application arguments
     *
     * @param str A string to encode
     */
    public String encodeAppArg(String str) {
        // Backslashes are doubled first so the backslashes introduced by the \q and \s
        // replacements are not doubled again; for example, "it's a" becomes "it\qs\sa".
        str = str.replace("\\", "\\\\");
        str = str.replace("\'", "\\q");
        str = str.replace(" ", "\\s");
        return str;
    }

    /**
     * Encode an application argument that is inside of an inline-dialplan string
     *
     * @param str A string to encode
     */
    public String encodeInlineAppArg(String str) {
        // Encode the application arg itself
        str = str.replace("\\", "\\\\");
        // Commas are escaped because the dialplans built below join their applications with
        // commas.
        str = str.replace(",", "\\,");
        str = str.replace("\'", "\\q");
        str = str.replace(" ", "\\s");
        return str;
    }

    /**
     * Builds a comma-joined inline dialplan. It sets the ASR flags and event id, then sends a
     * fixed detect_speech init and two fixed params, one param per header, one grammar load per
     * entry and one grammaron per entry, and finally resume.
     */
    public String makeASRDialplan(String eventId, Map<String, String> headers, List<Map<String, String>> params) {

        StringBuilder dp = new StringBuilder();
        dp.append("set:fire_asr_events=true");
        dp.append(",set:detect_speech_close_asr=true");
        dp.append(",set:asr_event_id=");
        dp.append(encodeInlineAppArg(eventId));

        dp.append(",detect_speech:");
        dp.append(encodeInlineAppArg("init unimrcp:nuance5-mrcp2"));
        dp.append(",detect_speech:");
        dp.append(encodeInlineAppArg("param start-recognize false"));
        dp.append(",detect_speech:");
        dp.append(encodeInlineAppArg("param define-grammar true"));

        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet()) {
                dp.append(",detect_speech:");
                // Each token is encoded with encodeAppArg and then the whole argument with
                // encodeInlineAppArg. For example, header k with value "a b" becomes "param k
                // a\sb" and then "param\sk\sa\\sb".
                String args = String.format("param %s %s", encodeAppArg(header.getKey()), encodeAppArg(header.getValue()));
                dp.append(encodeInlineAppArg(args));
                // Holds only when the key matches start-input-timers ignoring case but not
                // exactly, for example "Start-Input-Timers"; with value "false" a lowercase "param
                // start-input-timers false" is added after the header's own param.
                if (header.getKey().equalsIgnoreCase("start-input-timers") && !header.getKey().equals("start-input-timers")) {
                    if (header.getValue().equalsIgnoreCase("false")) {
                        dp.append(",detect_speech:");
                        dp.append(encodeInlineAppArg("param start-input-timers false"));
                    }
                }
            }

        // params is iterated without a null check, and each map is expected to hold grammar and
        // content-id keys. Two separate loops make every grammar load come before any grammaron.
        for (Map<String, String> param : params) {
            dp.append(",detect_speech:");
            String args = String.format("grammar inline:%s %s", encodeAppArg(param.get("grammar")), encodeAppArg(param.get("content-id")));
            dp.append(encodeInlineAppArg(args));
        }

        for (Map<String, String> param : params) {
            dp.append(",detect_speech:");
            String args = String.format("grammaron %s", encodeAppArg(param.get("content-id")));
            dp.append(encodeInlineAppArg(args));
        }

        dp.append(",detect_speech:resume");

        return dp.toString();
    }

    /**
     * SSML takes precedence over a file; when both are null or empty the result is an empty
     * string.
     */
    public String makePlayDialplan(String eventId, String ssml, String file) {
        if (ssml != null && !ssml.isEmpty())
            return makeTTSDialplan(eventId, ssml);
        else if (file != null && !file.isEmpty())
            return makePlayFileDialplan(eventId, file);
        return "";
    }

    public String makeTTSDialplan(String eventId, String ssml) {
        // Get the voice name from the SSML

        String ttsVoiceName = parseVoiceName(ssml);

        StringBuilder dp = new StringBuilder();

        dp.append("set:");
        dp.append(encodeInlineAppArg("tts_engine=unimrcp:nuance5-mrcp2"));
        dp.append(",set:");
        dp.append(encodeInlineAppArg("tts_voice=" + ttsVoiceName));
        dp.append(",set:");
        dp.append(encodeInlineAppArg("current_eventid=" + eventId));
        dp.append(",speak:");
        dp.append(encodeInlineAppArg(ssml));

        // Pipes are escaped across the whole string, including the set: parts and the SSML.
        return dp.toString().replace("|", "\\|");

    }

    public String makePlayFileDialplan(String eventId, String file) {
        // Recordings are mapped from the local NAS prefix to the remote one
        if (file.contains("/user/recording")) {
            String lprefix = ConfManager.instance().getNasLocalPrefix();
            String rprefix = ConfManager.instance().getNasRemotePrefix();
            String fname = "";
            // With an empty local prefix the remote prefix is prepended; for example, remote
            // "/nas" and "/user/recording/a.wav" give "/nas//user/recording/a.wav".
            if (lprefix.isEmpty()) {
                fname = rprefix + "/" + file;
            } else {
                // replaceFirst treats the local prefix as a regular expression, and only its first
                // match is replaced.
                fname = file.replaceFirst(lprefix, rprefix);
            }
            file = fname;
            logger.info("Changed FILENAME:" + file);

        }

// /common/test/wav/cardiff_train_station_announcement.wav|event_id=<event_name>|backend_api=play
        return "playback:" + encodeInlineAppArg(String.format("%s|event_id=%s|backend_api=play", file, eventId));


    }

    /**
     * Returns the lowercased name attribute of the first voice element. Any failure is caught and
     * "jennifer" is returned, including unparsable XML, a missing voice element (item(0) returns
     * null) or a missing name attribute.
     */
    private String parseVoiceName(String ssml) {
        String name = "jennifer";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document document = docBuilder.parse(new InputSource(new StringReader(ssml)));

            name = document.getElementsByTagName("voice").
                    item(0).getAttributes().getNamedItem("name").getNodeValue().toLowerCase();


        } catch (Exception e) {
            logger.info("Ssml does not contain voice name, default voice jennifer being used");
            logger.error(e.getMessage());
        }

        return name;
    }

    /**
     * Cuts the local prefix plus one character, then skips one optional slash, then drops
     * everything up to and including the next slash, and appends the rest to the backup root
     * without its trailing slash. Example: prefix "/mnt/nas", file "/mnt/nas/share/p/a.wav" and
     * backup "/bk/" give index 9, then the slash at 14, then "/bk/p/a.wav".
     */
    public String buildAndGetBackupNasFile(String primaryNasFile) {
        if (StringUtils.isBlank(primaryNasFile)) {
            return null;
        }

        String backupNas = ConfManager.instance().getNasBackup();
        logger.info("buildAndGetBackupNasFile - backupNas " + backupNas);
        if (StringUtils.isBlank(backupNas)) {
            return null;
        }

        String lprefix = ConfManager.instance().getNasLocalPrefix();
        String backupFile = null;

        logger.info("buildAndGetBackupNasFile - lprefix " + lprefix);
        int index = 0;
        if ((StringUtils.isNotBlank(lprefix)) && (primaryNasFile.startsWith(lprefix))) {
            index = lprefix.length();
            index++;
        }

        if (index < primaryNasFile.length() && primaryNasFile.charAt(index) == '/') {
            index++;
        }

        // When no further slash exists, indexOf returns -1 and the increment makes it 0, so the
        // whole path is appended to the backup root.
        index = primaryNasFile.indexOf('/', index);
        index++;

        if (backupNas.endsWith("/")) {
            backupNas = backupNas.substring(0, backupNas.length() - 1);
        }

        backupFile = backupNas + "/" + primaryNasFile.substring(index, primaryNasFile.length());
        logger.info("buildAndGetBackupNasFile - backupFile " + backupFile);
        return backupFile;
    }

    /**
     * Returns null without sending anything when any of the four arguments is blank. cmd1 always
     * goes out, with playfile_in_thread set to true or false. The returned backup path is non-null
     * only when FORCEUSE_BACKUP_FOR_PROMPTS is enabled and a path can be built.
     */
    public String setChanVarsAndGetBackupFile(String destIp, String uuid, String domainUid, String file) {
        if (StringUtils.isBlank(destIp)) {
            logger.warn("setChanVarsAndGetBackupFile - invalid destIp - not sending request to VMS");
            return null;
        }

        if (StringUtils.isBlank(uuid)) {
            logger.warn("setChanVarsAndGetBackupFile - invalid uuid - not sending request to VMS");
            return null;
        }

        if (StringUtils.isBlank(domainUid)) {
            logger.warn("setChanVarsAndGetBackupFile - invalid domainUid - not sending request to VMS");
            return null;
        }

        if (StringUtils.isBlank(file)) {
            logger.warn("setChanVarsAndGetBackupFile - file - not sending request to VMS");
            return null;
        }

        List<String> commandLines = new ArrayList<>();

        String cmd1 = "uuid_setvar_multi " + uuid + " playfile_in_thread=false";
        String cmd2 = null;
        String backupFile = null;

        List<String> featureList = ConfigFeatureTable.getInstance().getEnabledFeatures(domainUid);
        Iterator<String> iter = featureList.iterator();
        String feature = null;
        while (iter.hasNext()) {
            feature = iter.next();

            if (feature.equals("PLAYFILE_IN_NEW_THREAD")) {
                cmd1 = "uuid_setvar_multi " + uuid + " playfile_in_thread=true;playfile_thread_timeout=" + ConfManager.instance().getFsPlayThreadTimeout();
            } else if (feature.equals("BACKUP_STORAGE_FOR_PROMPTS")) {
                if (StringUtils.isBlank(backupFile)) {
                    backupFile = buildAndGetBackupNasFile(file);
                    if (StringUtils.isNotBlank(backupFile)) {
                        cmd2 = "uuid_setvar_multi " + uuid + " backup_storage_path=" + backupFile;
                        // Clearing backupFile here keeps it from being returned and lets a later
                        // FORCEUSE branch still build its own path.
                        backupFile = null;
                    }
                }
            } else if (feature.equals("FORCEUSE_BACKUP_FOR_PROMPTS")) {
                if (StringUtils.isBlank(backupFile)) {
                    backupFile = buildAndGetBackupNasFile(file);
                    if (StringUtils.isNotBlank(cmd2)) {
                        cmd2 = null;
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(cmd1)) {
            commandLines.add(cmd1);
        }

        // backup_storage_path is sent only when no forced backup file is returned to the caller.
        if (StringUtils.isNotBlank(cmd2) && StringUtils.isBlank(backupFile)) {
            commandLines.add(cmd2);
        }

        // Runs synchronously; the response is ignored, and only the backup path decision is
        // returned.
        runFSThreadMultiLine(commandLines, destIp, null);
        return backupFile;
    }

}
