/*
 * Holds the fields of a station sent in a create request. The constructor sets a station type of
 * "softphone" and takes both the primary and backup region from the region in ConfManager. The
 * region setters ignore null, so a request that leaves out a region keeps that default.
 */
package com.syratec.voiceAPIService.model.station;

import com.syratec.voiceAPIService.manager.ConfManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostStationModel {
    private final static Logger logger = LoggerFactory.getLogger(PostStationModel.class);
    private String stationId;
    private String domainId;
    private long sipUsername;
    private String ha1;
    private String password;
    private String stationType;
    private String uri;
    private String number;
    private String codecId;
    private String primaryRegion;
    private String backupRegion;

    /**
     * Sets the defaults before any setter runs. Both regions start as ConfManager's region, and
     * the stationType default holds only until setStationType is called.
     */
    public PostStationModel() {
        logger.debug("Post station model created ");
        // default to be softphone
        this.stationType = "softphone";

        this.primaryRegion = ConfManager.instance().getRegion();
        this.backupRegion = ConfManager.instance().getRegion();

    }

    //getter and setter

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getStationId() {
        return this.stationId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public void setSipUsername(long sipUsername) {
        this.sipUsername = sipUsername;
    }

    public long getSipUsername() {
        return this.sipUsername;
    }

    public void setHa1(String ha1) {
        this.ha1 = ha1;
    }

    public String getHa1() {
        return this.ha1;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Unlike the region setters, this accepts null, and null replaces the "softphone" default.
     */
    public void setStationType(String stationType) {
        this.stationType = stationType;
    }

    public String getStationType() {
        return this.stationType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return this.uri;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    public void setCodecId(String codecId) {
        this.codecId = codecId;
    }

    public String getCodecId() {
        return this.codecId;
    }

    public String getPrimaryRegion() {
        return this.primaryRegion;
    }

    /**
     * A null argument is ignored, so the region set in the constructor stays. For example, a
     * request without backupRegion keeps ConfManager's region.
     */
    public void setBackupRegion(String backupRegion) {
        if (backupRegion != null)
            this.backupRegion = backupRegion;
    }

    public String getBackupRegion() {
        return this.backupRegion;
    }

    /**
     * A null argument is ignored, as in setBackupRegion, so the region taken from ConfManager
     * stays.
     */
    public void setPrimaryRegion(String primaryRegion) {
        if (primaryRegion != null)
            this.primaryRegion = primaryRegion;
    }

}
