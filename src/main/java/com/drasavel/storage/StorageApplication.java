package com.drasavel.storage;

import android.app.Application;

import com.drasavel.storage.utils.PrefsHelper;

/**
 * Keeps the application instance, so classes without a context (DrasaVelApiService) can reach the
 * preferences, and stores the build's customer id.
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
        // The customer whose locations are listed until the customer itself has loaded.
        new PrefsHelper(this).setCustomerId(BuildConfig.CUSTOMER_ID);
    }
}
