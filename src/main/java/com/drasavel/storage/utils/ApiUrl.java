/*
 * Base API addresses. Each ends in a slash so that a path can be appended directly.
 */
package com.drasavel.storage.utils;

public class ApiUrl {
    public static final String PRODUCTION_URL = "https://api.storageapp.example/api/v1/";
    public static final String STAGING_URL = "https://staging.storageapp.example/api/v1/";
}
