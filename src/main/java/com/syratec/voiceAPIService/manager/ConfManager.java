package com.syratec.voiceAPIService.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * ConfManager class holds all the configuration parameters that defined in
 * voiceAPIService.properties file.
 *
 */
public class ConfManager {

    // keeps the ConfManager object instance
    private static volatile ConfManager confManager = null;

    // creates logger object
    private static final Logger logger = LoggerFactory.getLogger(ConfManager.class);

    // Default values of configuration parameters
    private String gwSBCZone = "0.0.0.0";
    private String g729SBCZone = "0.0.0.0";
    private String ucSBCZone = "0.0.0.0";
    private int fsRPCPort = 80;
    private int fsMaxRetry = 5;
    private int fsRetryTimeout = 20;
    private int fsPreAnswerDelay = 250;
    private int fsSyncDelay = 20;
    private int fsRecordExtraSecs = 1;
    private int fsPostAnswerDelay = 0;
    private int fsPostBridgeDelay = 20;    
    private int fsRecordSilenceThreshold = 100;
    private int fsPlayThreadTimeout = 3000;
    private int fsRecordMinDurForLengthControl = 60000;
    private int httpConnectionTimeout = 3000;
    private int httpReadTimeout = 60000;
    private int httpMaxRetry = 3;
    private int dbMaxRetry = 3;
    private int connectApiRetryDelay = 80;
    private boolean jitterBufferOnBridge = false;
    private int dataCenterType = 1;
    private String region ="SCL";
    private int curlConnTimeout = 2;
    private String webrtcGw = "10.27.29.12";
    private String nasLocal = "";
    private String nasRemote = "/remote_storage";
    private String nasBackup = "";
    private int httpConnectionInactivityTimeout = 2000;
    private boolean dialRetry = false;
    private boolean fsWaitForPlayStart = false;
    private int referXferAnsStateChkMaxRetry = 80;
    private int referXferAnsStateChkInterval = 250;

    private int iwrOriginateTimeout = 5;
    private boolean useNewUrl = false;
    private int httpRequestTimeout = 9000;

    // Contains the name of the parameter in the voiceAPIService.properties file
    private static String fsMaxRetryProp =  "voiceAPIService.freeswitch.maxRetry";
    private static String gwSBCZoneProp = "voiceAPIService.freeswitch.gwSBCZone";
    private static String ucSBCZoneProp = "voiceAPIService.freeswitch.ucSBCZone";
    private static String g729SBCZoneProp = "voiceAPIService.freeswitch.g729SBCZone";
    private static String jitterBufferOnBridgeProp = "voiceAPIService.freeswitch.jitterBufferOnBridge";
    private static String fsRetryTimeoutProp = "voiceAPIService.freeswitch.retryTimeout";
    private static String fsRPCPortProp = "voiceAPIService.freeswitch.connection.port";
    private static String fsPreAnswerDelayProp = "voiceAPIService.freeswitch.preAnswerDelay";
    private static String fsSyncDelayProp = "voiceAPIService.freeswitch.syncDelay";
    private static String fsRecordExtraSecsProp = "voiceAPIService.freeswitch.recordExtraSecs";
    private static String fsPostAnswerDelayProp = "voiceAPIService.freeswitch.postAnswerDelay";
    private static String fsPostBridgeDelayProp = "voiceAPIService.freeswitch.postBridgeDelay";
    private static String fsRecordSilenceThresholdProp = "voiceAPIService.freeswitch.silenceThreshold";
    private static String fsPlayThreadTimeoutProp = "voiceAPIService.freeswitch.playThreadTimeout";
    private static String fsRecordMinDurForLengthControlProp = "voiceAPIService.freeswitch.recordMinDurationForLengthControl";
    private static String iwrOriginateTimeoutProp = "voiceAPIService.freeswitch.iwrOriginateTimeout";
    private static String httpConnectionTimeoutProp = "voiceAPIService.HTTP.connectionTimeout";
    private static String httpReadTimeoutProp = "voiceAPIService.HTTP.readTimeout";
    private static String httpMaxRetryProp = "voiceAPIService.HTTP.maxRetry";
    private static String dbMaxRetryProp = "voiceAPIService.database.maxRetry";
    private static String connectApiRetryDelayProp = "voiceAPIService.connect.retryTimeout";
    private static String dataCenterTypeProp = "voiceAPIService.farm.dataCenterType";
    private static String regionProp = "voiceAPIService.farm.region";
    private static String webrtcGwProp = "voiceAPIService.farm.webrtcGw";
    private static String curlConnTimeoutProp = "voiceAPIService.freeswitch.curlConnTimeout";    
    private static String nasLocalProp = "voiceAPIService.nas.localPrefix";
    private static String nasRemoteProp = "voiceAPIService.nas.remotePrefix";
    private static String nasBackupProp = "voiceAPIService.nas.nasBackup";
    private static String httpConnectionInactivityTimeoutProp = "voiceAPIService.HTTP.ConnectionInactivityTimeOut";
    private static String dialRetryProp = "voiceAPIService.dial.reTry";
    private static String useNewUrlProp = "voiceAPIService.farm.useNewUrl";
    private static String fsWaitForPlayStartProp = "voiceAPIService.freeswitch.waitForPlayStart";
    private static String httpRequestTimeoutProp = "voiceAPIService.HTTP.requestTimeout";
    private static String referXferAnsStateChkMaxRetryProp = "voiceAPIService.referXfer.ansStateChkMaxRetry";
    private static String referXferAnsStateChkIntervalProp = "voiceAPIService.referXfer.ansStateChkInterval";

    
    // singleton patter constructor
    private ConfManager() {

    }

