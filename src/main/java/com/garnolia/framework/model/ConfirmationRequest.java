/*
 * Request body for a confirmation call. It holds the user name, comms id, application id,
 * coordinates and confirmation key, all fixed at construction. toJson writes them under
 * lowercase-first keys.
 */
package com.garnolia.framework.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfirmationRequest extends BaseModel implements Serializable {

    @Expose
    @SerializedName(value = "username")
    private String userName;
    @Expose
    @SerializedName(value = "commsId")
    private String commsId;
    @Expose
    @SerializedName(value = "applicationId")
    private String applicationId;
    /**
     * Coordinates are stored as strings, so toJson emits them as JSON strings, for example
     * "lat":"51.5" rather than 51.5.
     */
    @Expose
    @SerializedName(value = "lng")
    private String longitude;
    @Expose
    @SerializedName(value = "lat")
    private String latitude;
    @Expose
    @SerializedName(value = "confirmationKey")
    private String confirmationKey;

    /**
     * The communicationId argument is stored in commsId and serialized under that key.
     */
    public ConfirmationRequest(String userName, String communicationId, String applicationId
            , String longitude, String latitude, String confirmationKey) {
        this.userName           = userName;
        this.commsId            = communicationId;
        this.applicationId      = applicationId;
        this.longitude          = longitude;
        this.latitude           = latitude;
        this.confirmationKey    = confirmationKey;
    }
}
