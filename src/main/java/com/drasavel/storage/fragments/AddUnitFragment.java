/*
 * Checks that both fields are filled, then makes two requests in order. unitSelect runs at the
 * stored location's id, then getUserUnits finds the added unit by name, ignoring case. Only when
 * both succeed and the unit is found are the service data and current unit stored and the home
 * screen restarted; every other path shows the same failure alert. The progress dialog stays up
 * across both requests and is dismissed on each exit.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.GsonHelper;

/**
 * Links a unit to the account by its name and access code at the stored location. On success the
 * unit becomes the current unit and the home screen starts again with it.
 */
public class AddUnitFragment extends BaseFragment {
    private static final String UNIT_EXTRA = "unit";

    private EditText unitNameField;
    private EditText accessCodeField;

    /**
     * A given unit fills in its name.
     */
    public static AddUnitFragment getInstance(Unit unit) {
        AddUnitFragment fragment = new AddUnitFragment();
        Bundle bundle = new Bundle();
        // The unit is kept in the arguments as a JSON string, so it comes back when the fragment
        // is recreated.
        bundle.putString(UNIT_EXTRA, GsonHelper.toJson(unit));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_unit_fragment, container, false);
        unitNameField = view.findViewById(R.id.unit_name);
        accessCodeField = view.findViewById(R.id.access_code);
        Unit unit = GsonHelper.fromJson(getArguments().getString(UNIT_EXTRA), Unit.class);
        // With no unit in the arguments, the name field is left for the user to fill.
        if (unit != null) {
            unitNameField.setText(unit.unitName);
        }
        view.findViewById(R.id.add_unit).setOnClickListener(v -> addUnit());
        return view;
    }

    private void addUnit() {
        // The name is trimmed and kept final because the nested callback compares it with the
        // server's unit names.
        final String name = unitNameField.getText().toString().trim();
        String accessCode = accessCodeField.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(accessCode)) {
            showAlertDialog(getString(R.string.home_add_unit_empty));
            return;
        }
        hideSoftKeyboard();
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.home_adding_unit));
        progressDialog.show();
        // A stored location is required, since its id is read directly, and it is sent as a
        // string.
        ApiService.unitSelect(name, accessCode, String.valueOf(prefsHelper.getLocation().id), (serviceData, error) -> {
            // The dialog is dismissed here because the second request is never made.
            if (serviceData == null) {
                progressDialog.dismiss();
                if (getActivity() != null) showAlertDialog(getString(R.string.home_add_unit_failed));
                return;
            }
            // The reply carries only the service data, so the unit itself is read from the
            // account's units, now including it.
            ApiService.getUserUnits((units, unitsError) -> {
                progressDialog.dismiss();
                // The fragment may have left its activity while the two requests ran.
                if (getActivity() == null) return;
                Unit added = null;
                if (units != null) {
                    for (Unit unit : units) {
                        // There is no break, so the last match wins. For example, with the units
                        // "A1" then "a1" and the name "A1", the unit "a1" is chosen.
                        if (name.equalsIgnoreCase(unit.unitName)) added = unit;
                    }
                }
                if (added == null) {
                    showAlertDialog(getString(R.string.home_add_unit_failed));
                    return;
                }
                // Stored only after the unit is found, so a failed lookup leaves the earlier
                // service data and current unit in place.
                prefsHelper.setServiceData(serviceData, false);
                prefsHelper.setCurrentUnit(added);
                startActivity(HomeActivity.createIntent(getActivity(), false));
                // The form's activity finishes after the home screen starts, so back does not
                // return to the form.
                getActivity().finish();
            });
        });
    }
}
