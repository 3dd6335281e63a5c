/*
 * A customer's branding, a logo and two colours, read by createCustomer. Every key is required,
 * and a missing one throws JSONException before any object is returned.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Customer {
    public int id;
    public String logo;
    public String startColor;
    public String endColor;

    public static Customer createCustomer(JSONObject json) throws JSONException {
        Customer customer = new Customer();
        customer.id = json.getInt("id");
        customer.logo = json.getString("logo");
        customer.startColor = json.getString("start_color");
        customer.endColor = json.getString("end_color");
        return customer;
    }
}
