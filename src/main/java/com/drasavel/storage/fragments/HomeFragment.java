/*
 * A fragment that shows a signed-in customer's home screen. It reads the stored user, location and
 * current unit, then refreshes the user from the API. If a unit is set, it then selects that unit,
 * loads keypads for gate monitoring, and loads the unit's alarm. Each of these steps starts the
 * next from its callback, and the list is rebuilt at the end. The balance is loaded once on resume
 * and kept in mBalance until the user leaves for the profile or payment screens. If the user or
 * the balance fails to load, logout wipes the stored session and returns to the startup screen.
 */
package com.drasavel.storage.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.PayBillActivity;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.adapters.HomeRecyclerViewAdapter;
import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.Alarm;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.report.ReportActivity;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.MoveOutUtils;
import com.drasavel.storage.utils.OneSignalService;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives the list's click callbacks and turns them into navigation, dialogs, gate and alarm
 * actions. The fields below are filled step by step by the asynchronous chain of API calls.
 */
public class HomeFragment extends BaseFragment implements HomeRecyclerViewAdapter.OnClickedInteractionListener
{
    /**
     * Used as the back-stack tag for every fragment this screen opens.
     */
    final String TAG                            = "homeFragment";
    private RecyclerView                        recyclerView;
    private User                                user;
    private Location                            location;
    private Unit unit;
    private ServiceData serviceData;
    /**
     * Null means the balance is fetched on the next onResume. Otherwise the cached value is reused
     * and no request is made.
     */
    private Balance mBalance;
    private HomeRecyclerViewAdapter             recyclerViewAdapter;
    private TextView                            welcomTextView;
    private ArrayList<Keypad>                   keypads;
    public GateManager gateManager;
    /**
     * Holds at most one live connection, because setupPusher disconnects the previous one before
     * creating a new one.
     */
    private Pusher pusher;
    /**
     * Stays null until getAlarms answers, and may stay null if the unit has no alarm; the adapter
     * receives it either way.
     */
    private Alarm alarm;


    public static HomeFragment getInstance()
    {
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the cached balance, alarm and connection across configuration changes instead of
        // refetching them.
        setRetainInstance(true);
        LocationManager locationManager = new LocationManager(prefsHelper);
        gateManager = new GateManager(locationManager, prefsHelper);

        // The fingerprint screen is offered only while it has not been seen, and only when the
        // device has the hardware and at least one enrolled fingerprint. The inner if is the body
        // of this one.
        if(!prefsHelper.seenFingerPrintDialog())
        if(FingerprintManagerCompat.from(getActivity()).isHardwareDetected()&&FingerprintManagerCompat.from(getActivity()).hasEnrolledFingerprints())
        {
            activityCallback.setFragment(FingerprintFragment.getInstance(),true,TAG);
        }
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        // Rebuilds the activity's menu so that this fragment's home menu is inflated.
        getActivity().supportInvalidateOptionsMenu();
        setHasOptionsMenu(true);
        location = prefsHelper.getLocation();
        user = prefsHelper.getUser();
        unit = prefsHelper.getCurrentUnit();

        // Without a stored user the session is ended at once, and the list and welcome views are
        // never looked up.
        if(user==null)
        {
            logout();
            return view;
        }

        getUser();

        recyclerView = view.findViewById(R.id.recycler_view);
        welcomTextView = view.findViewById(R.id.welcome);
        return view;
    }

