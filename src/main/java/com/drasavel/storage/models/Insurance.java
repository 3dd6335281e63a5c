/*
 * An insurance option with its premium. createInsurances builds the list from a JSON array through
 * createInsurance, keeping the array order.
 */
package com.drasavel.storage.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Insurance {
    public int id;
    public String name;
    public double premium;

    public static Insurance createInsurance(JSONObject json) throws JSONException {
        Insurance insurance = new Insurance();
        insurance.id = json.getInt("id");
        insurance.name = json.getString("name");
        insurance.premium = json.getDouble("premium");
        return insurance;
    }

    /**
     * An empty array gives an empty list. The first element that is not an object, or that lacks a
     * required key, throws JSONException and no list is returned.
     */
    public static ArrayList<Insurance> createInsurances(JSONArray jsonArray) throws JSONException {
        ArrayList<Insurance> insurances = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            insurances.add(createInsurance(jsonArray.getJSONObject(i)));
        }
        return insurances;
    }
}
