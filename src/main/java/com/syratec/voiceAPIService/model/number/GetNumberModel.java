/*
 * Holds a configured phone number for reading: the number itself, its international, country and
 * area codes, and the uid of the user who owns it. The ConfigNumber constructor copies these from
 * a table row and looks up the owner's uid. The no-argument constructor and the setters let
 * callers fill the fields one at a time.
 */
package com.syratec.voiceAPIService.model.number;

import com.syratec.voiceAPIService.db.tables.ConfigNumber;
import com.syratec.voiceAPIService.db.tables.ConfigUserTable;
import com.syratec.voiceAPIService.manager.ExceptionManager;

public class GetNumberModel {
    /**
     * The shared ExceptionManager reports a missing row under code 2300001.
     */
    private static final ExceptionManager exception = ExceptionManager.instance();
    private String userId;
    private String number;
    private int intlCode;
    private int countryCode;
    private int areaCode;

    public GetNumberModel() {
    }

    /**
     * Copies a ConfigNumber row into this model. A null row is reported through the
     * ExceptionManager before any field is read.
     */
    public GetNumberModel(ConfigNumber configNumber) {
        if (configNumber == null) {
            exception.thrw(2300001L, "Could not find number when trying to get create number data ");
        }
        // Looks up the row's user id in ConfigUserTable and stores the user's uid in its place, so
        // callers see that uid and not the stored id.
        this.userId = ConfigUserTable.instance().getUserUid(configNumber.getUserId());
        this.number = configNumber.getNumber();
        this.intlCode = configNumber.getIntlCode();
        this.countryCode = configNumber.getCountryCode();
        this.areaCode = configNumber.getAreaCode();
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
