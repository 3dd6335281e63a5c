/*
 * Each step is one ApiService call that shares a single progress dialog. The unit types fill a
 * list, and a tapped type fetches its available units into a dialog. A tapped unit fetches its
 * move-in costs into a second dialog, whose rent button posts the move-in. Every callback
 * dismisses the dialog first and returns early if the activity is finishing, so nothing is shown
 * over a closing screen. For the two lists, a null result means the request failed and an empty
 * one means nothing is on offer, and each gets its own message.
 */
package com.drasavel.storage.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drasavel.storage.R;
import com.drasavel.storage.models.MoveInCost;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.UnitType;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.FragmentLogicHelper;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.utils.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Prices and renting at a location: the unit types with their prices; a type lists its available
 * units; a unit shows its move-in cost and, for a signed-in user, can be rented. Without a user
 * (from the login screen) only the prices are shown.
 */
public class RentActivity extends AppCompatActivity {
    /**
     * The registration info travels as a JSON string and is read back with GsonHelper in onCreate.
     */
    private static final String REGISTRATION_INFO_EXTRA = "registration_info";

    /**
     * One dialog is reused for every request; showProgress resets its message before each show.
     */
    private ProgressDialog progressDialog;

    public static Intent createIntent(Context context, RegistrationInfo registrationInfo) {
        return new Intent(context, RentActivity.class)
                .putExtra(REGISTRATION_INFO_EXTRA, GsonHelper.toJson(registrationInfo));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // info is read without a null check, so this screen expects to be started through
        // createIntent.
        RegistrationInfo info = GsonHelper.fromJson(
                getIntent().getStringExtra(REGISTRATION_INFO_EXTRA), RegistrationInfo.class);
        setTitle(info.location != null ? info.location.siteName : getString(R.string.home_rent_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The list is the whole content view, and it stays empty until the unit types arrive.
        ListView listView = new ListView(this);
        setContentView(listView);
        progressDialog = new ProgressDialog(this);

        // The server answers for the location in the request's cookie, the stored location.
        showProgress(R.string.loading);
        ApiService.getUnitTypes((unitTypes, error) -> {
            progressDialog.dismiss();
            if (isFinishing()) return;
            // Both cases end the flow with a message and leave the list empty.
            if (unitTypes == null || unitTypes.isEmpty()) {
                FragmentLogicHelper.showMessage(this, unitTypes == null ? R.string.home_unit_types_failed : R.string.home_no_unit_types);
                return;
            }
            ArrayList<String> rows = new ArrayList<>();
            for (UnitType unitType : unitTypes) {
                rows.add(getString(R.string.home_unit_type_row, unitType.name, getString(R.string.price, unitType.price)));
            }
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
            // position matches unitTypes because the rows were built in the same order.
            listView.setOnItemClickListener((parent, view, position, id) -> showUnits(unitTypes.get(position)));
        });
    }

    private void showUnits(UnitType unitType) {
        showProgress(R.string.loading);
        ApiService.getAvailableUnits(unitType, (units, error) -> {
            progressDialog.dismiss();
            if (isFinishing()) return;
            if (units == null || units.isEmpty()) {
                FragmentLogicHelper.showMessage(this, units == null ? R.string.home_units_failed : R.string.home_no_units_available);
                return;
            }
            // The dialog's item list takes an array, and index which maps straight back to units.
            String[] names = new String[units.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = units.get(i).unitName;
            }
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.home_available_units, unitType.name))
                    .setItems(names, (dialog, which) -> showMoveInCost(units.get(which)))
                    .setNegativeButton(R.string.dismiss, null)
                    .show();
        });
    }

    private void showMoveInCost(Unit unit) {
        HashMap<String, String> params = new HashMap<>();
        // The unit goes to the request both as the unit argument and as its id in the params map.
        params.put("unit_id", unit.id);
        showProgress(R.string.loading);
        ApiService.getMoveInCosts(unit, params, (costs, error) -> {
            progressDialog.dismiss();
            if (isFinishing()) return;
            // Only null counts as a failure here; an empty list opens the dialog with an empty
            // message.
            if (costs == null) {
                FragmentLogicHelper.showMessage(this, R.string.home_move_in_cost_failed);
                return;
            }
            StringBuilder message = new StringBuilder();
            for (MoveInCost cost : costs) {
                // A newline is added only between rows, so the message has no trailing blank line.
                if (message.length() > 0) message.append('\n');
                message.append(getString(R.string.home_move_in_cost_row, cost.description, getString(R.string.price, cost.amount)));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.home_move_in_cost_title, unit.unitName))
                    .setMessage(message)
                    .setNegativeButton(R.string.dismiss, null);
            // Checked when the costs arrive, so the rent button reflects whether a user is stored
            // at that moment.
            if (new PrefsHelper(getApplication()).hasUser()) {
                builder.setPositiveButton(R.string.home_rent, (dialog, which) -> rent(unit));
            }
            builder.show();
        });
    }

    private void rent(Unit unit) {
        JSONObject params = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, and neither occurs
        // with this fixed key and string value.
        try {
            params.put("unit_id", unit.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showProgress(R.string.home_renting);
        ApiService.postMoveIn(unit, params, (rentResponse, error) -> {
            progressDialog.dismiss();
            if (isFinishing()) return;
            if (rentResponse == null) {
                FragmentLogicHelper.showMessage(this, R.string.home_rent_failed);
            } else {
                // On success the server's own message is shown and the screen stays open.
                FragmentLogicHelper.showMessage(this, rentResponse.message);
            }
        });
    }

    /**
     * Called before each request; the matching callback dismisses the same dialog.
     */
    private void showProgress(int messageId) {
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes this screen and returns to whichever screen started it.
        finish();
        return true;
    }
}
