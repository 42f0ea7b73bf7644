// Stand-in for Crashlytics Answers: no analytics service can be had here.
package com.crashlytics.android.answers;

public class Answers {
	public void logCustom(CustomEvent event) {
	}
}
