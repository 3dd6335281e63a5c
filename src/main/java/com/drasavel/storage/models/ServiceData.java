/*
 * The selected unit's account details, parsed by createServiceData. UpdateUserFragment shows
 * firstName, email, street, city and state from it. Every key is required.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceData {
    public String unitId;
    public boolean autoBilling;
    public String street;
    public String city;
    public String state;
    public String firstName;
    public String email;

    public static ServiceData createServiceData(JSONObject json) throws JSONException {
        ServiceData serviceData = new ServiceData();
        // unit_id is kept as a string here, while Keypad reads its own unit_id as an int.
        // getString turns a number into its text, so 42 becomes "42".
        serviceData.unitId = json.getString("unit_id");
        serviceData.autoBilling = json.getBoolean("auto_billing");
        serviceData.street = json.getString("street");
        serviceData.city = json.getString("city");
        serviceData.state = json.getString("state");
        serviceData.firstName = json.getString("first_name");
        serviceData.email = json.getString("email");
        return serviceData;
    }
}
