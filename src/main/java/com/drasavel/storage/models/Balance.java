/*
 * An account's balances and dates, parsed by createInstance. rent_balance, total_balance,
 * move_in_date and paid_through_date are required, and a missing one throws JSONException.
 * advancePayment is boxed so it can hold three states: true, false, or null when the server sends
 * none.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * moveInDate and paidThroughDate are kept as the server sends them
 * (HomeRecyclerViewAdapter.IN_FORMAT).
 */
public class Balance {
    public double rentBalance;
    public double totalBalance;
    /** null when the server sends none. */
    public Boolean advancePayment;
    public String moveInDate;
    public String paidThroughDate;

    public static Balance createInstance(JSONObject json) throws JSONException {
        Balance balance = new Balance();
        balance.rentBalance = json.getDouble("rent_balance");
        balance.totalBalance = json.getDouble("total_balance");
        balance.advancePayment = json.isNull("advance_payment") ? null : json.getBoolean("advance_payment");
        balance.moveInDate = json.getString("move_in_date");
        balance.paidThroughDate = json.getString("paid_through_date");
        return balance;
    }
}
