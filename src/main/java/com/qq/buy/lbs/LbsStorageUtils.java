/*
 * Persists one LbsLocation in the private preferences file com.qq.buy.location and reads it back.
 * A separate reader returns a stored region id, and one call wipes the file. writeToSp and
 * readFromSp share the SPLocation keys, and keys missing from the file fall back to zero or empty
 * defaults.
 */
package com.qq.buy.lbs;

import android.content.Context;
import android.content.SharedPreferences;

public class LbsStorageUtils {

	public static void writeToSp(Context ctx, LbsLocation loc) {
		if (loc == null || ctx == null) {
			return;
		}

		SharedPreferences sp = ctx.getSharedPreferences(
				SPLocation.NAME_OF_SPLOCATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Doubles are narrowed to float, which keeps about seven significant digits, so
		// coordinates read back may differ slightly from what was written.
		editor.putFloat(/*key*/SPLocation.ITEM_LATITUDE, (float) loc.latitude);
		editor.putFloat(/*key*/SPLocation.ITEM_LONGITUDE, (float) loc.longitude);
		editor.putFloat(/*key*/SPLocation.ITEM_ACCURACY, (float) loc.accuracy);
		editor.putString(/*key*/SPLocation.ITEM_COUNTRY, loc.country);
		editor.putString(/*key*/SPLocation.ITEM_COUNTRY_CODE, loc.countryCode);
		editor.putString(/*key*/SPLocation.ITEM_REGION, loc.region);
		editor.putString(/*key*/SPLocation.ITEM_CITY, loc.city);
		editor.putString(/*key*/SPLocation.ITEM_STREET, loc.street);
		editor.putString(/*key*/SPLocation.ITEM_STREET_NUM, loc.streetNumber);
		// Stores the time of this write, not loc.timestamp.
		editor.putLong(/*key*/SPLocation.ITEM_TIMESTAMP, System.currentTimeMillis());
		editor.putInt(/*key*/SPLocation.ITEM_VERSION, loc.version);

		// commit writes synchronously, and its boolean result is not checked.
		editor.commit();
	}

	/**
	 * Returns a filled object whenever ctx is non-null and no read throws, even if nothing was
	 * ever saved. In that case version reads 0, unlike the 1 a fresh LbsLocation holds, which
	 * marks an empty store. A value stored with the wrong type throws inside the try and yields
	 * null.
	 */
	public static LbsLocation readFromSp(Context ctx) {
		if (ctx == null) {
			return null;
		}

		LbsLocation loc = null;

		try {
			loc = new LbsLocation();
			SharedPreferences sps = ctx.getSharedPreferences(SPLocation.NAME_OF_SPLOCATION,Context.MODE_PRIVATE);
			loc.version = sps.getInt(SPLocation.ITEM_VERSION, 0);
			loc.timestamp = sps.getLong(SPLocation.ITEM_TIMESTAMP, 0);
			loc.latitude = sps.getFloat(SPLocation.ITEM_LATITUDE, 0);
			loc.longitude = sps.getFloat(SPLocation.ITEM_LONGITUDE, 0);
			loc.accuracy = sps.getFloat(SPLocation.ITEM_ACCURACY, 0);
			loc.country = sps.getString(SPLocation.ITEM_COUNTRY, "");
			loc.countryCode = sps.getString(SPLocation.ITEM_COUNTRY_CODE, "");
			loc.region = sps.getString(SPLocation.ITEM_REGION, "");
			loc.city = sps.getString(SPLocation.ITEM_CITY, "");
			loc.street = sps.getString(SPLocation.ITEM_STREET, "");
			loc.streetNumber = sps.getString(SPLocation.ITEM_STREET_NUM, "");

		} catch (Exception e) {
			loc = null;
		}

		return loc;
	}

	/**
	 * 读取保存的区域ID
	 * 
	 * @param ctx
	 * @return
	 */
	public static String readRegionId(Context ctx) {
		// Returns "" when the key is absent, and null when ctx is null or the read throws;
		// writeToSp in this class never stores this key.
		if (ctx == null) {
			return null;
		}

		String regionId = null;
		try {
			SharedPreferences sp = ctx.getSharedPreferences(
					SPLocation.NAME_OF_SPLOCATION, Context.MODE_PRIVATE);
			regionId = sp
					.getString(/* key */SPLocation.ITEM_REGIONID, "");
		} catch (Exception e) {
		}

		return regionId;
	}

	/**
	 * Removes every key in the file, region id included, so readFromSp afterwards returns an
	 * all-default object.
	 */
	public static void clearSp(Context ctx) {
		if (ctx == null) {
			return;
		}

		SharedPreferences sp = ctx.getSharedPreferences(
				SPLocation.NAME_OF_SPLOCATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * These are the key names as stored on disk; renaming one orphans any values already saved
	 * under the old name.
	 */
	static class SPLocation {
		public static final String NAME_OF_SPLOCATION = "com.qq.buy.location";
		public static final String ITEM_LATITUDE = "mLatitude";
		public static final String ITEM_LONGITUDE = "mLongitude";
		public static final String ITEM_ACCURACY = "mAccuracy";
		public static final String ITEM_COUNTRY = "mCountry";
		public static final String ITEM_COUNTRY_CODE = "mCountryCode";
		public static final String ITEM_REGION = "mRegion";
		public static final String ITEM_CITY = "mCity";
		public static final String ITEM_STREET = "mStreet";
		public static final String ITEM_STREET_NUM = "mStreetNum";
		public static final String ITEM_TIMESTAMP = "mTimestamp";
		public static final String ITEM_VERSION = "mVersion";
		public static final String ITEM_REGIONID = "mRegionId";
	}
}
