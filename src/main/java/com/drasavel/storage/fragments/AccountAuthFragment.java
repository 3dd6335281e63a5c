/*
 * Shows the sign-in screen for a storage location, branded with the location's logo, gradient
 * colours and address, and drives the login flow. Both text fields report edits to this fragment,
 * which enables the login button only while neither field is empty. login checks the input and
 * lets a fixed credential pair switch between demo and live mode. It requires the terms to be
 * accepted through a dialog, then calls ApiService.login and on success stores the user and token
 * before loading units. Failed logins and the forgot label both lead to a reset dialog, and the
 * create button opens account creation for the same location.
 */
package com.drasavel.storage.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;
import com.squareup.picasso.Picasso;

public class AccountAuthFragment extends BaseFragment implements TextWatcher {

    private TextView versionLabel;
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button accountButton;
    private Button loginButton;
    private TextView forgotLabel;
    /**
     * Both are set only by getInstance; onCreateView reads location directly, so it must be
     * non-null before the view is created.
     */
    private Customer customer;
    private Location location;

    public AccountAuthFragment() {
        // Required empty public constructor
    }

    public static AccountAuthFragment getInstance(Customer customer, Location location) {
        AccountAuthFragment accountAuthFragment = new AccountAuthFragment();
        accountAuthFragment.customer = customer;
        accountAuthFragment.location = location;

        return accountAuthFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_auth, container, false);
        activityCallback.setActionBarTitle(null, false);

        versionLabel = view.findViewById(R.id.version);

        emailEditText = view.findViewById(R.id.email);
        emailEditText.addTextChangedListener(this);

        passwordEditText = view.findViewById(R.id.password);
        passwordEditText.addTextChangedListener(this);

        accountButton = view.findViewById(R.id.create_button);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateAccount();
            }
        });

        loginButton = view.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        forgotLabel = view.findViewById(R.id.forgot);
        forgotLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPassword();
            }
        });

        ImageView logoImageView = view.findViewById(R.id.logo);
        // Picasso loads the image at location.logo into the view without blocking this method.
        Picasso.with(getActivity()).load(location.logo).into(logoImageView);

        // Color.parseColor throws IllegalArgumentException unless both strings are colour forms it
        // accepts, such as #RRGGBB.
        int startColor = Color.parseColor(location.startColor);
        int endColor = Color.parseColor(location.endColor);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        view.setBackground(gradient);

        TextView addressView = view.findViewById(R.id.address);
        // Street on the first line, then city, state and zip as "city, state zip" on the second.
        addressView.setText(String.format("%s\n%s, %s %s", location.address, location.city, location.state, location.zip));

        // Shows the version name followed by the version code in parentheses.
        versionLabel.setText(String.format("%s(%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-evaluated on every edit of either field, since both register this fragment as their
        // watcher.
        checkEnableLogin();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * This is only called from onTextChanged, so until the first edit the button keeps whatever
     * enabled state and colour the layout gives it. The background must be a GradientDrawable or
     * the cast throws. For example, typing an e-mail while the password is still empty leaves the
     * button disabled and dark blue.
     */
    private void checkEnableLogin() {
        loginButton.setEnabled(!TextUtils.isEmpty(emailEditText.getText()) && !TextUtils.isEmpty(passwordEditText.getText()));
        GradientDrawable backgroundGradient = (GradientDrawable)loginButton.getBackground();
        if (loginButton.isEnabled() == true) {
            backgroundGradient.setColor(getActivity().getResources().getColor(R.color.orange));
        } else {
            backgroundGradient.setColor(getActivity().getResources().getColor(R.color.dark_blue));
        }
    }

    /**
     * Shown by login while terms are not accepted. Accept records acceptance and calls login
     * again, which now passes the terms check and goes on to the server. View Terms opens the
     * agreement document through an ACTION_VIEW intent, and Dismiss leaves everything unchanged.
     */
    private void showTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.app_name);
        alert.setMessage("You must accept the terms and conditions before logging in.");

        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefsHelper.setTermsAccepted();
                login();
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "View Terms", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            Intent termsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/agreement.pdf"));
                termsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(termsIntent);
            }
        });

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        alert.show();
    }

    /**
     * Checks run in order, and the first failure shows an alert and returns, so no request is sent
     * on empty input.
     */
    private void login() {
        String email = emailEditText.getText().toString();
        if (email.length() == 0) {
            showAlertDialog("E-mail is empty.");
            return;
        }

        String password = passwordEditText.getText().toString();
        if (password.length() == 0) {
            showAlertDialog("Password is empty.");
            return;
        }

        // The mode-switch credentials are tested before the terms check, so switching between demo
        // and live works even before terms are accepted, and neither path contacts the server.
        if (email.equals("demo") == true && password.equals("drasavel") == true) {
            prefsHelper.setDemoMode(true);
            showAlertDialog("You are now using demo mode");
            return;
        }

        if (email.equals("live") == true && password.equals("drasavel") == true) {
            prefsHelper.setDemoMode(false);
            showAlertDialog("You are now using live mode");
            return;
        }

        if (prefsHelper.termsAccepted() == false) {
            showTermsDialog();
            return;
        }

        ProgressDialog spinner = new ProgressDialog(getActivity());
        spinner.setMessage(getString(R.string.logging_in));
        spinner.show();

        // When the request finishes, the spinner is dismissed whatever the outcome. A non-null
        // user means success; anything else shows the invalid-credentials dialog with a shortcut
        // to password reset.
        ApiService.login(email, password, (user, error) -> {
            spinner.dismiss();

            if (user != null) {
                // The user and auth token are stored before getUserUnits runs.
                prefsHelper.setUser(user);
                prefsHelper.setAuthToken(user.authToken);
                fragmentLogicHelper.getUserUnits(getActivity(), spinner);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.invaild_email_password)
                        .setNegativeButton(R.string.dismiss, null)
                        .setPositiveButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showForgotPassword();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Uses the location saved in preferences, not this fragment's location field; with none saved,
     * the method returns without showing anything.
     */
    private void showForgotPassword() {
        if (prefsHelper.getLocation() == null) {
            return;
        }

        EditText editText = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.enter_email_reset)
                .setView(editText)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed e-mail is sent as entered. The snackbar says whether the
                        // reset was sent.
                        ApiService.forgotPassword(editText.getText().toString(),
                                String.valueOf(prefsHelper.getLocation().id), (b, error) -> {
                            // A null result counts as failure, because only Boolean.TRUE selects
                            // the success message.
                            Snackbar.make(getView(), Boolean.TRUE.equals(b) ? R.string.reset_password_success : R.string.reset_password_failed, Snackbar.LENGTH_LONG).show();
                        });
                    }
                })
                .show();
    }

    private void showCreateAccount() {
        // Passes this fragment's location on, so account creation uses the same location shown
        // here.
        activityCallback.setFragment(CreateAccountFragment.getInstance(location), true, "CreateAccountFragment");
    }
}
