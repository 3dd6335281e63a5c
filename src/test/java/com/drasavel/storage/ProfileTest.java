/*
 * Exercises the profile screen reached from HomeActivity's menu: the account form that saves to
 * the server, the location details, changing the unit through SelectUnitActivity, the notification
 * and fingerprint switches, and logging out. openProfile() signs in and opens the screen, row(),
 * tap() and back() move through the preference list, and save() returns the text of the result
 * dialog. Checks read the shown texts, prefs, the server state and the OneSignal log tag.
 */
package com.drasavel.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.SelectUnitActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.stubhost.AppHost;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The tall screen lets the preference list lay out every row, since row() scans only laid-out
 * children.
 */
@Config(qualifiers = "h2000dp")
public class ProfileTest extends AppTestCase {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /**
     * Runs queued main-looper work so a click's effects show before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String screen() {
        return AppHost.shownTexts(home.getWindow().getDecorView());
    }

    /**
     * Signs in, waits for the greeting that shows home has loaded, then opens the profile from the
     * options menu.
     */
    private void openProfile() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        AppHost.idleUntil(() -> screen().contains("Good "));
        shadowOf(home).clickMenuItem(R.id.profile);
        idle();
    }

    /**
     * Finds the first laid-out preference row whose text starts with title, and fails with the
     * whole screen text when none does.
     */
    private View row(String title) {
        RecyclerView list = home.findViewById(androidx.preference.R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.shownTexts(list.getChildAt(i)).startsWith(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in\n" + screen());
    }

    private void tap(String title) {
        row(title).performClick();
        idle();
    }

    private void back() {
        home.onBackPressed();
        idle();
    }

    /**
     * Resets the dialog record first so the wait cannot match a dialog from an earlier save, and
     * waits specifically for an AlertDialog, skipping any other kind shown meanwhile. It then
     * dismisses that dialog so it does not stay over the form.
     */
    private String save() throws InterruptedException {
        ShadowDialog.reset();
        home.findViewById(R.id.save).performClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String shown = AppHost.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        return shown;
    }

    @Test
    public void rowsShowTheVersionAccountLocationAndChangeTheUnit() throws Exception {
        openProfile();
        assertTrue(screen(), screen().startsWith("Version\n2022.1\n"));
        tap("Account");
        assertTrue(screen(), screen().startsWith("Jane\njane@example.com\n12 Oak Street\nTrussville\nAL\n"));
        ((TextView) home.findViewById(R.id.first_name)).setText("Janet");
        ((TextView) home.findViewById(R.id.street)).setText("99 Birch Road");
        ((TextView) home.findViewById(R.id.city)).setText("Leeds");
        // Saved edits land in the first tenant record on the server.
        assertTrue(save().contains("Your account has been updated."));
        JsonObject jane = server.state().getAsJsonArray("tenants").get(0).getAsJsonObject();
        assertEquals("Janet 99 Birch Road Leeds", jane.get("first_name").getAsString() + " "
                + jane.get("street").getAsString() + " " + jane.get("city").getAsString());
        ((TextView) home.findViewById(R.id.email)).setText("tom@example.com");
        assertTrue(save().contains("Unable to update your account."));
        assertEquals("jane@example.com", jane.get("email").getAsString());
        back();
        // After recreation the profile screen is still the one shown, with the floating button
        // visible.
        home = controller.recreate().get();
        assertTrue(home.findViewById(R.id.fab).isShown());
        assertEquals("Profile", home.getSupportActionBar().getTitle().toString());
        tap("Location");
        assertTrue(screen(), screen().startsWith("Trussville Gate Storage\n4100 Gate Road\nTrussville\nAL\n35173\n(205) 555-0101\n"));
        back();
        // Units starts SelectUnitActivity for a result; the second of its two units is picked, the
        // result is handed back to home by hand, and home then shows Unit B205.
        tap("Units");
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        SelectUnitActivity units = Robolectric.buildActivity(SelectUnitActivity.class, intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) units.findViewById(android.R.id.content)).getChildAt(0);
        AppHost.idleUntil(() -> list.getChildCount() == 2);
        shadowOf(list).performItemClick(1);
        AppHost.idleUntil(units::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(units).getResultCode());
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        back();
        AppHost.idleUntil(() -> screen().contains("Unit B205"));
    }

    @Test
    public void switchesSetTagsAndFingerprintNeedsHardware() throws Exception {
        openProfile();
        // Without fingerprint hardware the row is disabled and says why.
        View fingerprint = row("Fingerprint");
        assertFalse(fingerprint.isEnabled());
        assertTrue(screen().contains("This device does not support fingerprint sign-in."));
        // Each Notifications tap flips the preference and logs a call under the OneSignal tag:
        // deleteTag() when turned off, sendTag() when turned on.
        tap("Notifications");
        assertFalse(prefs.getBoolean("notifications_enabled", true));
        assertTrue(lastPushLog().contains("deleteTag()"));
        tap("Notifications");
        assertTrue(prefs.getBoolean("notifications_enabled", false));
        assertTrue(lastPushLog().contains("sendTag()"));
        back();

        // With hardware and one enrolled print, the reopened profile enables the row, and each tap
        // flips fingerprint_enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager prints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        prints.setIsHardwareDetected(true);
        prints.setDefaultFingerprints(1);
        shadowOf(home).clickMenuItem(R.id.profile);
        idle();
        assertFalse(screen().contains("does not support"));
        tap("Fingerprint");
        assertTrue(prefs.getBoolean("fingerprint_enabled", false));
        tap("Fingerprint");
        assertFalse(prefs.getBoolean("fingerprint_enabled", true));
    }

    /**
     * Message of the newest OneSignal log entry; throws if there is none.
     */
    private static String lastPushLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OneSignal");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void logOutKeepsTheLocation() throws Exception {
        openProfile();
        // Cancelling the logout dialog keeps the user; confirming it starts StartupActivity,
        // finishes home and clears the user, while the location and terms acceptance stay.
        shadowOf(home).clickMenuItem(R.id.logout);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(prefs.getUser());
        shadowOf(home).clickMenuItem(R.id.logout);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(StartupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(prefs.getUser());
        assertEquals(101, prefs.getLocation().id);
        assertTrue(prefs.termsAccepted());
    }
}
