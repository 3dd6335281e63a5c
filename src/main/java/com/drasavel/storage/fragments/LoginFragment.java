/*
 * Drives the sign-in screen: it loads the customer's branding, fetches that customer's locations,
 * lets the user pick one, and then signs in, creates an account, starts a rental or resets a
 * password at the stored location. Network results come back through ApiService callbacks, which
 * write the chosen customer, location, user and token into prefsHelper. Later steps read that
 * shared state back: the login and move-in buttons, the location button and the branding all
 * depend on whether a location is stored and whether the location list has loaded. The form stays
 * hidden until the list arrives, and onResume leaves for the home screen once a user and a
 * selected unit are both stored.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.activities.SelectLocationActivity;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.RegistrationInfo;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ApiUrl;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Also watches both text fields so the login button tracks whether the form is complete.
 */
public class LoginFragment extends BaseFragment implements TextWatcher {

    private static final String TAG = "LoginFragment";

    private EditText emailField;
    private EditText passwordField;
    private TextView createAccountLabel;
    private TextView forgotLabel;
    private ImageView logoView;
    private Button locationButton;
    private Button moveInButton;
    private Button loginButton;

    /**
     * Stays null until updateLocations gets a reply, and onResume reads null as not loaded yet. An
     * empty list means the fetch came back with nothing.
     */
    private ArrayList<Location> locations;
    private TextView versionLabel;

    /**
     * Branding source when no location is stored. It is set by getInstance or by a successful
     * getCustomer.
     */
    private Customer customer;
    private ConstraintLayout constraintLayout;

    /**
     * Public entry point that fetches a customer by code and applies it the same way as startup
     * does.
     */
    public void showCustomerId(String customerCode) {
        getCustomer(customerCode);
    }

    /**
     * Looks up a location by code, stores it as the current location and rebrands the screen with
     * it. A forced-update reply takes priority over any result.
     */
    public void showLocationId(String locationCode) {
        ApiService.getLocation(locationCode, (location, error, forceUpdate) -> {
            if(forceUpdate) {
                showForceUpdate();
            } else if(location != null) {
                prefsHelper.setLocation(location);
                setupLocation(location);
            } else {
                showAlertDialog("Location code is in-valid.");
            }
        });
    }

    private void getLocation(String locationCode) {
        showLocationId(locationCode);
    }

    /**
     * On success this caches the customer. A stored location's branding wins over the customer's.
     * When the view does not exist yet, setupCustomer returns without doing anything.
     */
    private void getCustomer(String code) {
        ApiService.getCustomer(code, (customer, error, forceUpdate) -> {
            if(forceUpdate) {
                showForceUpdate();
            } else if(customer != null) {
                prefsHelper.setCustomer(customer);
                this.customer = customer;

                if(prefsHelper.hasLocation()) {
                    setupLocation(prefsHelper.getLocation());
                } else {
                    setupCustomer(getView());
                }
            } else {
                showAlertDialog("Location code is in-valid.");
            }
        });
    }

    /**
     * Review sign-in runs in a chain: it fetches a fixed customer, then getAppReviewLocation
     * fetches a fixed location, and only after both are stored does loginUser run.
     */
    private void loginAsAppReview(){
        String code = "132";

        ApiService.getCustomer(code, (customer, error, update) -> {
            if(customer != null) {
                prefsHelper.setCustomer(customer);
                getAppReviewLocation();
            } else {
                showAlertDialog("Email or password is in-valid");
            }
        });
    }

