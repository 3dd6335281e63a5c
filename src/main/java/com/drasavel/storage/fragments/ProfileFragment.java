/*
 * Builds the profile settings screen: the app version, entries leading to the account,
 * unit-selection and location screens, switches for notifications and fingerprint, and a logout
 * menu action. onCreatePreferences loads the preference XML and creates one chain of helpers
 * (PrefsHelper, then StorageManager, LocationManager and GateManager). It registers this fragment
 * as click and change listener, and both handlers pick the row by comparing it against the fields
 * stored there. The instance is retained across activity recreation, so onAttach refreshes
 * activityCallback, which onResume and the click handler use. Logout wipes stored preferences but
 * puts back the location, customer and customer id, then stops gate geofences and restarts at
 * StartupActivity.
 */
package com.drasavel.storage.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.drasavel.storage.ActivityCallbacks;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.utils.Constants;
import com.drasavel.storage.utils.OneSignalService;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.storage.utils.StorageManager;

public class ProfileFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{

    private static final String TAG = "ProfileFragment";
    /**
     * Bundle key under which getInstance stores the FAB flag and onCreate reads it back.
     */
    private static final String SHOW_FAB_EXTRA = "show_fab_extra";

    /**
     * Set from the arguments in onCreate and pushed to the host in every onResume, so the host
     * shows or hides its button each time this screen returns.
     */
    private boolean showFab = false;
    private Preference account;
    private Preference units;
    private Preference location;
    private Preference version;
    private SwitchPreferenceCompat notifications;
    private SwitchPreferenceCompat fingerprint;
    protected ActivityCallbacks activityCallback;
    public PrefsHelper prefsHelper;
    public StorageManager storageManager;
    public LocationManager locationManager;
    public GateManager gateManager;


    /**
     * The flag travels in the argument bundle so it is restored when the fragment is recreated.
     * onCreate reads getArguments() without a null check, so the fragment needs arguments like the
     * ones built here.
     */
    public static ProfileFragment getInstance(boolean showFab) {
        ProfileFragment instance = new ProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_FAB_EXTRA, showFab);
        instance.setArguments(bundle);
        return instance;
    }


    /**
     * The retained instance outlives its activity, and onCreate does not run again for the new
     * one, so the callbacks are taken from each activity it is attached to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivityCallbacks) {
            activityCallback = (ActivityCallbacks) context;
            activityCallback.setActionBarTitle(R.string.profile, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getBoolean returns false when the key is absent.
        showFab = getArguments().getBoolean(SHOW_FAB_EXTRA);
        setRetainInstance(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.profile_fragment, rootKey);
        if (getActivity() instanceof ActivityCallbacks) {
            activityCallback = (ActivityCallbacks)getActivity();
            activityCallback.setActionBarTitle(R.string.profile, true);
        }
        setHasOptionsMenu(true);

        // The GateManager built here shares this PrefsHelper and LocationManager, and the logout
        // handler uses it to stop geofence monitoring.
        prefsHelper = new PrefsHelper(getActivity().getApplication());
        storageManager = new StorageManager(prefsHelper);
        locationManager = new LocationManager(prefsHelper);
        gateManager = new GateManager(locationManager, prefsHelper);

        version = findPreference("version");
        version.setSummary(BuildConfig.VERSION_NAME);

        units = findPreference("units");
        units.setOnPreferenceClickListener(this);

        account = findPreference("account");
        // Without service data the account row is removed from the screen, so the account branch
        // of onPreferenceClick can only be reached when its listener was set here.
        if(prefsHelper.hasServiceData()){
            account.setOnPreferenceClickListener(this);
        }else{
            getPreferenceScreen().removePreference(account);
        }

        location = findPreference("location");
        location.setOnPreferenceClickListener(this);

        notifications = findPreference("notifications");
        // Notifications default to on and fingerprint to off when nothing has been stored yet.
        notifications.setChecked(prefsHelper.getBoolean(PrefsHelper.NOTIFICATIONS_ENABLED, true));
        notifications.setOnPreferenceChangeListener(this);

        fingerprint = findPreference("fingerprint");
        fingerprint.setChecked(prefsHelper.getBoolean(PrefsHelper.FINGERPRINT_ENABLED, false));
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getActivity());
        // With no sensor or no enrolled fingerprint, the switch is disabled and gets no change
        // listener. It still shows the stored flag, which then cannot be changed from here.
        if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()){
            fingerprint.setEnabled(false);
            fingerprint.setSummary(getString(R.string.no_fingerprint_support));
        }else{
            fingerprint.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is expected to implement ActivityCallbacks, because activityCallback is used
        // here without a check.
        activityCallback.setFabVisibility(showFab);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for the logout item as soon as the dialog is shown. The real work runs
        // only from the positive button, and the dismiss button just closes the dialog.
        if(item.getItemId() == R.id.logout){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.log_out_message)
                    .setNegativeButton(R.string.dismiss, null)
                    .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // These two calls run before prefsHelper.clear(), while the stored
                            // user and its id can still be read.
                            storageManager.clearAsync();
                            OneSignalService.removeUserTag(prefsHelper.getUser().id);
                            // restore the backup of the user... in order to just clear
                            // the prefs and not start all over again.
                            Location location = prefsHelper.getLocation();
                            // Captured before the clear erases them, then written back straight
                            // after.
                            Customer customer = prefsHelper.getCustomer();
                            int customerId = prefsHelper.getCustomerId();

                            prefsHelper.clear();

                            // The dialog-seen and terms-accepted flags are set again, so they
                            // survive the logout like the restored location and customer.
                            prefsHelper.setSeenFirstDialogDialog();
                            prefsHelper.setTermsAccepted();
                            prefsHelper.setLocation(location);
                            prefsHelper.setCustomer(customer);
                            prefsHelper.setCustomerId(customerId);

                            // The dialog can outlive the fragment's attachment. When there is no
                            // activity, stopping the geofences and navigating are both skipped.
                            // Finishing after starting StartupActivity drops this activity from
                            // the back stack.
                            if(getActivity() != null){
                                gateManager.stopMonitoring(getActivity());
                                startActivity(new Intent(getActivity(), StartupActivity.class));
                                getActivity().finish();
                            }
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference == account) {
            activityCallback.setFragment(new UpdateUserFragment(), true, TAG);
            return true;
        }else if(preference == units){
            // The unit picker is launched for a result under Constants.SELECT_UNIT_RESULT.
            startActivityForResult(SelectUnitActivity.createIntent(getActivity(), true), Constants.SELECT_UNIT_RESULT);
            return true;
        }else if(preference == location){
            activityCallback.setFragment(new LocationFragment(), true, TAG);
            return true;
        }

        // Any other preference is left to default handling.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(preference == notifications){
            // Switch preferences pass a Boolean, which is unboxed here.
            boolean isOn = (boolean)newValue;
            // The flag is stored before the tag is changed. Returning true lets the switch commit
            // its new checked state.
            prefsHelper.setBoolean(PrefsHelper.NOTIFICATIONS_ENABLED, isOn);
            int userId = prefsHelper.getUser().id;
            if(isOn){
                OneSignalService.setUserTag(userId);
            }else{
                OneSignalService.removeUserTag(userId);
            }
            return true;
        }else if(preference == fingerprint){
            prefsHelper.setBoolean(PrefsHelper.FINGERPRINT_ENABLED, (boolean)newValue);
            return true;
        }
        return false;
    }
}
