/*
 * Returns the package name of the given Context's app.
 */
package com.telveza.util;

import android.content.Context;

public class ManifestUtil {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
