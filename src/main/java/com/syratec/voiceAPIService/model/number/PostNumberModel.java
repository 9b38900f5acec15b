/*
 * Holds the fields of a phone number sent in a create or update request. It mirrors GetNumberModel
 * and adds the number's uid, which is exposed as numberId.
 */
package com.syratec.voiceAPIService.model.number;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB can marshal this class as a root element. Its properties come from the getter and setter
 * pairs, so the XML property is numberId, not numberUid.
 */
@XmlRootElement
public class PostNumberModel {
    /**
     * This field is reached only through setNumberId and getNumberId.
     */
    private String numberUid;
    private String userId;
    private String number;
    private int intlCode;
    private int countryCode;
    private int areaCode;

    public void setNumberId(String numberId) {
        this.numberUid = numberId;
    }

    public String getNumberId() {
        return this.numberUid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    public void setIntlCode(int intlCode) {
        this.intlCode = intlCode;
    }

    public int getIntlCode() {
        return this.intlCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public int getCountryCode() {
        return this.countryCode;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public int getAreaCode() {
        return this.areaCode;
    }
}