    /**
     * Second step of the review chain. The location must be in prefs before loginUser so that
     * later screens have a site to work with.
     */
    private void getAppReviewLocation(){
        String code = "1524";

        ApiService.getLocation(code, (location, error, forceUpdate) -> {
            if(forceUpdate) {
                showForceUpdate();
            } else if(location != null) {
                prefsHelper.setLocation(location);
                // sign in with the review account once its location is stored
                loginUser("app-review@example.com", "REVIEW_PASSWORD");
            } else {
                showAlertDialog("Email or password is in-valid");
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps customer and locations through configuration changes, so
        // onResume does not refetch the list when a fetched list survives.
        setRetainInstance(true);
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View contentView = inflater.inflate(R.layout.login_fragment, container, false);

        activityCallback.setActionBarTitle(null, false);

        emailField = contentView.findViewById(R.id.email);
        emailField.setContentDescription("email-field");

        passwordField = contentView.findViewById(R.id.password);
        passwordField.setContentDescription("password-field");

        moveInButton = contentView.findViewById(R.id.price);
        moveInButton.setContentDescription("rent-button");

        loginButton = contentView.findViewById(R.id.login);
        loginButton.setContentDescription("login-button");

        logoView = contentView.findViewById(R.id.logo);
        logoView.setContentDescription("logo");

        createAccountLabel = contentView.findViewById(R.id.create_account);
        createAccountLabel.setContentDescription("create-button");

        locationButton = contentView.findViewById(R.id.location);
        locationButton.setContentDescription("location-button");

        forgotLabel = contentView.findViewById(R.id.forgot);
        forgotLabel.setContentDescription("forgot-button");

        constraintLayout = contentView.findViewById(R.id.constraintLayout);

        versionLabel = contentView.findViewById(R.id.version);
        versionLabel.setContentDescription("build-label");

        moveInButton.setOnClickListener(moveInClickedListener());
        createAccountLabel.setOnClickListener(createAccountClickedListener());
        locationButton.setOnClickListener(onLocationClickedListener());
        loginButton.setOnClickListener(onLoginClickListener());
        forgotLabel.setOnClickListener(onForgotClickedListener());
        emailField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);

        // Without a preset customer, the customer id from the build is fetched and branding waits
        // for the callback. With one, branding is applied at once and the form stays hidden until
        // locations load.
        if(customer == null) {
            getCustomer(String.valueOf(BuildConfig.CUSTOMER_ID));
        } else {
            setupCustomer(contentView);
            hideViews();
        }

        versionLabel.setText(BuildConfig.VERSION_NAME);

        return contentView;
    }

    /**
     * Re-applies branding and the form on every return, for example after SelectLocationActivity,
     * because a new location may have been stored meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        constraintLayout.requestFocus();

        // A stored location with a loaded, non-empty list refreshes the screen straight away. If
        // the list was never fetched, the form is hidden while it loads. A loaded but empty list
        // changes nothing here.
        if(prefsHelper.hasLocation() && locations != null && !locations.isEmpty()) {
            setupLocation(prefsHelper.getLocation());
            showViews();
            updateViews();
        } else if(locations == null) {
            hideViews();
            updateLocations();
        }

        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        emailField.clearFocus();
        passwordField.clearFocus();
        hideSoftKeyboard();

        // Skips the login screen when a previous session left both a user and a selected unit
        // stored.
        if(prefsHelper.hasUser() && prefsHelper.hasSelectedUnit()) {
            Intent intent = HomeActivity.createIntent(getActivity(), false);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Detaches focus listeners and hides the keyboard so it does not stay open over the next
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        emailField.setOnFocusChangeListener(null);
        passwordField.setOnFocusChangeListener(null);
        emailField.clearFocus();
        passwordField.clearFocus();
        hideSoftKeyboard();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Applies the customer's logo and, when both colours are present, a top-to-bottom gradient
     * background plus a matching status bar.
     */
    private void setupCustomer(View contentView) {
        if(getActivity() == null || contentView == null) return;

        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        Picasso.with(getActivity()).load(customer.logo).into(logoView);

        if(customer.startColor != null && customer.endColor != null) {
            int startColor = Color.parseColor(customer.startColor);
            int endColor = Color.parseColor(customer.endColor);

            GradientDrawable gradientDrawable =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            contentView.setBackground(gradientDrawable);

            window.setStatusBarColor(startColor);

            // Weighted luminance of the bottom colour, scaled to 0..1. For #336699 (51, 102, 153)
            // it is about 0.060 + 0.235 + 0.068 = 0.363, which is below 0.5, so the bottom labels
            // turn white.
            double luminance = (0.299 * Color.red(endColor) / 255 +
                    0.587 * Color.green(endColor) / 255 +
                    0.114 * Color.blue(endColor) / 255);

            int bottomBarColor = getActivity().getResources().getColor(R.color.black);
            if (luminance < 0.5) {
                bottomBarColor = getActivity().getResources().getColor(R.color.white);
            }

            createAccountLabel.setTextColor(bottomBarColor);
            versionLabel.setTextColor(bottomBarColor);
        }
    }

    /**
     * Async callbacks can arrive after the fragment has detached or its view is gone, so nothing is
     * applied without an activity and a view.
     */
    private void setupLocation(Location location) {
        if(getActivity() == null || getView() == null) return;

        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if(location.logo != null && logoView != null) {
            Picasso.with(getActivity()).load(location.logo).into(logoView);
        }

        // Each colour must parse with Color.parseColor; the gradient and status bar change only
        // when both start and end colours are set.
        if(location.startColor != null && location.endColor != null) {
            int startColor = Color.parseColor(location.startColor);
            int endColor = Color.parseColor(location.endColor);

            GradientDrawable gradientDrawable =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            getView().setBackground(gradientDrawable);

            window.setStatusBarColor(startColor);

            // Bottom labels default to white and switch to black when the gradient's end colour
            // counts as bright.
            int bottomBarColor = getActivity().getResources().getColor(R.color.white);
            if (isBrightColor(endColor)) {
                bottomBarColor = getActivity().getResources().getColor(R.color.black);
            }

            createAccountLabel.setTextColor(bottomBarColor);
            versionLabel.setTextColor(bottomBarColor);
        }

        // The location button shows the chosen site's name, and the move-in button appears only
        // when that stored location allows rentals.
        locationButton.setText(location.siteName);
        
        moveInButton.setVisibility(allowRentals() ? View.VISIBLE : View.GONE);
    }

    /**
     * Perceived-brightness test used to pick a text colour that stands out on a background. Fully
     * transparent counts as bright; alpha is otherwise ignored.
     */
    public static boolean isBrightColor(int color) {
        boolean rtnValue = false;

        if (Color.TRANSPARENT == color) {
            return true;
        }

        // Perceived brightness: sqrt(0.241 * R^2 + 0.691 * G^2 + 0.068 * B^2)
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };

        // Integer-truncated brightness in the range 0..255. Pure green gives sqrt(65025 × 0.691) ≈
        // 211, so it is bright. Pure red gives sqrt(65025 × 0.241) ≈ 125, so it is not. White
        // gives 255.
        int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                * rgb[1] * .691 + rgb[2] * rgb[2] * .068);

        if (brightness >= 200) {
            rtnValue = true;
        }

        return rtnValue;
    }