    /**
     * Initialize the ConfManager object
     */
    public void init() {

        try {

            logger.info("Initialze voiceAPIService conf manager ");
            // If catalina.base is not set, new File(null, "conf") resolves "conf" against the
            // process working directory.
            File configDir = new File(System.getProperty("catalina.base"), "conf");
            File configFile = new File(configDir, "voiceAPIService.properties");
            // A missing or unreadable file throws here. The catch below leaves every field at its
            // initial value. The stream is closed once loaded, or when loading fails.
            Properties props = new Properties();
            try (InputStream stream = new FileInputStream(configFile)) {
                props.load(stream);
            }

            logger.info("Loading voiceAPIService system configuration ");

            // Setters run in this order on values from getIntProp/getStrProp, which return 0 or
            // null for a missing, empty-prop or unparsable key. Setters that guard against 0 or
            // null keep the field default. Unguarded int setters are given their field as the
            // default for a missing key, so e.g. a missing maxRetry key keeps fsMaxRetry 5.
            setFreeswitchJitterBufferOnBridge(getBooleanProp(props,jitterBufferOnBridgeProp));
            setGWSBCZone(getStrProp(props, gwSBCZoneProp));
            setG729SBCZone(getStrProp(props, g729SBCZoneProp));
            setUCSBCZone(getStrProp(props, ucSBCZoneProp));
            setFreeswitchMaxRetry(getIntProp(props, fsMaxRetryProp, fsMaxRetry));
            setFreeswitchRetryTimeout(getIntProp(props, fsRetryTimeoutProp, fsRetryTimeout));
            setFreeSWITCHConnectionPort(getIntProp(props, fsRPCPortProp, fsRPCPort));
            setPreAnswerDelay(getIntProp(props, fsPreAnswerDelayProp, fsPreAnswerDelay));
            setSyncDelay(getIntProp(props, fsSyncDelayProp, fsSyncDelay));
            setRecordExtraSecs(getIntProp(props, fsRecordExtraSecsProp, fsRecordExtraSecs));
            setPostAnswerDelay(getIntProp(props, fsPostAnswerDelayProp));
            setPostBridgeDelay(getIntProp(props, fsPostBridgeDelayProp));
            setFsRecordSilenceThreshold(getIntProp(props, fsRecordSilenceThresholdProp));
            setFsPlayThreadTimeout(getIntProp(props, fsPlayThreadTimeoutProp));
            setFsRecordMinDurForLengthControl(getIntProp(props, fsRecordMinDurForLengthControlProp));
            setHTTPConnectionTimeout(getIntProp(props, httpConnectionTimeoutProp, httpConnectionTimeout));
            setHTTPReadTimeout(getIntProp(props, httpReadTimeoutProp, httpReadTimeout));
            setHTTPMaxRetry(getIntProp(props, httpMaxRetryProp, httpMaxRetry));
            setDBMaxRetry(getIntProp(props, dbMaxRetryProp, dbMaxRetry));
            setConnectApiRetryDelay(getIntProp(props, connectApiRetryDelayProp));
            // A missing key keeps the default of 1; a configured 0 is in the accepted range.
            setDataCenterType(getIntProp(props, dataCenterTypeProp, dataCenterType));
            setRegion(getStrProp(props, regionProp));
            setCurlConnTimeout(getIntProp(props, curlConnTimeoutProp));
            setWebrtcGw( getStrProp(props, webrtcGwProp));
            setNasLocalPrefix(getStrProp(props, nasLocalProp));
            setNasRemotePrefix(getStrProp(props, nasRemoteProp));
            setNasBackup(getStrProp(props, nasBackupProp));
            setHttpConnectionInactivityTimeout(getIntProp(props, httpConnectionInactivityTimeoutProp));
            // The current field value is passed as the default, so a missing or unrecognised value
            // keeps the field's initial value.
            setRetryDial(getBooleanProp(props, dialRetryProp, dialRetry));
            setUseNewUrl(getBooleanProp(props, useNewUrlProp, useNewUrl));
            setFsWaitForPlayStart(getBooleanProp(props, fsWaitForPlayStartProp, fsWaitForPlayStart));
            setHttpRequestTimeout(getIntProp(props, httpRequestTimeoutProp));
            setReferXferAnsStateChkMaxRetry(getIntProp(props,referXferAnsStateChkMaxRetryProp ));
            setReferXferAnsStateChkInterval(getIntProp(props, referXferAnsStateChkIntervalProp ));
            setIwrOriginateTimeout(getIntProp(props, iwrOriginateTimeoutProp));

            logger.info("voiceAPIService Configuration successfully loaded ");

        } catch (Exception e) {
            // Errors are logged and swallowed, so instance() still returns an object. Settings
            // applied before the failure keep their loaded values and the rest keep their
            // defaults.
            logger.warn("Could not load configuration ");
            logger.error(e.getMessage());
        }
    }

