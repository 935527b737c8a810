/*
 * Logs the class and method that called print, read from a stack trace.
 */
package com.telveza.internal;

import com.telveza.util.LogUtil;

public class WalkBadcase {

	/**
	 * Logs at debug level which class and method called it.
	 */
	public static void print() {
		// Element 0 is print itself; element 1 is its caller.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		LogUtil.d("WalkBadcase",
				caller.getClassName() + "." + caller.getMethodName());
	}
}
