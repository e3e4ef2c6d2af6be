/*
 * Describes the calling client as a JSON model: application, device type, OS version, user, comms
 * id and debug key/value pairs. Fields are set only through setters, since there are no getters.
 * toJson writes them under the capitalised names given by @SerializedName.
 */
package com.garnolia.framework.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClientInfo extends BaseModel {
    
    public ClientInfo() {}
    
    @Expose
    @SerializedName(value = "ApplicationName")
    private String applicationName;
    @Expose
    @SerializedName(value = "CommsId")
    private String commsId;
    /**
     * Serialized as a JSON array of objects with Key and Value members, one per KeyValue entry.
     */
    @Expose
    @SerializedName(value = "DebugInformation")
    private List<KeyValue> debugInformation;
    /**
     * Gson writes the enum constant's name, such as "ANDROID", under the key DeviceType.
     */
    @Expose
    @SerializedName(value = "DeviceType")
    private DeviceType device;
    @Expose
    @SerializedName(value = "OsVersion")
    private String osVersion;
    @Expose
    @SerializedName(value = "UserName")
    private String userName;
    
    public void setDevice(DeviceType device) {
        this.device = device;
    }
    
    public void setCommsId(String commsId) {
        this.commsId = commsId;
    }
    
    public void setDebugInformation(List<KeyValue> debugInformation) {
        this.debugInformation = debugInformation;
    }
    
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
    
    public enum DeviceType {
        FIREBASE,
        ANDROID,
        APPLE
    }
    
}