    /**
     *
     * @return Instance of ConfManager object
     */
    public static ConfManager instance() {

        // The unlocked check skips the lock once the instance exists. The field is volatile so
        // this read sees a fully constructed object.
        if (confManager == null) {

            synchronized (ConfManager.class) {

                // Rechecks under the lock because two threads can both pass the outer check.
                // Without it the second thread would build a second instance and load the file
                // again.
                if (confManager == null) {
                    // The field is assigned only after init() has run, so a thread that skips the
                    // lock never sees a half-loaded instance. init() is called once per JVM. Any
                    // value a caller reads is whatever init() managed to set, or the field default
                    // if loading failed.
                    ConfManager manager = new ConfManager();
                    manager.init();
                    confManager = manager;
                    logger.info("Conf Manager initialized ");
                }
            }
        }

        return confManager;
    }

    /**
     * Set the connectApiRetryDelay variable
     *
     * @param connectApiRetryDelay :the value of connectApiRetryDelay
     */
    public void setConnectApiRetryDelay(int connectApiRetryDelay) {

        // Only 0, which is what getIntProp returns for a missing or invalid key, falls back to 80.
        // A negative configured value is stored as is.
        if (connectApiRetryDelay == 0) {
            logger.warn("The connect api retry delay is empty adjusting it to 80");
            logger.info("Setting [" + connectApiRetryDelayProp + "=" + 80 + "] ");
            this.connectApiRetryDelay = 80;
        } else {
            logger.info("Setting [" + connectApiRetryDelayProp + "=" + connectApiRetryDelay + "] ");
            this.connectApiRetryDelay = connectApiRetryDelay;
        }
    }

    /**
     *
     * @return the value of connectApiRetryDelay.
     */
    public int getConnectApiRetryDelay() {
        return this.connectApiRetryDelay;
    }

    /**
     * Set the value of gwSBCZone variable
     *
     * @param gwSBCZone :the IP address of the gateway
     */
    public void setGWSBCZone(String gwSBCZone) {

        // Only null, meaning the key is absent, falls back to 0.0.0.0. An empty value is stored as
        // an empty string.
        if (gwSBCZone == null) {
            logger.warn("The freeswitch connection type is empty adjusting it to 0.0.0.0 ");
            logger.info("Setting [" + gwSBCZoneProp + "=" + "0.0.0.0" + "] ");
            this.gwSBCZone = "0.0.0.0";
        } else {
            logger.info("Setting [" + gwSBCZoneProp + "=" + gwSBCZone + "] ");
            this.gwSBCZone = gwSBCZone;
        }
    }

    /**
     *
     * @return The value of GW SBC zone
     */
    public String getGWSBCZone() {
        return this.gwSBCZone;
    }

