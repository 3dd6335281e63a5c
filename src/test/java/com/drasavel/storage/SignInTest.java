/*
 * Robolectric tests drive StartupActivity and the screens it launches through sign-in, account
 * creation, location choice and unit choice, then check the stored prefs and the server state. The
 * start helper can store a location fetched through ApiService, then builds the activity and waits
 * until the screen has settled, so tests that use it begin from a known state. The other helpers
 * type into fields, click views or dialog buttons and then pass through AppHost.idleUntil, read
 * the text of the latest dialog, and report the next started activity. They act on the newest
 * dialog or activity, so their calls must follow the order in which the UI presents those screens.
 */
package com.drasavel.storage;

import static androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drasavel.storage.activities.SelectLocationActivity;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.fragments.AccountAuthFragment;
import com.drasavel.storage.fragments.LoginFragment;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.ApiUrl;
import com.drasavel.storage.utils.FragmentLogicHelper;
import com.drasavel.stubhost.AppHost;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTestCase {
    /**
     * Set by start so a test can drive the same StartupActivity's lifecycle later, as the
     * location-picker test does after returning from the picker.
     */
    private ActivityController<StartupActivity> controller;

    /**
     * A positive locationId fetches that location and stores it in prefs before the activity is
     * built; zero or less leaves the location unset. For example, start(101) begins with location
     * 101 stored, and start(0) begins with none.
     */
    private StartupActivity start(int locationId) throws Exception {
        if (locationId > 0) {
            // await returns whatever the callback hands to done, and only the location argument is
            // forwarded, so the error and the third argument are dropped here.
            prefs.setLocation(await(done -> ApiService.getLocation("" + locationId, (l, e, f) -> done.accept(l))));
        }
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        StartupActivity a = controller.get();
        // Both parts of the condition matter: the customer is stored asynchronously, and the
        // location button shows when no location was stored while the login button shows when one
        // was.
        until(() -> prefs.hasCustomer() && (a.findViewById(R.id.location).isShown() || a.findViewById(R.id.login).isShown()));
        return a;
    }

    /**
     * Every wait in this class goes through this one call to AppHost.idleUntil.
     */
    private static void until(BooleanSupplier condition) throws Exception {
        AppHost.idleUntil(condition);
    }

    private static void type(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // The condition is already true, so this is a single pass through AppHost.idleUntil after
        // the click and before the test reads the screen.
        until(() -> true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when there is no dialog or the latest one is no longer showing, so
        // until(() -> dialog().contains(...)) can poll before a dialog appears.
        return d != null && d.isShowing() ? AppHost.shownTexts(d.getWindow().getDecorView()) : "";
    }

    /**
     * The cast holds only when the latest dialog is an AlertDialog, so callers use this only once
     * such a dialog is on screen.
     */
    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) throws Exception {
        alert().getButton(button).performClick();
        until(() -> true);
    }

    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Gives the class name relative to the package, such as ".activities.HomeActivity", or
        // null when nothing was started. Robolectric removes the intent it returns, so two calls
        // do not report the same start.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    private static ListView list(Activity a, int rows) throws Exception {
        // Treats the first child of the content view as the list, so this fits only screens whose
        // layout root is a ListView.
        ListView list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Rows can arrive after setup, so the test waits for the exact expected count before it
        // clicks a row by position.
        until(() -> list.getCount() == rows);
        return list;
    }

    /**
     * Reads the two gradient colours behind the container's first child; the tests use this to
     * check which customer or location colours brand the screen.
     */
    private static void assertGradient(Activity a, String start, String end) {
        View view = ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
        assertArrayEquals(new int[]{Color.parseColor(start), Color.parseColor(end)},
                ((GradientDrawable) view.getBackground()).getColors());
    }

    @Test
    public void startBrandsWithCustomerAndAsksForLocation() throws Exception {
        StartupActivity a = start(0);
        assertEquals("Select A Location", text(a, R.id.location));
        assertFalse(a.findViewById(R.id.email).isShown());
        assertFalse(prefs.hasLocation());
        // With no location stored, the colours come from the customer.
        assertGradient(a, "#1E3A5F", "#336699");
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.version)).getCurrentTextColor());

        // prefs.clear() removes the customer, so the final wait passes only once a customer is
        // stored again after the activity built and destroyed here.
        prefs.clear();
        // The whole lifecycle of the second activity runs while holding server's monitor.
        synchronized (server) {
            Robolectric.buildActivity(StartupActivity.class).setup().pause().stop().destroy();
        }
        until(prefs::hasCustomer);
    }

    @Test
    public void pickedLocationIsStoredAndBrandsLogin() throws Exception {
        StartupActivity a = start(0);
        click(a, R.id.location);
        // The picker is built from the intent that the startup screen fired, so it receives the
        // same extras as a real launch.
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // Picks row 1 of the 2 rows; the startup screen is expected to show that location's name
        // afterwards.
        shadowOf(list(picker, 2)).performItemClick(1);
        assertTrue(picker.isFinishing());
        // Pausing and resuming the startup activity reproduces coming back from the picker, after
        // which it shows the stored location and the login fields.
        controller.pause().resume();
        assertEquals("Rome Mill Storage", text(a, R.id.location));
        assertTrue(a.findViewById(R.id.email).isShown() && a.findViewById(R.id.price).isShown());
        assertGradient(a, "#1B5E20", "#C8E6C9");
        assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.create_account)).getCurrentTextColor());
    }

    @Test
    public void signInAcceptsTermsThenUnitChoiceGoesHome() throws Exception {
        StartupActivity a = start(101);
        type(a, "jane@example.com", "jane-pass");
        click(a, R.id.login);
        // Terms have not been accepted in prefs yet, so a correct sign-in raises the terms dialog
        // first, and the positive button accepts them.
        until(() -> dialog().contains("You must accept the terms"));
        press(BUTTON_POSITIVE);
        // The startup activity finishing marks the end of sign-in; its next started intent is the
        // unit picker.
        until(a::isFinishing);
        assertTrue(prefs.termsAccepted() && prefs.getAuthToken() != null);
        SelectUnitActivity units = Robolectric.buildActivity(SelectUnitActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // With 2 units listed, row 1 is B205, and choosing it leads to HomeActivity.
        shadowOf(list(units, 2)).performItemClick(1);
        until(units::isFinishing);
        assertEquals("B205", prefs.getCurrentUnit().unitName);
        assertEquals(".activities.HomeActivity", started(units));
    }

    @Test
    public void wrongPasswordOffersForgotPassword() throws Exception {
        // Terms are accepted in advance so that the wrong-password dialog is the first dialog
        // shown.
        prefs.setTermsAccepted();
        StartupActivity a = start(101);
        type(a, "jane@example.com", "wrong");
        click(a, R.id.login);
        until(() -> dialog().contains("Invalid e-mail or password."));
        // The first positive press opens a second dialog whose custom view holds the e-mail field
        // as its first child; the second press submits the reset request.
        press(BUTTON_POSITIVE);
        ((EditText) ((ViewGroup) alert().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("jane@example.com");
        press(BUTTON_POSITIVE);
        until(() -> AppHost.shownTexts(a.getWindow().getDecorView()).contains("Check your e-mail"));
        // The server records the reset with the location the test started from, 101.
        JsonObject reset = server.state().getAsJsonArray("password_resets").get(0).getAsJsonObject();
        assertEquals("101", reset.get("location_id").getAsString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void createAccountShowsServerErrorsThenSignsIn() throws Exception {
        StartupActivity a = start(101);
        click(a, R.id.create_account);
        // Before the form appears, a dialog names the location the new account belongs to.
        assertTrue(dialog().contains("Note - you are creating an account at Trussville Gate Storage"));
        press(BUTTON_POSITIVE);
        // The first attempt uses an e-mail the server already has, so its validation error must
        // appear in a dialog before the second attempt succeeds.
        type(a, "jane@example.com", "abc");
        ((EditText) a.findViewById(R.id.confirm_password)).setText("abc");
        click(a, R.id.create_button);
        until(() -> dialog().contains("Email has already been taken"));
        type(a, "new@example.com", "secret1");
        ((EditText) a.findViewById(R.id.confirm_password)).setText("secret1");
        click(a, R.id.create_button);
        until(a::isFinishing);
        assertEquals(".activities.HomeActivity", started(a));
        assertTrue(prefs.hasUser() && prefs.getAuthToken() != null);
    }

    @Test
    public void specialSignIns() throws Exception {
        StartupActivity a = start(102);
        // The second location is renamed in the server state, so seeing the new name on the label
        // shows that the location was fetched again after the switch.
        server.state().getAsJsonArray("locations").get(1).getAsJsonObject().addProperty("site_name", "Rome Annex");
        // This credential pair opens a list of environments instead of signing in; item 0 selects
        // ApiUrl.STAGING_URL.
        type(a, "envtester", "ENV_SWITCH_PASSWORD");
        click(a, R.id.login);
        shadowOf(alert().getListView()).performItemClick(0);
        until(() -> text(a, R.id.location).equals("Rome Annex"));
        assertEquals(ApiUrl.STAGING_URL, prefs.getUrl());

        // This pair opens a Choose Mode list, where item 0 turns on demo mode.
        type(a, "demo", "DEMO_MODE_PASSWORD");
        click(a, R.id.login);
        assertTrue(dialog().contains("Choose Mode"));
        shadowOf(alert().getListView()).performItemClick(0);
        assertTrue(prefs.isDemoMode());

        // This account signs straight in, with customer 132, location 1524 and unit R1 set without
        // a picker.
        type(a, "store-review@example.com", "REVIEW_PASSWORD");
        click(a, R.id.login);
        until(a::isFinishing);
        assertEquals(132, prefs.getCustomer().id);
        assertEquals(1524, prefs.getLocation().id);
        assertEquals("R1", prefs.getCurrentUnit().unitName);
    }

    @Test
    public void codesBrandOrSayTheyAreInvalid() throws Exception {
        StartupActivity a = start(102);
        // The fragment at index 0 is the LoginFragment, and codes are fed to it directly through
        // showLocationId and showCustomerId.
        LoginFragment login = (LoginFragment) a.getSupportFragmentManager().getFragments().get(0);
        login.showLocationId("101");
        until(() -> text(a, R.id.location).equals("Trussville Gate Storage"));
        assertEquals(101, prefs.getLocation().id);
        assertGradient(a, "#0D47A1", "#42A5F5");
        login.showCustomerId("132");
        until(() -> prefs.getCustomer().id == 132);
        // Unknown code 999 produces the invalid-code dialog; dismissing it keeps it from
        // satisfying the next dialog wait.
        login.showLocationId("999");
        until(() -> dialog().contains("Location code is in-valid."));
        alert().dismiss();
        // With min_app_version set to 2099.1, looking up 102 asks for an update and leaves the
        // stored location at 101.
        server.state().addProperty("min_app_version", "2099.1");
        login.showLocationId("102");
        until(() -> dialog().contains("A new version of the app is available"));
        assertEquals(101, prefs.getLocation().id);
    }

    @Test
    public void returningUserWithUnitGoesHome() throws Exception {
        // signIn from AppTestCase stores a session with unit A101, so a new startup screen
        // finishes at once and starts HomeActivity.
        signIn(101, "jane@example.com", "jane-pass", "A101");
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(".activities.HomeActivity", started(a));
    }

    @Test
    public void accountAuthChecksSwitchesModeAndSignsIn() throws Exception {
        StartupActivity a = start(101);
        // Shows the account-auth fragment for the stored customer and location under the tag LOGIN
        // in place of the login screen.
        a.setFragment(AccountAuthFragment.getInstance(prefs.getCustomer(), prefs.getLocation()), true, "LOGIN");
        until(() -> a.findViewById(R.id.address) != null);
        assertEquals("4100 Gate Road\nTrussville, AL 35173", text(a, R.id.address));
        // create_button switches the fragment to account creation, which shows the
        // confirm-password field; back returns to the sign-in form with the address.
        click(a, R.id.create_button);
        assertTrue(a.findViewById(R.id.confirm_password).isShown());
        a.onBackPressed();
        until(() -> a.findViewById(R.id.address) != null);

        click(a, R.id.login);
        assertTrue(dialog().contains("E-mail is empty."));
        // In this fragment a different password puts the demo account into demo mode directly and
        // confirms it with a dialog.
        type(a, "demo", "drasavel");
        click(a, R.id.login);
        assertTrue(dialog().contains("You are now using demo mode") && prefs.isDemoMode());

        type(a, "tom@example.com", "tom-pass");
        click(a, R.id.login);
        // The positive press answers the dialog raised by this sign-in, after which the account
        // goes home with unit C310.
        press(BUTTON_POSITIVE);
        until(a::isFinishing);
        assertEquals("C310", prefs.getCurrentUnit().unitName);
        assertEquals(".activities.HomeActivity", started(a));
    }

    @Test
    public void oneLocationIsChosenAtOnce() throws Exception {
        // Customer 132 is stored before start; the test expects location 1524 to be chosen at once
        // and the location button hidden.
        prefs.setCustomer(await(done -> ApiService.getCustomer("132", (c, e, f) -> done.accept(c))));
        StartupActivity a = start(0);
        assertEquals(1524, prefs.getLocation().id);
        assertEquals(View.GONE, a.findViewById(R.id.location).getVisibility());
        assertTrue(a.findViewById(R.id.email).isShown());
    }

    @Test
    public void unitChoiceFailuresSaySoAndProfileChoiceReturns() throws Exception {
        StartupActivity a = start(101);
        FragmentLogicHelper helper = new FragmentLogicHelper(prefs);
        // No sign-in has happened yet, so the unit request fails and the helper shows a failure
        // dialog.
        helper.getUserUnits(a, new ProgressDialog(a));
        until(() -> dialog().contains("Unable to load your units."));
        signIn(101, "jane@example.com", "jane-pass", "A101");
        Unit wrong = new Unit();
        wrong.unitName = "B205";
        wrong.accessCode = "0000";
        // A wrong access code makes selection fail; the success callback throws so a success would
        // fail the test, and the current unit stays A101.
        helper.selectUnit(a, new ProgressDialog(a), wrong, () -> { throw new AssertionError(); });
        until(() -> dialog().contains("Unable to select the unit."));
        assertEquals("A101", prefs.getCurrentUnit().unitName);

        SelectUnitActivity units = Robolectric.buildActivity(SelectUnitActivity.class,
                SelectUnitActivity.createIntent(app, true)).setup().get();
        shadowOf(list(units, 2)).performItemClick(1);
        until(units::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(units).getResultCode());
        assertNull(started(units));
        assertEquals("U-1002", prefs.getServiceData());
    }
}
