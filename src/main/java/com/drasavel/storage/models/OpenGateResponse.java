/*
 * The result of a gate-open request. A missing gate_opened throws JSONException, while error may
 * be missing or null.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenGateResponse {
    public boolean gateOpened;
    /** null when the server sends none. */
    public String error;

    public static OpenGateResponse createInstance(JSONObject json) throws JSONException {
        OpenGateResponse response = new OpenGateResponse();
        response.gateOpened = json.getBoolean("gate_opened");
        response.error = json.isNull("error") ? null : json.getString("error");
        return response;
    }
}