    /**
     * Set the value of ucSBCZone variable
     *
     * @param ucSBCZone :the IP address of the gateway
     */
    public void setUCSBCZone(String ucSBCZone) {

        // Only an absent key falls back to 0.0.0.0. An empty value is stored as is.
        if (ucSBCZone == null) {
            logger.warn("The UC SBC is empty adjusting it to 0.0.0.0 ");
            logger.info("Setting [" + ucSBCZoneProp + "=" + "0.0.0.0" + "] ");
            this.ucSBCZone = "0.0.0.0";
        } else {
            logger.info("Setting [" + ucSBCZoneProp + "=" + ucSBCZone + "] ");
            this.ucSBCZone = ucSBCZone;
        }
    }

    /**
     *
     * @return The value of UC SBC zone
     */
    public String getUCSBCZone() {
        return this.ucSBCZone;
    }

    /**
     * Set the value of g729SBCZone variable
     *
     * @param g729SBCZone :the IP address of the g729 supported gateways
     */
    public void setG729SBCZone(String g729SBCZone) {

        // Only an absent key falls back to 0.0.0.0. An empty value is stored as is.
        if (g729SBCZone == null) {
            logger.warn("The G729 SBC Zone is empty adjusting it to 0.0.0.0 ");
            logger.info("Setting [" + g729SBCZoneProp + "=" + "0.0.0.0" + "] ");
            this.g729SBCZone = "0.0.0.0";
        } else {
            logger.info("Setting [" + g729SBCZoneProp + "=" + g729SBCZone + "] ");
            this.g729SBCZone = g729SBCZone;
        }
    }

    /**
     *
     * @return The value of g729 SBC zone
     */
    public String getG729SBCZone() {
        return this.g729SBCZone;
    }

    /**
     * Set the value of freeswitch jitterBufferOnBridge property
     *
     * @param jitterBufferOnBridge: the value of jitterBufferOnBridge(TRUE or
     * FALSE)
     */
    public void setFreeswitchJitterBufferOnBridge(boolean jitterBufferOnBridge) {
        logger.info("Setting [" + jitterBufferOnBridgeProp + "=" + jitterBufferOnBridge + "] ");
        this.jitterBufferOnBridge = jitterBufferOnBridge;
    }

    /**
     *
     * @return The value of freeswitch jitterBufferOnBridge property
     */
    public boolean getFreeswitchJitterBufferOnBridge() {
        return this.jitterBufferOnBridge;
    }

    /**
     * Set the value of freeswitch maxRetry property
     *
     * @param fsMaxRetry: The number of try to reconnect to freeswitch
     */
    public void setFreeswitchMaxRetry(int fsMaxRetry) {
        logger.info("Setting [" + fsMaxRetryProp + "=" + fsMaxRetry + "] ");
        // Stored without a range check, so 0 or a negative value from the file is kept.
        this.fsMaxRetry = fsMaxRetry;
    }

    /**
     *
     * @return The maxRetry property
     */
    public int getFreeswitchMaxRetry() {
        return this.fsMaxRetry;
    }

    /**
     * Set the value of freeswitch retry time out
     *
     * @param fsRetryTimeout: The value of retry time out
     */
    public void setFreeswitchRetryTimeout(int fsRetryTimeout) {
        logger.info("Setting [" + fsRetryTimeoutProp + "=" + fsRetryTimeout + "] ");
        // Stored without a range check. A missing key keeps the default of 20.
        this.fsRetryTimeout = fsRetryTimeout;
    }

    /**
     *
     * @return Freeswitch retry timeout value
     */
    public int getFreeswitchRetryTimeout() {
        return this.fsRetryTimeout;
    }

    /**
     * Set the value of freeswitch Connection Port
     *
     * @param fsRPCPort: Freeswitch connection port number
     */
    public void setFreeSWITCHConnectionPort(int fsRPCPort) {
        logger.info("Setting [" + fsRPCPortProp + "=" + fsRPCPort + "] ");
        // Stored without a range check. A missing key keeps the default port 80.
        this.fsRPCPort = fsRPCPort;
    }

    /**
     *
     * @return FreeSWITCH connection port
     */
    public int getFreeSWITCHConnectionPort() {
        return this.fsRPCPort;
    }

    /**
     * Set the value of the preAnswerDelay variable
     *
     * @param preAnswerDelay: the value of preAnswerDelay
     */
    public void setPreAnswerDelay(int preAnswerDelay) {
        logger.info("Setting [" + fsPreAnswerDelayProp + "=" + preAnswerDelay + "] ");
        this.fsPreAnswerDelay = preAnswerDelay;
    }

    /**
     *
     * @return the value of preAnswerDelay variable
     */
    public long getPreAnswerDelay() {
        // The int field is widened to long for callers. The value never exceeds int range.
        return this.fsPreAnswerDelay;
    }