    /**
     * Uses INVISIBLE rather than GONE so the layout keeps its shape while locations load.
     */
    private void hideViews() {
        emailField.setVisibility(View.INVISIBLE);
        passwordField.setVisibility(View.INVISIBLE);
        moveInButton.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.INVISIBLE);
        logoView.setVisibility(View.INVISIBLE);
        createAccountLabel.setVisibility(View.INVISIBLE);
        locationButton.setVisibility(View.INVISIBLE);
        forgotLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Requires locations to be non-null. Every caller shows the form only after a non-empty list
     * has arrived.
     */
    private void showViews() {
        emailField.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
        createAccountLabel.setVisibility(View.VISIBLE);

        // With one location or none, the location button is left as it was, so the GONE set for a
        // single auto-selected site remains.
        if (locations.size() > 1) {
            locationButton.setVisibility(View.VISIBLE);
        }
        forgotLabel.setVisibility(View.VISIBLE);
        setupMoveInButton();
    }

    /**
     * Account creation needs a stored location. When there are several sites, the user must first
     * acknowledge which site the account will belong to.
     */
    private View.OnClickListener createAccountClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefsHelper.hasLocation() == false) {
                    showSelectLocationDialog();
                } else {
                    // With only one site there is nothing to confuse, so the form opens without a
                    // confirmation.
                    if (locations != null && locations.size() > 1) {
                        final Location location = prefsHelper
                                .getLocation();
                        showAlertDialog(
                                "ATTENTION",
                                String.format(
                                        "Note - you are creating an account at %s",
                                        location.siteName),
                                "OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showCreateAccount();

                                    }
                                });

                    } else {
                        showCreateAccount();
                    }

                }

            }
        };
    }

    /**
     * Same gate as account creation: with no location the user is asked to pick one, and with
     * several sites a confirmation names the site before the rental flow starts.
     */
    private View.OnClickListener moveInClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (prefsHelper.hasLocation() == false) {
                    showSelectLocationDialog();
                } else {
                    if (locations != null && locations.size() > 1) {
                        final Location location = prefsHelper
                                .getLocation();
                        showConfirmDialog(
                                "ATTENTION",
                                String.format(
                                        "Note - you are viewing information for %s",
                                        location.siteName),
                                "OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showMovein();
                                    }
                                });
                    } else {
                        showMovein();
                    }
                }
            }
        };
    }

    private View.OnClickListener onLocationClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectLocationActivity();
            }
        };
    }

    private View.OnClickListener onForgotClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPassword();
            }
        };
    }

    private View.OnClickListener onLoginClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so stray spaces around the email or password are never
                // sent.
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();

                // A reserved pair of typed values opens an environment chooser instead of signing
                // in. The fields are cleared so the pair does not stay on screen.
                if(TextUtils.equals(email, "envtester") && TextUtils.equals(password, "ENV_SWITCH_PASSWORD")) {
                    emailField.requestFocus();
                    emailField.setText(null);
                    passwordField.setText(null);
                    showEnvironmentDialog();
                } else if(TextUtils.equals(email, "demo") && TextUtils.equals(password, "DEMO_MODE_PASSWORD")) {
                    emailField.requestFocus();
                    emailField.setText(null);
                    passwordField.setText(null);
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Choose Mode")
                            .setPositiveButton(R.string.dismiss, null)
                            .setItems(new String[]{"Demo", "Live"}, (dialog, which) -> {
                                switch(which) {
                                    case 0:
                                        prefsHelper.setDemoMode(true);
                                        break;

                                    case 1:
                                        prefsHelper.setDemoMode(false);
                                        break;
                                }
                            }).show();
                } else if(TextUtils.equals(email, "store-review@example.com") && TextUtils.equals(password, "REVIEW_PASSWORD")){
                    loginAsAppReview();
                } else {

                    // Normal sign-in checks preconditions in order: a stored location, accepted
                    // terms, then a loaded location list. Each failure shows its own prompt and
                    // stops.
                    if(prefsHelper.hasLocation() == false) {
                        showSelectLocationDialog();
                        return;
                    }

                    // The terms dialog's Accept button resumes the sign-in with whatever the
                    // fields hold at that moment.
                    if(!prefsHelper.termsAccepted()){
                        showTermsDialog();
                        return;
                    }

                    if(locations == null || locations.isEmpty()) {
                        new AlertDialog.Builder(getActivity()).setTitle("Error")
                                .setMessage("Must Select a location before signing in")
                                .show();
                        return;
                    }

                    loginUser(email, password);
                }
            }
        };
    }

    private void showSelectLocationActivity() {
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
        startActivity(intent);
    }

    /**
     * A reset needs a location id, so with no location stored the user is sent to pick one first.
     */
    private void showForgotPassword() {
        if(prefsHelper.getLocation() == null) {
            showSelectLocationActivity();
            return;
        }

        final EditText edittext = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.enter_email_reset)
                .setView(edittext)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends the typed email with the stored location id. Only a reply of
                        // Boolean.TRUE counts as success; false or null shows the failure message.
                        ApiService.forgotPassword(edittext.getText().toString(), String.valueOf(prefsHelper.getLocation().id), (reset, error) ->
                                Snackbar.make(getView(), Boolean.TRUE.equals(reset) ? R.string.reset_password_success : R.string.reset_password_failed, Snackbar.LENGTH_LONG).show());
                    }
                }).show();
    }

    /**
     * The Select Location button simulates a tap on locationButton, so it goes through the same
     * listener and opens SelectLocationActivity.
     */
    private void showSelectLocationDialog()
    {
        showAlertDialog(getString(R.string.app_name), "You must first select your location.", "Select Location", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                locationButton.performClick();

            }
        });
    }

    /**
     * Starts the rental flow with only the current location filled in on the registration info.
     */
    private void showMovein() {
        RegistrationInfo info = new RegistrationInfo();
        info.location = prefsHelper.getLocation();

        Intent intent = RentActivity.createIntent(getActivity(), info);

        startActivity(intent);
    }

    private void showCreateAccount() {
        CreateAccountFragment createAccountFragment =
                CreateAccountFragment.getInstance(prefsHelper.getLocation());

        activityCallback.setFragment(createAccountFragment, true, "CreateAccountFragment");
    }

    private void showLocationLogin(Location location) {
        AccountAuthFragment locationLoginFragment =
                AccountAuthFragment.getInstance(prefsHelper.getCustomer(), location);

        activityCallback.setFragment(locationLoginFragment, true, "LOGIN");
    }

    /**
     * Shows a progress dialog while waiting. On success the user and auth token are stored before
     * fragmentLogicHelper loads the user's units, which decides where the app goes next.
     */
    private void loginUser(String email, String password) {

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.logging_in));
        dialog.show();

        ApiService.login(email, password, (user, error) -> {
            // The dialog is dismissed first so it closes whether the login succeeded or failed.
            dialog.dismiss();

            if(user != null) {
                prefsHelper.setUser(user);
                prefsHelper.setAuthToken(user.authToken);
                fragmentLogicHelper.getUserUnits(getActivity(), dialog);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.invaild_email_password)
                        .setNegativeButton(R.string.dismiss, null)
                        .setPositiveButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showForgotPassword();
                            }
                        }).show();
            }
        });
    }

    /**
     * Fetches the locations for the stored customer id. The result is assigned before anything is
     * checked, so even an empty reply marks the list as fetched for onResume.
     */
    private void updateLocations() {
        ApiService.getLocations(String.valueOf(prefsHelper.getCustomerId()), null, null, (locationList, error, forceUpdate) -> {
            locations = locationList;
            if(forceUpdate) {
                showForceUpdate();
            } else if(locations != null && locations.size() > 0) {
                // A stored location is replaced by the copy with the same id from the fresh list,
                // so changes made on the server reach prefs. If no id matches, the old copy is
                // kept.
                if (prefsHelper.hasLocation()) {
                    Location currentLocation = prefsHelper.getLocation();
                    for (int i = 0; i < locations.size(); i++) {
                        if (currentLocation.id == locations.get(i).id) {
                            prefsHelper.setLocation(locations.get(i));
                            break;
                        }
                    }
                    setupLocation(prefsHelper.getLocation());
                    showViews();
                } else if (locations.size() == 1) {
                    Location loc = locations.get(0);
                    prefsHelper.setLocation(loc);
                    setupLocation(loc);
                    locationButton.setVisibility(View.GONE);
                    showViews();
                } else {
                    locationButton.setVisibility(View.VISIBLE);
                    locationButton.setText("Select A Location");
                }
                setupMoveInButton();
                checkEnableLogin();
            } else {
                // Both a null and an empty reply end here.
                showAlertDialog("Unable to load locations. Check your internet connection.");
            }
        });
    }

    /**
     * Refreshes the button states from the current list: the picker is shown only for two or more
     * sites, and account creation is enabled once any site is loaded.
     */
    private void updateViews() {
        checkEnableLogin();

        if (locations != null && locations.size() >= 2) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }

        setupMoveInButton();
        createAccountLabel.setEnabled(locations != null && !locations.isEmpty());
        createAccountLabel.setText(R.string.create_drasavel_account);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

    }

    /**
     * Only this callback matters: the login button is re-evaluated on every keystroke in either
     * field.
     */
    @Override
    public void onTextChanged(CharSequence s, int i, int i2, int i3) {
        checkEnableLogin();
    }

    @Override
    public void afterTextChanged(Editable text) {
    }

    /**
     * Login is enabled only when both fields hold text and the location list has loaded with at
     * least one entry.
     */
    private void checkEnableLogin() {
        loginButton.setEnabled((!TextUtils.isEmpty(emailField.getText()) &&
                !TextUtils.isEmpty(passwordField.getText()))
                && locations != null && !locations.isEmpty());
    }

    /**
     * The move-in button is removed from the layout (GONE) unless a location is stored and that
     * location allows rentals.
     */
    private void setupMoveInButton() {
        final Location loc = prefsHelper.getLocation();

        if(loc == null) {
            moveInButton.setVisibility(View.GONE);
        } else {
            moveInButton.setVisibility(allowRentals() ? View.VISIBLE : View.GONE);
            }
        }

    /**
     * Returns false when no location is stored, so callers need no null check of their own.
     */
    private boolean allowRentals() {
        if(prefsHelper.hasLocation() == false)
            return false;

        return prefsHelper.getLocation().allowRentals;
    }

    /**
     * Sets the customer before the view is created, so onCreateView styles with it and skips the
     * network fetch.
     */
    public static LoginFragment getInstance(Customer customer) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.customer = customer;
        return loginFragment;
    }

    /**
     * Shown when sign-in is tried before the terms were accepted. Only Accept records acceptance
     * and retries the sign-in.
     */
    private void showTermsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                getActivity()).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog
                .setMessage("You must accept the terms and conditions before logging in.");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accept",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        prefsHelper.setTermsAccepted();
                        String email = emailField.getText().toString().trim();
                        String password = passwordField.getText().toString().trim();
                        loginUser(email, password);

                    }
                });
        // Opens the agreement PDF in an external viewer. The dialog closes, so the user must tap
        // login again afterwards.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                "View Terms", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browserIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://s3.amazonaws.com/example-bucket/agreement.pdf"));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    }
                });
        // Closes the dialog without recording acceptance, so the next sign-in attempt asks again.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Dismiss",
                new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }



    /**
     * Switches the API base URL stored in prefs to the chosen environment.
     */
    private void showEnvironmentDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Choose Environment")
                .setItems(new String[]{"Staging", "Production"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                prefsHelper.setUrl(ApiUrl.STAGING_URL);
                                break;

                            case 1:
                                prefsHelper.setUrl(ApiUrl.PRODUCTION_URL);
                                break;
                        }

                        // Reloads locations so the list and branding come from the newly selected
                        // environment.
                        updateLocations();
                    }
                }).show();
    }
}
