package com.syratec.voiceAPIService.model.domain;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigFarmTable;
import com.syratec.voiceAPIService.db.tables.ConfigUserTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;
import com.syratec.voiceAPIService.model.user.GetUserModel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model used with get domains call.
 *
 * One object represents the data of a {@link ConfigDomain} together with the users of that domain.
 */
public class GetDomainModel {

    /**
     * The constant log.
     */
    private static final Logger logger = LoggerFactory.getLogger(GetDomainModel.class);

    /**
     * The constant exception manager.
     */
    private static final ExceptionManager exception = ExceptionManager.instance();


    /**
     * The id for the domain.
     */
    private String domainId;
    /**
     * The id for the farm.
     */
    private String farmId;
    /**
     * The name of domain.
     */
    private String name;
    /**
     * The vcc url of the domain.
     */
    private String vccUrl;
    /**
     * The users of the domain.
     */
    private List<GetUserModel> users;

    /**
     * Empty constructor
     */
    public GetDomainModel() {
    }

    /**
     * The method is used to construct the model from the entity. It reports an error when the
     * {@link ConfigDomain} is null.
     *
     * @param configDomain the config domain table
     */
    public GetDomainModel(ConfigDomain configDomain) {
        logger.debug("Get domain model initialized ");
        if (configDomain == null) {
            exception.thrw(2100001L, "The domain is empty in trying to get domain ");
        }
        this.domainId = configDomain.getDomainUid();
        this.farmId = ConfigFarmTable.instance().getFarmUid(configDomain.getFarmId());
        this.name = configDomain.getName();
        this.vccUrl = configDomain.getVccUrl();
        this.users =
                ConfigUserTable.instance().getUsersDomainModel(configDomain.getDomainUid());
    }

    /**
     * Set the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} domain_uid parameter.
     * @param domainId the domainId
     */
    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    /**
     * Obtain the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} domain_uid parameter.
     * @return the domainId
     */
    public String getDomainId() {
        return domainId;
    }

    /**
     * Set the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} farm_uid parameter.
     * @param farmId the farmId
     */
    public void setFarmId(String farmId) {
        this.farmId = farmId;
    }

    /**
     * Get the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} farm_uid.
     * @return the farmId
     */
    public String getFarmId() {
        return farmId;
    }

    /**
     * Set the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} Name parameter.
     * @param domainName the domain name
     */
    public void setName(String domainName) {
        this.name = domainName;
    }

    /**
     * Get the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} Name parameter.
     * @return the domainName
     */
    public String getDomainName() {
        return name;
    }

    /**
     * Set the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} vcc_url parameter.
     * @param vccUrl the vcc_url
     */
    public void setVccUrl(String vccUrl) {
        this.vccUrl = vccUrl;
    }

    /**
     * Get the {@link com.syratec.voiceAPIService.db.tables.ConfigDomainTable} vcc_url parameter.
     * @return the vccUrl
     */
    public String getVccUrl() {
        return vccUrl;
    }

    /**
     * Set users
     *
     * @param users user list
     */
    public void setUsers(List<GetUserModel> users) {
        this.users = users;
    }

    /**
     * Retrieve the users of this domain
     * @return the list of users
     */
    public List<GetUserModel> getUsers() {
        return users;
    }
}
