package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

/**
 * A small stand-in for Fast Android Networking (which no package registry serves), written for
 * this project from the way the app calls it. It has only the members the app uses. Requests go
 * out for real through OkHttp; every result is delivered on the main thread.
 */
public class AndroidNetworking {
    private static OkHttpClient client = new OkHttpClient();

    private AndroidNetworking() {
    }

    /** Replaces the OkHttpClient that every later request uses. */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest get(String url) {
        return new ANRequest("GET", url, client);
    }

    public static ANRequest post(String url) {
        return new ANRequest("POST", url, client);
    }

    public static ANRequest put(String url) {
        return new ANRequest("PUT", url, client);
    }

    public static ANRequest delete(String url) {
        return new ANRequest("DELETE", url, client);
    }

    /** A multipart POST. */
    public static ANRequest upload(String url) {
        return new ANRequest("POST", url, client);
    }
}
