/*
 * Opens storage gates through keypads, with opening limited by the user's location.
 * startMonitoringRegionForKeypads keeps the keypad list, hands this instance to
 * GeofenceTransitionsIntentService through a static field, and registers one circular geofence per
 * keypad. enteredGeofence and exitedGeofence keep the set of geofence ids the device is inside,
 * and those ids are keypad ids. showGatesDialogIfNeeded picks a keypad, and tryToOpenKeypad either
 * opens it at once or first gets a location fix and checks the distance against the user's radius.
 * openKeypad calls ApiService with the keypad and a unit and reports the outcome in a toast.
 */
package com.drasavel.storage.gate;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.location.GeofenceTransitionsIntentService;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GateManager {

    public static final String TAG = "GateManager";

    private final PrefsHelper prefsHelper;
    private final LocationManager locationManager;

    private GeofencingClient mGeofencingClient;
    /**
     * Cached so that adding and removing geofences use the same PendingIntent, which is how
     * removeGeofences finds the earlier registrations.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Holds request ids of geofences currently inside. These are keypad ids as strings, in the
     * same format createGeofencingRequest uses.
     */
    private Set<String> enteredGeofenceIds = new HashSet<>();
    /**
     * Null until startMonitoringRegionForKeypads runs, and showGatesDialogIfNeeded does nothing
     * until then.
     */
    private ArrayList<Keypad> keypads;
    /**
     * Used by unitForKeypad to match keypads to units by access code. It stays null until addUnits
     * is called.
     */
    private ArrayList<Unit> units;


    public GateManager(LocationManager locationManager, PrefsHelper prefsHelper) {
        this.prefsHelper = prefsHelper;
        this.locationManager = locationManager;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list are seen here.
     */
    public void addUnits(ArrayList<Unit> units){
        this.units = units;
    }

    public void enteredGeofence(Geofence geofence){
        // A repeated enter, or an exit for an id not in the set, leaves the set unchanged.
        enteredGeofenceIds.add(geofence.getRequestId());
    }

    public void exitedGeofence(Geofence geofence){
        enteredGeofenceIds.remove(geofence.getRequestId());
    }

    public void startMonitoringRegionForKeypads(final Activity activity, ArrayList<Keypad> keypads) {
        mGeofencingClient = LocationServices.getGeofencingClient(activity.getApplication());
        // The keypads are stored and the instance published before any permission or user check.
        // The gate dialog therefore works even when no geofences end up registered.
        this.keypads = keypads;
        GeofenceTransitionsIntentService.gateManager = this;
        // Removing everything registered under the shared PendingIntent first means that a repeat
        // call replaces the earlier geofences rather than adding to them.
        stopMonitoring(activity);
        User user = prefsHelper.getUser();
        // The && chain short-circuits, so permission is only asked for when there are keypads.
        // When it is missing, the request is fired and nothing is registered. Another call after
        // the grant is needed to register geofences.
        if(keypads.size() > 0 && checkPermissionAndRequest(activity, 23456) &&
                user != null && user.requireGeolocationForOpenGate()) {
            mGeofencingClient.addGeofences(createGeofencingRequest(keypads), getGeofencePendingIntent(activity))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            Log.d(TAG, "Added Geofences Sucess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "Added Geofences Failed");
                        }
                    });
        }
    }

    public void stopMonitoring(final Activity activity) {
        mGeofencingClient = LocationServices.getGeofencingClient(activity.getApplication());
        mGeofencingClient.removeGeofences(getGeofencePendingIntent(activity))
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    public void showGatesDialogIfNeeded(final Activity activity){
        if(keypads != null && !keypads.isEmpty()){
            // A single keypad is opened directly, with no chooser.
            if(keypads.size() == 1){
                tryToOpenKeypad(keypads.get(0), activity);
            }else{
                CharSequence[] keypadNames = new CharSequence[keypads.size()];
                for(int k = 0; k < keypads.size(); k++){
                    keypadNames[k] = keypads.get(k).name;
                }

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.choose_gate)
                        .setItems(keypadNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which is the index in keypadNames, which was built in the same
                                // order as keypads.
                                tryToOpenKeypad(keypads.get(which), activity);
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    public void tryToOpenKeypad(final Keypad keypad, final Activity activity) {
        // Opens at once in demo mode, when the user does not require geolocation, or when this
        // keypad's geofence has been entered. Otherwise a fresh location fix decides.
        if(prefsHelper.isDemoMode() ||
                !prefsHelper.getUser().requireGeolocationForOpenGate() ||
                enteredGeofenceIds.contains(String.valueOf(keypad.id))){

            openKeypad(activity, keypad);

        }else{
            // Not inside a known geofence: check proximity with a location fix first.
            locationManager.getLocation(activity, new LocationManager.LocationManagerCallbacks() {
                @Override
                public void onLocationUpdate(Context context, Location location) {
                    // Out of range gives a toast and no server call.
                    if(isWithinProximityToKeypad(location, keypad)){
                        openKeypad(context, keypad);
                    }else {
                        Toast.makeText(context, R.string.gate_out_of_range, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onLocationCanceled() {
                    Toast.makeText(activity, R.string.gate_open_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    private void openKeypad(Context context, Keypad keypad){
        Unit unit = unitForKeypad(keypad);
        // A keypad with unitId 0 uses the current unit from preferences. Otherwise the unit
        // matched by access code is sent, which is null when nothing matches or units were never
        // set.
        Unit currentUnit = keypad.unitId == 0 ? prefsHelper.getCurrentUnit() : unit;
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.opening_gate));
        dialog.show();
        ApiService.openKeypad(keypad, currentUnit, (openGateResponse, anError) -> {
            // The progress dialog is dismissed first in every outcome. A null response means a
            // generic failure message; otherwise the server's gateOpened flag or error text is
            // shown.
            dialog.dismiss();

            if (openGateResponse != null) {
                if (openGateResponse.gateOpened) {
                    Toast.makeText(context, R.string.gate_open_success, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, openGateResponse.error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.gate_open_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Unit unitForKeypad(Keypad keypad){
        if(keypad.accessCode != null && units != null){
            for(Unit u : units){
                // The first unit with an equal access code wins.
                if(u.accessCode.equals(keypad.accessCode)){
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Returns false with no stored user. Location.distanceBetween writes the distance in meters
     * into results[0].
     */
    private boolean isWithinProximityToKeypad(Location locationOfUser, Keypad keypad) {
        User user = prefsHelper.getUser();
        if(user == null){
            return false;
        }
        // Get the distance between the phone and this monitored region.
        float[] results = new float[1];
        Location.distanceBetween(
                keypad.latitude, keypad.longitude,
                locationOfUser.getLatitude(), locationOfUser.getLongitude(),
                results
        );

        float distance = results[0];
        Log.v(TAG, "distance returned: " + distance + " meters");
        // The check is inclusive: with radius 100, a distance of 100.0 passes and 100.5 fails.
        return distance <= prefsHelper.getUser().radius;
    }

    // Create a Geofence Request
    private GeofencingRequest createGeofencingRequest(List<Keypad> keypads) {
        ArrayList<Geofence> gatesGeofences = new ArrayList<>();

        for(Keypad keypad: keypads){
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(keypad.id))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setCircularRegion(keypad.latitude, keypad.longitude, gateRadius())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();

            gatesGeofences.add(geofence);
        }

        // INITIAL_TRIGGER_ENTER makes a device that is already inside a region get an enter
        // transition as soon as the geofences are added.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(gatesGeofences).build();
    }

    private PendingIntent getGeofencePendingIntent(Activity activity) {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(activity, GeofenceTransitionsIntentService.class);
        // Built once with request code 0 and FLAG_UPDATE_CURRENT, then reused by every later add
        // and remove.
        mGeofencePendingIntent = PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    private long gateRadius(){
        // The build-time default applies only when no user is stored. The cast to long drops any
        // fractional part of the user's radius, so 75.9 becomes 75.
        long gateRadius = BuildConfig.GATE_RADIUS;
        if(prefsHelper.getUser() != null){
            gateRadius = (long) prefsHelper.getUser().radius;
        }
        return gateRadius;
    }

    /**
     * Returns true only when both location permissions are already granted. Otherwise it starts
     * the request and returns false, and the answer reaches the activity's permission callback
     * with requestCode.
     */
    public boolean checkPermissionAndRequest(final Activity activity, int requestCode) {
        if (!checkPermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
            return false;
        }
        return true;
    }

    private boolean checkPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
