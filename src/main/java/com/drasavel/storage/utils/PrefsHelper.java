/*
 * Wraps one private SharedPreferences file named "prefs" that holds session and settings state.
 * User, location, customer and unit are stored as JSON strings through GsonHelper and parsed again
 * on every read, so each getter returns a new object, and changes to it persist only through the
 * matching setter. Flags and plain strings are stored directly, and setKey/getKey give raw access
 * for keys without a typed accessor. Writes use apply, except clear, which uses commit.
 */
package com.drasavel.storage.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drasavel.storage.BuildConfig;
import com.drasavel.storage.models.Customer;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.models.ServiceData;
import com.drasavel.storage.models.Unit;
import com.drasavel.storage.models.User;

public class PrefsHelper {
	private static final String USER = "user";
	private static final String LOCATION = "location";
	private static final String CUSTOMER_KEY = "customer";
	private static final String UNIT_KEY = "unit";
	private static final String API_BASE_URL = "API_BASE_URL";
	private static final String SELECTED_UNIT = "selected_unit";
	private static final String CUSTOMER_ID = "customer_id";
	private static final String AUTO_PAY_KEY = "auto_pay";
	private static final String AUTH_TOKEN = "AUTH_TOKEN";
 	public static final String MANAGERS_COOKIE = "managers_cookie";
	public static final String LAST_VERSION_PROMPTED_FOR_REVIEW = "LAST_VERSION_PROMPTED_FOR_REVIEW";

	public static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
	public static final String FINGERPRINT_OPTION_SHOWN = "fingerprint_option_shown";
	public static final String FIRST_DIALOG_SHOWN = "first_dialog_shown";
	public static final String FINGERPRINT_ENABLED = "fingerprint_enabled";
	public static final String DEMO_MODE = "demo_mode";
	public static final String TERMS_ACCEPTED = "terms_accepted";
	private final SharedPreferences preferences;

