package com.drasavel.storage.location;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drasavel.storage.gate.GateManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Started by the PendingIntent that GateManager registers with its geofences; hands each
 * triggering geofence to that GateManager.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitions";

    /**
     * The GateManager whose keypads are monitored, set by GateManager.startMonitoringRegionForKeypads.
     * Events that come while it is null (e.g. after the process restarted) are dropped.
     */
    public static GateManager gateManager;

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            Log.e(TAG, "No geofencing event" + (event == null ? "" : ", error " + event.getErrorCode()));
            return;
        }
        final int transition = event.getGeofenceTransition();
        final List<Geofence> geofences = event.getTriggeringGeofences();
        // GateManager reads its fence ids on the main thread, so they are changed there too.
        new Handler(Looper.getMainLooper()).post(() -> {
            GateManager manager = gateManager;
            if (manager == null) return;
            for (Geofence geofence : geofences) {
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    manager.enteredGeofence(geofence);
                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    manager.exitedGeofence(geofence);
                }
            }
        });
    }
}
