/*
 * Holds a station for reading: its uid, SIP username, codec profile uid, URI and number. The
 * ConfigStation constructor copies these from a table row and turns the row's codec id into the
 * codec profile's uid by looking it up in ConfigCodecProfilesTable. A null row does not throw; it
 * gives an empty model.
 */
package com.syratec.voiceAPIService.model.station;

import com.syratec.voiceAPIService.db.tables.ConfigCodecProfiles;
import com.syratec.voiceAPIService.db.tables.ConfigCodecProfilesTable;
import com.syratec.voiceAPIService.db.tables.ConfigStation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetStationModel {
    private static final Logger logger = LoggerFactory.getLogger(GetStationModel.class);
    private String stationId;
    /**
     * Stays 0 when the model is built from a null row or is never set.
     */
    private long sipUsername;
    private String codecId;
    private String uri;
    private String number;

    public GetStationModel() {

    }

    /**
     * A null row is only logged at debug level, and every field keeps its default: null strings
     * and a sipUsername of 0.
     */
    public GetStationModel(ConfigStation configStation) {
        if (configStation == null) {
            logger.debug("Cannot get station model return empty ");
            return;
        }
        this.stationId = configStation.getStationUid();
        this.sipUsername = configStation.getSipUsername();
        // The row keeps a codec id, but the model exposes the profile's uid. If no profile
        // matches, codecId stays null and the rest is still copied.
        ConfigCodecProfiles configCodecProfile = ConfigCodecProfilesTable.instance().getById(configStation.getCodecId());
        if (configCodecProfile != null) {
            this.codecId = configCodecProfile.getCodecUid();
        }
        this.uri = configStation.getUri();
        this.number = configStation.getNumber();
    }

    //get and set

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getStationId() {
        return this.stationId;
    }

    public void setSipUsername(long sipUsername) {
        this.sipUsername = sipUsername;
    }

    public long getSipUsername() {
        return this.sipUsername;
    }

    public void setCodecId(String codecId) {
        this.codecId = codecId;
    }

    public String getCodecId() {
        return this.codecId;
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

}
