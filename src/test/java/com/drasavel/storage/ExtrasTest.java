/*
 * Robolectric tests against the server that AppTestCase starts. They cover saving a card with and
 * without forced auto-pay, the managers' login and its web page, NFC dispatch in the installer
 * screen, and the splash view binding. cardScreen signs in and opens AddCardFragment over
 * HomeActivity. enter fills the form and clicks save. save waits until either an alert shows or
 * the back stack empties. message reads and dismisses the latest alert, and unit looks up a unit
 * in the server's JSON state.
 */
package com.drasavel.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drasavel.storage.activities.HomeActivity;
import com.drasavel.storage.activities.InstallerActivity;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.databinding.FragmentSplashBinding;
import com.drasavel.storage.fragments.AddCardFragment;
import com.drasavel.storage.spiderentry.SpiderEntryLoginFragment;
import com.drasavel.storage.spiderentry.SpiderEntryWebActivity;
import com.drasavel.storage.utils.StorageManager;
import com.drasavel.stubhost.AppHost;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

public class ExtrasTest extends AppTestCase {

    /**
     * Gives null unless the latest dialog is a showing AlertDialog. Dismissing it keeps the next
     * call from reading the same message again.
     */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        d.dismiss();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The field is cleared and then given one character at a time, so any listener that reformats
     * the text sees each keystroke. The spaced numbers asserted below depend on this.
     */
    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.setText("");
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    private HomeActivity cardScreen(int location, String email, String unit) throws Exception {
        signIn(location, email, email.replace("@example.com", "-pass"), unit);
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        openCardScreen(a);
        return a;
    }

    private void openCardScreen(HomeActivity a) throws Exception {
        a.setFragment(AddCardFragment.getInstance(prefs.getCurrentUnit(), null), true, "card");
        // Waits until the card number field exists before the test touches it.
        AppHost.idleUntil(() -> a.findViewById(R.id.card_number) != null);
    }

    private static void enter(HomeActivity a, String number, String expiration) {
        ((EditText) a.findViewById(R.id.name)).setText("Pat Doe");
        type(a, R.id.card_number, number);
        type(a, R.id.card_expiration, expiration);
        ((EditText) a.findViewById(R.id.card_cvv_code)).setText("123");
        ((EditText) a.findViewById(R.id.card_postal_code)).setText("35173");
        // The outcome of the click arrives later, so save polls for it.
        a.findViewById(R.id.action_button).performClick();
    }

