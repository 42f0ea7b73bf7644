// Stand-in for the Crashlytics core (keys and log): no crash reporting service can be had here.
package com.crashlytics.android.core;

public class CrashlyticsCore {
	public void setBool(String key, boolean value) {
	}

	public void setInt(String key, int value) {
	}

	public void setString(String key, String value) {
	}

	public void log(String message) {
	}
}
