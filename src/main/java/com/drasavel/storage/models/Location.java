/*
 * Holds one site's settings, address and branding. They are built from server JSON by
 * createLocation, or rebuilt from a Parcel when passed between Android components. createLocation
 * reads every key except gates with the throwing getters of org.json, so a missing key raises
 * JSONException; inside createLocations that aborts the whole list. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order and with the same types, or every
 * later field is misread.
 */
package com.drasavel.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Parcelable {
    public int id;
    public int customerId;
    public String apiKey;
    public String terms;
    public String website;
    public String address;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public String email;
    public String photo;
    public String country;
    public String startColor;
    public String endColor;
    public String logo;
    public boolean redLock;
    public boolean fencePresent;
    public String contract;
    public String siteName;
    public boolean allowRentals;
    public boolean hasEsign;
    public boolean allowMoveOut;
    public boolean allowEditProfile;
    /**
     * Null when the JSON has no gates key or gates is null.
     */
    public List<Keypad> keypads;
    public String insurancePolicy;
    public boolean haveInsurance;
    public boolean requireInsurance;
    public boolean allowMilitaryDiscount;
    public boolean allowPartialPayments;
    public boolean showAutoPay;
    public boolean forceAutoPay;
    public boolean showReportIssue;

    /**
     * Used by createLocation; fields start at Java defaults of 0, false and null until set.
     */
    public Location() {
    }

    public static Location createLocation(JSONObject json) throws JSONException {
        Location location = new Location();
        // getInt and getString throw JSONException when the key is absent, so every key read here
        // is required.
        location.id = json.getInt("id");
        location.customerId = json.getInt("customer_id");
        location.apiKey = json.getString("api_key");
        location.terms = json.getString("terms");
        location.website = json.getString("website");
        location.address = json.getString("address");
        location.address2 = json.getString("address2");
        location.city = json.getString("city");
        location.state = json.getString("state");
        location.zip = json.getString("zip");
        location.phone = json.getString("phone");
        location.email = json.getString("email");
        location.photo = json.getString("photo");
        location.country = json.getString("country");
        location.redLock = json.getBoolean("red_lock");
        location.fencePresent = json.getBoolean("fence_present");
        location.contract = json.getString("contract");
        location.siteName = json.getString("site_name");
        location.startColor = json.getString("start_color");
        location.endColor = json.getString("end_color");
        // Read from the app_logo key, as several fields below are read from keys with different
        // names.
        location.logo = json.getString("app_logo");
        location.allowRentals = json.getBoolean("allow_rentals");
        location.hasEsign = json.getBoolean("has_esign");
        location.allowMoveOut = json.getBoolean("allow_move_out");
        location.allowEditProfile = json.getBoolean("allow_profile_edits");
        location.haveInsurance = json.getBoolean("have_insurance");
        location.requireInsurance = json.getBoolean("require_insurance");
        location.allowMilitaryDiscount = json.getBoolean("military_service");
        location.allowPartialPayments = json.getBoolean("allow_partial_payments");
        location.showAutoPay = json.getBoolean("show_autopay");
        location.forceAutoPay = json.getBoolean("force_autopay");
        location.showReportIssue = json.getBoolean("show_report_issue");
        // Both an absent key and an explicit JSON null skip the keypads, leaving the list null.
        if (json.has("gates") && !json.isNull("gates")) {
            location.keypads = Keypad.createKeypads(json.getJSONArray("gates"));
        }
        return location;
    }

    /**
     * Keeps the array's order; an empty array gives an empty list, and the first element that
     * fails to parse throws so no list is returned.
     */
    public static ArrayList<Location> createLocations(JSONArray jsonArray) throws JSONException {
        ArrayList<Location> locations = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            locations.add(createLocation(jsonArray.getJSONObject(i)));
        }

        return locations;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both methods.
     */
    protected Location(Parcel in) {
        id = in.readInt();
        customerId = in.readInt();
        apiKey = in.readString();
        terms = in.readString();
        website = in.readString();
        address = in.readString();
        address2 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        phone = in.readString();
        email = in.readString();
        photo = in.readString();
        country = in.readString();
        startColor = in.readString();
        endColor = in.readString();
        logo = in.readString();
        // Booleans travel as single bytes, and any non-zero byte reads as true.
        redLock = in.readByte() != 0;
        fencePresent = in.readByte() != 0;
        contract = in.readString();
        siteName = in.readString();
        allowRentals = in.readByte() != 0;
        hasEsign = in.readByte() != 0;
        allowMoveOut = in.readByte() != 0;
        allowEditProfile = in.readByte() != 0;
        // Uses Keypad.CREATOR to rebuild each keypad; a null list written by writeTypedList comes
        // back as null.
        keypads = in.createTypedArrayList(Keypad.CREATOR);
        insurancePolicy = in.readString();
        haveInsurance = in.readByte() != 0;
        requireInsurance = in.readByte() != 0;
        allowMilitaryDiscount = in.readByte() != 0;
        allowPartialPayments = in.readByte() != 0;
        showAutoPay = in.readByte() != 0;
        forceAutoPay = in.readByte() != 0;
        showReportIssue = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(customerId);
        dest.writeString(apiKey);
        dest.writeString(terms);
        dest.writeString(website);
        dest.writeString(address);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(photo);
        dest.writeString(country);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeString(logo);
        // Writes 1 for true and 0 for false, matching the readByte() != 0 checks in the
        // constructor.
        dest.writeByte((byte) (redLock ? 1 : 0));
        dest.writeByte((byte) (fencePresent ? 1 : 0));
        dest.writeString(contract);
        dest.writeString(siteName);
        dest.writeByte((byte) (allowRentals ? 1 : 0));
        dest.writeByte((byte) (hasEsign ? 1 : 0));
        dest.writeByte((byte) (allowMoveOut ? 1 : 0));
        dest.writeByte((byte) (allowEditProfile ? 1 : 0));
        // Kept between the same neighbours as in the constructor so the typed list lines up on
        // reading.
        dest.writeTypedList(keypads);
        dest.writeString(insurancePolicy);
        dest.writeByte((byte) (haveInsurance ? 1 : 0));
        dest.writeByte((byte) (requireInsurance ? 1 : 0));
        dest.writeByte((byte) (allowMilitaryDiscount ? 1 : 0));
        dest.writeByte((byte) (allowPartialPayments ? 1 : 0));
        dest.writeByte((byte) (showAutoPay ? 1 : 0));
        dest.writeByte((byte) (forceAutoPay ? 1 : 0));
        dest.writeByte((byte) (showReportIssue ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild a Location from a Parcel, for example when it
     * is read back from a Bundle.
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            // Gives a typed array of the requested size for Parcel to fill.
            return new Location[size];
        }
    };
}
