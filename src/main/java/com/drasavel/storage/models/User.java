package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public int id;
    public String authToken;
    public boolean active;
    /** How near a gate (in metres) the user must be to open it. */
    public double radius;
    public boolean requireGeolocation;
    /** The selected unit's data; null until a unit is selected. */
    public ServiceData serviceData;

    public static User createUser(JSONObject json) throws JSONException {
        User user = new User();
        user.id = json.getInt("id");
        user.authToken = json.getString("authentication_token");
        user.active = json.getBoolean("active");
        user.radius = json.getDouble("radius");
        user.requireGeolocation = json.getBoolean("require_geolocation");
        if (!json.isNull("service_data")) {
            user.serviceData = ServiceData.createServiceData(json.getJSONObject("service_data"));
        }
        return user;
    }

    public boolean requireGeolocationForOpenGate() {
        return requireGeolocation;
    }
}
