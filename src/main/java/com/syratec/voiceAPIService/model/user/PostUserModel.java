package com.syratec.voiceAPIService.model.user;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * POST user body: {"domainId":..,"firstName":..,"lastName":..,"type":..}. The user id comes from
 * the path. domainId is the domain uid. The same object is re-sent to the POPs, so the getters
 * mirror the setters.
 */
@XmlRootElement
public class PostUserModel {
    private String domainId;
    private String firstName;
    private String lastName;
    private String type;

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

    /**
     * The type as sent; UserValidation.validateUserType turns it into the stored int.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
