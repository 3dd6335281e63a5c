package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

/**
 * Part of the Fast Android Networking stand-in. Called on the main thread; any HTTP status is a
 * response (its body is already read into memory), only a failed exchange is an error.
 */
public interface OkHttpResponseListener {
    void onResponse(Response response);

    void onError(ANError anError);
}
