/*
 * Stand-in for the app's API server, written for this project. It serves every call of
 * services/ApiService under /api/v1/ (and the managers' login) from its own in-memory data, loaded
 * fresh from stubserver/data.json each time a server is constructed, and does the work itself:
 * sign-ins and tokens, card checks and payments, gates, alarms, move-outs, rentals, reports.
 * Run it alone with `ApiServer [port]` (127.0.0.1, default port 8080); tests use
 * new ApiServer(0).start() and getListeningPort().
 */
package com.drasavel.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer extends NanoHTTPD {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String PREFIX = "/api/v1/";
    /** HomeRecyclerViewAdapter.IN_FORMAT. */
    private static final DateTimeFormatter IN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /** DateDisplayUtils.MONTH_YEAR_DAY_DISPLAY_PATTERN. */
    private static final DateTimeFormatter MOVE_OUT_DATE =
            DateTimeFormatter.ofPattern("MM/dd/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final String[] LOGS =
            {"payments", "incidents", "contracts", "uploads", "password_resets", "gate_openings"};

    private final JsonObject db;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Random random = new Random();

    public ApiServer(int port) {
        super("127.0.0.1", port);
        try (Reader in = new InputStreamReader(resource("data.json"), UTF_8)) {
            db = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String log : LOGS) db.add(log, new JsonArray());
        for (JsonObject t : each("tenants")) sessions.put(str(t, "authentication_token"), t);
    }

    /**
     * The live state: the data plus what requests recorded (payments, incidents, contracts,
     * uploads, password_resets, gate_openings). Tests may read or change it, e.g. min_app_version.
     */
    public JsonObject state() {
        return db;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("API stand-in at http://127.0.0.1:" + server.getListeningPort() + PREFIX);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            if (session.getUri().equals("/logo.png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try (InputStream in = resource("logo.png")) {
                    for (int b; (b = in.read()) != -1; ) png.write(b);
                }
                return newFixedLengthResponse(Response.Status.OK, "image/png",
                        new ByteArrayInputStream(png.toByteArray()), png.size());
            }
            if (!session.getUri().startsWith(PREFIX)) throw new Fail(404, "Not found");
            Call c = new Call(session);
            if (c.is("POST", "managers/login")) return managerLogin(c);
            JsonObject reply = route(c);
            reply.addProperty("force_update", forceUpdate(c));
            return json(200, reply);
        } catch (Fail f) {
            JsonObject reply = new JsonObject();
            reply.add("errors", GSON.toJsonTree(f.messages));
            return json(f.status, reply);
        } catch (IOException | ResponseException | RuntimeException e) {
            e.printStackTrace();
            return json(400, errors("Bad request: " + e));
        }
    }

    private JsonObject route(Call c) {
        if (c.is("GET", "customers/([^/]+)")) return data(need(find("customers", "id", c.arg(0)), "Customer"));
        if (c.is("GET", "customers/([^/]+)/states")) return data("states", states(c.arg(0)));
        if (c.is("GET", "locations")) return data(locations(c));
        if (c.is("GET", "locations/([^/]+)")) return data(locationJson(need(find("locations", "id", c.arg(0)), "Location")));
        if (c.is("POST", "login")) return login(c);
        if (c.is("POST", "register")) return register(c);
        if (c.is("POST", "verify")) return userReply(need(tenant(str(obj(c.body, "user"), "email")), "Account"), "");
        if (c.is("POST", "password")) return resetPassword(c);
        if (c.is("GET", "user")) return userReply(c.user(), c.token());
        if (c.is("PUT", "user")) return updateUser(c);
        if (c.is("POST", "unit_login")) return unitLogin(c);
        if (c.is("POST", "units/select")) return selectUnit(c);
        if (c.is("GET", "units")) return units(c);
        if (c.is("GET", "units/move_in_cost")) return moveInCost(c);
        if (c.is("POST", "units/rent")) return rent(c);
        if (c.is("POST", "units/contract")) return data("contract", record("contracts", c.userId(), "params", c.body));
        if (c.is("POST", "upload_file")) return data(record("uploads", c.userId(), "params", c.body));
        if (c.is("GET", "units/([^/]+)/payment")) return data("balance", pick(c.unit(c.arg(0)),
                "rent_balance", "total_balance", "advance_payment", "move_in_date", "paid_through_date"));
        if (c.is("POST", "units/([^/]+)/payment")) return pay(c, c.unit(c.arg(0)));
        if (c.is("DELETE", "units/([^/]+)/occupation")) return moveOut(c, c.unit(c.arg(0)));
        if (c.is("DELETE", "units/([^/]+)/profile_link")) return unlink(c.user(), c.unit(c.arg(0)));
        if (c.is("POST", "units/([^/]+)/incident")) return incident(c, c.unit(c.arg(0)));
        if (c.is("GET", "keypads")) return keypads(c);
        if (c.is("PUT", "keypads/([^/]+)")) return openKeypad(c, need(find("keypads", "id", c.arg(0)), "Keypad"));
        if (c.is("GET", "locations/([^/]+)/alarms")) return data(alarmJson(alarm(c, "unit_id", c.query("unit_id"))));
        if (c.is("POST", "locations/([^/]+)/alarms/([^/]+)/send_command")) return alarmCommand(c, alarm(c, "id", c.arg(1)));
        if (c.is("GET", "unit_types")) return data("unit_types", atLocation("unit_types", c.location(), "id", "name", "price"));
        if (c.is("GET", "insurances")) return data("insurances", atLocation("insurances", c.location(), "id", "name", "premium"));
        if (c.is("POST", "billing/auto_billing")) return autoBilling(c);
        throw new Fail(404, "No such call: " + c.method + " " + PREFIX + c.path);
    }

    // --- customers and locations ---

    private JsonArray states(String customerId) {
        need(find("customers", "id", customerId), "Customer");
        TreeSet<String> states = new TreeSet<>();
        for (JsonObject l : where("locations", "customer_id", customerId)) states.add(str(l, "state"));
        return GSON.toJsonTree(states).getAsJsonArray();
    }

    private JsonArray locations(Call c) {
        String customer = c.query("filter[c][customer_id]"), state = c.query("filter[state]"), zip = c.query("filter[zip]");
        JsonArray out = new JsonArray();
        for (JsonObject l : each("locations")) {
            if ((customer == null || customer.equals(str(l, "customer_id")))
                    && (state == null || state.equalsIgnoreCase(str(l, "state")))
                    && (zip == null || str(l, "zip").startsWith(zip))) {
                out.add(locationJson(l));
            }
        }
        return out;
    }

    /** The location with its gates: the keypads not tied to a unit. */
    private JsonObject locationJson(JsonObject l) {
        JsonObject out = l.deepCopy();
        JsonArray gates = new JsonArray();
        for (JsonObject k : where("keypads", "location_id", str(l, "id"))) {
            if (num(k, "unit_id") == 0) gates.add(keypadJson(k));
        }
        out.add("gates", gates);
        return out;
    }

    private JsonArray atLocation(String table, JsonObject location, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonObject o : where(table, "location_id", str(location, "id"))) out.add(pick(o, keys));
        return out;
    }

    // --- accounts ---

    private JsonObject login(Call c) {
        JsonObject in = obj(c.body, "user");
        JsonObject t = tenant(str(in, "email"));
        if (t == null || !str(t, "password").equals(str(in, "password"))) throw new Fail(401, "Invalid email or password");
        return userReply(t, signIn(t));
    }

    private JsonObject register(Call c) {
        JsonObject in = obj(c.body, "user");
        String email = str(in, "email"), password = str(in, "password");
        List<String> errors = new ArrayList<>();
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email is invalid");
        else if (tenant(email) != null) errors.add("Email has already been taken");
        if (password == null || password.length() < 6) errors.add("Password is too short (minimum is 6 characters)");
        JsonObject unit = null;
        if (c.body.has("unit")) {
            JsonObject u = obj(c.body, "unit");
            unit = unitByCode(str(u, u.has("name") ? "name" : "unit"), str(u, "access_code"), str(u, "location_id"));
            if (unit == null || !unit.get("tenant_id").isJsonNull()) errors.add("Unit name or access code is invalid");
        }
        if (!errors.isEmpty()) throw new Fail(422, errors.toArray(new String[0]));

        JsonObject t = new JsonObject();
        t.addProperty("id", nextId("tenants"));
        t.addProperty("email", email.trim().toLowerCase());
        t.addProperty("password", password);
        t.addProperty("first_name", in.has("first_name") ? str(in, "first_name") : email.substring(0, email.indexOf('@')));
        for (String key : new String[]{"last_name", "street", "city", "state"}) {
            t.addProperty(key, str(in, key) == null ? "" : str(in, key));
        }
        t.addProperty("active", true);
        t.addProperty("radius", 50.0);
        t.addProperty("require_geolocation", true);
        t.add("selected_unit", JsonNull.INSTANCE);
        db.getAsJsonArray("tenants").add(t);
        if (unit != null) link(t, unit);
        return userReply(t, signIn(t));
    }

    private JsonObject resetPassword(Call c) {
        String email = str(obj(c.body, "user"), "email");
        JsonObject reply = new JsonObject();
        boolean known = tenant(email) != null || manager(email) != null;
        reply.addProperty("success", known);
        if (known) record("password_resets", null, "email", new JsonPrimitive(email.trim().toLowerCase()))
                .add("location_id", c.body.get("location_id"));
        else reply.addProperty("message", "No account uses that e-mail");
        return reply;
    }

    private JsonObject updateUser(Call c) {
        JsonObject t = c.user(), in = obj(c.body, "user");
        JsonObject other = tenant(str(in, "email"));
        if (other != null && other != t) throw new Fail(422, "Email has already been taken");
        for (String key : new String[]{"email", "password", "first_name", "last_name", "street", "city", "state"}) {
            if (str(in, key) != null) t.addProperty(key, key.equals("email") ? str(in, key).trim().toLowerCase() : str(in, key));
        }
        return userReply(t, c.token());
    }

    private JsonObject unitLogin(Call c) {
        JsonObject in = obj(c.body, "unit");
        JsonObject location = find("locations", "api_key", c.cookie("api_key"));
        JsonObject u = unitByCode(str(in, "name"), str(in, "access_code"), location == null ? null : str(location, "id"));
        if (u == null) throw new Fail(401, "Unit name or access code is invalid");
        JsonObject t = need(find("tenants", "id", str(u, "tenant_id")), "Account for this unit");
        t.addProperty("selected_unit", str(u, "id"));
        return userReply(t, signIn(t));
    }

    private String signIn(JsonObject tenant) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, tenant);
        return token;
    }

    private JsonObject userReply(JsonObject t, String token) {
        JsonObject user = pick(t, "id", "active", "radius", "require_geolocation");
        user.addProperty("authentication_token", token);
        JsonObject unit = find("units", "id", str(t, "selected_unit"));
        user.add("service_data", unit == null ? JsonNull.INSTANCE : serviceData(t, unit));
        return data("user", user);
    }

    private static JsonObject serviceData(JsonObject t, JsonObject unit) {
        JsonObject out = pick(t, "street", "city", "state", "first_name", "email");
        out.add("unit_id", unit.get("unit_id"));
        out.add("auto_billing", unit.get("auto_billing"));
        return out;
    }

    // --- units ---

    private JsonObject units(Call c) {
        JsonArray out = new JsonArray();
        if (c.query("type_id") != null) {
            String location = str(c.location(), "id");
            for (JsonObject u : where("units", "type_id", c.query("type_id"))) {
                if (location.equals(str(u, "location_id")) && bool(u, "available")) out.add(unitJson(u));
            }
        } else {
            for (JsonObject u : where("units", "tenant_id", str(c.user(), "id"))) out.add(unitJson(u));
        }
        return data("units", out);
    }

    private static JsonObject unitJson(JsonObject u) {
        JsonObject out = pick(u, "id", "unit_id", "unit_name", "locked", "primary");
        out.addProperty("access_code", str(u, "access_code") == null ? "" : str(u, "access_code"));
        return out;
    }

    /** units/select: the unit name and access code link the unit to the user and make it current. */
    private JsonObject selectUnit(Call c) {
        JsonObject t = c.user(), in = obj(c.body, "user");
        JsonObject u = unitByCode(str(in, "unit"), str(in, "access_code"), str(in, "location_id"));
        if (u == null || bool(u, "available")) throw new Fail(422, "Unit name or access code is invalid");
        String owner = str(u, "tenant_id");
        if (owner != null && !owner.equals(str(t, "id"))) throw new Fail(422, "This unit is linked to another account");
        if (owner == null) link(t, u);
        t.addProperty("selected_unit", str(u, "id"));
        return data("service_data", serviceData(t, u));
    }

    private void link(JsonObject tenant, JsonObject unit) {
        unit.addProperty("primary", where("units", "tenant_id", str(tenant, "id")).isEmpty());
        unit.add("tenant_id", tenant.get("id"));
    }

    private JsonObject unlink(JsonObject t, JsonObject u) {
        u.add("tenant_id", JsonNull.INSTANCE);
        if (str(u, "id").equals(str(t, "selected_unit"))) t.add("selected_unit", JsonNull.INSTANCE);
        List<JsonObject> left = where("units", "tenant_id", str(t, "id"));
        if (bool(u, "primary") && !left.isEmpty()) left.get(0).addProperty("primary", true);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return data(out);
    }

    private JsonObject unitByCode(String name, String accessCode, String locationId) {
        for (JsonObject u : each("units")) {
            if (name != null && name.trim().equalsIgnoreCase(str(u, "unit_name")) && accessCode != null
                    && accessCode.trim().equals(str(u, "access_code"))
                    && (locationId == null || locationId.isEmpty() || locationId.equals(str(u, "location_id")))) {
                return u;
            }
        }
        return null;
    }

    private JsonObject pay(Call c, JsonObject u) {
        double amount = c.body.has("payment_amount") ? num(c.body, "payment_amount") : Double.NaN;
        double due = num(u, "total_balance");
        String problem = cardProblem(c.body);
        if (problem == null && !(amount > 0)) problem = "The payment amount is invalid";
        if (problem == null && amount > due + 0.005) problem = String.format("The payment is more than the $%.2f due", due);
        JsonObject payment = new JsonObject();
        payment.addProperty("status", problem == null);
        if (problem == null) {
            u.addProperty("rent_balance", cents(Math.max(0, num(u, "rent_balance") - amount)));
            u.addProperty("total_balance", cents(due - amount));
            if (num(u, "total_balance") <= 0) u.addProperty("locked", false);
            record("payments", c.userId(), "unit_id", u.get("id")).addProperty("amount", amount);
            problem = String.format("Payment of $%.2f received. Thank you!", amount);
        }
        payment.addProperty("message", problem);
        return data("payment", payment);
    }

    /**
     * Null when the body's card (cc_number, expiration_date "YYYY-MM" or "YYYY-M", cvv) can be charged.
     * A card on file comes without its cvv; one that is sent must be 3 or 4 digits.
     */
    private String cardProblem(JsonObject body) {
        String number = String.valueOf(str(body, "cc_number")).replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) return "The card number is invalid";
        Matcher exp = Pattern.compile("(\\d{4})-(\\d{1,2})").matcher(String.valueOf(str(body, "expiration_date")));
        int month = exp.matches() ? Integer.parseInt(exp.group(2)) : 0;
        if (month < 1 || month > 12) return "The expiration date is invalid";
        if (YearMonth.of(Integer.parseInt(exp.group(1)), month).isBefore(YearMonth.now())) return "The card has expired";
        if (str(body, "cvv") != null && !str(body, "cvv").matches("\\d{3,4}")) return "The security code is invalid";
        if (db.getAsJsonArray("declined_cards").contains(new JsonPrimitive(number))) return "The card was declined";
        return null;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private JsonObject autoBilling(Call c) {
        JsonObject t = c.user();
        String unitId = str(c.body, "unit_id");
        JsonObject u = null;
        for (JsonObject o : where("units", "tenant_id", str(t, "id"))) {
            if (str(o, "unit_id").equals(unitId) || str(o, "id").equals(unitId)) u = o;
        }
        need(u, "Unit");
        String problem = cardProblem(c.body);
        if (problem == null) {
            u.addProperty("auto_billing", bool(c.body, "auto_billing"));
            String number = str(c.body, "cc_number").replaceAll("[\\s-]", "");
            u.addProperty("card_last_four", number.substring(number.length() - 4));
            u.addProperty("card_type", str(c.body, "cc_type"));
        }
        JsonObject status = new JsonObject();
        status.addProperty("status", problem == null && bool(u, "auto_billing"));
        status.addProperty("message", problem);
        return data("auto_billing", status);
    }

    private JsonObject moveOut(Call c, JsonObject u) {
        LocalDate date;
        try {
            date = LocalDate.parse(String.valueOf(str(c.body, "date")), MOVE_OUT_DATE);
        } catch (DateTimeParseException e) {
            date = null;
        }
        String result = "success";
        boolean allowed = bool(find("locations", "id", str(u, "location_id")), "allow_move_out");
        if (!allowed) result = "This location does not take move-out notices in the app";
        else if (date == null) result = "The move-out date is invalid";
        else if (date.isBefore(LocalDate.now())) result = "The move-out date is in the past";
        else u.addProperty("move_out_date", str(c.body, "date"));
        return data("result", new JsonPrimitive(result));
    }

    private JsonObject incident(Call c, JsonObject u) {
        String message = str(obj(c.body, "incident"), "message");
        for (Map.Entry<String, String> part : c.parts.entrySet()) {
            if (message == null) message = messageIn(part.getKey(), part.getValue());
        }
        if ((message == null || message.trim().isEmpty()) && c.files.size() == 0) {
            throw new Fail(422, "Describe the issue or attach a photo");
        }
        JsonObject report = record("incidents", c.userId(), "unit_id", u.get("id"));
        report.addProperty("message", message);
        report.add("files", c.files);
        return data(report);
    }

    /** The incident message in a multipart field: a message field, or JSON holding incident.message. */
    private static String messageIn(String name, String value) {
        if (name.endsWith("message") || name.endsWith("message]")) return value;
        try {
            JsonObject o = JsonParser.parseString(value).getAsJsonObject();
            return str(o.has("incident") ? obj(o, "incident") : o, "message");
        } catch (RuntimeException e) {
            return null;
        }
    }

    // --- rentals ---

    private JsonObject moveInCost(Call c) {
        JsonObject location = c.location(), u = availableUnit(location, c.query("unit_id"));
        if (u == null) throw new Fail(404, "This unit is not available");
        JsonObject type = find("unit_types", "id", str(u, "type_id"));
        JsonArray costs = new JsonArray();
        JsonObject rent = new JsonObject();
        rent.addProperty("description", "First month's rent (" + str(type, "name") + ")");
        rent.add("amount", type.get("price"));
        costs.add(rent);
        for (JsonObject fee : where("move_in_fees", "location_id", str(location, "id"))) {
            costs.add(pick(fee, "description", "amount"));
        }
        return data("move_in_cost", costs);
    }

    private JsonObject rent(Call c) {
        JsonObject t = c.user(), location = c.location(), u = availableUnit(location, str(c.body, "unit_id"));
        String problem = null;
        if (!bool(location, "allow_rentals")) problem = "This location does not take rentals in the app";
        else if (u == null) problem = "This unit is no longer available";
        else if (bool(location, "require_insurance") && !c.body.has("insurance_id")) problem = "Insurance is required here";
        JsonObject reply = new JsonObject();
        reply.addProperty("success", problem == null);
        if (problem == null) {
            String code = String.valueOf(1000 + random.nextInt(9000));
            ZonedDateTime now = ZonedDateTime.now();
            link(t, u);
            u.addProperty("available", false);
            u.addProperty("access_code", code);
            u.addProperty("move_in_date", IN_FORMAT.format(now));
            u.addProperty("paid_through_date", IN_FORMAT.format(now.plusMonths(1).minusDays(1)));
            u.add("insurance_id", c.body.get("insurance_id"));
            problem = "Unit " + str(u, "unit_name") + " is yours. Your gate access code is " + code + ".";
        }
        reply.addProperty("message", problem);
        return reply;
    }

    private JsonObject availableUnit(JsonObject location, String id) {
        for (JsonObject u : where("units", "location_id", str(location, "id"))) {
            if (bool(u, "available") && (str(u, "id").equals(id) || str(u, "unit_id").equals(id))) return u;
        }
        return null;
    }

    // --- gates and alarms ---

    private JsonObject keypads(Call c) {
        JsonObject t = c.user();
        JsonArray out = new JsonArray();
        for (JsonObject k : where("keypads", "location_id", str(c.location(), "id"))) {
            JsonObject unit = find("units", "id", str(k, "unit_id"));
            if (num(k, "unit_id") == 0 || (unit != null && str(t, "id").equals(str(unit, "tenant_id")))) out.add(keypadJson(k));
        }
        return data("keypads", out);
    }

    /** A keypad tied to a unit carries that unit's access code; gates carry none. */
    private JsonObject keypadJson(JsonObject k) {
        JsonObject out = pick(k, "id", "name", "unit_id", "latitude", "longitude");
        JsonObject unit = find("units", "id", str(k, "unit_id"));
        out.add("access_code", unit == null ? JsonNull.INSTANCE : unit.get("access_code"));
        return out;
    }

    private JsonObject openKeypad(Call c, JsonObject k) {
        JsonObject t = c.user(), u = find("units", "id", str(c.body, "unit_id"));
        String error = null;
        if (u == null || !str(t, "id").equals(str(u, "tenant_id"))) error = "This unit is not on your account";
        else if (!str(u, "location_id").equals(str(k, "location_id"))) error = "This keypad is at another location";
        else if (num(k, "unit_id") != 0 && !str(k, "unit_id").equals(str(u, "id"))) error = "This keypad opens another unit";
        else if (bool(u, "locked")) error = num(u, "total_balance") > 0
                ? String.format("Unit %s is locked: $%.2f is past due", str(u, "unit_name"), num(u, "total_balance"))
                : String.format("Unit %s is locked. Please contact the office", str(u, "unit_name"));
        else record("gate_openings", c.userId(), "keypad_id", k.get("id")).add("unit_id", u.get("id"));
        JsonObject out = new JsonObject();
        out.addProperty("gate_opened", error == null);
        out.addProperty("error", error);
        return data(out);
    }

    /** The alarm at the path's location matching key = value, on one of the user's units. */
    private JsonObject alarm(Call c, String key, String value) {
        c.user();
        for (JsonObject a : where("alarms", key, value)) {
            if (str(a, "location_id").equals(c.arg(0))) {
                c.unit(str(a, "unit_id"));
                return a;
            }
        }
        throw new Fail(404, "Alarm not found");
    }

    private static JsonObject alarmJson(JsonObject a) {
        return pick(a, "id", "armed", "last_status");
    }

    private JsonObject alarmCommand(Call c, JsonObject a) {
        String command = String.valueOf(str(c.body, "command")).toLowerCase();
        boolean known = command.equals("arm") || command.equals("disarm");
        if (known) {
            a.addProperty("armed", command.equals("arm"));
            a.addProperty("last_status", command.equals("arm") ? "armed" : "disarmed");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", known);
        if (!known) reply.addProperty("message", "Unknown command");
        return reply;
    }

    // --- managers ---

    private Response managerLogin(Call c) {
        JsonObject m = manager(str(c.body, "email"));
        if (!String.valueOf(str(db, "manager_api_key")).equals(c.header("api-key"))
                || m == null || !str(m, "password").equals(str(c.body, "password"))) {
            return json(401, errors("Invalid email or password"));
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        m.addProperty("session", session);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("manager", pick(m, "id", "email", "name"));
        Response response = json(200, reply);
        response.addHeader("Set-Cookie", "_manager_session=" + session + "; Path=/; HttpOnly");
        return response;
    }

    private JsonObject manager(String email) {
        return email == null ? null : find("managers", "email", email.trim().toLowerCase());
    }

    // --- helpers ---

    private boolean forceUpdate(Call c) {
        String version = c.cookie("version");
        if (version == null) return false;
        String[] have = version.split("\\."), min = str(db, "min_app_version").split("\\.");
        for (int i = 0; i < Math.max(have.length, min.length); i++) {
            int a = versionPart(have, i), b = versionPart(min, i);
            if (a != b) return a < b;
        }
        return false;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private JsonObject tenant(String email) {
        return email == null ? null : find("tenants", "email", email.trim().toLowerCase());
    }

    /** Adds a record with the next id, the user (when known) and one field to the log table. */
    private JsonObject record(String table, JsonElement userId, String key, JsonElement value) {
        JsonObject r = new JsonObject();
        r.addProperty("id", db.getAsJsonArray(table).size() + 1);
        r.add("user_id", userId == null ? JsonNull.INSTANCE : userId);
        r.add(key, value);
        db.getAsJsonArray(table).add(r);
        return r;
    }

    private int nextId(String table) {
        int max = 0;
        for (JsonObject o : each(table)) max = Math.max(max, (int) num(o, "id"));
        return max + 1;
    }

    private List<JsonObject> each(String table) {
        return where(table, null, null);
    }

    /** The rows of a table whose key, as text, equals value (all rows when key is null). */
    private List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(table)) {
            if (key == null || (value != null && value.equals(str(e.getAsJsonObject(), key)))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject find(String table, String key, String value) {
        List<JsonObject> found = where(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> T need(T found, String what) {
        if (found == null) throw new Fail(404, what + " not found");
        return found;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.get(key) instanceof JsonObject ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) out.add(key, o.has(key) ? o.get(key) : JsonNull.INSTANCE);
        return out;
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static JsonObject data(String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(key, value);
        return data(data);
    }

    private static JsonObject errors(String message) {
        JsonObject reply = new JsonObject();
        reply.add("errors", GSON.toJsonTree(new String[]{message}));
        return reply;
    }

    /** Logo URLs in the data hold {port}; the reply carries this server's own port. */
    private Response json(int status, JsonObject body) {
        String text = GSON.toJson(body).replace("{port}", String.valueOf(getListeningPort()));
        Response.IStatus known = Response.Status.lookup(status);
        Response.IStatus code = known != null ? known : new Response.IStatus() {
            public String getDescription() {
                return status + " Unprocessable Entity";
            }

            public int getRequestStatus() {
                return status;
            }
        };
        return newFixedLengthResponse(code, "application/json; charset=utf-8", text);
    }

    private static InputStream resource(String name) {
        return ApiServer.class.getResourceAsStream("/stubserver/" + name);
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final String[] messages;

        Fail(int status, String... messages) {
            super(messages[0]);
            this.status = status;
            this.messages = messages;
        }
    }

    /**
     * One request: its path below /api/v1/ (without ".json"), query and multipart fields, JSON or
     * form body (read here for every method, as NanoHTTPD reads no DELETE body), uploaded files
     * (name and size) and the cookie's user and location.
     */
    private final class Call {
        final IHTTPSession session;
        final String method, path;
        final Map<String, String> parts = new HashMap<>();
        final JsonArray files = new JsonArray();
        JsonObject body = new JsonObject();
        private String[] args;

        Call(IHTTPSession session) throws IOException, ResponseException {
            this.session = session;
            method = session.getMethod().name();
            path = session.getUri().substring(PREFIX.length()).replaceFirst("\\.json$", "");
            Map<String, String> saved = new HashMap<>();
            if (String.valueOf(header("content-type")).startsWith("multipart/")) {
                session.parseBody(saved);
                for (Map.Entry<String, String> file : saved.entrySet()) {
                    List<String> names = session.getParameters().get(file.getKey());
                    JsonObject f = new JsonObject();
                    f.addProperty("name", names == null ? file.getKey() : names.get(0));
                    f.addProperty("size", new File(file.getValue()).length());
                    files.add(f);
                }
            } else {
                byte[] bytes = new byte[Integer.parseInt(header("content-length") == null ? "0" : header("content-length"))];
                new DataInputStream(session.getInputStream()).readFully(bytes);
                String text = new String(bytes, UTF_8).trim();
                if (text.startsWith("{")) {
                    body = JsonParser.parseString(text).getAsJsonObject();
                } else {
                    for (Map.Entry<String, List<String>> p : decodeParameters(text).entrySet()) {
                        body.addProperty(p.getKey(), p.getValue().get(0));
                    }
                }
            }
            for (Map.Entry<String, List<String>> p : session.getParameters().entrySet()) {
                if (!saved.containsKey(p.getKey()) && !p.getValue().isEmpty()) parts.put(p.getKey(), p.getValue().get(0));
            }
        }

        boolean is(String method, String pattern) {
            Matcher m = Pattern.compile(pattern).matcher(path);
            if (!this.method.equals(method) || !m.matches()) return false;
            args = new String[m.groupCount()];
            for (int i = 0; i < args.length; i++) args[i] = m.group(i + 1);
            return true;
        }

        String arg(int i) {
            return args[i];
        }

        String query(String name) {
            String value = parts.get(name);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        }

        String header(String name) {
            return session.getHeaders().get(name);
        }

        String cookie(String name) {
            return session.getCookies().read(name);
        }

        String token() {
            return cookie("authentication_token");
        }

        /** The signed-in user; 401 without a valid authentication_token. */
        JsonObject user() {
            JsonObject user = token() == null ? null : sessions.get(token());
            if (user == null) throw new Fail(401, "Please sign in");
            return user;
        }

        JsonElement userId() {
            JsonObject user = token() == null ? null : sessions.get(token());
            return user == null ? null : user.get("id");
        }

        /** The location of the cookie's api_key. */
        JsonObject location() {
            JsonObject location = find("locations", "api_key", cookie("api_key"));
            if (location == null) throw new Fail(401, "Unknown api_key");
            return location;
        }

        /** One of the user's units, by id. */
        JsonObject unit(String id) {
            JsonObject unit = find("units", "id", id);
            if (unit == null || !str(user(), "id").equals(str(unit, "tenant_id"))) throw new Fail(404, "Unit not found");
            return unit;
        }
    }
}
