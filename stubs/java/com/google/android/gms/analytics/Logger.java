// Stand-in for the Google Analytics logger: no analytics service can be had here.
package com.google.android.gms.analytics;

public interface Logger {
	void setLogLevel(int level);
}