    /**
     * Set the value of syncDelay variable
     *
     * @param syncDelay : the value of syncDelay variable
     */
    public void setSyncDelay(int syncDelay) {
        logger.info("Setting [" + fsSyncDelayProp + "=" + syncDelay + "] ");
        this.fsSyncDelay = syncDelay;
    }

    /**
     *
     * @return the value of the syncDelay variable
     */
    public long getSyncDelay() {
        return this.fsSyncDelay;
    }

    /**
     * Set the value of recordExtraSecs
     *
     * @param fsRecordExtraSecs: the value of recordExtraSecs
     */
    public void setRecordExtraSecs(int fsRecordExtraSecs) {
        logger.info("Setting [" + fsRecordExtraSecsProp + "=" + fsRecordExtraSecs + "] ");
        this.fsRecordExtraSecs = fsRecordExtraSecs;
    }

    /**
     *
     * @return the value of recordExtraSecs
     */
    public int getRecordExtraSecs() {
        return this.fsRecordExtraSecs;
    }

    /**
     * Set the value of postAnswerDelay
     *
     * @param postAnswerDelay: the value of postAnswerDelay
     */
    public void setPostAnswerDelay(int postAnswerDelay) {
        logger.info("Setting [" + fsPostAnswerDelayProp + "=" + postAnswerDelay + "] ");
        this.fsPostAnswerDelay = postAnswerDelay;
    }

    /**
     *
     * @return the value of postAnswerDelay
     */
    public long getPostAnswerDelay() {
        return this.fsPostAnswerDelay;
    }

    /**
     * Set the value of postBridgeDelay
     *
     * @param postBridgeDelay: the value of postBridgeDelay
     */
    public void setPostBridgeDelay(int postBridgeDelay) {
        // Clamps to the range 20..200. A missing key (0) becomes 20, 500 becomes 200, and 120 is
        // kept. The second check is a separate if, so a value is clamped at most once.
        if (postBridgeDelay < 20) {
            logger.warn("The post bridge delay is smaller than 20 adjusting it to 20 ");
            postBridgeDelay = 20;
        }if (postBridgeDelay > 200) {
            logger.warn("The post bridge delay is larger than 200 adjusting it to 200 ");
            postBridgeDelay = 200;
        }

        logger.info("Setting [" + fsPostBridgeDelayProp + "=" + postBridgeDelay + "] ");
        this.fsPostBridgeDelay = postBridgeDelay;
    }

    /**
     *
     * @return the value of postBridgeDelay
     */
    public long getPostBridgeDelay() {
        return this.fsPostBridgeDelay;
    }

    /**
     * Set the value of FS recordSilenceThreshold
     *
     * @param recordSilenceThreshold the recordSilenceThreshold to set
     */
    public void setFsRecordSilenceThreshold(int recordSilenceThreshold) {
        // Zero is rejected along with negatives. A missing key (0) keeps the default of 100.
        if(recordSilenceThreshold >0) {
            logger.warn("Setting [" + fsRecordSilenceThresholdProp + "=" + recordSilenceThreshold + "] ");
            this.fsRecordSilenceThreshold = recordSilenceThreshold;
        }else {
            logger.warn("Value of " + fsRecordSilenceThresholdProp + " could not be less than zero!");
        }
    }

    /**
     * @return the fsRecordSilenceThreshold
     */
    public int getFsRecordSilenceThreshold() {
        return this.fsRecordSilenceThreshold;
    }

    /**
     * Set the value of FS PlayThreadTimeout
     *
     * @param playThreadTimeout the fsPlayThreadTimeout to set
     */
    public void setFsPlayThreadTimeout(int playThreadTimeout) {
        // Zero or negative, including a missing key, keeps the default of 3000.
        if(playThreadTimeout >0) {
            logger.warn("Setting [" + fsPlayThreadTimeoutProp + "=" + playThreadTimeout + "] ");
            this.fsPlayThreadTimeout = playThreadTimeout;
        }else {
            logger.warn("Value of " + fsPlayThreadTimeoutProp + " could not be less than zero!");
        }
    }

    /**
     * @return the fsPlayThreadTimeout
     */
    public int getFsPlayThreadTimeout() {
        return this.fsPlayThreadTimeout;
    }

    public void setFsRecordMinDurForLengthControl(int duration) {
        // Zero or negative, including a missing key, keeps the default of 60000.
        if(duration >0) {
            logger.info("Setting [" + fsRecordMinDurForLengthControlProp + "=" + duration + "] ");
            this.fsRecordMinDurForLengthControl = duration;
        }else {
            logger.warn("Value of " + fsRecordMinDurForLengthControlProp + " could not be less than zero!");
        }
    }

