/*
 * Robolectric tests sign in, open HomeActivity and tap its gate row to check when the app asks the
 * server to open a gate: with location permission and a GPS fix in range, inside a geofence, in
 * demo mode, or for an account expected to need no fix. The open helper clears the static
 * GeofenceTransitionsIntentService.gateManager before signing in, then waits until the home screen
 * has set a new one and shown rows. The @After hook clears the field again because it is shared
 * across tests. Results are read from the latest toast or dialog and from the gate_openings table
 * in the server state.
 */
package com.drasavel.storage.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.AppTestCase;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.PayBillActivity;
import com.drasavel.stubhost.AppHost;
import com.google.android.gms.location.Geofence;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall screen qualifier lets the recycler view lay out enough rows for the gate cell to be among
 * the children that tapGate scans.
 */
@Config(qualifiers = "h2000dp")
public class GateTest extends AppTestCase {
    private static final String OPENED = "The gate is opening.", FAILED = "Unable to open the gate. Please try again.";
    private HomeActivity home;

    @After
    public void forgetGateManager() {
        GeofenceTransitionsIntentService.gateManager = null;
    }

    private void open(int location, String email, String password, String unit) throws Exception {
        GeofenceTransitionsIntentService.gateManager = null;
        signIn(location, email, password, unit);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView rows = home.findViewById(R.id.recycler_view);
        AppHost.idleUntil(() -> GeofenceTransitionsIntentService.gateManager != null && rows.getChildCount() > 0);
    }

    /**
     * Clicks every laid-out row whose content description is opengate-cell, then idles the main
     * looper so the dialog or request that follows can run.
     */
    private void tapGate() {
        RecyclerView rows = home.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if ("opengate-cell".equals(row.getContentDescription())) row.performClick();
        }
        idle();
    }

    /**
     * Chooses by position in the latest list dialog; for unit A101 the order is Front Gate, Back
     * Gate, then the unit's own door.
     */
    private void pick(int gate) {
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(gate);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialog() {
        return AppHost.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Waits for a toast, returns its text, then resets ShadowToast so the next call cannot return
     * the same toast again.
     */
    private static String toast() throws Exception {
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Simulates one fix on the shadow LocationManager, then idles so any code waiting for a
     * location can run.
     */
    private void fix(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((android.location.LocationManager) app.getSystemService("location")).simulateLocation(fix);
        idle();
    }

    /**
     * Builds a geofence transition intent by hand and calls onHandleIntent directly. It holds one
     * geofence whose request id is the keypad id, marshalled into the list extra. Transition types
     * 3 combines ENTER (1) and EXIT (2).
     */
    private static void fence(String keypadId, int transition) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(keypadId).setCircularRegion(33.66301, -86.54412, 50)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(3).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        new GeofenceTransitionsIntentService().onHandleIntent(new Intent()
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.transition", transition));
        idle();
    }

    /**
     * The gate_openings array as a string, used both as the assertion message and for substring
     * checks.
     */
    private String openings() {
        return String.valueOf(server.state().get("gate_openings"));
    }

    @Test
    public void opensTheChosenGateWithAFixInRange() throws Exception {
        open(101, "jane@example.com", "jane-pass", "A101");
        grant();
        tapGate();
        assertEquals("Choose a Gate\nFront Gate\nBack Gate\nUnit A101 Door\n", dialog());
        pick(0);
        // The test expects this fix to count as in range, so the front gate opens and the server
        // logs keypad 11 for unit 1001.
        fix(33.66222, -86.54491);
        assertEquals(OPENED, toast());
        assertTrue(openings(), openings().contains("\"keypad_id\":11,\"unit_id\":\"1001\""));
    }

    @Test
    public void aGateInsideItsFenceOpensWithoutAFix() throws Exception {
        open(101, "jane@example.com", "jane-pass", "A101");
        grant();
        // Entering fence 12 lets the back gate open without a fix. After the exit transition the
        // tap waits for a fix, so no toast shows until a far fix gives the out-of-range message.
        fence("12", Geofence.GEOFENCE_TRANSITION_ENTER);
        tapGate();
        pick(1);
        assertEquals(OPENED, toast());
        fence("12", Geofence.GEOFENCE_TRANSITION_EXIT);
        tapGate();
        pick(1);
        assertNull(ShadowToast.getTextOfLatestToast());
        fix(33.7, -86.54412);
        assertEquals("You are out of range of the gate.", toast());
    }

    @Test
    public void demoModeAndUsersWithoutGeolocationSkipTheFix() throws Exception {
        open(101, "jane@example.com", "jane-pass", "B205");
        // Demo mode opens the back gate with no permission granted and no fix.
        prefs.setDemoMode(true);
        tapGate();
        pick(1);
        assertEquals(OPENED, toast());
        prefs.setDemoMode(false);
        // The review account opens its gate with one tap and no picker or fix, and the server logs
        // keypad 31 for unit 3001.
        open(1524, "app-review@example.com", "REVIEW_PASSWORD", "R1");
        tapGate();
        assertEquals(OPENED, toast());
        assertTrue(openings(), openings().contains("\"keypad_id\":12,\"unit_id\":\"1002\"")
                && openings().contains("\"keypad_id\":31,\"unit_id\":\"3001\""));
        // With the server stopped, the open request fails and the failure toast shows.
        server.stop();
        tapGate();
        assertEquals(FAILED, toast());
    }

    @Test
    public void noPermissionNoFixOutOfRangeAndAUnitsOwnDoor() throws Exception {
        open(101, "jane@example.com", "jane-pass", "A101");
        // Without location permission, the first attempt fails straight away.
        tapGate();
        pick(0);
        assertEquals(FAILED, toast());
        grant();
        tapGate();
        pick(0);
        // With permission but no fix, advancing the looper by 31 seconds is expected to end the
        // wait in the failure toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(FAILED, toast());
        tapGate();
        pick(0);
        fix(33.67, -86.54491);
        assertEquals("You are out of range of the gate.", toast());
        tapGate();
        // Item 2, the unit's own door, opens from a different nearby fix and is logged as keypad
        // 13.
        pick(2);
        fix(33.6624, -86.5447);
        assertEquals(OPENED, toast());
        assertTrue(openings(), openings().contains("\"keypad_id\":13,\"unit_id\":\"1001\""));
    }

    @Test
    public void lockedUnitsPayOrAreRefused() throws Exception {
        // Unit C310 is locked: the first tap starts PayBillActivity, and the second shows the
        // no-access dialog.
        open(101, "tom@example.com", "tom-pass", "C310");
        tapGate();
        assertEquals(PayBillActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tapGate();
        assertTrue(dialog(), dialog().contains("You currently do not have access to open the gate."));
        // The floating button on the profile screen offers the gates again, and this time the
        // attempt is refused with the past-due amount.
        shadowOf(home).clickMenuItem(R.id.profile);
        idle();
        home.findViewById(R.id.fab).performClick();
        idle();
        grant();
        pick(0);
        fix(33.66222, -86.54491);
        assertEquals("Unit C310 is locked: $250.50 is past due", toast());
        // Unit E7 under another account is refused as well, and the empty log shows that no
        // opening reached the server during the whole test.
        open(101, "sam@example.com", "sam-pass", "E7");
        tapGate();
        assertTrue(dialog(), dialog().contains("You currently do not have access to open the gate."));
        assertEquals("[]", openings());
    }
}
