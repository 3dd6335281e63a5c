/*
 * Maps each action the app takes against its storage back end (sign-in, registration, locations,
 * unit rental and move-out, payments, auto-billing, keypads, alarms, uploads and incident reports)
 * onto one request sent through DrasaVelApiService.getInstance(). Each static method builds a
 * JSONObject body or a string map of parameters, picks a path and a verb (GET, POST, PUT, DELETE
 * or a file upload), and passes an anonymous DrasaVelServiceResponseListener. That listener's
 * onResponse parses the reply, mostly from its data object, into a model through the model's
 * static factory, while onError forwards the ANError. Each of those handlers calls the typed
 * listener passed in once. The class keeps no fields and every method returns void, so results
 * reach the caller only through that listener.
 */
package com.drasavel.storage.services;

import com.androidnetworking.error.ANError;
import com.drasavel.storage.models.Alarm;
import com.drasavel.storage.models.Balance;
import com.drasavel.storage.models.Card;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Insurance;
import com.drasavel.storage.models.Keypad;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.MoveInCost;
import com.drasavel.storage.models.OpenGateResponse;
import com.drasavel.storage.models.PaymentResponse;
import com.drasavel.storage.models.RentResponse;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.UnitType;
import com.drasavel.storage.models.User;
import com.drasavel.storage.utils.DateDisplayUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers around DrasaVelApiService, one per endpoint, each reporting through its
 * listener. A non-null error means the request failed. A null result with a null error means a
 * reply arrived but lacked the expected fields. For Boolean listeners the failure value differs by
 * method: false in some, null in others.
 */
public class ApiService {

    public interface ServiceDataResponseListener {
        void onResponse(ServiceData serviceData, ANError error);
    }
    /**
     * Shared by login, getUser and postUnitLogin; in all three the User is built from the reply's
     * data.user object, so callers receive the same model shape whichever way the user signed in.
     */
    public interface UserResponseListener {
        void onResponse(User user, ANError error);
    }
    /**
     * urlLink receives the reply's url string and help its help_title string. Both, like errors,
     * stay null unless the reply's data holds an errors array. On request failure, errors carries
     * the list the service handed to onError rather than a parsed one.
     */
    public interface RegisterResponseListener{
        void onResponse(User user, ArrayList<String> errors, String urlLink, String help, ANError error);
    }
    /**
     * On success authorized carries the flag from DrasaVelApiService. Every onError path passes
     * false.
     */
    public interface CustomerResponseListener {
        void onResponse(Customer customer, ANError error, Boolean authorized);
    }
    /**
     * For both location listeners, a reply that fails to parse also reports authorized as false,
     * so false alone does not tell a parse failure from a refused request; check error and the
     * result to separate them.
     */
    public interface LocationsResponseListener {
        void onResponse(ArrayList<Location> locations, ANError error, Boolean authorized);
    }
    public interface LocationResponseListener {
        void onResponse(Location location, ANError error, Boolean authorized);
    }
    public interface StatesResponseListener {
        void onResponse(ArrayList<String> states, ANError error);
    }
    public interface InsurancesResponseListener {
        void onResponse(ArrayList<Insurance> insurances, ANError error);
    }
    public interface MoveInCostsResponseListener {
        void onResponse(ArrayList<MoveInCost> moveInCostList, ANError error);
    }
    public interface UnitTypesResponseListener {
        void onResponse(ArrayList<UnitType> unitTypes, ANError error);
    }
    public interface UnitsResponseListener {
        void onResponse(ArrayList<Unit> units, ANError error);
    }
    public interface RentResponseListener {
        void onResponse(RentResponse rentResponse, ANError error);
    }
    /**
     * The Boolean is either read straight from a reply field or derived from the reply (a result
     * string, the presence of an object, a user's active flag), depending on the method that
     * reports it.
     */
    public interface SuccessResponseListener {
        void onResponse(Boolean success, ANError error);
    }
    public interface PaymentResponseListener {
        void onResponse(PaymentResponse paymentResponse, ANError error);
    }
    public interface BalanceResponseListener {
        void onResponse(Balance balance, ANError error);
    }
    public interface KeypadsResponseListener {
        void onResponse(ArrayList<Keypad> keypads, ANError error);
    }
    public interface OpenGateResponseListener {
        void onResponse(OpenGateResponse openGateResponse, ANError error);
    }
    public interface JSONObjectResponseListener {
        void onResponse(JSONObject jsonObject, ANError error);
    }
    public interface AlarmResponseListener {
        void onResponse(Alarm alarm, ANError error);
    }