    public int getFsRecordMinDurForLengthControl() {
        return this.fsRecordMinDurForLengthControl;
    }

    public void setHTTPConnectionTimeout(int timeout) {
        logger.info("Setting [" + httpConnectionTimeoutProp + "=" + timeout + "] ");
        // A missing key keeps the 3000 default.
        this.httpConnectionTimeout = timeout;
    }

    public int getHTTPConnectionTimeout() {
        return this.httpConnectionTimeout;
    }

    public void setHTTPReadTimeout(int timeout) {
        logger.info("Setting [" + httpReadTimeoutProp + "=" + timeout + "] ");
        // A missing key keeps the 60000 default.
        this.httpReadTimeout = timeout;
    }

    public int getHTTPReadTimeout() {
        return this.httpReadTimeout;
    }

    public void setHTTPMaxRetry(int retry) {
        logger.info("Setting [" + httpMaxRetryProp + "=" + retry + "] ");
        // A missing key keeps the default of 3.
        this.httpMaxRetry = retry;
    }

    public int getHTTPMaxRetry() {
        return this.httpMaxRetry;
    }

    public void setDBMaxRetry(int retry) {
        // A missing key keeps the default of 3.
        logger.info("Setting [" + dbMaxRetryProp + "=" + retry + "] ");
        this.dbMaxRetry = retry;
    }

    public int getDBMaxRetry() {
        return this.dbMaxRetry;
    }
    public int getDataCenterType(){
        // Logs at info level on every read, so frequent callers add a log line each time.
        logger.info("dataCenterType=" + dataCenterType);
        return dataCenterType;
    }
    public void setDataCenterType(int type){
        // Only 0 and 1 are stored. Any other value, e.g. 2 or -1, is ignored without a log line
        // and the previous value stays.
        if (type >= 0 && type <= 1) {
            logger.info("Setting [" + dataCenterTypeProp + "=" + type + "] ");            
            dataCenterType = type;
        }
    }

    /**
     * Sets the configured region
     * @param region : String containing the Region prefix
     */
    public void setRegion(String region) {
    	
        // Only an absent key falls back to SCL. An empty value is stored as is.
        if (region == null) {
            logger.warn("The region is empty adjusting it to SCL ");
            this.region = "SCL";
        } else {
            logger.info("Setting [" + regionProp + "=" + region + "] ");
            this.region = region;
        }
        
    }
    
    /**
     *
     * @return The value of region
     */
    public String getRegion() {
        return this.region;
    }
    
    public int getCurlConnTimeout() { 
        return curlConnTimeout;
    }
    
    public void setCurlConnTimeout(int timeout){
        // Zero or negative, including a missing key, keeps the default of 2.
        if(timeout > 0){
            logger.info("Setting [curlConnTimeout =" + timeout + "] ");
            this.curlConnTimeout = timeout;
        }else {
            logger.info("Using default [curlConnTimeout =" + curlConnTimeout + "] ");
        }
    }
    
    public String getWebrtcGw() { 
        return webrtcGw;
    }
    
    public void setWebrtcGw(String gw){
        // An absent key keeps the built-in default gateway address. An empty value replaces it.
        if(gw != null){
            logger.info("Setting [webrtcGw =" + gw + "] ");
            this.webrtcGw = gw;
        }else {
            logger.info("Using default [webrtcGw =" + webrtcGw + "] ");
        }
    }    
    
    public String getNasLocalPrefix(){
        return this.nasLocal;
    }
    
    public void setNasLocalPrefix(String nasLocal){
        // An absent key keeps the empty default. Any present value, including an empty one, is
        // stored.
        if(nasLocal != null){
            logger.info("Setting [nasLocal =" + nasLocal + "] ");
            this.nasLocal = nasLocal;
        }else {
            logger.info("Using default [nasLocal =" + nasLocal + "] ");
        }
    }
    
    public String getNasRemotePrefix(){
        return this.nasRemote;
    }
    
    public void setNasRemotePrefix(String nasRemote){
        // An absent key keeps the /remote_storage default. An empty value replaces it.
        if(nasRemote != null){
            logger.info("Setting [nasRemote =" + nasRemote + "] ");
            this.nasRemote = nasRemote;
        }else {
            logger.info("Using default [nasRemote =" + nasRemote + "] ");
        }
    }
    
    public String getNasBackup() {
        return nasBackup;
    }

