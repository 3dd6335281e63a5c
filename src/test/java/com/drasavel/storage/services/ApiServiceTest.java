/*
 * Calls ApiService methods directly against the test server and checks both the models handed to
 * the callbacks and the rows the server records in its state tables. Each asynchronous call is
 * wrapped in await; its callback forwards one argument, or an Object array of several, so the test
 * thread gets those values as a return value. Authenticated calls rely on the session that signIn
 * or prefs.setAuthToken stores beforehand. Several steps depend on earlier ones in the same test,
 * such as a payment lowering the balance read next.
 */
package com.drasavel.storage.services;

import static org.junit.Assert.*;

import com.androidnetworking.error.ANError;
import com.drasavel.storage.AppTestCase;
import com.drasavel.storage.models.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class ApiServiceTest extends AppTestCase {

    /**
     * Packs a callback's result and error so that a single await can return both.
     */
    private static Object[] pair(Object result, Object error) {
        return new Object[]{result, error};
    }

    /**
     * One table from the server state, such as gate_openings or incidents, in the order its rows
     * were recorded.
     */
    private JsonArray log(String table) {
        return server.state().getAsJsonArray(table);
    }

    /**
     * Loads the signed-in user's units and returns the first whose name matches exactly, or null.
     * Tests use the null to confirm that a unit was removed.
     */
    private Unit unit(String name) throws InterruptedException {
        ArrayList<Unit> units = await(d -> ApiService.getUserUnits((u, e) -> d.accept(u)));
        for (Unit unit : units) if (unit.unitName.equals(name)) return unit;
        return null;
    }

    @Test
    public void accountCalls() throws Exception {
        // A wrong password gives no user and an ANError with code 401.
        Object[] r = await(d -> ApiService.login("jane@example.com", "wrong", (u, e) -> d.accept(pair(u, e))));
        assertNull(r[0]);
        assertEquals(401, ((ANError) r[1]).getErrorCode());

        // The test expects an e-mail that differs only in letter case to count as taken, giving
        // code 422 with the message list as the second argument.
        Object[] taken = await(d -> ApiService.register("Jane@example.com", "secret1", null,
                (u, errors, url, help, e) -> d.accept(new Object[]{u, errors, e})));
        assertNull(taken[0]);
        assertEquals("[Email has already been taken]", taken[1].toString());
        assertEquals(422, ((ANError) taken[2]).getErrorCode());

        User created = await(d -> ApiService.register("ann@example.com", "secret1", null, (u, errors, url, help, e) -> d.accept(u)));
        assertFalse(created.authToken.isEmpty());
        assertTrue(await(d -> ApiService.verifyEmail("ann@example.com", (s, e) -> d.accept(s))));

        // The location id passed to forgotPassword ends up in the recorded reset row; an unknown
        // address, sent with no location, reports false.
        assertTrue(await(d -> ApiService.forgotPassword("jane@example.com", "101", (s, e) -> d.accept(s))));
        assertEquals("101", log("password_resets").get(0).getAsJsonObject().get("location_id").getAsString());
        assertFalse(await(d -> ApiService.forgotPassword("nobody@example.com", null, (s, e) -> d.accept(s))));

        User jane = await(d -> ApiService.login("jane@example.com", "jane-pass", (u, e) -> d.accept(u)));
        prefs.setAuthToken(jane.authToken);
        // getUser with a null argument relies on the token just stored, and returns id 1 for the
        // account that logged in.
        assertEquals(1, ((User) await(d -> ApiService.getUser(null, (u, e) -> d.accept(u)))).id);
        assertTrue(await(d -> ApiService.updateUserAccount(new JSONObject(), (s, e) -> d.accept(s))));

        // Unit login runs with the token cleared and needs only the stored location plus the unit
        // name and access code.
        prefs.setAuthToken(null);
        prefs.setLocation(await(d -> ApiService.getLocation("101", (l, e, f) -> d.accept(l))));
        User byUnit = await(d -> ApiService.postUnitLogin("A101", "1234", (u, e) -> d.accept(u)));
        assertEquals(1, byUnit.id);
        assertEquals("U-1001", byUnit.serviceData.unitId);
    }

    @Test
    public void customerAndLocationCalls() throws Exception {
        Customer customer = await(d -> ApiService.getCustomer("59", (c, e, f) -> d.accept(c)));
        assertEquals("#1E3A5F", customer.startColor);
        // Customer 59 has two locations; filtering by GA gives 102 first, and zip prefix 351 alone
        // matches one location.
        assertEquals(2, ((ArrayList<?>) await(d -> ApiService.getLocations("59", null, null, (l, e, f) -> d.accept(l)))).size());
        ArrayList<Location> inGa = await(d -> ApiService.getLocations("59", "GA", null, (l, e, f) -> d.accept(l)));
        assertEquals(102, inGa.get(0).id);
        ArrayList<Location> byZip = await(d -> ApiService.getLocations(null, null, "351", (l, e, f) -> d.accept(l)));
        assertEquals(1, byZip.size());
        assertEquals("Trussville Gate Storage", byZip.get(0).siteName);
        Location location = await(d -> ApiService.getLocation("101", (l, e, f) -> d.accept(l)));
        assertEquals("key-trussville-101", location.apiKey);
        assertEquals("Front Gate", location.keypads.get(0).name);
        assertEquals(2, location.keypads.size());
        assertEquals("[AL, GA]", await(d -> ApiService.getStates("59", (s, e) -> d.accept(s))).toString());
    }

    @Test
    public void unitCalls() throws Exception {
        // signIn selects unit D12 at location 102, which gives the user service data U-2001.
        signIn(102, "lee@example.com", "lee-pass", "D12");
        assertEquals("U-2001", prefs.getUser().serviceData.unitId);
        ArrayList<UnitType> types = await(d -> ApiService.getUnitTypes((t, e) -> d.accept(t)));
        assertEquals("10x10 Standard", types.get(1).name);
        ArrayList<Unit> free = await(d -> ApiService.getAvailableUnits(types.get(1), (u, e) -> d.accept(u)));
        assertEquals("D15", free.get(0).unitName);
        assertEquals(2, free.size());
        HashMap<String, String> query = new HashMap<>();
        query.put("unit_id", free.get(0).id);
        // The query map carries the chosen unit id; three cost lines come back, the first being
        // 89.0.
        ArrayList<MoveInCost> costs = await(d -> ApiService.getMoveInCosts(free.get(0), query, (c, e) -> d.accept(c)));
        assertEquals(3, costs.size());
        assertEquals(89.0, costs.get(0).amount, 0);
        ArrayList<Insurance> insurances = await(d -> ApiService.getInsurances((i, e) -> d.accept(i)));
        assertEquals(19.0, insurances.get(1).premium, 0);
        JSONObject rent = new JSONObject().put("unit_id", free.get(0).id);
        RentResponse rented = await(d -> ApiService.postMoveIn(free.get(0), rent, (x, e) -> d.accept(x)));
        assertTrue(rented.success);
        assertTrue(rented.message.contains("D15"));
        // After the move-in succeeds, D15 is listed among the user's units.
        assertNotNull(unit("D15"));

        signIn(101, "jane@example.com", "jane-pass", "A101");
        // The unit name is passed in lower case as f9 and still links unit F9, which is then
        // deleted and disappears from the list.
        ServiceData f9 = await(d -> ApiService.unitSelect("f9", "9999", "101", (s, e) -> d.accept(s)));
        assertEquals("U-1005", f9.unitId);
        Unit linked = unit("F9");
        assertTrue(await(d -> ApiService.deleteUserUnit(linked, (s, e) -> d.accept(s))));
        assertNull(unit("F9"));
        Unit a101 = unit("A101");
        // A move-out dated at the epoch is refused, while one 30 days ahead, 30 × 86,400,000 =
        // 2,592,000,000 ms, is accepted; the 30L keeps that product from overflowing int.
        assertFalse(await(d -> ApiService.moveOut(a101, new Date(0), (s, e) -> d.accept(s))));
        Date later = new Date(System.currentTimeMillis() + 30L * 86400000);
        assertTrue(await(d -> ApiService.moveOut(a101, later, (s, e) -> d.accept(s))));
    }

    @Test
    public void moneyCalls() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        Unit a101 = unit("A101");
        Balance balance = await(d -> ApiService.getUnitBalance(a101, (b, e) -> d.accept(b)));
        assertEquals(95.0, balance.totalBalance, 0);
        assertFalse(balance.advancePayment);
        JSONObject body = new JSONObject().put("cc_number", "4000000000000002").put("cvv", "123")
                .put("expiration_date", "2099-04").put("payment_amount", 40.0);
        // The first card number is declined with a message. The second card pays 40, so the
        // balance falls from 95 to 55.
        PaymentResponse declined = await(d -> ApiService.postPayment(a101, body, (p, e) -> d.accept(p)));
        assertFalse(declined.status);
        assertEquals("The card was declined", declined.message);
        body.put("cc_number", "4242424242424242");
        assertTrue(((PaymentResponse) await(d -> ApiService.postPayment(a101, body, (p, e) -> d.accept(p)))).status);
        assertEquals(55.0, ((Balance) await(d -> ApiService.getUnitBalance(a101, (b, e) -> d.accept(b)))).totalBalance, 0);

        Card card = new Card();
        card.name = "Jane Walker";
        card.number = "4242424242424242";
        card.cvc = "123";
        card.expirationMonth = 4;
        card.expirationYear = 2099;
        card.brand = "visa";
        // Turning on autopay is confirmed by selecting A101 again and reading autoBilling from its
        // service data.
        assertTrue(await(d -> ApiService.updateAutoPay(card, prefs.getUser().serviceData, a101, true, (s, e) -> d.accept(s))));
        assertTrue(((ServiceData) await(d -> ApiService.unitSelect("A101", "1234", "101", (s, e) -> d.accept(s)))).autoBilling);
    }

    @Test
    public void gateAndAlarmCalls() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        ArrayList<Keypad> keypads = await(d -> ApiService.getKeypads((k, e) -> d.accept(k)));
        assertEquals(3, keypads.size());
        // The third keypad carries A101's access code 1234.
        assertEquals("1234", keypads.get(2).accessCode);
        Unit a101 = unit("A101"), b205 = unit("B205");
        OpenGateResponse opened = await(d -> ApiService.openKeypad(keypads.get(0), a101, (o, e) -> d.accept(o)));
        assertTrue(opened.gateOpened);
        assertEquals(11, log("gate_openings").get(0).getAsJsonObject().get("keypad_id").getAsInt());
        // The same keypad opened for B205 is refused, and the reason is given in error.
        OpenGateResponse refused = await(d -> ApiService.openKeypad(keypads.get(2), b205, (o, e) -> d.accept(o)));
        assertFalse(refused.gateOpened);
        assertEquals("This keypad opens another unit", refused.error);

        Alarm alarm = await(d -> ApiService.getAlarm(101, "1001", (a, e) -> d.accept(a)));
        assertFalse(alarm.armed);
        // Arming changes the alarm's lastStatus to armed on the next read.
        assertTrue(await(d -> ApiService.sendAlarmCommand(alarm, 101, "arm", (s, e) -> d.accept(s))));
        assertEquals("armed", ((Alarm) await(d -> ApiService.getAlarm(101, "1001", (a, e) -> d.accept(a)))).lastStatus);
    }

    @Test
    public void uploads() throws Exception {
        signIn(101, "jane@example.com", "jane-pass", "A101");
        JSONObject contract = new JSONObject().put("signature", "JW"), license = new JSONObject().put("file", "id.png");
        assertTrue(await(d -> ApiService.uploadContract(contract, (s, e) -> d.accept(s))));
        // The contract row stores the posted JSON under params.
        assertEquals("JW", log("contracts").get(0).getAsJsonObject().getAsJsonObject("params").get("signature").getAsString());
        assertTrue(await(d -> ApiService.uploadLicense(license, (s, e) -> d.accept(s))));
        assertEquals(1, log("uploads").size());

        Unit a101 = unit("A101");
        // Two reports are recorded as incidents in order, the first without files and the second
        // with a 3-byte photo whose recorded size is 3.
        assertTrue(await(d -> ApiService.reportIssue(a101, null, "Leak", (s, e) -> d.accept(s))));
        File photo = new File(app.getCacheDir(), "report_photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        HashMap<String, File> files = new HashMap<>();
        files.put("photo", photo);
        assertTrue(await(d -> ApiService.reportIssue(a101, files, "Door", (s, e) -> d.accept(s))));
        JsonObject withPhoto = log("incidents").get(1).getAsJsonObject();
        assertEquals("Door", withPhoto.get("message").getAsString());
        assertEquals(3, withPhoto.getAsJsonArray("files").get(0).getAsJsonObject().get("size").getAsInt());
        assertEquals("Leak", log("incidents").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void failuresAndForceUpdate() throws Exception {
        server.state().addProperty("min_app_version", "2099.1");
        // The third getCustomer callback argument is the force-update flag: true with
        // min_app_version 2099.1 and false with 2022.1.
        assertTrue(await(d -> ApiService.getCustomer("59", (c, e, f) -> d.accept(f))));
        server.state().addProperty("min_app_version", "2022.1");
        assertFalse(await(d -> ApiService.getCustomer("59", (c, e, f) -> d.accept(f))));

        // Without a stored token, the unit list fails with 401.
        Object[] noToken = await(d -> ApiService.getUserUnits((u, e) -> d.accept(pair(u, e))));
        assertNull(noToken[0]);
        assertEquals(401, ((ANError) noToken[1]).getErrorCode());

        server.state().getAsJsonArray("locations").get(0).getAsJsonObject().remove("api_key");
        // Without api_key, getLocation reports null location, null error and a false flag, rather
        // than an error.
        Object[] bad = await(d -> ApiService.getLocation("101", (l, e, f) -> d.accept(new Object[]{l, e, f})));
        assertArrayEquals(new Object[]{null, null, false}, bad);
        server.state().getAsJsonArray("tenants").get(0).getAsJsonObject().remove("active");
        // Removing active from the first tenant makes verifyEmail report false with no error.
        assertArrayEquals(new Object[]{false, null}, await(d -> ApiService.verifyEmail("jane@example.com", (s, e) -> d.accept(pair(s, e)))));

        // Once the server stops, calls fail with connectionError, forgotPassword reports false
        // with an error, and moveOut on an empty Unit reports null with an error.
        server.stop();
        Object[] down = await(d -> ApiService.getCustomer("59", (c, e, f) -> d.accept(new Object[]{c, e, f})));
        assertNull(down[0]);
        assertEquals("connectionError", ((ANError) down[1]).getErrorDetail());
        assertEquals(false, down[2]);
        Object[] reset = await(d -> ApiService.forgotPassword("jane@example.com", "101", (s, e) -> d.accept(pair(s, e))));
        assertEquals(false, reset[0]);
        assertNotNull(reset[1]);
        Unit unit = new Unit();
        Object[] moved = await(d -> ApiService.moveOut(unit, new Date(), (s, e) -> d.accept(pair(s, e))));
        assertNull(moved[0]);
        assertNotNull(moved[1]);
    }
}
