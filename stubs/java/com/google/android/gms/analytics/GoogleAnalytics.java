// Stand-in for Google Analytics (Play services): no analytics service can be had here, hits go nowhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger() {
		@Override
		public void setLogLevel(int level) {
		}
	};

	public static GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker();
		tracker.set("&tid", trackingId);
		return tracker;
	}

	public void dispatchLocalHits() {
	}

	public void reportActivityStart(Activity activity) {
	}

	public void reportActivityStop(Activity activity) {
	}
}
