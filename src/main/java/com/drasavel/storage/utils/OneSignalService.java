package com.drasavel.storage.utils;

import com.onesignal.OneSignal;

/**
 * The push tags that let the server address a user or a location.
 */
public class OneSignalService {
    private static final String USER_TAG = "user_id";
    private static final String LOCATION_TAG = "location_id";

    public static void setUserTag(int userId) {
        OneSignal.sendTag(USER_TAG, String.valueOf(userId));
    }

    /** Removes the user tag, whichever id it holds. */
    public static void removeUserTag(int userId) {
        OneSignal.deleteTag(USER_TAG);
    }

    public static void setLocationTag(int locationId) {
        OneSignal.sendTag(LOCATION_TAG, String.valueOf(locationId));
    }
}
