/*
 * Base for models that serialize themselves to JSON with one shared Gson. That Gson writes only
 * fields annotated with @Expose and skips all others.
 */
package com.garnolia.framework.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
    private static final GsonBuilder gsonBuilder;
    private static final Gson gson;
    
    static {
        gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        gson = gsonBuilder.create();
    }
    
    public BaseModel() {}
    
    public String toJson() {
        return gson.toJson(this);
    }
}
