/*
 * Persists settings as strings in one private SharedPreferences file. Per-user keys are prefixed
 * with Data.username, while global keys are used as given. Entities are stored as the string form
 * of their data and rebuilt through BaseEntity.build. Typed getters and setters wrap this for the
 * last auth data, username, anonymous flag, location, payment type and credit card.
 */
package com.jalvator.laca.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.android.m4b.maps.model.LatLng;
import com.jalvator.laca.App;
import com.jalvator.laca.model.AuthData;
import com.jalvator.laca.model.CreditCard;
import com.jalvator.laca.model.PaymentType;
import com.jalvator.laca.model.base.BaseEntity;
import com.jalvator.laca.model.locator.Data;

public class SettingsUtils {
	/**
	 * -1000 lies outside every valid latitude and longitude, so it marks that no location has been
	 * saved.
	 */
	public static final double DEFAULT_LATITUDE = -1000;
	public static final double DEFAULT_LONGITUDE = -1000;

	public static boolean isLatLngDefault(LatLng latLng) {
		// Exact comparison works because the sentinel values are assigned directly, never
		// computed.
		return latLng.latitude == DEFAULT_LATITUDE && latLng.longitude == DEFAULT_LONGITUDE;
	}

	/**
	 * Save value for the current Username 
	 */
	
	public static void save(String what, String val) {
		// With username "ann", key "-LastCreditCard" is stored as "ann-LastCreditCard"; load()
		// finds it only while Data.username holds the same value.
		what = Data.username + what;
		SharedPreferences preferences = getPrefs();
		Editor prefsEditor = preferences.edit();
		// commit() writes synchronously before returning.
		prefsEditor.putString(what, val).commit();
	}

	public static void save(String key, BaseEntity o) {
		String val = null;
		// A null entity saves a null string, which SharedPreferences treats as removing the key.
		if(o!=null)
			val = o.getData().toString();
		save(key, val);
	}
	
	public static void saveGlobal(String key, BaseEntity o) {
		String val = null;
		if(o!=null)
			val = o.getData().toString();
		saveGlobal(key, val);
	}
	
	public static void saveGlobal(String key, String val) {
		SharedPreferences preferences = getPrefs();
		Editor prefsEditor = preferences.edit();
		prefsEditor.putString(key, val).commit();
	}

	public static <T extends BaseEntity> T load(String what, Class<T> cls) {
		what = Data.username + what;
		SharedPreferences preferences = getPrefs();
		String val = preferences.getString(what, null);
		return BaseEntity.build(cls, val);
	}

	public static String load(String key) {
		return getPrefs().getString(Data.username + key, null);
	}
	
	public static <T extends BaseEntity> T loadGlobal(String key, Class<T> cls) {
		SharedPreferences preferences = getPrefs();
		String val = preferences.getString(key, null);
		return BaseEntity.build(cls, val);
	}
	
	public static String loadGlobal(String key) {
		SharedPreferences preferences = getPrefs();
		return preferences.getString(key, null);
	}
	
	public static AuthData getLastAuthData() {
		return loadGlobal("LastAuthData", AuthData.class);
	}
	
	public static void setLastAuthData(AuthData data) {
		saveGlobal("LastAuthData", data);
	}
	
	public static String getLastUsername() {
		String val = loadGlobal("LastUsername");
		// A missing username reads as an empty string rather than null.
		if(val==null)
			val = "";
		return val;
	}
	
	public static void setLastUsername(String username) {
		saveGlobal("LastUsername", username);
	}
	
	public static boolean getLastAnonymous(boolean defVal) {
		String val = loadGlobal("LastAnonymous");
		// An absent value gives defVal, and any stored text other than "true" (case-insensitive)
		// reads as false.
		return val != null ? Boolean.parseBoolean(val) : defVal;
	}
	
	public static void setLastAnonymous(boolean lastAnonymous) {
		saveGlobal("LastAnonymous", Boolean.toString(lastAnonymous));
	}
	
	public static LatLng getLastLocation() {
		double lat = 0, lng = 0;
		String val;

		val = load("LastLocationLatitude");

		// Presence is judged by the latitude key alone, since setLastLocation writes both keys
		// together.
		if ( val != null ) {
			lat = Double.parseDouble(val);
			lng = Double.parseDouble(load("LastLocationLongitude"));
		} else {
			lat = DEFAULT_LATITUDE;
			lng = DEFAULT_LONGITUDE;
		}

		return new LatLng(lat, lng);
	}
	
	public static void setLastLocation(LatLng location) {
		save("LastLocationLatitude", String.valueOf(location.latitude));
		save("LastLocationLongitude", String.valueOf(location.longitude));
	}
	
	public static PaymentType getLastPaymentType() {
		return load("-LastPaymentType", PaymentType.class); 
	}
	
	public static void setLastPaymentType(PaymentType type) {
		save("-LastPaymentType", type);
	}
	
	public static CreditCard getLastCreditCard() {
		return load("-LastCreditCard", CreditCard.class);
	}
	
	public static void setLastCreditCard(CreditCard card) {
		save("-LastCreditCard", card);
	}
	
	private static SharedPreferences getPrefs() {
		// All reads and writes use this single file, opened in private mode.
		return App.getContext().getSharedPreferences("JalvaTorPrefs", Context.MODE_PRIVATE);
	}

}
