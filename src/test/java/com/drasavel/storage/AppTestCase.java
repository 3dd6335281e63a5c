/*
 * Base class for Robolectric tests. Before each test it takes the application, starts a server
 * through AppHost and builds a PrefsHelper. After each test it stops the server. await turns a
 * callback-style ApiService call into a returned value by idling until the callback has run.
 * signIn chains await calls to fill the preferences in the order the sign-in screens use.
 */
package com.drasavel.storage;

import android.app.Application;

import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.stubhost.AppHost;
import com.drasavel.stubserver.ApiServer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh stand-in API server that the app is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected PrefsHelper prefs;
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.serve(app);
        prefs = new PrefsHelper(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs an asynchronous call and returns what it hands its callback.
     */
    protected static <T> T await(Consumer<Consumer<T>> call) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        // A one-element array lets the lambda set the flag. idleUntil keeps running queued work
        // until it reads true.
        boolean[] done = {false};
        call.accept(value -> {
            result.set(value);
            done[0] = true;
        });
        AppHost.idleUntil(() -> done[0]);
        // Whatever the callback received is returned, including null.
        return result.get();
    }

    /**
     * Leaves the preferences as the sign-in screens do: the location, the user and token, and the
     * named unit selected with its service data.
     */
    protected void signIn(int locationId, String email, String password, String unitName) throws InterruptedException {
        // getLocation's callback takes three values, and only the first, the location, is kept.
        Location location = await(done -> ApiService.getLocation(String.valueOf(locationId), (l, e, f) -> done.accept(l)));
        prefs.setLocation(location);
        User user = await(done -> ApiService.login(email, password, (u, e) -> done.accept(u)));
        prefs.setUser(user);
        // The token is stored before the units request that follows.
        prefs.setAuthToken(user.authToken);
        ArrayList<Unit> units = await(done -> ApiService.getUserUnits((u, e) -> done.accept(u)));
        // Every unit whose name matches is selected. If none matches, no current unit or service
        // data is set.
        for (Unit unit : units) {
            if (unit.unitName.equals(unitName)) {
                // Unlike FragmentLogicHelper.selectUnit, the current unit is stored here before
                // unitSelect answers.
                prefs.setCurrentUnit(unit);
                ServiceData serviceData = await(done -> ApiService.unitSelect(unit.unitName, unit.accessCode,
                        String.valueOf(locationId), (s, e) -> done.accept(s)));
                prefs.setServiceData(serviceData, false);
            }
        }
    }
}
