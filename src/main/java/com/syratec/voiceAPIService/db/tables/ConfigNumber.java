/*
 * Plain data holder for one number record: its numeric and string ids, the number text, the owning
 * user id, and its international, country and area codes, each exposed through a getter and
 * setter.
 */
package com.syratec.voiceAPIService.db.tables;

/*
 * Contains information for a number.
 */
public class ConfigNumber {

    private long numberId;
    private String numberUid;
    private String number;
    private long userId;
    private int intlCode;
    private int countryCode;
    private int areaCode;


    /**
     * Sets every numeric field to 0 and number to null. numberUid is not assigned, so it keeps
     * Java's default of null.
     */
    public ConfigNumber() {
        this.numberId = 0;
        this.number = null;
        this.userId = 0;
        this.intlCode = 0;
        this.countryCode = 0;
        this.areaCode = 0;
    }

    /**
     * Stores each argument as given, in declaration order, with no checks; null strings and zero
     * codes are kept.
     */
    public ConfigNumber(long numberId, String numberUid, String number, long userId, int intlCode, int countryCode, int areaCode) {
        this.numberId = numberId;
        this.numberUid = numberUid;
        this.number = number;
        this.userId = userId;
        this.intlCode = intlCode;
        this.countryCode = countryCode;
        this.areaCode = areaCode;
    }

    public long getNumberId() {
        return numberId;
    }

    public void setNumberId(long numberId) {
        this.numberId = numberId;
    }

    public String getNumberUid() {
        return numberUid;
    }

    public void setNumberUid(String numberUid) {
        this.numberUid = numberUid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getIntlCode() {
        return intlCode;
    }

    public void setIntlCode (int intlCode) {
        this.intlCode = intlCode;
    }

    public int getCountryCode () {
        return countryCode;
    }

    public void setCountryCode (int countryCode) {
        this.countryCode = countryCode;
    }

    public int getAreaCode () {
        return areaCode;
    }

    public void setAreaCode (int areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * Prints every field except numberId, each in its own brackets, for logging.
     */
    @Override
    public String toString() {
        return "ConfigNumber [numberUid=" + numberUid
        + "][number=" + number
        + "][userId=" + userId
        + "][intlCode=" + intlCode
        + "][countryCode=" + countryCode
        + "][areaCode=" + areaCode
        + "]";
    }
}