    /** Enters a card and saves it; the dialog's message, or "" when the screen closed. */
    private String save(HomeActivity a, String number, String expiration) throws Exception {
        enter(a, number, expiration);
        String[] said = {null};
        // The assignment inside the condition keeps the last message read. An empty back stack
        // means the card screen closed without an alert.
        AppHost.idleUntil(() -> (said[0] = message()) != null
                || a.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // A closed screen is reported as "", which the tests read as a successful save.
        return said[0] == null ? "" : said[0];
    }

    private JsonObject unit(String name) {
        // Scans the server's units array by unit_name and gives null when no unit matches.
        for (var u : server.state().getAsJsonArray("units")) {
            if (name.equals(u.getAsJsonObject().get("unit_name").getAsString())) return u.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void cardWhereAutoPayIsForced() throws Exception {
        // At location 102 with unit D12, a saved card shows no alert and sets auto_billing and the
        // last four digits on the server's unit.
        HomeActivity a = cardScreen(102, "lee@example.com", "D12");
        TextView number = a.findViewById(R.id.card_number);
        assertEquals("", save(a, "4242424242424242", "0730"));
        assertEquals("4242 4242 4242 4242", number.getText().toString());
        assertTrue(unit("D12").get("auto_billing").getAsBoolean());
        assertEquals("4242", unit("D12").get("card_last_four").getAsString());
        assertTrue(prefs.hasAutoPay());
        // The card is also kept locally, encrypted, under its last four digits as the alias. The
        // decrypted JSON holds the spaced number, the raw preference does not, and no cvc is kept.
        StorageManager storage = new StorageManager(prefs);
        assertEquals("[4242]", storage.getAliases().toString());
        assertTrue(storage.decrypt("4242").contains("\"number\":\"4242 4242 4242 4242\""));
        assertFalse(prefs.getKey("storage_manager_data_4242").contains("number"));
        assertFalse(storage.decrypt("4242").contains("cvc"));

        openCardScreen(a);
        TextView amex = a.findViewById(R.id.card_number);
        // A 15-digit American Express number is spaced 4-6-5. Saving it replaces the old alias, so
        // only 0005 remains.
        assertEquals("", save(a, "378282246310005", "1029"));
        assertEquals("3782 822463 10005", amex.getText().toString());
        assertEquals("0005", unit("D12").get("card_last_four").getAsString());
        assertEquals("[0005]", storage.getAliases().toString());

        openCardScreen(a);
        // Back is pressed right after the save click, inside a block synchronized on server. Once
        // the saving dialog closes, the server holds the new card's last four digits.
        synchronized (server) {
            enter(a, "5555555555554444", "0730");
            a.onBackPressed();
        }
        // The latest dialog at this point is the progress dialog shown while saving.
        Dialog saving = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !saving.isShowing());
        assertEquals("4444", unit("D12").get("card_last_four").getAsString());
    }

    @Test
    public void cardChecksWithoutAutoPay() throws Exception {
        // At location 101 with unit A101, the checks run in the app, and a valid card is stored
        // only locally. card_last_four stays unset on the server.
        HomeActivity a = cardScreen(101, "jane@example.com", "A101");
        // 3530… is rejected as JCB by its prefix, year 20 in 0120 is rejected, and a 10-digit
        // number is invalid.
        assertEquals("JCB cards are not supported", save(a, "3530111333300000", "0730"));
        assertEquals("Expiration year is invalid.", save(a, "4242424242424242", "0120"));
        assertEquals("Card number is invalid", save(a, "4242424242", "0730"));
        TextView expiration = a.findViewById(R.id.card_expiration);
        // "07-30" typed with a dash is shown as 07/30, and the save still succeeds.
        assertEquals("", save(a, "5555555555554444", "07-30"));
        assertEquals("07/30", expiration.getText().toString());
        assertNull(unit("A101").get("card_last_four"));
        assertEquals("[4444]", new StorageManager(prefs).getAliases().toString());
    }

    @Test
    public void cardOfAutoBillingServiceGoesToServer() throws Exception {
        // Unit B205 sends the card to the server. A rejected card and a stopped server both give
        // the same alert, and the card screen stays open.
        HomeActivity a = cardScreen(101, "jane@example.com", "B205");
        String failed = "There is an issue saving your credit card, please try again.";
        assertEquals(failed, save(a, "4000000000000002", "0730"));
        server.stop();
        assertEquals(failed, save(a, "4242424242424242", "0730"));
        // One back stack entry left means the card fragment is still showing.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void managersLogin() throws Exception {
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        a.setFragment(new SpiderEntryLoginFragment(), true, "managers");
        AppHost.idleUntil(() -> a.findViewById(R.id.version) != null);
        // Login starts disabled while the fields are empty.
        assertFalse(a.findViewById(R.id.login).isEnabled());
        ((EditText) a.findViewById(R.id.email)).setText("manager@example.com");
        ((EditText) a.findViewById(R.id.password)).setText("wrong");
        a.findViewById(R.id.login).performClick();
        String[] said = {null};
        AppHost.idleUntil(() -> (said[0] = message()) != null);
        // A wrong password shows this error and starts no activity.
        assertEquals(a.getString(R.string.invaild_email_password), said[0]);
        assertNull(shadowOf(a).getNextStartedActivity());

        ((EditText) a.findViewById(R.id.password)).setText("manager-pass");
        a.findViewById(R.id.login).performClick();
        AppHost.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent web = shadowOf(a).getNextStartedActivity();
        // Only the name=value part of the stored cookie, before the first ";", is compared.
        String session = prefs.getManagerCookie().split(";")[0];
        assertTrue(session.startsWith("_manager_session="));
        // A successful login clears the email field.
        assertEquals("", ((EditText) a.findViewById(R.id.email)).getText().toString());

        // The web activity is built from the intent that the login started. It must load the
        // managers page with the same session cookie set for the API host.
        AppCompatActivity page = Robolectric.buildActivity(SpiderEntryWebActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://api.storageapp.example/managers", shadowOf(view).getLastLoadedUrl());
        assertEquals(session, CookieManager.getInstance().getCookie("https://api.storageapp.example/"));

        // With the manager cookie still stored, a new login fragment starts the web activity again
        // without any input.
        a.setFragment(new SpiderEntryLoginFragment(), true, "again");
        AppHost.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SpiderEntryWebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installerDispatchesTagsWhileResumed() throws Exception {
        // Both the NFC hardware and the feature flag are switched on so the installer activity
        // gets an adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<InstallerActivity> c = Robolectric.buildActivity(InstallerActivity.class).setup();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(c.get());
        // After setup, foreground dispatch is enabled for this activity, and pausing disables it
        // for the same activity.
        assertEquals(c.get(), shadowOf(adapter).getEnabledActivity());
        assertTrue(AppHost.shownTexts(c.get().getWindow().getDecorView()).contains(c.get().getString(R.string.gates_installer_hint)));
        c.pause();
        assertEquals(c.get(), shadowOf(adapter).getDisabledActivity());
        // Resuming and then delivering a tag-discovered intent that carries no tag must not throw.
        c.resume().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
    }

    @Test
    public void splashBinding() {
        FragmentSplashBinding binding = FragmentSplashBinding.inflate(LayoutInflater.from(app));
        assertEquals(app.getString(R.string.gates_tagline), binding.taglineView.getText().toString());
        // The binding's root is the constraint layout itself.
        assertEquals(binding.getRoot(), binding.constraintLayout);
        ViewGroup root = binding.getRoot();
        // With rent_button removed, bind fails with a NullPointerException whose message names the
        // missing view's ID.
        root.removeView(binding.rentButton);
        try {
            FragmentSplashBinding.bind(root);
            throw new AssertionError("bound without rent_button");
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.drasavel.storage:id/rent_button", e.getMessage());
        }
    }
}
