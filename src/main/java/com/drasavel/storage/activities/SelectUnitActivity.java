/*
 * Fetches the signed-in user's units and lists their names. On a tap it hands the chosen unit and
 * the loading dialog to FragmentLogicHelper.selectUnit. When selectUnit runs the completion, the
 * screen either reports RESULT_OK to the profile that started it or opens the home screen, then
 * finishes.
 */
package com.drasavel.storage.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.FragmentLogicHelper;
import com.drasavel.storage.utils.PrefsHelper;

import java.util.ArrayList;

/**
 * Lists the user's units; a tap makes one the current unit. Started from the profile it returns
 * RESULT_OK, otherwise it opens the home screen.
 */
public class SelectUnitActivity extends AppCompatActivity {
    private static final String FROM_PROFILE = "from_profile";

    public static Intent createIntent(Context context, boolean fromProfile) {
        return new Intent(context, SelectUnitActivity.class).putExtra(FROM_PROFILE, fromProfile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false, so an intent without the extra follows the home-screen path.
        final boolean fromProfile = getIntent().getBooleanExtra(FROM_PROFILE, false);
        setTitle(R.string.signin_select_unit);
        // The Up arrow is shown only when the screen was opened from the profile.
        getSupportActionBar().setDisplayHomeAsUpEnabled(fromProfile);
        ListView listView = new ListView(this);
        setContentView(listView);

        // Built here on its own PrefsHelper for the application, because there is no BaseFragment
        // to supply one.
        FragmentLogicHelper fragmentLogicHelper = new FragmentLogicHelper(new PrefsHelper(getApplication()));
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        // The units callback dismisses this dialog and later passes it on to selectUnit.
        dialog.show();

        ApiService.getUserUnits((units, error) -> {
            dialog.dismiss();
            if (isFinishing()) return;
            // A failure and an empty list both stop here with a message and leave the list empty.
            if (units == null || units.isEmpty()) {
                FragmentLogicHelper.showMessage(this, units == null ? R.string.signin_units_load_failed : R.string.signin_no_units);
                return;
            }

            ArrayList<String> names = new ArrayList<>();
            for (Unit unit : units) {
                names.add(unit.unitName);
            }
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            // names was built in the order of units, so position picks the matching unit.
            listView.setOnItemClickListener((parent, view, position, id) ->
                    fragmentLogicHelper.selectUnit(this, dialog, units.get(position), () -> {
                        // The profile caller reads RESULT_OK; otherwise the home screen is started
                        // before this screen closes.
                        if (fromProfile) {
                            setResult(RESULT_OK);
                        } else {
                            startActivity(HomeActivity.createIntent(this, false));
                        }
                        finish();
                    }));
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
