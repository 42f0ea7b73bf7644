// Stand-in for the Facebook SDK 3.x settings: keeps the application id.
package com.facebook;

public final class Settings {
	private static String applicationId;

	public static void setApplicationId(String applicationId) {
		Settings.applicationId = applicationId;
	}

	public static String getApplicationId() {
		return applicationId;
	}
}
