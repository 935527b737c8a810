/*
 * Holds the collector's base URL in a mutable static field, which tests repoint.
 */
package com.telveza.internal.config;

public class ApiConfig {

	/**
	 * Base URL of the statistics collector. The default is where the stand-in collector of
	 * stubs/ listens.
	 */
	private static String HOST_DATE_SERVER = "http://localhost:8080";

	public static String getHOST_DATE_SERVER() {
		return HOST_DATE_SERVER;
	}

	/**
	 * Nothing checks the value; StatManagerTest changes it between calls and the next sendLog uses
	 * it.
	 */
	public static void setHOST_DATE_SERVER(String host) {
		HOST_DATE_SERVER = host;
	}
}
