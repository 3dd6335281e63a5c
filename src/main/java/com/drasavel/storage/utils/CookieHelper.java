/*
 * Builds semicolon-separated key=value strings that describe the app and device, optionally
 * prefixed with an API key or with an API key plus an auth token. getDeviceCookie gives the device
 * part alone.
 */
package com.drasavel.storage.utils;

import android.os.Build;

import com.drasavel.storage.BuildConfig;

public class CookieHelper {

	private static final String API_KEY = "api_key=%s";
	private static final String API_WITH_AUTH = "api_key=%s;authentication_token=%s";
	/**
	 * The first %s receives the prefix. getCookie("k") gives
	 * "api_key=k;platform=Android;version=<version name>;build=<SDK
	 * level>;device=<maker>-<model>;bundle=…", so build carries the OS SDK_INT, not the app's
	 * version code.
	 */
	private static final String BUILD_INFO = "%s;platform=%s;version=%s;build=%s;device=%s-%s;bundle=%s";

	public static String getCookie(String apiKey) {
		return addDeviceInfo(String.format(API_KEY, apiKey));
	}

	public static String getCookie(String apiKey, String authToken) {
		return addDeviceInfo(String.format(API_WITH_AUTH, apiKey, authToken));
	}

	public static String getDeviceCookie() {
		return String.format("platform=%s;version=%s;build=%s;device=%s-%s;bundle=%s", "Android", BuildConfig.VERSION_NAME, String.valueOf(Build.VERSION.SDK_INT), Build.MANUFACTURER, Build.MODEL, "com.example.storage.app");
	}

	private static String addDeviceInfo(String str) {
		return String.format(BUILD_INFO, str, "Android", BuildConfig.VERSION_NAME, String.valueOf(Build.VERSION.SDK_INT), Build.MANUFACTURER, Build.MODEL, "com.example.storage.app");
	}
}
