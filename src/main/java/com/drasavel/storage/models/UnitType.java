/*
 * A unit type with its price, parsed by createUnitType. createUnitTypes builds a list in array
 * order. A missing id, name or price throws JSONException.
 */
package com.drasavel.storage.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitType {
    public int id;
    public String name;
    public double price;

    public static UnitType createUnitType(JSONObject json) throws JSONException {
        UnitType unitType = new UnitType();
        unitType.id = json.getInt("id");
        unitType.name = json.getString("name");
        unitType.price = json.getDouble("price");
        return unitType;
    }

    /**
     * An empty array yields an empty list.
     */
    public static ArrayList<UnitType> createUnitTypes(JSONArray jsonArray) throws JSONException {
        ArrayList<UnitType> unitTypes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            unitTypes.add(createUnitType(jsonArray.getJSONObject(i)));
        }
        return unitTypes;
    }
}
