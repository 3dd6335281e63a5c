/*
 * Checks the email, then the password, then the matching confirmation, and stops at the first
 * failure before calling register. The result takes one of three branches. Server errors are shown
 * with an optional help link. A returned user has its data and token stored before
 * FragmentLogicHelper loads the units with the same progress dialog. Anything else shows a generic
 * failure.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;

import java.util.ArrayList;

/**
 * Registers a new user at a location. On success the user is signed in as a login does.
 */
public class CreateAccountFragment extends BaseFragment {

    /**
     * Set only by getInstance and not saved in the arguments, so a recreated fragment has none and
     * the location line stays blank.
     */
    private Location location;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmEditText;

    /**
     * The location is set directly, as AccountAuthFragment does; it only names the site.
     */
    public static CreateAccountFragment getInstance(Location location) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        fragment.location = location;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);
        // activityCallback must be set here, so the host has to implement ActivityCallbacks.
        activityCallback.setActionBarTitle(R.string.create_drasavel_account, true);

        TextView locationView = view.findViewById(R.id.location_name);
        if (location != null) {
            locationView.setText(getString(R.string.signin_creating_account_at, location.siteName));
        }

        emailEditText = view.findViewById(R.id.email);
        passwordEditText = view.findViewById(R.id.password);
        confirmEditText = view.findViewById(R.id.confirm_password);
        view.findViewById(R.id.create_button).setOnClickListener(v -> createAccount());
        return view;
    }

    private void createAccount() {
        String email = emailEditText.getText().toString().trim();
        // Only the email is trimmed; the password and its confirmation are compared exactly as
        // typed, so a trailing space counts.
        String password = passwordEditText.getText().toString();
        if (email.isEmpty()) {
            showAlertDialog(getString(R.string.signin_email_empty));
            return;
        }
        if (password.isEmpty()) {
            showAlertDialog(getString(R.string.signin_password_empty));
            return;
        }
        if (!password.equals(confirmEditText.getText().toString())) {
            showAlertDialog(getString(R.string.signin_passwords_do_not_match));
            return;
        }

        hideSoftKeyboard();
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.signin_creating_account));
        dialog.show();

        ApiService.register(email, password, null, (user, errors, urlLink, help, error) -> {
            // The dialog is dismissed before the branches, yet the success branch still passes it
            // on to getUserUnits.
            dialog.dismiss();
            if (getActivity() == null) return;

            // Errors take priority: a non-empty list is shown even if a user also came back.
            if (errors != null && !errors.isEmpty()) {
                showErrors(errors, urlLink, help);
            } else if (user != null) {
                // As after a login: the user and token are stored before the units are loaded.
                prefsHelper.setUser(user);
                prefsHelper.setAuthToken(user.authToken);
                fragmentLogicHelper.getUserUnits(getActivity(), dialog);
            } else {
                showAlertDialog(getString(R.string.signin_create_account_failed));
            }
        });
    }

    /**
     * The server's errors, one a line, with a button opening its help link when it sends one.
     */
    private void showErrors(ArrayList<String> errors, String urlLink, String help) {
        String message = TextUtils.join("\n", errors);
        // Without a link a plain alert is enough. With a link, the server's help text labels the
        // button, or a local label when that text is null.
        if (urlLink == null) {
            showAlertDialog(message);
            return;
        }
        showConfirmDialog(getString(R.string.app_name), message, help != null ? help : getString(R.string.signin_help),
                (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink))));
    }
}
