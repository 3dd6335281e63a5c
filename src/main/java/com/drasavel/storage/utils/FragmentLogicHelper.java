package com.drasavel.storage.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;

/**
 * What the sign-in screens do once a user is signed in.
 */
public class FragmentLogicHelper {
    private final PrefsHelper prefsHelper;

    public FragmentLogicHelper(PrefsHelper prefsHelper) {
        this.prefsHelper = prefsHelper;
    }

    /**
     * Loads the signed-in user's units, showing the dialog meanwhile, and replaces the sign-in
     * screen: one unit becomes the current unit and opens HomeActivity, several open
     * SelectUnitActivity, none opens HomeActivity (its add-unit row handles that).
     */
    public void getUserUnits(final Activity activity, final ProgressDialog dialog) {
        if (activity == null || activity.isFinishing()) return;
        dialog.setMessage(activity.getString(R.string.loading));
        dialog.show();

        ApiService.getUserUnits((units, error) -> {
            dialog.dismiss();
            if (activity.isFinishing()) return;

            if (units == null) {
                showMessage(activity, R.string.signin_units_load_failed);
            } else if (units.size() > 1) {
                activity.startActivity(SelectUnitActivity.createIntent(activity, false));
                activity.finish();
            } else if (units.size() == 1) {
                selectUnit(activity, dialog, units.get(0), () -> openHome(activity));
            } else {
                openHome(activity);
            }
        });
    }

    /**
     * Makes the unit the current one. PrefsHelper.getCurrentUnit answers only once the user has
     * service data, so the unit is also selected on the server and its service data stored
     * before onSelected runs. A failure says so and keeps the current unit.
     */
    public void selectUnit(final Activity activity, final ProgressDialog dialog, final Unit unit, final Runnable onSelected) {
        Location location = prefsHelper.getLocation();
        dialog.show();

        ApiService.unitSelect(unit.unitName, unit.accessCode, location == null ? null : String.valueOf(location.id), (serviceData, error) -> {
            dialog.dismiss();
            if (activity.isFinishing()) return;

            if (serviceData == null) {
                showMessage(activity, R.string.signin_unit_select_failed);
            } else {
                prefsHelper.setCurrentUnit(unit);
                prefsHelper.setServiceData(serviceData, false);
                onSelected.run();
            }
        });
    }

    public static void showMessage(Activity activity, int messageId) {
        showMessage(activity, activity.getString(messageId));
    }

    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.dismiss, null)
                .show();
    }

    private void openHome(Activity activity) {
        activity.startActivity(HomeActivity.createIntent(activity, false));
        activity.finish();
    }
}
