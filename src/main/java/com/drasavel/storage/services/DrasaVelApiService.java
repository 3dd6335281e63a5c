/*
 * Builds every request with the AndroidNetworking library and expects each reply to be a JSON
 * object. The four HTTP-verb methods and uploadFileRequest differ only in how they build the
 * request, and all of them finish in send. send reads the base URL and cookie from a new
 * PrefsHelper each time, so a changed location or token takes effect on the next request. A
 * success hands the listener the reply and its force_update flag. A failure hands it the error and
 * the strings that errors() extracts from the error body.
 */
package com.drasavel.storage.services;

import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.drasavel.storage.StorageApplication;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.utils.CookieHelper;
import com.drasavel.storage.utils.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's requests to prefsHelper.getUrl() + path with the session cookie (the stored
 * location's api key, plus the auth token once there is one) and reports through a
 * DrasaVelServiceResponseListener on the main thread.
 */
public class DrasaVelApiService {
    /**
     * A single shared instance, created when the class loads. It keeps no per-request state, so
     * concurrent requests do not interfere.
     */
    private static final DrasaVelApiService instance = new DrasaVelApiService();

    public static DrasaVelApiService getInstance() {
        return instance;
    }

    public void getRequest(String path, HashMap<String, String> query, DrasaVelServiceResponseListener listener) {
        send(AndroidNetworking.get(url(path)).addQueryParameter(query), listener);
    }

    /** A null body sends an empty JSON object. */
    public void postRequest(String path, JSONObject body, DrasaVelServiceResponseListener listener) {
        send(AndroidNetworking.post(url(path)).addJSONObjectBody(orEmpty(body)), listener);
    }

    public void putRequest(String path, JSONObject body, DrasaVelServiceResponseListener listener) {
        send(AndroidNetworking.put(url(path)).addJSONObjectBody(orEmpty(body)), listener);
    }

    public void deleteRequest(String path, JSONObject body, DrasaVelServiceResponseListener listener) {
        send(AndroidNetworking.delete(url(path)).addJSONObjectBody(orEmpty(body)), listener);
    }

    /**
     * A multipart POST: each file as a part named by its key, and data as the text part "data".
     */
    public void uploadFileRequest(String path, HashMap<String, File> files, JSONObject data, DrasaVelServiceResponseListener listener) {
        HashMap<String, String> parameters = new HashMap<>();
        // data is sent as its JSON text, which is "{}" when data is null.
        parameters.put("data", orEmpty(data).toString());
        // Each map key becomes the name of its file part.
        send(AndroidNetworking.upload(url(path)).addMultipartFile(files).addMultipartParameter(parameters), listener);
    }

    /**
     * Created fresh on every call, so stored values are read at the moment a request is built.
     */
    private static PrefsHelper prefs() {
        return new PrefsHelper(StorageApplication.getInstance());
    }

    private String url(String path) {
        // path is joined by plain concatenation with no separator added. A base ending in
        // "/api/v1/" plus "units" gives "/api/v1/units", so paths should not start with a slash.
        return prefs().getUrl() + path;
    }

    private static JSONObject orEmpty(JSONObject body) {
        return body != null ? body : new JSONObject();
    }

    private String cookie() {
        PrefsHelper prefsHelper = prefs();
        Location location = prefsHelper.getLocation();
        // Without a stored location or api key, the cookie gets an empty key rather than null.
        String apiKey = location != null && location.apiKey != null ? location.apiKey : "";
        String authToken = prefsHelper.getAuthToken();
        // TextUtils.isEmpty treats null and "" alike. Before login the cookie carries only the api
        // key; after login it carries both the key and the token.
        if (TextUtils.isEmpty(authToken)) {
            return CookieHelper.getCookie(apiKey);
        }
        return CookieHelper.getCookie(apiKey, authToken);
    }

    private void send(ANRequest request, final DrasaVelServiceResponseListener listener) {
        request.addHeaders("Cookie", cookie())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optBoolean returns false when force_update is missing or is not
                        // boolean-like, so the listener's second argument is never null.
                        listener.onResponse(response, response.optBoolean("force_update", false));
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The raw error body goes to errors(), which returns an empty list when
                        // the body is null or empty.
                        listener.onError(anError, errors(anError.getErrorBody()));
                    }
                });
    }

    /** The strings of the reply's top-level "errors" array; empty when there are none. */
    private static ArrayList<String> errors(String body) {
        ArrayList<String> errors = new ArrayList<>();
        if (TextUtils.isEmpty(body)) return errors;
        try {
            // optJSONArray returns null when "errors" is missing or is not an array, and the loop
            // then stops at once. Each element is turned into text, so the number 5 becomes "5".
            JSONArray array = new JSONObject(body).optJSONArray("errors");
            for (int i = 0; array != null && i < array.length(); i++) {
                errors.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            // Not a JSON object: no error strings.
        }
        return errors;
    }
}
