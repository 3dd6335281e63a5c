/*
 * The result of a payment request. status and message are both required, so JSONException is
 * thrown if either is missing.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResponse {
    public boolean status;
    public String message;

    public static PaymentResponse createInstance(JSONObject json) throws JSONException {
        PaymentResponse response = new PaymentResponse();
        response.status = json.getBoolean("status");
        response.message = json.getString("message");
        return response;
    }
}
