/*
 * Builds the OkHttp request from the collected settings only when getAsJSONObject or
 * getAsOkHttpResponse runs. In the public library, AndroidNetworking.get, post and upload return
 * separate builder classes, and only their build() creates an ANRequest. Here one class holds
 * every add... method as well as the request itself, and build() only returns this, so a request
 * can still be changed after build().
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Fast Android Networking stand-in: a request and its own builder (each add... returns
 * this, build() too). Multipart parts win over form fields, which win over a JSON body. The call
 * is enqueued on OkHttp's threads and its result posted to the main looper.
 */
public class ANRequest {
    private static final String CONNECTION_ERROR = "connectionError";
    private static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    private static final String PARSE_ERROR = "parseError";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String method;
    private final String url;
    private final OkHttpClient client;
    private final Headers.Builder headers = new Headers.Builder();
    private final Map<String, String> queryParameters = new LinkedHashMap<>();
    private final Map<String, String> bodyParameters = new LinkedHashMap<>();
    private final Map<String, String> multipartParameters = new LinkedHashMap<>();
    private final Map<String, File> multipartFiles = new LinkedHashMap<>();
    private JSONObject jsonBody;

    public ANRequest(String method, String url, OkHttpClient client) {
        this.method = method;
        this.url = url;
        this.client = client;
    }

    public ANRequest addHeaders(String name, String value) {
        headers.addUnsafeNonAscii(name, value);
        return this;
    }

    public ANRequest addQueryParameter(Map<String, String> parameters) {
        if (parameters != null) queryParameters.putAll(parameters);
        return this;
    }

    public ANRequest addJSONObjectBody(JSONObject body) {
        jsonBody = body;
        return this;
    }

    /** Sent as a form (application/x-www-form-urlencoded). */
    public ANRequest addBodyParameter(Map<String, String> parameters) {
        if (parameters != null) bodyParameters.putAll(parameters);
        return this;
    }

    /** Each file goes as a part named by its key. */
    public ANRequest addMultipartFile(Map<String, File> files) {
        if (files != null) multipartFiles.putAll(files);
        return this;
    }

    public ANRequest addMultipartParameter(Map<String, String> parameters) {
        if (parameters != null) multipartParameters.putAll(parameters);
        return this;
    }

    public ANRequest build() {
        return this;
    }

    /**
     * A 2xx reply whose body is a JSON object goes to onResponse. Otherwise onError: a non-2xx
     * reply with its status, body text and "responseFromServerError"; no reply with code 0 and
     * "connectionError"; a 2xx body that is no JSON object with code 0, its text and "parseError".
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        getAsOkHttpResponse(new OkHttpResponseListener() {
            @Override
            public void onResponse(Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    listener.onError(new ANError(CONNECTION_ERROR, 0, null, e));
                    return;
                }
                if (!response.isSuccessful()) {
                    listener.onError(new ANError(RESPONSE_FROM_SERVER_ERROR, response.code(), text, null));
                    return;
                }
                try {
                    listener.onResponse(new JSONObject(text));
                } catch (JSONException e) {
                    listener.onError(new ANError(PARSE_ERROR, 0, text, e));
                }
            }

            @Override
            public void onError(ANError anError) {
                listener.onError(anError);
            }
        });
    }

    /** Any reply goes to onResponse, its body read into memory; no reply is onError. */
    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        Request request;
        try {
            request = newRequest();
        } catch (IllegalArgumentException e) {
            // A URL OkHttp cannot use: no request goes out, as with a failed connection.
            deliverError(listener, new IOException(e));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Response buffered;
                try (ResponseBody body = response.body()) {
                    byte[] bytes = body.bytes();
                    buffered = response.newBuilder()
                            .body(ResponseBody.create(bytes, body.contentType()))
                            .build();
                } catch (IOException e) {
                    deliverError(listener, e);
                    return;
                }
                post(() -> listener.onResponse(buffered));
            }
        });
    }

    private Request newRequest() {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new IllegalArgumentException("Unusable URL: " + url);
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return new Request.Builder()
                .url(urlBuilder.build())
                .headers(headers.build())
                .method(method, body())
                .build();
    }

    private RequestBody body() {
        if (!multipartFiles.isEmpty() || !multipartParameters.isEmpty()) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : multipartParameters.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : multipartFiles.entrySet()) {
                File file = entry.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(file, mediaType));
            }
            return multipart.build();
        }
        if (!bodyParameters.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : bodyParameters.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            return form.build();
        }
        if (jsonBody != null) {
            return RequestBody.create(jsonBody.toString(), JSON);
        }
        // GET takes no body; POST and PUT need one, so they send an empty one.
        return "GET".equals(method) || "DELETE".equals(method) ? null : RequestBody.create(new byte[0], (MediaType) null);
    }

    private static void deliverError(OkHttpResponseListener listener, IOException e) {
        final ANError error = new ANError(CONNECTION_ERROR, 0, null, e);
        post(() -> listener.onError(error));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
