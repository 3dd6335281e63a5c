/*
 * A gate keypad, either read from the server's JSON or passed between Android components as a
 * Parcelable. createKeypad and createKeypads build it from replies. writeToParcel and the Parcel
 * constructor carry the same six fields, and because a Parcel is read back by position, both must
 * list them in the same order.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Keypad implements Parcelable {
    public int id;
    public String name;
    /** 0 (also when the server sends null) when the keypad is tied to no unit. */
    public int unitId;
    /** null when the server sends none. */
    public String accessCode;
    public double latitude;
    public double longitude;

    public Keypad() {
    }

    public static Keypad createKeypad(JSONObject json) throws JSONException {
        Keypad keypad = new Keypad();
        keypad.id = json.getInt("id");
        keypad.name = json.getString("name");
        keypad.unitId = json.isNull("unit_id") ? 0 : json.getInt("unit_id");
        keypad.accessCode = json.isNull("access_code") ? null : json.getString("access_code");
        keypad.latitude = json.getDouble("latitude");
        keypad.longitude = json.getDouble("longitude");
        return keypad;
    }

    public static ArrayList<Keypad> createKeypads(JSONArray jsonArray) throws JSONException {
        ArrayList<Keypad> keypads = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            keypads.add(createKeypad(jsonArray.getJSONObject(i)));
        }
        return keypads;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field has to be added
     * at the same place in both methods, or every later value is read into the wrong field.
     */
    protected Keypad(Parcel in) {
        id = in.readInt();
        name = in.readString();
        unitId = in.readInt();
        accessCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(unitId);
        // writeString accepts null, so a keypad without an access code comes back with a null
        // accessCode.
        dest.writeString(accessCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks for this public static CREATOR field to rebuild a Keypad from a Parcel, for
     * example when one is passed as an Intent extra.
     */
    public static final Creator<Keypad> CREATOR = new Creator<Keypad>() {
        @Override
        public Keypad createFromParcel(Parcel in) {
            return new Keypad(in);
        }

        @Override
        public Keypad[] newArray(int size) {
            return new Keypad[size];
        }
    };
}
