/*
 * The success flag and message of a rent reply. Both keys are required, and a missing one throws
 * JSONException.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read from the top level of the rent reply.
 */
public class RentResponse {
    public boolean success;
    public String message;

    public static RentResponse createInstance(JSONObject json) throws JSONException {
        RentResponse response = new RentResponse();
        response.success = json.getBoolean("success");
        response.message = json.getString("message");
        return response;
    }
}
