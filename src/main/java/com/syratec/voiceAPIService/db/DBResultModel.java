/*
 * A numeric error code and a text, marked as an XML root element so JAXB can marshal it. It is
 * returned by the table classes' DBMysqlManager calls.
 */
package com.syratec.voiceAPIService.db;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DBResultModel {
    private long errorCode;
    private String errorString;

    public DBResultModel() {
        super();
    }

    public DBResultModel(long errorCode, String errorString) {
        super();
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * If errorString is still null, Java string concatenation turns it into the text null followed
     * by the argument.
     */
    public void appendErrorString(String errorString) {
        this.errorString+= errorString;
    }

    public String getErrorString() {
        return errorString;
    }
}
