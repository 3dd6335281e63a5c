package com.drasavel.storage.services;

import com.androidnetworking.error.ANError;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Called on the main thread. authorized carries the reply's force_update flag (false when absent)
 * and is never null. errors holds the strings of a failed reply's "errors" array, empty when none.
 */
public interface DrasaVelServiceResponseListener {
    void onResponse(JSONObject response, Boolean authorized);

    void onError(ANError error, ArrayList<String> errors);
}