    /**
     * Sends {"user":{"email","password"}} to login, filling email from the username argument. A
     * reply lacking data.user yields (null, null).
     */
    public static void login(String username, String password, final UserResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", username);
            user.put("password", password);
            params.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("login", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                User user = null;
                try {
                    // getJSONObject throws when data or user is missing or not an object, which
                    // lands in the catch and reports (null, null) instead of an error.
                    user = User.createUser(response.getJSONObject("data").getJSONObject("user"));
                    listener.onResponse(user, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Same body as login plus an optional unit object, copied in as given only when non-null, sent
     * to register.
     */
    public static void register(String username, String password, JSONObject unit, final RegisterResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", username);
            user.put("password", password);
            params.put("user", user);

            if( unit != null ){
                params.put("unit", unit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("register", params, new DrasaVelServiceResponseListener() {

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    User user = User.createUser(data.getJSONObject("user"));
                    ArrayList<String> errors = null;
                    String help_url = null;
                    String help_title = null;
                    // The errors array arrives alongside a created user. When present, url and
                    // help_title are read with getString, so if either is missing the whole reply
                    // falls to the catch and even the parsed user is dropped.
                    if( data.has("errors") ){
                        JSONArray errorsObj = data.getJSONArray("errors");
                        errors = new ArrayList<>();
                        for (int i = 0; i < errorsObj.length(); i++) {
                            // Each element is stringified, so a number or nested object in the
                            // array becomes its JSON text.
                            errors.add(errorsObj.get(i).toString());
                        }
                        help_url = data.getString("url");
                        help_title = data.getString("help_title");
                    }
                    listener.onResponse(user, errors, help_url, help_title, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null, null, null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                // Only register forwards the service's error list on failure; every other method
                // here ignores it.
                listener.onResponse(null, errors, null, null, error);
            }

        });
    }

    /**
     * GETs user with no parameters and parses data.user into the returned User.
     */
    public static void getUser(User user, final UserResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest(String.format("user"), null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    User user = User.createUser(data.getJSONObject("user"));
                    listener.onResponse(user, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }


            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * POSTs only the email under user to verify. The result is the active flag of the returned
     * user, not whether the request succeeded, so an inactive account reports false with a null
     * error.
     */
    public static void verifyEmail(String username, final SuccessResponseListener listener ) {
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", username);
            params.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("verify", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                User user = null;
                try {
                    user = User.createUser(response.getJSONObject("data").getJSONObject("user"));

                    listener.onResponse(user.active, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(false, error);
            }

        });
    }

    public static void forgotPassword(String email, String locationId, final SuccessResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", email);
            params.put("user", user);
            if( locationId != null ){
                params.put("location_id", locationId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("password", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    // success is read from the reply's top level, not from data; a missing field
                    // throws and reports false.
                    Boolean success = response.getBoolean("success");
                    listener.onResponse(success, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(false, error);
            }

        });
    }

    public static void updateUserAccount(JSONObject params, final SuccessResponseListener listener) {
        // The reply is checked only for a data object.
        DrasaVelApiService.getInstance().putRequest("user", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // org.json's getJSONObject throws rather than returning null, so reaching this
                    // line always reports true; a reply without a data object ends in the catch as
                    // false.
                    listener.onResponse(data != null, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(false, error);
            }

        });
    }

    /**
     * GETs units/<unit.id>/payment and reads data.balance. postPayment uses the same path with
     * POST, so the verb alone separates reading a balance from paying. Example: unit id 42 gives
     * units/42/payment.
     */
    public static void getUnitBalance( Unit unit, final BalanceResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest(String.format("units/%s/payment", unit.id), null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                Balance balance = null;
                try {
                    balance = Balance.createInstance(response.getJSONObject("data").getJSONObject("balance"));
                    listener.onResponse(balance, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * body is forwarded untouched; the reply's data.payment object becomes the PaymentResponse.
     */
    public static void postPayment( Unit unit, JSONObject body, final PaymentResponseListener listener) {
        DrasaVelApiService.getInstance().postRequest(String.format("units/%s/payment", unit.id), body, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                PaymentResponse paymentResponse = null;
                try {
                    paymentResponse = PaymentResponse.createInstance(response.getJSONObject("data").getJSONObject("payment"));
                    listener.onResponse(paymentResponse, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * customerId is inserted with %s, so a null id yields customers/null. The Customer is built
     * from data itself rather than from a nested key.
     */
    public static void getCustomer(String customerId, final CustomerResponseListener listener) {
        String url = String.format("customers/%s", customerId);
        DrasaVelApiService.getInstance().getRequest(url, null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    Customer customer = Customer.createCustomer(response.getJSONObject("data"));
                    listener.onResponse(customer, null, authorized);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The service's authorized flag is kept even when parsing fails, unlike the
                    // location methods, which report false in that case.
                    listener.onResponse(null, null, authorized);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error, false);
            }

        });
    }

    /**
     * Each non-null filter becomes one map entry; with all three null the map is empty but still
     * passed. Example: ("7", null, "30301") sends filter[c][customer_id]=7 and filter[zip]=30301
     * only.
     */
    public static void getLocations(String customerId, String state, String zip, final LocationsResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        if( customerId != null ) params.put("filter[c][customer_id]", customerId);
        if( state != null ) params.put("filter[state]", state);
        if( zip != null ) params.put("filter[zip]", zip);
        DrasaVelApiService.getInstance().getRequest("locations", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                ArrayList<Location> locations = null;
                try {
                    // data is read as an array here, not as an object holding a named list as in
                    // the insurance, unit and keypad replies.
                    locations = Location.createLocations(response.getJSONArray("data"));
                    listener.onResponse(locations, null, authorized);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure reports authorized as false, discarding the value the
                    // service supplied.
                    listener.onResponse(null, null, false);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error, false);
            }

        });
    }

    /**
     * The id is concatenated onto locations/, so a null id produces locations/null. data itself is
     * the location object.
     */
    public static void getLocation(String locationId, final LocationResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("locations/" + locationId, null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
               Location location = null;
                try {
                    location = Location.createLocation(response.getJSONObject("data"));
                    listener.onResponse(location, null, authorized);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null, false);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error, false);
            }

        });
    }

    /**
     * Takes no parameters; the list sits under data.insurances.
     */
    public static void getInsurances(final InsurancesResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("insurances", null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                ArrayList<Insurance> insurances = null;
                try {
                    insurances = Insurance.createInsurances(response.getJSONObject("data").getJSONArray("insurances"));
                    listener.onResponse(insurances, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * The path is fixed as units/move_in_cost and names no unit, so any unit selection travels in
     * params, which are passed through as given. The costs are read from data.move_in_cost.
     */
    public static void getMoveInCosts(Unit unit, HashMap<String, String> params, final MoveInCostsResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest(String.format("units/move_in_cost"), params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                ArrayList<MoveInCost> moveInCostList = null;
                try {
                    moveInCostList = MoveInCost.createCosts(response.getJSONObject("data").getJSONArray("move_in_cost"));
                    listener.onResponse(moveInCostList, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Builds customers/<customerId>/states and copies data.states into strings. Example: ["GA", 5]
     * becomes "GA" and "5".
     */
    public static void getStates(String customerId, final StatesResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest(String.format("customers/%s/states", customerId), null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONArray statesObj = response.getJSONObject("data").getJSONArray("states");
                    ArrayList<String> states = new ArrayList<>();
                    for (int i = 0; i < statesObj.length(); i++) {
                        states.add(statesObj.get(i).toString());
                    }
                    listener.onResponse(states, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Takes no parameters; data.unit_types is handed to UnitType.createUnitTypes as a whole array.
     */
    public static void getUnitTypes(final UnitTypesResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("unit_types", null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONArray unitTypesObj = response.getJSONObject("data").getJSONArray("unit_types");
                    ArrayList<UnitType> unitTypes = UnitType.createUnitTypes(unitTypesObj);
                    listener.onResponse(unitTypes, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Sends type_id as the text of unitType.id (an id of 3 gives "3") on the same units path that
     * getUserUnits calls without parameters; that parameter is the only difference between the two
     * requests, and both parse data.units the same way.
     */
    public static void getAvailableUnits(UnitType unitType, final UnitsResponseListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type_id", String.valueOf(unitType.id));
        DrasaVelApiService.getInstance().getRequest("units", params, new DrasaVelServiceResponseListener() {

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONArray unitsObj = response.getJSONObject("data").getJSONArray("units");
                    ArrayList<Unit> units = Unit.createUnits(unitsObj);
                    listener.onResponse(units, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Same path and parsing as getAvailableUnits, but with no type filter.
     */
    public static void getUserUnits(final UnitsResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("units", null, new DrasaVelServiceResponseListener() {

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONArray unitsObj = response.getJSONObject("data").getJSONArray("units");
                    ArrayList<Unit> units = Unit.createUnits(unitsObj);
                    listener.onResponse(units, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Takes no parameters; data.keypads is turned into Keypad models, whose ids openKeypad later
     * puts in its path.
     */
    public static void getKeypads( final KeypadsResponseListener listener) {
        DrasaVelApiService.getInstance().getRequest("keypads", null, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONArray keypadsObj = response.getJSONObject("data").getJSONArray("keypads");
                    ArrayList<Keypad> keypads = Keypad.createKeypads(keypadsObj);
                    listener.onResponse(keypads, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * locationId is an int formatted with %s, so 12 gives locations/12/alarms. String.valueOf on a
     * null unitId yields the text null rather than leaving out the parameter. The Alarm is built
     * from data itself.
     */
    public static void getAlarm(int locationId, String unitId, final AlarmResponseListener listener) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("unit_id", String.valueOf(unitId));
        DrasaVelApiService.getInstance().getRequest(String.format("locations/%s/alarms", locationId), parameters, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONObject alarmObj = response.getJSONObject("data");
                    Alarm alarm = Alarm.createAlarm(alarmObj);
                    listener.onResponse(alarm, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * DELETE on units/<unit.id>/profile_link with no body. success comes from data.success, and
     * any failure, parse or request, reports null rather than false.
     */
    public static void deleteUserUnit(Unit unit, final SuccessResponseListener listener ) {
        DrasaVelApiService.getInstance().deleteRequest(String.format("units/%s/profile_link", unit.id), null, new DrasaVelServiceResponseListener() {

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    boolean success = response.getJSONObject("data").getBoolean("success");
                    listener.onResponse(success, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * The date is formatted with DateDisplayUtils.MONTH_YEAR_DAY_DISPLAY_PATTERN and sent as the
     * body of a DELETE on units/<unit.id>/occupation.
     */
    public static void moveOut(Unit unit, Date date, final SuccessResponseListener listener ) {
        JSONObject param = new JSONObject();
        try {
            param.put("date", DateDisplayUtils.MONTH_YEAR_DAY_DISPLAY_PATTERN.format(date));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().deleteRequest(String.format("units/%s/occupation", unit.id), param, new DrasaVelServiceResponseListener() {

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    String result = data.getString("result");
                    // Only the exact, case-sensitive string success counts; any other result text
                    // reports false, while a missing result field reports null.
                    listener.onResponse(result.equals("success"), null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * PUTs to keypads/<keypad.id> with the unit's id as unit_id in the body; the OpenGateResponse
     * is built from data itself.
     */
    public static void openKeypad( Keypad keypad, Unit unit, final OpenGateResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("unit_id", unit.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DrasaVelApiService.getInstance().putRequest(String.format("keypads/%s", keypad.id), params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    OpenGateResponse openGateResponse = OpenGateResponse.createInstance(response.getJSONObject("data"));
                    listener.onResponse(openGateResponse, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * POSTs params unchanged to units/rent. Unlike the other parsers, RentResponse.createInstance
     * receives the whole reply rather than its data object.
     */
    public static void postMoveIn(Unit unit, JSONObject params, final RentResponseListener listener) {
        DrasaVelApiService.getInstance().postRequest(String.format("units/rent"), params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    RentResponse rentResponse = RentResponse.createInstance(response);
                    listener.onResponse(rentResponse, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Signs in with a unit name and access code nested under unit instead of user credentials; the
     * reply is parsed exactly as in login.
     */
    public static void postUnitLogin(String unitName, String accessCode, final UserResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject loginUnit = new JSONObject();
            loginUnit.put("name", unitName);
            loginUnit.put("access_code", accessCode);
            params.put("unit", loginUnit);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("unit_login", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    User user = User.createUser(response.getJSONObject("data").getJSONObject("user"));
                    listener.onResponse(user, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * The path places locationId before alarm.id and ends in .json, so location 12 and alarm 5
     * give locations/12/alarms/5/send_command.json. success is read from the reply's top level,
     * and every failure reports false.
     */
    public static void sendAlarmCommand( Alarm alarm, int locationId, String command, final SuccessResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("command", command);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DrasaVelApiService.getInstance().postRequest(String.format("locations/%s/alarms/%s/send_command.json",locationId, alarm.id), params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    listener.onResponse(response.getBoolean("success"), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(false, error);
            }

        });
    }

    /**
     * The fields are nested under user even though they describe a unit. The unit name is
     * upper-cased first, so b12 is sent as B12; a null unit throws NullPointerException before any
     * request is made.
     */
    public static void unitSelect( String unit, String accessCode, String locationId, final ServiceDataResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("unit", unit.toUpperCase());
            user.put("access_code", accessCode);
            user.put("location_id", locationId);
            params.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("units/select", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                ServiceData serviceData = null;
                try {
                    // The result is data.service_data; updateAutoPay copies street, city and state
                    // from a ServiceData like this one into its billing body.
                    serviceData = ServiceData.createServiceData(response.getJSONObject("data").getJSONObject("service_data"));
                    listener.onResponse(serviceData, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Starts from card.parameters() and adds the service address, unit.unitId and the auto_billing
     * flag taken from checked.
     */
    public static void updateAutoPay( Card card, ServiceData serviceData, Unit unit, boolean checked, final SuccessResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject cardParams = card.parameters();
            cardParams.put("cc_street_address", serviceData.street);
            cardParams.put("city", serviceData.city);
            cardParams.put("state", serviceData.state);
            cardParams.put("unit_id", unit.unitId);
            cardParams.put("auto_billing", checked);
            // params is replaced only after every put succeeds; if the try throws JSONException,
            // the request goes out with the empty object created above.
            params = cardParams;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DrasaVelApiService.getInstance().postRequest("billing/auto_billing", params, new DrasaVelServiceResponseListener(){

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    // The reported value is the server's data.auto_billing.status, not the
                    // requested checked value. A parse failure reports false, while a request
                    // failure reports null.
                    Boolean status = response.getJSONObject("data").getJSONObject("auto_billing").getBoolean("status");
                    listener.onResponse(status, null);
                } catch (JSONException e) {
                    e.printStackTrace();

                    listener.onResponse(false, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * Reports true when data.contract is an object. getJSONObject throws otherwise, so a missing
     * contract reports null and never false.
     */
    public static void uploadContract( JSONObject params, final SuccessResponseListener listener ) {
        DrasaVelApiService.getInstance().postRequest("units/contract", params, new DrasaVelServiceResponseListener() {

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONObject contract = response.getJSONObject("data").getJSONObject("contract");
                    listener.onResponse(contract != null, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * POSTs params to upload_file as a JSON body; true means only that a data object came back.
     */
    public static void uploadLicense( JSONObject params, final SuccessResponseListener listener ) {
        DrasaVelApiService.getInstance().postRequest("upload_file", params, new DrasaVelServiceResponseListener() {

            @Override
            public void onResponse(JSONObject response, Boolean authorized) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    listener.onResponse(data != null, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponse(null, null);
                }
            }

            @Override
            public void onError(ANError error, ArrayList<String> errors) {
                listener.onResponse(null, error);
            }

        });
    }

    /**
     * With a null message the body is an empty object; otherwise it is
     * {"incident":{"message":...}}. Example: "leak" gives {"incident":{"message":"leak"}}.
     */
    public static void reportIssue(Unit unit, HashMap files, String message, final SuccessResponseListener listener ) {
        JSONObject data = new JSONObject();
        if( message != null ) {
            try {
                JSONObject object = new JSONObject();
                object.put("message", message);
                data.put("incident", object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String url = String.format("units/%s/incident", unit.id);
        // Any non-null files map, even an empty one, takes the upload route, which sends data
        // alongside the files; only null files fall back to a plain POST of data. Both branches
        // parse the reply the same way: true when data is an object, null otherwise.
        if( files != null ){
            DrasaVelApiService.getInstance().uploadFileRequest(url, files, data, new DrasaVelServiceResponseListener() {

                @Override
                public void onResponse(JSONObject response, Boolean authorized) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        listener.onResponse(jsonObject != null, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onResponse(null, null);
                    }
                }

                @Override
                public void onError(ANError error, ArrayList<String> errors) {
                    listener.onResponse(null, error);
                }

            });
        } else {
            DrasaVelApiService.getInstance().postRequest(url, data, new DrasaVelServiceResponseListener() {

                @Override
                public void onResponse(JSONObject response, Boolean authorized) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        listener.onResponse( jsonObject != null, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onResponse(null, null);
                    }
                }

                @Override
                public void onError(ANError error, ArrayList<String> errors) {
                    listener.onResponse(null, error);
                }

            });
        }
    }
}
