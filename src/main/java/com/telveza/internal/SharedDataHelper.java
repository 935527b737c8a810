/*
 * Wraps one private SharedPreferences file in a static singleton. init builds the instance from a
 * Context and every getter and setter reads or writes through it, so getInstance gives null until
 * init has run.
 */
package com.telveza.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store of the SDK, backed by the app's SharedPreferences. The app calls init once
 * before it uses the SDK.
 */
public class SharedDataHelper {

	private static SharedDataHelper mSharedDataHelper;
	private final SharedPreferences mPreferences;

	private SharedDataHelper(Context context) {
		mPreferences = context.getSharedPreferences("telveza",
				Context.MODE_PRIVATE);
	}

	/**
	 * Each call replaces the instance, but every instance opens the same file, so stored values
	 * are kept across calls.
	 */
	public static void init(Context context) {
		mSharedDataHelper = new SharedDataHelper(context);
	}

	public static SharedDataHelper getInstance() {
		return mSharedDataHelper;
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after a set sees the new value.
		mPreferences.edit().putInt(key, value).apply();
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		mPreferences.edit().putLong(key, value).apply();
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void setString(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}
}
