/*
 * Plain data holder for one pop: its id, region, farm id, the coreVip, beVip and feVip values, an
 * outbound proxy and a station registrar, each with a getter and setter.
 */
package com.syratec.voiceAPIService.db.tables;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Lets JAXB marshal an instance to XML, or unmarshal one from it, as a root element. JAXB builds
 * the object with the public no-argument constructor and reads and writes the properties through
 * the getter and setter pairs.
 */
@XmlRootElement
public class ConfigPop {
    private long popId;
    private String region;
    private long farmId;
    private String coreVip;
    private String beVip;
    private String feVip;
    private String outboundProxy;
    private String stationRegistrar;

    /**
     * Sets every field to 0 or null, the same as Java's defaults.
     */
    public ConfigPop() {
        this.popId = 0;
        this.region = null;
        this.farmId = 0;
        this.coreVip = null;
        this.beVip = null;
        this.feVip = null;
        this.outboundProxy = null;
        this.stationRegistrar = null;
    }

    /**
     * Takes all eight fields in declaration order and stores them without validation.
     */
    public ConfigPop(long popId, String region, long farmId, String coreVip, String beVip, String feVip, String outboundProxy, String stationRegistrar) {
        this.popId = popId;
        this.region = region;
        this.farmId = farmId;
        this.coreVip = coreVip;
        this.beVip = beVip;
        this.feVip = feVip;
        this.outboundProxy = outboundProxy;
        this.stationRegistrar = stationRegistrar;
    }

    public long getPopId() {
        return popId;
    }

    public void setPopId(long popId) {
        this.popId = popId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setFarmId(long farmId) {
        this.farmId = farmId;
    }

    public long getFarmId() {
        return farmId;
    }

    public void setCoreVip(String coreVip) {
        this.coreVip = coreVip;
    }

    public String getCoreVip() {
        return coreVip;
    }

    public void setFeVip(String feVip) {
        this.feVip = feVip;
    }

    public String getFeVip() {
        return feVip;
    }

    public void setBeVip(String beVip) {
        this.beVip = beVip;
    }

    public String getBeVip() {
        return beVip;
    }

    public void setOutboundProxy(String outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public void setStationRegistrar(String stationRegistrar) {
        this.stationRegistrar = stationRegistrar;
    }

    public String getStationRegistrar() {
        return stationRegistrar;
    }

    /**
     * Lists all eight fields in declaration order for logging.
     */
    @Override
    public String toString() {
        return "ConfigPop [popId=" + popId + "][region=" + region + "][farmId=" + farmId + "[coreVip=" + coreVip + "][beVip=" + beVip + "][feVip=" + feVip + "][outboundProxy=" + outboundProxy + "][stationRegistrar=" + stationRegistrar + "]";
    }
}
