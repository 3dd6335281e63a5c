/*
 * One item of the move-in charges, with its description and amount. createCosts turns a JSON array
 * into a list in array order and throws JSONException at the first bad element.
 */
package com.drasavel.storage.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveInCost {
    public String description;
    public double amount;

    public static MoveInCost createCost(JSONObject json) throws JSONException {
        MoveInCost cost = new MoveInCost();
        cost.description = json.getString("description");
        cost.amount = json.getDouble("amount");
        return cost;
    }

    public static ArrayList<MoveInCost> createCosts(JSONArray jsonArray) throws JSONException {
        ArrayList<MoveInCost> costs = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            costs.add(createCost(jsonArray.getJSONObject(i)));
        }
        return costs;
    }
}
