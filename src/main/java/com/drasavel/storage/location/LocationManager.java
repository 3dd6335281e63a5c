package com.drasavel.storage.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.drasavel.storage.utils.PrefsHelper;

/**
 * Takes one location fix from Android's own location service: GPS with the fine permission,
 * else the network provider.
 */
public class LocationManager {

    /** How long to wait for the fix before giving up. */
    private static final long FIX_TIMEOUT_MS = 30000;

    public interface LocationManagerCallbacks {
        void onLocationUpdate(Context context, Location location);

        void onLocationCanceled();
    }

    public LocationManager(PrefsHelper prefsHelper) {
    }

    /**
     * Calls back once, on the main thread: onLocationUpdate with the first fix, or
     * onLocationCanceled without a location permission, without an enabled provider, or when no
     * fix comes within FIX_TIMEOUT_MS.
     */
    public void getLocation(final Activity activity, final LocationManagerCallbacks callbacks) {
        boolean fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final android.location.LocationManager manager =
                (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (manager != null && fine && manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            provider = android.location.LocationManager.GPS_PROVIDER;
        } else if (manager != null && (fine || coarse) && manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
            provider = android.location.LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            callbacks.onLocationCanceled();
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            private boolean done;

            @Override
            public void onLocationChanged(Location location) {
                // A batch of fixes arrives as several calls; only the first counts.
                if (done) return;
                done = true;
                handler.removeCallbacksAndMessages(null);
                manager.removeUpdates(this);
                callbacks.onLocationUpdate(activity, location);
            }

            // Below API 29 these three have no default bodies.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        handler.postDelayed(() -> {
            manager.removeUpdates(listener);
            callbacks.onLocationCanceled();
        }, FIX_TIMEOUT_MS);
    }
}
