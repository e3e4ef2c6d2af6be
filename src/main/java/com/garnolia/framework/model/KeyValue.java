/*
 * One string key/value pair, serialized as {"Key":...,"Value":...} and used in ClientInfo's debug
 * information list.
 */
package com.garnolia.framework.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyValue extends BaseModel {
    
    /**
     * Leaves both fields null, and Gson skips null fields by default, so toJson gives {}.
     */
    public KeyValue() {}
    
    public KeyValue(String key, String value) {
        setKey(key);
        setValue(value);
    }
    
    @Expose
    @SerializedName(value = "Key")
    private String key;
    @Expose
    @SerializedName(value = "Value")
    private String value;
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
}
