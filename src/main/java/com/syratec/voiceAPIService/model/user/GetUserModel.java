package com.syratec.voiceAPIService.model.user;

import com.syratec.voiceAPIService.db.tables.ConfigDomain;
import com.syratec.voiceAPIService.db.tables.ConfigDomainTable;
import com.syratec.voiceAPIService.db.tables.ConfigUser;
import com.syratec.voiceAPIService.manager.ExceptionManager;

/**
 * Model used with the get user call and in the users list of a domain. Ids are given as uids:
 * userId is the user uid and domainId the domain uid.
 */
public class GetUserModel {
    private static final ExceptionManager exception = ExceptionManager.instance();
    private String userId;
    private String domainId;
    private String firstName;
    private String lastName;
    private int type;

    public GetUserModel() {
    }

    /**
     * Builds the model from the row. A null row raises 2200001.
     *
     * @param configUser the config user row
     */
    public GetUserModel(ConfigUser configUser) {
        if (configUser == null) {
            exception.thrw(2200001L, "Could not find user when trying to get user data ");
        }
        // The row holds the numeric domain id; the model shows the domain uid.
        ConfigDomain configDomain = ConfigDomainTable.instance().getByDomainId(configUser.getDomainId());
        this.userId = configUser.getUserUid();
        this.domainId = (configDomain == null) ? null : configDomain.getDomainUid();
        this.firstName = configUser.getFname();
        this.lastName = configUser.getLname();
        this.type = configUser.getType();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
