/*
 * Holds one station row in memory: its ids, a numeric SIP username, the ha1 and password values,
 * uri, number, type, codec id and primary and backup regions, with plain getters and setters.
 * ConfigStationMysqlRowMapper fills it field by field from a result set.
 */
package com.syratec.voiceAPIService.db.tables;

public class ConfigStation {
    private long stationId;
    private long domainId;
    private String stationUid;
    /**
     * Held as a long and filled from the database column named "username".
     */
    private long sipUsername;
    private String ha1;
    private String password;
    private String uri;
    private String number;
    private int type;
    private long codecId;
    private String primaryRegion;
    private String backupRegion;

    /**
     * Numbers start at 0 and strings at null, except the two regions, which start as empty
     * strings. password is not assigned here, so it keeps Java's default of null.
     */
    public ConfigStation() {
        stationId = 0;
        domainId = 0;
        stationUid = null;
        sipUsername = 0;
        ha1 = null;
        uri = null;
        number = null;
        codecId = 0;
        type = 0;
        primaryRegion = "";
        backupRegion = "";
    }

    /**
     * The arguments are stored field by field, with username going into sipUsername. Note that
     * codecId comes before type in the parameter list.
     */
    @SuppressWarnings("squid:S00107")
    public ConfigStation(long stationId, long domainId, long userId, String stationUid,
                         long username, String ha1, String password, String uri, String number,
                         long codecId, int type, String primaryRegion, String backupRegion ) {
        this.stationId = stationId;
        this.domainId = domainId;
        this.stationUid = stationUid;
        this.sipUsername = username;
        this.ha1 = ha1;
        this.password = password;
        this.uri = uri;
        this.number = number;
        this.codecId = codecId;
        this.type = type;
        this.primaryRegion = primaryRegion;
        this.backupRegion = backupRegion;
    }

    public long getStationId() {
        return stationId;
    }

    public void setStationId(long stationId) {
        this.stationId = stationId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getStationUid() {
        return stationUid;
    }

    public void setStationUid(String stationUid) {
        this.stationUid = stationUid;
    }

    public long getSipUsername() {
        return sipUsername;
    }

    public void setSipUsername(long sipUsername) {
        this.sipUsername = sipUsername;
    }

    public String getHa1() {
        return ha1;
    }

    public void setHa1(String ha1) {
        this.ha1 = ha1;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public long getCodecId() {
        return codecId;
    }

    public void setCodecId(long codecId) {
        this.codecId = codecId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPrimaryRegion()
    {
        return primaryRegion;
    }
    public void setBackupRegion( String backupRegion )
    {
        this.backupRegion = backupRegion;
    }
    public String getBackupRegion ()
    {
        return backupRegion;
    }
    public void setPrimaryRegion( String primaryRegion )
    {
        this.primaryRegion = primaryRegion;
    }

    /**
     * Prints every field, password and ha1 included, as [name=value] pairs; the row mapper's
     * toString returns this text.
     */
    @Override
    public String toString() {
        return "ConfigStation [stationId=" + stationId + "][domainId=" + domainId + "] " +
                "[stationUid=" + stationUid + "][sipUsername=" + sipUsername + "] " +
                "[password=" + password + "][ha1=" + ha1 + "][uri=" + uri +
                "][number=" + number + "][type=" + type + "][codecId=" + codecId +
                "][primaryRegion=" + primaryRegion + "][backupRegion=" + backupRegion + "]";
    }

}
