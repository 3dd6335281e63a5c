/*
 * Drives a signed-in tenant's home screen with Robolectric and checks which rows appear and where
 * each row's tap leads: bill payment, renting, move-out notice, issue report, adding a unit, the
 * alarm, losing the session and the fingerprint offer. Each test signs in and builds HomeActivity
 * through home(), which waits until a named row is laid out. It then compares screens and dialogs
 * as '|'-joined text via rows() and dialog(). Screens that home starts are built from its last
 * started intent by next(), and outcomes are checked both on screen and in server.state().
 */
package com.drasavel.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.PayBillActivity;
import com.drasavel.storage.activities.RentActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.models.Card;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.report.ReportActivity;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.storage.utils.StorageManager;
import com.drasavel.stubhost.AppHost;
import com.google.gson.JsonObject;
import com.stripe.android.view.CardInputWidget;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen qualifier leaves room for every home row, because row() and rows() only see
 * children the RecyclerView has actually laid out.
 */
@Config(qualifiers = "h1000dp")
public class HomeTest extends AppTestCase {

    /**
     * Kept from the last home() call so a test can pause and resume the home screen around an
     * activity it started, as the bill payment test does.
     */
    private ActivityController<HomeActivity> controller;

    /**
     * Builds and sets up HomeActivity with createIntent(app, false), then idles until a row titled
     * shownRow is on screen, since the rows can appear only after setup returns.
     */
    private HomeActivity home(String shownRow) throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup();
        HomeActivity a = controller.get();
        AppHost.idleUntil(() -> row(a, shownRow) != null);
        return a;
    }

    /**
     * Returns the first laid-out row whose title view reads exactly title, or null when no row
     * matches or the list does not exist yet, so idleUntil can poll it without failing.
     */
    private static View row(Activity a, String title) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
        }
        return null;
    }

    /**
     * Shown texts of the list with line breaks turned into '|', so a whole screen compares as one
     * string such as "Open Gate|Access code 1234|".
     */
    private static String rows(Activity a) {
        return AppHost.shownTexts(a.findViewById(R.id.recycler_view)).replace('\n', '|');
    }

    /**
     * Text of the newest dialog while it is still showing, else the empty string, so contains()
     * checks simply fail while no dialog is up.
     */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? AppHost.shownTexts(d.getWindow().getDecorView()).replace('\n', '|') : "";
    }

    private static void awaitDialog(String text) throws InterruptedException {
        AppHost.idleUntil(() -> dialog().contains(text));
    }

    /**
     * Clicks a button on the newest dialog, which may be an AndroidX or a framework AlertDialog,
     * then idles the main looper so the click's handlers run before the caller checks the result.
     */
    private static void press(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((android.app.AlertDialog) d).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and sets up the activity from the intent most recently started by from; reading it
     * takes it off that activity's started-intent queue.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Looks up the unit with this id in the server's units array and returns that JsonObject
     * itself, so edits change the server's data and later reads see its updates; null if absent.
     */
    private JsonObject unit(String id) {
        for (var u : server.state().getAsJsonArray("units")) {
            if (u.getAsJsonObject().get("id").getAsString().equals(id)) return u.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void homeShowsTheUnitsRows() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        HomeActivity a = home("Alarm Disarmed");
        // The welcome text gets its own wait, since the row wait in home() does not cover it.
        AppHost.idleUntil(() -> ((TextView) a.findViewById(R.id.welcome)).getText().length() > 0);
        // The greeting depends on the time of day, so only its pattern is fixed.
        assertTrue(a.getSupportActionBar().getTitle().toString().matches("Good (Morning|Afternoon|Evening), Jane"));
        assertEquals("Unit A101", ((TextView) a.findViewById(R.id.welcome)).getText().toString());
        assertEquals("Pay Bill|Amount Due|Due 06/01/2025|$95.00|Move Out Notice|Paid through|05/31/2025|"
                + "Open Gate|Access code 1234|Report Issue|Send pic to management|Alarm Disarmed|Tap to Arm|", rows(a));
    }

    @Test
    public void rowsFollowTheLocationAndTheUnit() throws Exception {
        signIn(101, "tom@example.com", "tom-pass", "C310");
        HomeActivity a = home("Open Gate");
        // Tom's unit has no alarm row, and its gate row shows "Account past due" where other units
        // show their access code.
        assertEquals("Pay Bill|Amount Due|Due 04/01/2025|$250.50|Move Out Notice|Paid through|03/31/2025|"
                + "Open Gate|Account past due|Report Issue|Send pic to management|", rows(a));
        // A past-due gate row is painted with home_red.
        assertEquals(app.getColor(R.color.home_red), ((ColorDrawable) row(a, "Open Gate").getBackground()).getColor());
        signIn(101, "jane@example.com", "jane-pass", "B205");
        assertEquals("Pay Bill|Amount Due|Due 09/01/2025|$0.00|Open Gate|Access code 5678|Report Issue|"
                + "Send pic to management|", rows(home("Report Issue")));
        signIn(102, "lee@example.com", "lee-pass", "D12");
        assertEquals("Pay Bill|Amount Due|Due 05/20/2025|$89.00|Rent Unit/Pricing|Date moved in|05/20/2022|",
                rows(home("Rent Unit/Pricing")));
        // With no unit, only the Add Unit row is shown.
        signIn(101, "nina@example.com", "nina-pass", null);
        assertEquals("Add Unit|Add a rented unit|", rows(home("Add Unit")));

        // The first alarm in server state is set armed and alarming before signing in again, which
        // turns the alarm row into Unauthorized Entry with the office phone number.
        JsonObject alarm = server.state().getAsJsonArray("alarms").get(0).getAsJsonObject();
        alarm.addProperty("armed", true);
        alarm.addProperty("last_status", "alarming");
        signIn(101, "jane@example.com", "jane-pass", "A101");
        HomeActivity alarming = home("Unauthorized Entry");
        assertTrue(rows(alarming).endsWith("Unauthorized Entry|Contact office (205) 555-0101|"));
        // Tapping that row must not open a dialog: the newest dialog stays the same object.
        Dialog before = ShadowDialog.getLatestDialog();
        row(alarming, "Unauthorized Entry").performClick();
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void payBillWithAnEnteredThenTheStoredCard() throws Exception {
        signIn(101, "tom@example.com", "tom-pass", "C310");
        HomeActivity a = home("Pay Bill");
        row(a, "Pay Bill").performClick();
        // Home is paused as it would be behind the payment screen, so the resume() below can be
        // followed by the updated balance.
        controller.pause();
        PayBillActivity pay = next(a, PayBillActivity.class);
        TextView amount = pay.findViewById(R.id.amount_due);
        AppHost.idleUntil(() -> amount.getText().length() > 0);
        assertEquals("$190.00", amount.getText().toString());
        ((TextView) pay.findViewById(R.id.name)).setText("Tom Reyes");
        CardInputWidget card = pay.findViewById(R.id.card_input_widget);
        card.setCardNumber("4242424242424242");
        // An expiry of 12/2020 lies in the past, so the entered card is refused with the dialog
        // below and no payment is made.
        card.setExpiryDate(12, 2020);
        card.setCvcCode("123");
        pay.findViewById(R.id.action_button).performClick();
        assertEquals("Storage|Card is in-valid.|Dismiss|", dialog());
        // Moving the expiry to 2030 makes the same card acceptable, and the screen finishes once
        // the payment is through.
        card.setExpiryDate(12, 2030);
        pay.findViewById(R.id.action_button).performClick();
        AppHost.idleUntil(pay::isFinishing);
        assertEquals(190.0, server.state().getAsJsonArray("payments").get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
        // The card is stored encrypted under its last four digits, and the stored JSON must not
        // include the CVC.
        assertFalse(new StorageManager(prefs).decrypt("4242").contains("cvc"));
        controller.resume();
        // After resuming, home shows the remaining balance: 250.50 due minus the 190.00 paid
        // leaves 60.50.
        AppHost.idleUntil(() -> rows(a).contains("$60.50"));

        // The server unit's rent balance is set to 60.5 before the second payment.
        unit("1003").addProperty("rent_balance", 60.5);
        row(a, "Pay Bill").performClick();
        PayBillActivity again = next(a, PayBillActivity.class);
        TextView button = again.findViewById(R.id.action_button);
        // With a stored card, the action button names it by its last four digits.
        assertEquals("Pay with card ending in 4242", button.getText().toString());
        AppHost.idleUntil(() -> ((TextView) again.findViewById(R.id.amount_due)).getText().length() > 0);
        button.performClick();
        AppHost.idleUntil(again::isFinishing);
        // Paying with the stored card brings the unit's total balance on the server to zero.
        assertEquals(0.0, unit("1003").get("total_balance").getAsDouble(), 0);
    }

    @Test
    public void aDeclinedStoredCardShowsTheServersMessage() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        // The card is stored under "0002", its number's last four digits, which is the key the
        // payment screen looks up; that is why it is offered without entry.
        Card card = new Card();
        card.name = "Jane Walker";
        card.number = "4000000000000002";
        card.cvc = "123";
        card.expirationMonth = 1;
        card.expirationYear = 2031;
        new StorageManager(prefs).encrypt(app, "0002", GsonHelper.toJson(card));
        HomeActivity a = home("Pay Bill");
        row(a, "Pay Bill").performClick();
        PayBillActivity pay = next(a, PayBillActivity.class);
        AppHost.idleUntil(() -> ((TextView) pay.findViewById(R.id.amount_due)).getText().length() > 0);
        pay.findViewById(R.id.action_button).performClick();
        // The server's decline message appears in a dialog, the screen stays open and no payment
        // is recorded.
        awaitDialog("The card was declined");
        assertFalse(pay.isFinishing());
        assertEquals(0, server.state().getAsJsonArray("payments").size());

        // A screen paying for unit id 0 is created and destroyed while the test holds the server's
        // monitor; its loading dialog must still close afterwards.
        Unit gone = prefs.getCurrentUnit();
        gone.id = "0";
        synchronized (server) {
            Robolectric.buildActivity(PayBillActivity.class, PayBillActivity.createIntent(app, null, null, gone))
                    .setup().pause().stop().destroy();
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !loading.isShowing());

        // The stored card is replaced, under the same key, by a number the server accepts.
        card.number = "4242424242424242";
        new StorageManager(prefs).encrypt(app, "0002", GsonHelper.toJson(card));
        ActivityController<PayBillActivity> left = Robolectric.buildActivity(PayBillActivity.class,
                PayBillActivity.createIntent(app, null, null, prefs.getCurrentUnit())).setup();
        AppHost.idleUntil(() -> ((TextView) left.get().findViewById(R.id.amount_due)).getText().length() > 0);
        // The pay click and the teardown both happen under the server's monitor, so the screen is
        // gone right after the click; the paying dialog must still close and exactly one payment
        // be recorded.
        synchronized (server) {
            left.get().findViewById(R.id.action_button).performClick();
            left.pause().stop().destroy();
        }
        Dialog paying = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !paying.isShowing());
        assertEquals(1, server.state().getAsJsonArray("payments").size());
    }

    @Test
    public void rentAUnit() throws Exception {
        signIn(102, "lee@example.com", "lee-pass", "D12");
        HomeActivity a = home("Rent Unit/Pricing");
        row(a, "Rent Unit/Pricing").performClick();
        RentActivity rent = next(a, RentActivity.class);
        // Waits for the unit type list, where each type is listed with its price.
        AppHost.idleUntil(() -> AppHost.shownTexts(rent.getWindow().getDecorView()).contains("Drive-up"));
        assertTrue(AppHost.shownTexts(rent.getWindow().getDecorView()).startsWith(
                "5x5 Locker - $39.00\n10x10 Standard - $89.00\n10x20 Drive-up - $159.00\n"));
        // The type list is the content view's first child; item 1 is 10x10 Standard, which offers
        // D15 and D16.
        ListView types = (ListView) ((android.view.ViewGroup) rent.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(types).performItemClick(1);
        awaitDialog("Available 10x10 Standard Units|D15|D16|");
        // Picking D15 shows its move-in cost: 89.00 rent, a 20.00 administration fee and a 12.00
        // disc lock.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        awaitDialog("Move-In Cost for Unit D15|First month's rent (10x10 Standard): $89.00|"
                + "Administration fee: $20.00|Disc lock: $12.00|");
        // Confirming the cost rents the unit, after which the server's unit record holds the
        // tenant's id.
        press(Dialog.BUTTON_POSITIVE);
        awaitDialog("Unit D15 is yours.");
        assertEquals("3", unit("2102").get("tenant_id").getAsString());
    }

    @Test
    public void moveOutNotice() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        HomeActivity a = home("Move Out Notice");
        // Two dates are tried, one last year and one next year: the past one is refused and the
        // future one is sent.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int y : new int[] {year - 1, year + 1}) {
            row(a, "Move Out Notice").performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(y, 6, 15);
            press(Dialog.BUTTON_POSITIVE);
            assertTrue(dialog().contains("moving out of unit A101 on 07/15/" + y));
            // The second positive press confirms the notice dialog.
            press(Dialog.BUTTON_POSITIVE);
            awaitDialog(y < year ? "Unable to send your move-out notice." : "Your move-out notice has been sent.");
        }
        // Only the accepted date reaches the server's unit record.
        assertEquals("07/15/" + (year + 1), unit("1001").get("move_out_date").getAsString());
    }

    @Test
    public void reportAnIssueWithAPhoto() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        HomeActivity a = home("Report Issue");
        row(a, "Report Issue").performClick();
        ReportActivity report = next(a, ReportActivity.class);
        // Sending with no message only shows a prompt.
        report.findViewById(R.id.send).performClick();
        assertTrue(dialog().contains("Please describe the issue."));
        ((TextView) report.findViewById(R.id.message)).setText("Door sticks");
        // A three-byte file in the cache directory is returned as the picked photo's Uri.
        File photo = new File(report.getCacheDir(), "picked.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        report.findViewById(R.id.add_photo).performClick();
        // The picker's result is delivered by hand, answering the intent that ReportActivity
        // started for a result.
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        report.findViewById(R.id.send).performClick();
        AppHost.idleUntil(report::isFinishing);
        assertEquals("Your report has been sent.", ShadowToast.getTextOfLatestToast());
        JsonObject incident = server.state().getAsJsonArray("incidents").get(0).getAsJsonObject();
        assertEquals("Door sticks", incident.get("message").getAsString());
        // The server records the attached file with its size of 3 bytes.
        assertEquals(3, incident.getAsJsonArray("files").get(0).getAsJsonObject().get("size").getAsInt());
    }

    @Test
    public void addAUnit() throws Exception {
        signIn(101, "nina@example.com", "nina-pass", null);
        HomeActivity a = home("Add Unit");
        row(a, "Add Unit").performClick();
        // The add-unit form appears inside HomeActivity itself, so the wait is for its field.
        AppHost.idleUntil(() -> a.findViewById(R.id.unit_name) != null);
        ((TextView) a.findViewById(R.id.unit_name)).setText("F9");
        ((TextView) a.findViewById(R.id.access_code)).setText("1111");
        // Access code 1111 is refused with a dialog; 9999 is then accepted.
        a.findViewById(R.id.add_unit).performClick();
        awaitDialog("Unable to add the unit.");
        ((TextView) a.findViewById(R.id.access_code)).setText("9999");
        a.findViewById(R.id.add_unit).performClick();
        // Success finishes home, starts HomeActivity again and makes F9 the current unit; the
        // server's unit record now holds the tenant.
        AppHost.idleUntil(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("F9", prefs.getCurrentUnit().unitName);
        assertEquals("6", unit("1005").get("tenant_id").getAsString());
    }

    @Test
    public void armTheAlarmThenFailToDisarm() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        HomeActivity a = home("Alarm Disarmed");
        row(a, "Alarm Disarmed").performClick();
        // Tapping the disarmed row first asks for confirmation.
        assertTrue(dialog().startsWith("Arm Alarm|"));
        press(Dialog.BUTTON_POSITIVE);
        // Arming is reported as in progress and the server marks the alarm armed, yet the row
        // still reads Disarmed.
        awaitDialog("Your alarm is currently arming");
        assertTrue(server.state().getAsJsonArray("alarms").get(0).getAsJsonObject().get("armed").getAsBoolean());
        assertTrue(rows(a).endsWith("Alarm Disarmed|Tap to Arm|"));
        // After five seconds of main-looper time the row switches to Armed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.idleUntil(() -> rows(a).endsWith("Alarm Armed|Tap to Disarm|"));

        // Changing the alarm's id in server state makes the disarm request fail, and the error
        // dialog gives the office phone number.
        server.state().getAsJsonArray("alarms").get(0).getAsJsonObject().addProperty("id", 77);
        row(a, "Alarm Armed").performClick();
        press(Dialog.BUTTON_POSITIVE);
        awaitDialog("There was a problem disarming your alarm. Contact the office at (205) 555-0101.");
    }

    @Test
    public void aFailedUserOrBalanceLoadEndsTheSession() throws Exception {
        // Runs twice: once with an auth token of "bad", once with a current unit whose id is 0;
        // both must end the session the same way.
        for (boolean badToken : new boolean[] {true, false}) {
            signIn(101, "jane@example.com", "jane-pass", "A101");
            // Terms are accepted here so the test can check they survive the sign-out.
            prefs.setTermsAccepted();
            if (badToken) {
                prefs.setAuthToken("bad");
            } else {
                Unit unit = prefs.getCurrentUnit();
                unit.id = "0";
                prefs.setCurrentUnit(unit);
            }
            HomeActivity a = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
            AppHost.idleUntil(a::isFinishing);
            // One more second of real time lets any late second start of StartupActivity arrive
            // before the count.
            long until = System.currentTimeMillis() + 1000;
            AppHost.idleUntil(() -> System.currentTimeMillis() > until);
            int startups = 0;
            Intent startup = null;
            // Drains every started intent and counts those aimed at StartupActivity; exactly one
            // is allowed.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(StartupActivity.class.getName())) {
                    startups++;
                    startup = i;
                }
            }
            assertEquals(1, startups);
            // The user is cleared, while the location and the terms acceptance are kept.
            assertNull(prefs.getUser());
            assertEquals(101, prefs.getLocation().id);
            assertTrue(prefs.termsAccepted());
            // The login screen built from that intent shows the email field and the kept
            // location's name.
            StartupActivity login = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
            AppHost.idleUntil(() -> login.findViewById(R.id.email).isShown());
            assertEquals(59, prefs.getCustomerId());
            assertEquals("Trussville Gate Storage", ((TextView) login.findViewById(R.id.location)).getText().toString());
        }
    }

    @Test
    public void fingerprintOfferOnceWithEnrolledPrints() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        // Fingerprint hardware is reported but no print is enrolled, so no enable offer appears.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        assertNull(home("Pay Bill").findViewById(R.id.enable));
        // With one enrolled print the offer appears on the next start; accepting it sets
        // FINGERPRINT_ENABLED and shows the rows.
        fingerprints.setDefaultFingerprints(1);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, HomeActivity.createIntent(app, false)).setup().get();
        AppHost.idleUntil(() -> a.findViewById(R.id.enable) != null);
        a.findViewById(R.id.enable).performClick();
        AppHost.idleUntil(() -> row(a, "Pay Bill") != null);
        assertTrue(prefs.getBoolean(PrefsHelper.FINGERPRINT_ENABLED, false));
        // A later start does not offer it again.
        assertNull(home("Pay Bill").findViewById(R.id.enable));
    }
}
