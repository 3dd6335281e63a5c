package com.drasavel.storage;

import android.app.Application;

/**
 * Keeps the application instance, so classes without a context (DrasaVelApiService) can reach the
 * preferences.
 */
public class StorageApplication extends Application {
    private static StorageApplication instance;

    public static StorageApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