    @Override public void onResume()
    {
        super.onResume();
        activityCallback.setFabVisibility(false);
        location = prefsHelper.getLocation();
        user = prefsHelper.getUser();
        unit = prefsHelper.getCurrentUnit();

        if(user==null)
        {
            return;
        }

        // A cached balance is reused, so coming back to this screen rebuilds the list without any
        // network call.
        if(mBalance!=null)
        {
            setupRecyclerView();
            return;
        }

        // With no current unit there is no balance to fetch; the list offers adding a unit.
        if(unit==null)
        {
            setupRecyclerView();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        ApiService.getUnitBalance(unit, (balance, error) -> {

            progressDialog.dismiss();

            // Any failure to load the balance ends the session, whatever the error says.
            if(balance==null)
            {
                logout();
                return;
            }
            // The fragment may have been detached while the request was running, so the list is
            // not touched after that.
            if(getActivity()==null)
            {
                return;
            }

            mBalance = balance;

            setupRecyclerView();

        });

    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.home,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.profile:
                // Clearing the balance makes it reload when the user comes back from the profile.
                mBalance = null;
                activityCallback.setFragment(ProfileFragment.getInstance(true), true, TAG);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void logout()
    {
        // Ends the session. The chosen location and the first-dialog and terms flags are kept, so
        // the startup flow does not ask for them again.
        storageManager.clearAsync();

        User storedUser = prefsHelper.getUser();
        if(storedUser!=null)
        {
            OneSignalService.removeUserTag(storedUser.id);
        }

        // Read before the clear so it can be written back afterwards.
        Location location = prefsHelper.getLocation();

        prefsHelper.clear();
        prefsHelper.setSeenFirstDialogDialog();
        prefsHelper.setTermsAccepted();
        prefsHelper.setLocation(location);

        // The user and the balance load together; when both fail only the first ends the session.
        if(getActivity()!=null&&!getActivity().isFinishing())
        {
            gateManager.stopMonitoring(getActivity());
            startActivity(new Intent(getActivity(),StartupActivity.class));
            getActivity().finish();
        }
    }

    private void setupRecyclerView()
    {
        // A new adapter is built on every call from the current fields, so a later alarm or
        // balance shows up only through another call here.
        recyclerViewAdapter = new HomeRecyclerViewAdapter(location,mBalance,unit,alarm,this,getActivity());
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private int getWelcomeMessage()
    {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: hour 11 gives the morning greeting, hour 15 the afternoon one, and hours 16 to
        // 23 the evening one.
        if(hour >= 0 && hour < 12)
            return R.string.good_morning_user;
        else if(hour >= 12 && hour < 16)
            return  R.string.good_afternoon_user;
        else
            return  R.string.good_evening_user;
    }

    private void getUser()
    {
        // The request uses the stored user. On success only the in-memory user is replaced;
        // selectUnit is what saves it again.
        ApiService.getUser(prefsHelper.getUser(), (user, error) -> {

            if(user==null)
            {
                logout();
                return;
            }

            this.user = user;

            // With no unit, keypads and alarms are never loaded, so gate monitoring and alarm
            // updates stay off.
            if(unit!=null)
            {
                selectUnit();
                getKeypads();
            }

        });
    }

    private void selectUnit()
    {
        // On failure, or once the session has ended (the user must not be stored again), this
        // returns quietly, leaving the title and welcome text as they were.
        ApiService.unitSelect(unit.unitName, unit.accessCode, String.valueOf(prefsHelper.getLocation().id), (serviceData, error) -> {

            if(serviceData==null||getActivity()==null||getActivity().isFinishing())
            {
                return;
            }

            this.serviceData = serviceData;
            // The service data is attached to the user before it is saved, so the stored user
            // carries the greeting's first name.
            user.serviceData = serviceData;
            prefsHelper.setUser(user);

            prefsHelper.setServiceData(serviceData,false);

            activityCallback.setActionBarTitle(getString(getWelcomeMessage(), user.serviceData.firstName),false);

            // The unit field is reread from storage on every resume, so it can have changed since
            // this request started.
            if(unit!=null)
            {
                welcomTextView.setText(getString(R.string.home_unit_title, unit.unitName));
            }
            else
            {
                welcomTextView.setText("");
            }

            if(user.serviceData!=null&&user.serviceData.email!=null)
            {
                final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.setUserProperty(user.serviceData.email, "email");
            }

        });
    }

    private void getKeypads()
    {
        ApiService.getKeypads((keypads, error) -> {
            // When keypads fail to load the chain stops here, so the alarm is not loaded either.
            if(keypads==null)
            {
                return;
            }
            this.keypads = keypads;
            // GateManager finds the unit of a unit's own keypad among the user's units.
            ApiService.getUserUnits((units, unitsError) -> gateManager.addUnits(units));
            if(getActivity()!=null)
            {
                // Region monitoring needs a context, so it is skipped while detached. The alarm is
                // still loaded afterwards.
                gateManager.startMonitoringRegionForKeypads(getActivity(),keypads);
            }

            getAlarms();
        });
    }

    private void getAlarms()
    {
        // A null response still rebuilds the list, just without an alarm, and setupPusher returns
        // early.
        ApiService.getAlarm(location.id, unit.id, new ApiService.AlarmResponseListener() {
            @Override
            public void onResponse(Alarm response, ANError error) {
                alarm = response;
                setupPusher(alarm);
                setupRecyclerView();
            }
        });
    }

    private void setupPusher(Alarm alarm)
    {
        // With no alarm there is no channel to follow.
        if(alarm==null) return;
        if(pusher!=null)
        {
            pusher.disconnect();
        }
        PusherOptions options = new PusherOptions();
        options.setCluster("us2");
        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        // Each alarm has its own channel, for example id 42 subscribes to "alarm-42".
        Channel channel = pusher.subscribe("alarm-"+alarm.id);
        channel.bind("update", new SubscriptionEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                // Every update event fetches the alarm again. That fetch rebuilds the list and
                // replaces this connection with a new one.
                getAlarms();
            }
        });
        pusher.connect();
    }

    private void showDisarmAlertDialog()
    {
        // Only a confirm button is set, so dismissing the dialog sends nothing.
        new AlertDialog.Builder(getActivity()).setTitle("Disarm Alarm").setMessage("Are you sure you want to disarm your alarm?").setPositiveButton("Disarm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendAlarmCommand("disarm");
            }
        }).show();
    }

    private void showArmAlertDialog()
    {
        new AlertDialog.Builder(getActivity()).setTitle("Arm Alarm").setMessage("Are you sure you want to arm your alarm?").setPositiveButton("Arm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendAlarmCommand("arm");
            }
        }).show();
    }

    private void sendAlarmCommand(final String command)
    {
        ApiService.sendAlarmCommand(alarm, location.id, command, new ApiService.SuccessResponseListener() {
            @Override
            public void onResponse(Boolean response, ANError error) {

                // After a successful command the user is reloaded 5 seconds later. That reload
                // re-runs unit selection and keypads, and through them the alarm, so the new state
                // is shown.
                if(response)
                {
                    // Reload the user after a delay
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            getUser();
                        }
                    }, 5000);
                }

                // Any command other than "disarm", matched ignoring case, gets the arming
                // messages.
                if(command.equalsIgnoreCase("disarm"))
                {
                    if(response)
                    {
                        showAlertDialog("Your alarm is currently disarming, it make take a few seconds to process.");
                    }
                    else
                    {
                        showAlertDialog(String.format("There was a problem disarming your alarm. Contact the office at %s.",location.phone));
                    }
                }
                else
                {
                    if(response)
                    {
                        showAlertDialog("Your alarm is currently arming, it make take a few seconds to process.");
                    }
                    else
                    {
                        showAlertDialog(String.format("There was a problem arming your alarm. Contact the office at %s.",location.phone));
                    }
                }
            }
        });
    }

    @Override public void onPayBilLClicked()
    {
        if(mBalance!=null)
        {
            // The balance is cleared after opening payment so that onResume fetches the updated
            // amount.
            startActivity(PayBillActivity.createIntent(getActivity(), mBalance, serviceData, unit));
            mBalance = null;
        }
        else
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("Payments are not available, please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
        }

    }

    @Override public void onMoveInClicked()
    {
        RegistrationInfo registrationInfo = new RegistrationInfo();
        registrationInfo.location = location;
        startActivity(RentActivity.createIntent(getActivity(), registrationInfo));
    }

    @Override public void onMoveOutClicked()
    {
        // Uses the unit in storage rather than the field, which is refreshed only on view creation
        // and resume.
        MoveOutUtils.doMoveOut(getActivity(), prefsHelper.getCurrentUnit());
    }

    @Override public void onOpenGateClicked()
    {
        // When the user does not need geolocation to open the gate, the gates dialog is shown
        // without checking whether the unit is locked.
        if(!user.requireGeolocationForOpenGate()&&getActivity()!=null)
        {
            gateManager.showGatesDialogIfNeeded(getActivity());
            return;
        }

        // A locked unit with money owing is sent to payment. A locked unit with a zero or credit
        // balance, or whose balance has not loaded, is simply refused.
        if(unit.locked&&mBalance!=null&&mBalance.totalBalance>0.0)
        {
            startActivity(PayBillActivity.createIntent(getActivity(), mBalance, serviceData, unit));
            mBalance = null;
        }
        else if(unit.locked)
        {
            showAlertDialog("You currently do not have access to open the gate.");
        }
        else
        {
            gateManager.showGatesDialogIfNeeded(getActivity());
        }
    }

    @Override public void onReportIssueClicked()
    {
        startActivity(ReportActivity.createIntent(getActivity()));
    }

    @Override
    public void onAddUnitClicked()
    {
        activityCallback.setFragment(AddUnitFragment.getInstance(null), true, TAG);
    }

    @Override
    public void onAlarmClicked()
    {
        // An armed alarm whose last status is "alarming" gets no dialog. An armed alarm with no
        // status or any other status offers disarming, and an unarmed alarm always offers arming.
        if(alarm.armed)
        {
            if(alarm.lastStatus==null||!alarm.lastStatus.equals("alarming"))
            {
                showDisarmAlertDialog();
            }
        }
        else
        {
            showArmAlertDialog();
        }
    }
}
