/*
 * A unit on the account, with its access code, lock state and whether it is the primary one,
 * parsed from JSON. createUnits maps an array in order.
 */
package com.drasavel.storage.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit {
    public String id;
    public String unitId;
    public String unitName;
    public String accessCode;
    public boolean locked;
    public boolean primary;

    public static Unit createUnit(JSONObject json) throws JSONException {
        Unit unit = new Unit();
        // id and unit_id are separate keys and both are kept as strings. A numeric value becomes
        // its decimal text, so 7 becomes "7".
        unit.id = json.getString("id");
        unit.unitId = json.getString("unit_id");
        unit.unitName = json.getString("unit_name");
        unit.accessCode = json.getString("access_code");
        unit.locked = json.getBoolean("locked");
        unit.primary = json.getBoolean("primary");
        return unit;
    }

    /**
     * An empty array gives an empty list. A bad element throws JSONException and returns nothing.
     */
    public static ArrayList<Unit> createUnits(JSONArray jsonArray) throws JSONException {
        ArrayList<Unit> units = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            units.add(createUnit(jsonArray.getJSONObject(i)));
        }
        return units;
    }
}
