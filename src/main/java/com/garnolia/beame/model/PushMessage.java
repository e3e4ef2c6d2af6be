/*
 * Gson model for a push notification payload, mapping the short JSON keys hdr, msg, regno, pnsname
 * and actiontype onto fields; message alone can also be replaced after parsing through setMessage.
 */
package com.garnolia.beame.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.garnolia.framework.model.BaseModel;

import java.io.Serializable;

public class PushMessage extends BaseModel implements Serializable {

    @Expose
    @SerializedName("hdr")
    private String header;

    @Expose
    @SerializedName("msg")
    private String message;

    @Expose
    @SerializedName("regno")
    private String regNo;

    @Expose
    @SerializedName("pnsname")
    private String pnsname;

    @Expose
    @SerializedName("actiontype")
    private String actiontype;

    private String notificationType;

    private String registrationNumber;

    public String getHeader() {
        return header;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRegNo() {
        return regNo;
    }

    public String getPnsname() {
        return pnsname;
    }

    public String getMessage() {
        return message;
    }
}
