package com.syratec.voiceAPIService.model.domain;

import com.syratec.voiceAPIService.validation.DomainValidation;
import com.syratec.voiceAPIService.validation.FarmValidation;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * POST domain model.
 */
@XmlRootElement
public class PostDomainModel {

    private String domainId;
    private String farmId;
    private String domainName;
    private String vccUrl;
    private String global;
    private int referTransfer;
    private int routeToCloudSipProxy;

    /**
     * Instantiates a new Domain model.
     */
    public PostDomainModel() {
        global = "0";
        referTransfer = 0;
        routeToCloudSipProxy = 0;

    }

    /**
     * Instantiates a new Domain model.
     *
     * @param farmId               the farm id
     * @param domainId             the domain id
     * @param domainName           the domain name
     * @param vccUrl               the vcc url
     * @param global               the global
     * @param referTransfer        set to 1 to enable REFER based transfers
     * @param routeToCloudSipProxy whether to route to the Cloud Sip Proxy 1/0
     */
    public PostDomainModel(String farmId, String domainId, String domainName, String vccUrl, String global, int referTransfer, int routeToCloudSipProxy) {

        this.domainId = domainId;
        this.farmId = farmId;
        this.domainName = domainName;
        this.vccUrl = vccUrl;
        this.global = global;
        this.referTransfer = referTransfer;
        this.routeToCloudSipProxy = routeToCloudSipProxy;

    }

    /**
     * Domain model Set domain id.
     *
     * @param domainId the domain id
     */
    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    /**
     * Domain model Obtain domain id.
     *
     * @return the domain id
     */
    public String getDomainId() {
        return domainId;
    }

    /**
     * Domain model Set farm id.
     *
     * @param farmId the farm id
     */
    public void setFarmId(String farmId) {
        this.farmId = farmId;
    }

    /**
     * Domain model Obtain farm id.
     *
     * @return the farm id
     */
    public String getFarmId() {
        return farmId;
    }

    /**
     * Domain model Set domain name.
     *
     * @param domainName the domain name
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Domain model Obtain domain name.
     *
     * @return the domain name
     */
    public String getDomainName() {
        return domainName;
    }


    /**
     * Domain model Set vcc url.
     *
     * @param vccUrl the vcc url
     */
    public void setVccUrl(String vccUrl) {
        this.vccUrl = vccUrl;
    }

    /**
     * Domain model Obtain vcc url.
     *
     * @return the vcc url
     */
    public String getVccUrl() {
        return vccUrl;
    }


    /**
     * Domain model Set global.
     *
     * @param global the global
     */
    public void setGlobal(String global) {
        this.global = global;
    }

    /**
     * Domain model Obtain global.
     *
     * @return the global
     */
    public String getGlobal() {
        return global;
    }

    /**
     * Post domain model Set refer transfer.
     *
     * @param referTransfer the refer_transfer
     */
    public void setReferTransfer(int referTransfer) {
        this.referTransfer = referTransfer;
    }

    /**
     * Post domain model Obtain refer transfer.
     *
     * @return the refer_transfer
     */
    public int getReferTransfer() {
        return this.referTransfer;
    }
    
    /**
     * Validate.
     */
    public void validate() {
        DomainValidation domainValid = DomainValidation.instance();
        FarmValidation farmValid = FarmValidation.instance();

        domainId = domainValid.validateDomainUid(domainId, false, false);
        farmId = farmValid.validateFarmUid(farmId, false, false);
        domainName = domainValid.validateDomainName(domainName);
        global = domainValid.validateType(global);
        referTransfer = domainValid.validateReferTransfer(referTransfer);
        routeToCloudSipProxy = domainValid.validateRouteToCloudSipProxy(routeToCloudSipProxy);
    }

    @Override
    public String toString() {
        return "[domainId=" + getDomainId() + "]" +
                "[farmId=" + getFarmId() + "]" +
                "[DomainName=" + getDomainName() + "]" +
                "[global=" + getGlobal() + "]" +
                "[vvcUrl=" + getVccUrl() + "]" +
                "[referTransfer=" + getReferTransfer() + "]" +
                "[routeToCloudSipProxy=" + getRouteToCloudSipProxy() + "]";
    }

    /**
     * To indicate whether to route to the Cloud Sip Proxy or not
     * @return value
     */
    public int getRouteToCloudSipProxy() {
        return routeToCloudSipProxy;
    }

    /**
     * To indicate whether to route to the Cloud Sip Proxy or not
     * @param routeToCloudSipProxy value
     */
    public void setRouteToCloudSipProxy(int routeToCloudSipProxy) {
        this.routeToCloudSipProxy = routeToCloudSipProxy;
    }

}
