/*
 * Checks rules held by helpers and models without going through screens: the prefs helper's state,
 * CookieHelper's cookie strings, Card validation and parameters, Location parsing and parceling,
 * and GateManager's decision to open a keypad. The gate test loads keypads and units from the
 * server state through ApiService. It then reads the toast that each open attempt shows, and the
 * server's gate_openings record.
 */
package com.drasavel.storage;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;
import android.os.Parcel;

import com.drasavel.storage.gate.GateManager;
import com.drasavel.storage.location.LocationManager;
import com.drasavel.storage.models.*;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.CookieHelper;
import com.drasavel.storage.utils.GsonHelper;
import com.drasavel.stubhost.AppHost;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTestCase {

    @Test
    public void prefsRules() {
        // A stored Customer's id wins over the plain customer id: "132" is reported although 59
        // was set.
        prefs.setCustomerId(59);
        Customer customer = new Customer();
        customer.id = 132;
        prefs.setCustomer(customer);
        assertEquals("132", prefs.getCustomerIdString());

        Unit unit = new Unit();
        unit.unitName = "A101";
        prefs.setUser(new User());
        // A current unit alone does not count as selected, and it reads back only once service
        // data is stored; auto-pay follows that data's autoBilling flag.
        prefs.setCurrentUnit(unit);
        assertFalse(prefs.hasSelectedUnit());
        assertNull(prefs.getCurrentUnit());
        ServiceData serviceData = new ServiceData();
        serviceData.unitId = "U-1001";
        serviceData.autoBilling = true;
        prefs.setServiceData(serviceData, false);
        assertEquals("A101", prefs.getCurrentUnit().unitName);
        assertTrue(prefs.hasAutoPay());
        // After the service data is deleted, the unit counts as selected.
        prefs.deleteServiceData();
        assertTrue(prefs.hasSelectedUnit());

        // The review prompt shows until this version is marked as prompted.
        assertTrue(prefs.shouldShowReviewPrompt());
        prefs.updateLastVersionPrompted();
        assertFalse(prefs.shouldShowReviewPrompt());

        prefs.setTermsAccepted();
        prefs.setAuthToken("t");
        // clear() drops the terms acceptance, user, customer, token and customer id, and resets
        // the review prompt.
        prefs.clear();
        assertFalse(prefs.termsAccepted() || prefs.hasUser() || prefs.hasCustomer());
        assertNull(prefs.getAuthToken());
        assertEquals(0, prefs.getCustomerId());
        assertTrue(prefs.shouldShowReviewPrompt());
    }

    @Test
    public void cookieCardAndLocationRules() throws Exception {
        // The device cookie joins the key, platform, app version, SDK level, maker-model and
        // bundle with semicolons; the signed-in form puts the token right after the key.
        assertEquals("api_key=k;platform=Android;version=2022.1;build=" + Build.VERSION.SDK_INT + ";device="
                + Build.MANUFACTURER + "-" + Build.MODEL + ";bundle=com.example.storage.app", CookieHelper.getCookie("k"));
        assertEquals("api_key=k;authentication_token=t;" + CookieHelper.getDeviceCookie(), CookieHelper.getCookie("k", "t"));

        Card card = new Card();
        card.name = "Jane Walker";
        card.number = "4242424242424242";
        card.lastFourDigits = "4242";
        card.cvc = "123";
        card.brand = "visa";
        card.expirationYear = 2099;
        // A card without an expiry month is invalid; with month 4 it becomes valid.
        assertFalse(card.isValid());
        card.expirationMonth = 4;
        assertTrue(card.isValid());
        // The expiry is zero-padded for display (2099-04) but not in the request parameters
        // (2099-4), where the name is split at the space into first and last.
        assertEquals("2099-04", card.formattedExpiration());
        JSONObject parameters = card.parameters();
        assertEquals("Jane|Walker|2099-4", parameters.getString("f_name") + "|" + parameters.getString("l_name")
                + "|" + parameters.getString("expiration_date"));
        // A one-word name sends no first name, and an empty name makes the card invalid.
        card.name = "Cher";
        assertFalse(card.parameters().has("f_name"));
        card.name = "";
        assertFalse(card.isValid());

        JsonObject row = server.state().getAsJsonArray("locations").get(1).getAsJsonObject();
        JSONObject json = new JSONObject(row.toString());
        Location plain = Location.createLocation(json);
        // A location without gates has null keypads.
        assertNull(plain.keypads);
        assertTrue(plain.forceAutoPay);
        // A null unit_id on a gate becomes 0, and a null access code stays null.
        json.put("gates", new JSONArray("[{'id':13,'name':'Door','unit_id':1001,'access_code':'1234','latitude':33.6,"
                + "'longitude':-86.5},{'id':11,'name':'Gate','unit_id':null,'access_code':null,'latitude':1,'longitude':2}]"));
        Location gated = Location.createLocation(json);
        assertEquals(1001, gated.keypads.get(0).unitId);
        assertEquals(0, gated.keypads.get(1).unitId);
        assertNull(gated.keypads.get(1).accessCode);
        // Writing the location to a parcel and reading it back gives the same JSON.
        Parcel parcel = Parcel.obtain();
        gated.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(GsonHelper.toJson(gated), GsonHelper.toJson(Location.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void gateManagerOpensInsideFenceOrForTheKeypadsUnit() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "B205");
        ArrayList<Keypad> keypads = await(d -> ApiService.getKeypads((k, e) -> d.accept(k)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GateManager gates = new GateManager(new LocationManager(prefs), prefs);
        String failed = app.getString(R.string.gate_open_failed), opened = app.getString(R.string.gate_open_success);

        // The first keypad (id 11, as gate_openings later shows) opens only while the device is
        // inside fence 11; before entering and after leaving, the open fails.
        assertEquals(failed, open(gates, keypads.get(0), activity));
        gates.enteredGeofence(fence("11"));
        assertEquals(opened, open(gates, keypads.get(0), activity));
        gates.exitedGeofence(fence("11"));
        assertEquals(failed, open(gates, keypads.get(0), activity));

        // Once the user's units are added, entering fence 13 opens the third keypad; both openings
        // are recorded on the server with their keypad and unit ids.
        gates.addUnits(await(d -> ApiService.getUserUnits((u, e) -> d.accept(u))));
        gates.enteredGeofence(fence("13"));
        assertEquals(opened, open(gates, keypads.get(2), activity));
        assertEquals("[{\"id\":1,\"user_id\":1,\"keypad_id\":11,\"unit_id\":\"1002\"},"
                + "{\"id\":2,\"user_id\":1,\"keypad_id\":13,\"unit_id\":\"1001\"}]", server.state().get("gate_openings").toString());
    }

    /**
     * A circular geofence at a fixed spot whose request id is the given string.
     */
    private static Geofence fence(String id) {
        return new Geofence.Builder().setRequestId(id).setCircularRegion(33.66, -86.54, 50)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
    }

    /**
     * Counts toasts before the attempt and waits for a new one, so the returned text is the
     * outcome of this attempt.
     */
    private static String open(GateManager gates, Keypad keypad, Activity activity) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        gates.tryToOpenKeypad(keypad, activity);
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }
}