    public void setNasBackup(String nasbackup) {
        // An absent key keeps the empty default. Any present value is stored.
        if (nasbackup != null) {
            logger.info("Setting [nasBackup =" + nasbackup + "] ");
            this.nasBackup = nasbackup;
        } else {
            logger.info("Using default [nasBackup =" + nasbackup + "] ");
        }
    }
    
    public int getHttpConnectionInactivityTimeout(){
        return httpConnectionInactivityTimeout;
    }
    
    public void setHttpConnectionInactivityTimeout(int timeToLive){
        // Zero or negative, including a missing key, keeps the default of 2000 without logging.
        if (timeToLive > 0)
        {                
            logger.info("Setting [voiceAPIService.HTTP.ConnectionInactivityTimeOut =" + timeToLive + "] ");
            this.httpConnectionInactivityTimeout = timeToLive;                       
        }        
    }
    
    public boolean isDialRetry() {
        return dialRetry;
    }

    public void setRetryDial(boolean dialRetry) {        
        logger.info("Setting [voiceAPIService.dial.retryRequest =" + dialRetry + "] ");
        this.dialRetry = dialRetry;
    }
    
    public boolean isUseNewUrl() {
        return useNewUrl;
    }
    
    public void setUseNewUrl(boolean useNewUrl) {
        logger.info("Setting [voiceAPIService.farm.useNewUrl =" + useNewUrl + "] ");
        this.useNewUrl = useNewUrl;
    }  
    
    public boolean isFsWaitForPlayStart() {
        return fsWaitForPlayStart;
    }

    public void setFsWaitForPlayStart(boolean fsWaitForPlayStart) {
        logger.info("Setting [frontend.freeswitch.fsWaitForPlayStart =" + fsWaitForPlayStart + "] ");
        this.fsWaitForPlayStart = fsWaitForPlayStart;
    }
    
    public int getHttpRequestTimeout(){
        return httpRequestTimeout;
    }
            
    public void setHttpRequestTimeout(int reqTimeout){
        // Zero or negative, including a missing key, keeps the default of 9000 without logging.
        if (reqTimeout > 0)
        {                
            logger.info("Setting [voiceAPIService.HTTP.RequestTimeout =" + reqTimeout + "] ");
            this.httpRequestTimeout = reqTimeout;                       
        }        
    }
    
    public void setReferXferAnsStateChkMaxRetry(int retryCount){
        // Zero or negative, including a missing key, keeps the default of 80.
        if (retryCount > 0)
        {                
            logger.info("Setting [voiceAPIService.referXfer.ansStateChkMaxRetry =" + retryCount + "] ");
            this.referXferAnsStateChkMaxRetry = retryCount;                       
        }
    }
    
    public void setIwrOriginateTimeout(int iwrOriginateTimeout){
        logger.debug("The input IWR originate timeout value is "+ iwrOriginateTimeout);
        // Zero or negative, including a missing key, keeps the current value, 5 by default.
        // Accepted values are logged only at debug level.
        if (iwrOriginateTimeout <= 0){
            logger.warn("Invalid originate timeout value, default value set: "+this.iwrOriginateTimeout);
            return;
        }

        this.iwrOriginateTimeout = iwrOriginateTimeout;
        
    }
    
    public int getReferXferAnsStateChkMaxRetry(){
        return referXferAnsStateChkMaxRetry;
    }
    
    public void setReferXferAnsStateChkInterval(int ansStateChkInterval){
        // Zero or negative, including a missing key, keeps the default of 250.
        if (ansStateChkInterval > 0)
        {                
            logger.info("Setting [voiceAPIService.referXfer.ansStateChkInterval =" + ansStateChkInterval + "] ");
            this.referXferAnsStateChkInterval = ansStateChkInterval;                       
        }        
    }
    
    public int getReferXferAnsStateChkInterval(){
        return referXferAnsStateChkInterval;
    }    
    
    /**
     * Return the vaule corresponding to a given int property
     *
     * @param props: a properties bundle
     * @param prop : the property to get its value
     *
     * @return The value of the property or zero if the property nor found or
     * invalid prop string
     */
    public int getIntProp(Properties props, String prop) {

        // Null arguments are reported the same way as a missing key: the caller receives 0.
        if (props == null || prop == null) {
            logger.warn("The properties int file is empty or prop string is empty ");
            return 0;
        }

        int number = toInt(props.get(prop));

        // A configured literal 0 cannot be told apart from a missing or invalid key. Every caller
        // gets 0 for all three cases.
        if (number == 0) {
            // Jsoup.clean with the basic whitelist removes markup not on that list before the key
            // is written to the log.
            logger.warn("The prop [{}] is 0 or invalid ", Jsoup.clean(prop, Whitelist.basic()));
            return 0;
        }

        return number;
    }

