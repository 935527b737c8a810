/*
 * Reads one key from a properties file in the app's assets, opening and parsing the file again on
 * every call.
 */
package com.telveza.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	/**
	 * The value of key in the app's assets/telveza.properties, or null when the file or the key
	 * is missing.
	 */
	public static String get(Context context, String key) {
		// The stream is closed on every path; any IOException, such as a missing file, becomes
		// null.
		try (InputStream in = context.getAssets().open("telveza.properties")) {
			Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty(key);
		} catch (IOException e) {
			return null;
		}
	}
}