	public PrefsHelper(Application application) {
		preferences = application.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/**
	 * A stored empty string counts as no user, the same as a missing key, because of
	 * TextUtils.isEmpty.
	 */
	public boolean hasUser() {
		return !TextUtils.isEmpty(getUserString());
	}

	/**
	 * The whole user is written again as JSON, so any field changed on a User from getUser only
	 * persists after this call.
	 */
	public void setUser(User user) {
		preferences.edit().putString(USER, GsonHelper.toJson(user)).apply();
		OneSignalService.setUserTag(user.id);
	}

	public String getUserString() {
		return preferences.getString(USER, null);
	}

	public User getUser() {
		if (!hasUser()) return null;
		return GsonHelper.fromJson(getUserString(), User.class);
	}

	/**
	 * getUser parses the JSON twice here, once for the null test and once for the field.
	 */
	public boolean hasServiceData() {
		if (getUser() == null) {
			return false;
		}
		return getUser().serviceData != null;
	}

	public boolean hasLocation() {
		return !TextUtils.isEmpty(getLocationString());
	}

	public void setLocation(Location location) {
		preferences.edit().putString(LOCATION, GsonHelper.toJson(location)).apply();
		OneSignalService.setLocationTag(location.id);
	}

	public String getLocationString() {
		return preferences.getString(LOCATION, null);
	}

	public boolean isCanadianLocation() {
		Location location = getLocation();
		if(location != null) {
			return location.country.equals("CAN");
		}
		return false;
	}


	public boolean hasCustomer() {
		return !TextUtils.isEmpty(getCustomerString());
	}

	public boolean hasAutoPay() {
		return preferences.getBoolean(AUTO_PAY_KEY, false);
	}

	public void setAutoPay(boolean bool) {
		preferences.edit().putBoolean(AUTO_PAY_KEY, bool).apply();
	}

	public void setCustomer(Customer customer) {
		preferences.edit().putString(CUSTOMER_KEY, GsonHelper.toJson(customer)).apply();
	}

	public String getCustomerString() {
		return preferences.getString(CUSTOMER_KEY, null);
	}

	public Customer getCustomer() {
		if (!hasCustomer()) return null;
		return GsonHelper.fromJson(getCustomerString(), Customer.class);
	}

	private String getUnitString() {
		return preferences.getString(UNIT_KEY, null);
	}

	public void setCurrentUnit(Unit unit) {
		preferences.edit().putString(UNIT_KEY, GsonHelper.toJson(unit)).apply();
	}

	/**
	 * This is gated on the user having serviceData, not on the unit key, so a stored unit reads as
	 * null while the user has no serviceData.
	 */
	public Unit getCurrentUnit() {
		if (!hasSelectedUnit()) return null;
		return GsonHelper.fromJson(getUnitString(), Unit.class);
	}

	public boolean hasSelectedUnit() {
		User user = getUser();
		return user != null && user.serviceData != null;
	}

	/**
	 * The order matters. The user is loaded, given the new serviceData and saved. Then the unit id
	 * goes under SELECTED_UNIT and autoBilling is copied into the auto-pay flag. The
	 * isCanadianLocation argument is not read.
	 */
	public void setServiceData(ServiceData serviceData, boolean isCanadianLocation) {
		User user = getUser();
		user.serviceData = serviceData;
		setUser(user);
		preferences.edit().putString(SELECTED_UNIT, serviceData.unitId).apply();
		setAutoPay(serviceData.autoBilling);
	}

	public String getServiceData() {
		return preferences.getString(SELECTED_UNIT, null);
	}

	public void deleteServiceData() {
		preferences.edit().remove(SELECTED_UNIT).apply();
	}

	public void setAuthToken(String authToken) {
		preferences.edit().putString(AUTH_TOKEN, authToken).apply();
	}

	public String getAuthToken() {
		return preferences.getString(AUTH_TOKEN, null);
	}

	public void setUrl(String url) {
		preferences.edit().putString(API_BASE_URL, url).apply();
	}

	/**
	 * With nothing stored, this falls back to ApiUrl.PRODUCTION_URL.
	 */
	public String getUrl() {
		return preferences.getString(API_BASE_URL, ApiUrl.PRODUCTION_URL);
	}

	public void setCustomerId(int customerId) {
		preferences.edit().putInt(CUSTOMER_ID, customerId).apply();
	}

	/**
	 * A stored customer wins. Without one, this returns the separately stored id, or 0 when
	 * neither exists.
	 */
	public int getCustomerId() {
		Customer customer = getCustomer();
		if (customer != null) {
			return customer.id;
		} else {
			return preferences.getInt(CUSTOMER_ID, 0);
		}
	}

	public String getCustomerIdString() {
		Customer customer = getCustomer();
		if (customer != null) {
			return String.valueOf(customer.id);
		} else {
			return String.valueOf(preferences.getInt(CUSTOMER_ID, 0));
		}
	}

	public Location getLocation() {
		if (!hasLocation()) return null;
		return GsonHelper.fromJson(getLocationString(), Location.class);
	}

	public void setSeenFingerPrintDialog() {
		preferences.edit().putBoolean(FINGERPRINT_OPTION_SHOWN, true).apply();
	}

	public boolean seenFingerPrintDialog() {
		return preferences.getBoolean(FINGERPRINT_OPTION_SHOWN, false);
	}

	public void setSeenFirstDialogDialog() {
		preferences.edit().putBoolean(FIRST_DIALOG_SHOWN, true).apply();
	}

	public boolean termsAccepted() {
		return preferences.getBoolean(TERMS_ACCEPTED, false);
	}

	public void setTermsAccepted() {
		preferences.edit().putBoolean(TERMS_ACCEPTED, true).apply();
	}

	public boolean seenFirstDialog() {
		return preferences.getBoolean(FIRST_DIALOG_SHOWN, false);
	}

	public void setDemoMode(boolean demoMode) {
		preferences.edit().putBoolean(DEMO_MODE, demoMode).apply();
	}

	public boolean isDemoMode() {
		return preferences.getBoolean(DEMO_MODE, false);
	}

	public boolean hasKey(String key) {
		return !TextUtils.isEmpty(getKey(key));
	}

	public void setKey(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public String getKey(String key) {
		return preferences.getString(key, null);
	}

	public boolean getBoolean(String key, boolean def) {
		return preferences.getBoolean(key, def);
	}

	public void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	/**
	 * commit writes synchronously before returning, unlike the apply calls elsewhere, so the
	 * cleared state is on disk once this returns.
	 */
	public void clear() {
		preferences.edit().clear().commit();
	}

	public void setManagersCookie(String cookie) {
		setKey(MANAGERS_COOKIE, cookie);
	}

	/**
	 * The "" default lets callers test length without a null check. Note that the login fragment
	 * also checks for null.
	 */
	public String getManagerCookie() {
		return preferences.getString(MANAGERS_COOKIE, "");
	}

	public void updateLastVersionPrompted() {
		setKey(LAST_VERSION_PROMPTED_FOR_REVIEW, BuildConfig.VERSION_NAME);
	}

	/**
	 * The prompt is due whenever the stored version differs from the current one. With nothing
	 * stored, "" never matches, so it shows. After updateLastVersionPrompted it stays hidden until
	 * the version name changes.
	 */
	public boolean shouldShowReviewPrompt() {
		return !preferences.getString(LAST_VERSION_PROMPTED_FOR_REVIEW, "").equals(BuildConfig.VERSION_NAME);
	}
}
