/*
 * Manages feature flags stored in the ConfigFeature table. Each row pairs a feature name and a
 * status from 0 to 3 with either a domain id or, for names ending in _TOALL, the domain id "0"
 * that applies to every domain. One lazily created instance checks names against two fixed lists
 * and writes rows through DBMysqlManager in add, update and deleteAll. Reads resolve a domain's
 * effective setting: a row for the domain itself wins, a _TOALL row is the fallback, and a feature
 * with neither counts as enabled.
 */
package com.syratec.voiceAPIService.db.tables;

import com.syratec.voiceAPIService.db.DBResultModel;
import com.syratec.voiceAPIService.manager.DBMysqlManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class ConfigFeatureTable {
    private static final Logger logger = LoggerFactory.getLogger(ConfigFeatureTable.class);
    /**
     * Holds the single instance; volatile so the double-checked lock in getInstance hands other
     * threads a fully built object.
     */
    private static volatile ConfigFeatureTable featureTable = null;
    /**
     * Plain feature names, each set per domain. getEnabledFeatures starts from this list, so these
     * are the only names it and getDisabledFeatures can report.
     */
    private static ArrayList<String> features = new ArrayList<String>(Arrays.asList("INVITE_WITH_REPLACES",
        "MULTIPLE_SBC_FOR_OUTBOUND",
        "NO_COMFORTNOISE_ON_CONFERENCE",
        "CUSTOM_SILENCE_THRESHOLD",
        "NO_NOISE_GATE_ON_CONFERENCE",
        "RECORDING_LENGTH_CONTROL",
        "AMD_WITH_EOS_DELAY",
        "ACULAB_AMD",
        "PLAYFILE_IN_NEW_THREAD",
        "PARALLEL_REQUEST_TO_POP",
        "BACKUP_STORAGE_FOR_PROMPTS",
        "FORCEUSE_BACKUP_FOR_PROMPTS",
        "INCREASED_HUMAN_BUSINESS_TIME",
        "REFER_TRANSFER",
        "FLUSH_CHANNEL_JB_ON_DTX",
        "FLUSH_CONFERENCE_JB_ON_DTX",
        "JB_FOR_AGENT",
        "JB_FOR_CALL",
        "JB_ON_BRIDGE",
        "JB_ON_CONFERENCE",
        "SUPERVISOR_MONITORING",
        "SEND_LINEAR_RTP_TIMESTAMPS",
        "ACULAB_ACCURATE_AMD",
        "REFER_HONOR_RR",
        "RECORD_ADAPT_TO_PTIME",
        "FIX_AUDIO_DELAY_AFTER_PTIME_MISMATCH",
        "USE_STRICT_CHANNEL_SEARCH",
        "RECORD_REPLACE_BAD_FRAMES_WITH_SILENCE",
        "PROCESS_EMPTY_RECORDING_FILES",
        "NO_LATENCY_CONFERENCE",
        "LOW_LATENCY_CONFERENCE",
        "OPTIMIZE_CHANNEL_UPDATES",
        "USE_TIMER_FOR_PLAYBACK_AND_SPEAK"));
    
    /**
     * Global counterparts of the plain names, each with a _TOALL suffix. Rows for these are stored
     * under domainUid "0". getEnabledFeatures maps them back by stripping "_TOALL", so each entry
     * must be a plain name plus that suffix.
     */
    private static ArrayList<String> featureToAll = new ArrayList<String>(Arrays.asList("INVITE_WITH_REPLACES_TOALL",
        "MULTIPLE_SBC_FOR_OUTBOUND_TOALL",
        "NO_COMFORTNOISE_ON_CONFERENCE_TOALL",
        "CUSTOM_SILENCE_THRESHOLD_TOALL",
        "NO_NOISE_GATE_ON_CONFERENCE_TOALL",
        "RECORDING_LENGTH_CONTROL_TOALL",
        "AMD_WITH_EOS_DELAY_TOALL",
        "ACULAB_AMD_TOALL",
        "PLAYFILE_IN_NEW_THREAD_TOALL",
        "PARALLEL_REQUEST_TO_POP_TOALL",
        "BACKUP_STORAGE_FOR_PROMPTS_TOALL",
        "FORCEUSE_BACKUP_FOR_PROMPTS_TOALL",
        "INCREASED_HUMAN_BUSINESS_TIME_TOALL",
        "REFER_TRANSFER_TOALL",
        "FLUSH_CHANNEL_JB_ON_DTX_TOALL",
        "FLUSH_CONFERENCE_JB_ON_DTX_TOALL",        
        "JB_FOR_CALL_TOALL",
        "JB_FOR_AGENT_TOALL",
        "JB_ON_BRIDGE_TOALL",
        "JB_ON_CONFERENCE_TOALL",
        "SUPERVISOR_MONITORING_TOALL",
        "SEND_LINEAR_RTP_TIMESTAMPS_TOALL",
        "ACULAB_ACCURATE_AMD_TOALL",
        "REFER_HONOR_RR_TOALL",
        "RECORD_ADAPT_TO_PTIME_TOALL",
        "FIX_AUDIO_DELAY_AFTER_PTIME_MISMATCH_TOALL",
        "USE_STRICT_CHANNEL_SEARCH_TOALL",
        "RECORD_REPLACE_BAD_FRAMES_WITH_SILENCE_TOALL",
        "PROCESS_EMPTY_RECORDING_FILES_TOALL",
        "NO_LATENCY_CONFERENCE_TOALL",
        "LOW_LATENCY_CONFERENCE_TOALL",
        "OPTIMIZE_CHANNEL_UPDATES_TOALL",
        "USE_TIMER_FOR_PLAYBACK_AND_SPEAK_TOALL"));
    
    private ConfigFeatureTable() {
    }

    /**
     * Exact, case-sensitive match against either list, so "JB_FOR_CALL_TOALL" passes through the
     * second list and a lowercase name fails.
     */
    public boolean isValidFeature(String feature){
        return ((features.contains(feature) || featureToAll.contains(feature)));
    }

    /**
     * Accepts 0 to 3 inclusive. Reads treat 1 as enabled for a domain row and 2 as enabled for a
     * _TOALL row, while getEnabledFeatures drops a feature only for 0 or 3.
     */
    private boolean isValidFeatureStatus(int featureStatus) {
        return ((featureStatus >= 0) && (featureStatus <= 3));
    }

    
    /**
     * The unsynchronized check skips the lock once the instance exists; the second check inside
     * the lock stops two threads that both saw null from each building an instance.
     */
    public static ConfigFeatureTable getInstance() {
        if (featureTable == null) {
            synchronized (ConfigFeatureTable.class) {
                if (featureTable == null) {
                    featureTable = new ConfigFeatureTable();
                }
            }
        }
        return featureTable;
    }
    
    /**
     * Inserts one row and returns the DBMysqlManager result. Returns null without touching the
     * database when the name is unknown, the status is outside 0-3, or the domain does not fit the
     * name: a plain feature needs a domainUid and a _TOALL feature must have none. For example,
     * add(null, "ACULAB_AMD_TOALL", 2) stores domainUid "0".
     */
    public DBResultModel add(String domainUid, String feature, int featureStatus) {
        if ((feature != null) && !feature.isEmpty() && isValidFeature(feature) && isValidFeatureStatus(featureStatus)){
            if (!(feature.contains("TOALL")) && (domainUid == null)){
                logger.warn("ConfigFeatureTable add INVALID params");
                return null;
            }
            else if (feature.contains("TOALL") && domainUid != null){
                 logger.warn("ConfigFeatureTable add INVALID params");
               return null;
            }
        }
        else{
            logger.warn("ConfigFeatureTable add INVALID params");
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("ConfigFeatureTable add domainUid:"+domainUid+", ConfigFeatureTable add feature:"+feature+", ConfigFeatureTable add featureStatus:"+featureStatus);
        }
        String query, domain;
        // Both branches bind the same three columns; only the domain value differs, with "0"
        // marking the global row.
        if(domainUid!=null){
            query = "INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES (?,?,?);";
            domain = domainUid;
        }else{
            query = "INSERT INTO ConfigFeature (domainUid, feature, featureStatus) VALUES (?, ?,?);";
            domain = "0";
        }
        return DBMysqlManager.instance().mysqlExecute(query, new Object[] {domain, feature, featureStatus});  
    }

    /**
     * Sets featureStatus on the row picked by name and domain, with the same checks as add and
     * null on bad input. A _TOALL feature is matched under domainUid "0". If no row matches, the
     * UPDATE changes nothing and no row is created.
     */
    public DBResultModel update(String domainUid, String feature, int featureStatus) {
        if ((feature != null) && !feature.isEmpty() && isValidFeature(feature) && isValidFeatureStatus(featureStatus)){
            if (!(feature.contains("TOALL")) && (domainUid == null)){
                logger.warn("ConfigFeatureTable update INVALID params");
                return null;
            }
            else if (feature.contains("TOALL") && domainUid != null){
                logger.warn("ConfigFeatureTable update INVALID params");
               return null;
            }
        }
        else{
            logger.info("ConfigFeatureTable update INVALID params");
            return null;
        }
        if(domainUid != null){
        String query = "UPDATE ConfigFeature SET featureStatus=? WHERE feature=? AND domainUid=?";
        Object[] params=new Object[] {featureStatus, feature, domainUid};
        return DBMysqlManager.instance().mysqlExecute(query,params);
        }else{
        String query = "UPDATE ConfigFeature SET featureStatus=? WHERE feature=? AND domainUid=?";
        Object[] params=new Object[] {featureStatus, feature, "0"};
        return DBMysqlManager.instance().mysqlExecute(query,params);
        }
    }
    /**
     * Removes every row, in any domain, whose name starts with featureName, so "JB_ON_BRIDGE" also
     * removes the "JB_ON_BRIDGE_TOALL" row. The null or empty guard keeps a bare "%" pattern from
     * matching every row.
     */
    public DBResultModel deleteAll(String featureName) {
        if ((featureName == null) || (featureName.isEmpty())) return null;
        String query = "DELETE FROM ConfigFeature WHERE feature LIKE ?";
        Object[] params=new Object[] {featureName+"%"};
        return DBMysqlManager.instance().mysqlExecute(query, params);  
    }
    /**
     * Checks whether a row exists for the feature, for the given domain if one is set.
     * @param domainUid
     * @param feature
     * @return true, if a matching row exists
     */
    public boolean isTrue(String domainUid, String feature){
        RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();
        if (domainUid!=null && !domainUid.isEmpty()){
            String query = "SELECT * FROM ConfigFeature WHERE feature=? AND domainUid=?;";
            Object[] params=new Object[] {feature, domainUid};
            ConfigFeature row = DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
            if (row!=null) return true;            
        }else{
            // Without a domain the lookup ignores domainUid, so a row for any domain, including
            // the global "0" row, makes the result true.
            String query = "SELECT * FROM ConfigFeature WHERE feature=?;";
            Object[] params=new Object[] {feature};
            ConfigFeature row = DBMysqlManager.instance().mysqlExecSelectOneRow(query,params,rowMapper);
            if (row!=null) return true;
        }
        return false;
    }
    
    /**
     * Loads every row whose name starts with feature, which brings in the per-domain rows and the
     * _TOALL row together, then resolves them in isFeatureEnabledInternal. With no rows at all the
     * feature counts as enabled.
     */
    public boolean isFeatureEnabled(String domainUid, String feature){
        String query = "SELECT * FROM ConfigFeature WHERE feature LIKE ?;";
        Object[] params=new Object[] {feature+"%"};
        RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();
        List<ConfigFeature> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, params, rowMapper, false);
        if(list == null || list.isEmpty()) return true;
        return isFeatureEnabledInternal(domainUid, list);   
    }  
      
    /**
     * Scans the rows once, keeping the status of the last row for this domain and of the last
     * _TOALL row from any other domain.
     */
    public boolean isFeatureEnabledInternal(String domainUid, List<ConfigFeature> list) {
        boolean isDomainFound = false;
        int domainStatus =-1;
        boolean isToAllFound = false;
        int toAllStatus = -1;

        for(int i=0; i<list.size(); i++){
            // A blank domainUid never matches here, so only _TOALL rows can decide the result.
            if(StringUtils.isNotBlank(domainUid) && list.get(i).getDomainUid().contentEquals(domainUid)){
                    isDomainFound = true;
                    domainStatus = list.get(i).getFeatureStatus();

            }else {
                if(list.get(i).getFeature().contains("TOALL")){
                    isToAllFound = true;
                    toAllStatus = list.get(i).getFeatureStatus();
                }
            }
        }
        // Example: rows ["d1", status 1] and ["0", _TOALL, status 2] give true for "d1" through
        // its own row. For "d2" only the _TOALL row counts and gives true; with that status at 3,
        // "d2" gets false.
        if(!isDomainFound && !isToAllFound)return true;
        if(isDomainFound){
            return domainStatus==1;
        }else
            return toAllStatus==2;       
    }
    /**
     * Returns the plain feature names enabled for domainUid: the full list minus any whose
     * effective status is 0 or 3. An empty table gives the full list.
     */
    public ArrayList<String> getEnabledFeatures(String domainUid) {
        ArrayList<String> result = new ArrayList<>();

        final String query = "SELECT * FROM ConfigFeature;";
        RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();

        List<ConfigFeature> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, false);
        HashMap<String, Integer> featureStatus = new HashMap<String, Integer>();
        if (list == null || list.isEmpty()) {
            return features;
        } else {
            for (ConfigFeature row: list) {
                // A domain row always overwrites, so it beats a _TOALL row whether that row comes
                // earlier or later.
                if (row.getDomainUid().contentEquals(domainUid)) {
                    featureStatus.put(row.getFeature(), row.getFeatureStatus());
                } else if(row.getFeature().contains("TOALL")){
                    String feature = row.getFeature().replace("_TOALL", "");
                    // Fills the stripped name only if it is not set yet, so a _TOALL row never
                    // replaces a domain row already seen.
                    if(featureStatus.get(feature) == null) {
                        featureStatus.put(feature, row.getFeatureStatus());
                    }
                }
            }
            result.addAll(features);
            for (Map.Entry<String, Integer> entry : featureStatus.entrySet()) {
                int status = entry.getValue();
                String feat = entry.getKey();
                // Statuses 1 and 2 keep the feature. Example: a domain row "JB_FOR_CALL" with
                // status 0 removes it, and "ACULAB_AMD_TOALL" with status 3 and no domain row
                // removes "ACULAB_AMD".
                if(status == 0 || status == 3){
                    result.remove(feat);
                }
            }
            return result;
        }
    }

    /**
     * Complement of getEnabledFeatures within the plain list, keeping the list's order.
     */
    public ArrayList<String> getDisabledFeatures(String domainUid) {
        ArrayList<String> result = new ArrayList<>();
        result.addAll(features);
        result.removeAll(getEnabledFeatures(domainUid));
        return result;
    }

    /**
     * Returns every row unfiltered, exactly as mysqlExecSelectMultiRows gives it, with no default
     * for an empty table.
     */
    public List<ConfigFeature> getAllFeatures(){
        String query = "SELECT * FROM ConfigFeature;";
        RowMapper<ConfigFeature> rowMapper = new ConfigFeatureMysqlRowMapper();
        List<ConfigFeature> list = DBMysqlManager.instance().mysqlExecSelectMultiRows(query, null, rowMapper, false);
        return list;
    }

}
