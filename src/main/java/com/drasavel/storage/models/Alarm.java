/*
 * Alarm state parsed by createAlarm. A missing id or armed key throws JSONException, while
 * last_status may be missing or JSON null.
 */
package com.drasavel.storage.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm {
    public int id;
    public boolean armed;
    /** null when the server sends none. */
    public String lastStatus;

    public static Alarm createAlarm(JSONObject json) throws JSONException {
        Alarm alarm = new Alarm();
        alarm.id = json.getInt("id");
        alarm.armed = json.getBoolean("armed");
        alarm.lastStatus = json.isNull("last_status") ? null : json.getString("last_status");
        return alarm;
    }
}