    /**
     * Return the value of a given int property as getIntProp does, or the
     * default value when the property is not in the bundle
     *
     * @param props: a properties bundle
     * @param prop : the property to get its value
     * @param defaultValue: the value for a missing property
     */
    private int getIntProp(Properties props, String prop, int defaultValue) {
        return props.containsKey(prop) ? getIntProp(props, prop) : defaultValue;
    }

    /**
     * Return The determined value or the default value correspoding to a
     * given boolean property
     *
     * @param props: The properties bundle from which to read
     * @param prop: The property to read the value from it
     * @param defaultValue: default boolean value in case there is no property
     * found or it is invalid
     *
     * @return The value of the property or the default value in case the
     * property is not found or invalid
     */
    private static boolean getBooleanProp (Properties props, String prop, boolean defaultValue) {

        // No null check on props here, unlike the public overloads. The caller must pass a
        // non-null Properties or getProperty throws a NullPointerException.
        String value = props.getProperty(prop);

        if (value == null) {

            return defaultValue;
        }

        // Only "true" or "false" in any letter case are honoured. Anything else, such as "yes" or
        // "1", returns the given default instead of false.
        if (value.equalsIgnoreCase("true")) {

            return true;

        } else if (value.equalsIgnoreCase("false")) {

            return false;
        }

        return defaultValue;
    }

    /**
     * Return the vaule corresponding to a given string property
     *
     * @param props: a properties bundle
     * @param prop : the property to get its value
     *
     * @return The value of the property or null if the property nor found or
     * invalid prop string
     */
    public String getStrProp(Properties props, String prop) {

        // Null arguments are reported the same way as a missing key: the caller receives null.
        if (props == null || prop == null) {
            logger.warn("The properties str file is empty or prop string is empty ");
            return null;
        }

        // Only an absent key gives null here. A key present with an empty value yields "", which
        // the string setters store instead of their default.
        String str = toStr(props.get(prop));

        if (str == null) {
            logger.warn("The str prop [{}] is invalid ", Jsoup.clean(prop, Whitelist.basic()));

            return null;
        }

        return str;
    }

    /**
     * Return the vaule corresponding to a given boolean property
     *
     * @param props: a properties bundle
     * @param prop : the property to get its value
     *
     * @return The value of the property or false if the property nor found or
     * invalid prop string
     */
    public boolean getBooleanProp(Properties props, String prop) {

        if (props == null || prop == null) {
            logger.warn("The properties boolean file is empty or prop string is empty ");
            return false;
        }

        String str = toStr(props.get(prop));

        if (str == null) {
            logger.warn("The str prop [{}] is invalid ", Jsoup.clean(prop, Whitelist.basic()));

            return false;
        }

        // Boolean.valueOf is true only for "true" in any case. A typo such as "ture" silently
        // yields false, and so does a missing key.
        return Boolean.valueOf(str);
    }

    public int getIwrOriginateTimeout() {
        return iwrOriginateTimeout;
    }

    /**
     * Convert the object to integer
     *
     * @param number: the number to be converted
     * @return the number value if conversion success,otherwise return zero
     */
    public int toInt(Object number) {

        // A missing key reaches here as null and maps to 0, the same result as an unparsable
        // value.
        if (number == null) {
            logger.warn("Cannot convert the number to integer because it null ");
            return 0;
        }

        String str = number.toString();

        // Integer.parseInt accepts an optional sign and decimal digits only. So "+5" gives 5, but
        // "0x10", "5.0", "3000000000" (above int range) and "5 " all give 0. Properties.load
        // strips leading whitespace from a value but keeps trailing whitespace.
        if (!isInteger(str)) {
            logger.warn("cannot convert the number because [{}] is not a number", Jsoup.clean(str, Whitelist.basic()));

            return 0;
        }

        // The string has already been validated by isInteger, so this second parse cannot throw.
        return Integer.parseInt(str);

    }

    /**
     * Convert the object to string
     *
     * @param str :the object to be converted
     * @return : the string value of the object
     */
    public String toStr(Object str) {

        // Returns null rather than "" so callers can tell an absent key from an empty value.
        if (str == null) {
            logger.warn("Empty string return string ");
            return null;
        }

        return str.toString();
    }

    /**
     * Check if the string can be converted to number
     *
     * @param str the string to be checked
     * @return true if the string is number,otherwise returns false
     */
    public boolean isInteger(String str) {

        try {
            Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

}
