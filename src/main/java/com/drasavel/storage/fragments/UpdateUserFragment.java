/*
 * Shows the stored user's service data in five text fields and, on save, sends the fields' current
 * text back through ApiService.updateUserAccount as a JSON object nested under "user".
 * onCreateView fills the fields from prefsHelper. save reads them back through text(), which finds
 * them in the fragment's view, so it needs onCreateView to have run. A progress dialog covers the
 * request, and the callback dismisses it before it shows any alert.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.services.ApiService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account's details, from the user's service data. Save sends the update and tells
 * the outcome.
 */
public class UpdateUserFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_user_fragment, container, false);
        // User.serviceData is null until a unit is selected, so this screen needs a selected unit:
        // with a null serviceData the field reads below throw a NullPointerException.
        ServiceData serviceData = prefsHelper.getUser().serviceData;
        ((TextView) view.findViewById(R.id.first_name)).setText(serviceData.firstName);
        ((TextView) view.findViewById(R.id.email)).setText(serviceData.email);
        ((TextView) view.findViewById(R.id.street)).setText(serviceData.street);
        ((TextView) view.findViewById(R.id.city)).setText(serviceData.city);
        ((TextView) view.findViewById(R.id.state)).setText(serviceData.state);
        view.findViewById(R.id.save).setOnClickListener(v -> save());
        return view;
    }

    private void save() {
        hideSoftKeyboard();
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.home_saving));
        progressDialog.show();
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            // The keys here must match the server's field names, the same ones
            // ServiceData.createServiceData reads.
            user.put("first_name", text(R.id.first_name));
            user.put("email", text(R.id.email));
            user.put("street", text(R.id.street));
            user.put("city", text(R.id.city));
            user.put("state", text(R.id.state));
            params.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiService.updateUserAccount(params, (success, error) -> {
            progressDialog.dismiss();
            // The reply can come after the fragment has left its activity, where getString would
            // fail, so the alert is skipped then.
            if (getActivity() == null) return;
            // success is a nullable Boolean, and both null and false show the failure message.
            showAlertDialog(getString(success != null && success
                    ? R.string.home_account_updated : R.string.home_account_update_failed));
        });
    }

    private String text(int id) {
        // Looks the field up again in the fragment's current view on every call and returns its
        // text as typed, untrimmed.
        return ((TextView) getView().findViewById(id)).getText().toString();
    }
}
