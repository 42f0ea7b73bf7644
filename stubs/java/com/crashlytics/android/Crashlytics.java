// Stand-in for the Crashlytics kit: no crash reporting service can be had here.
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
	public final CrashlyticsCore core = new CrashlyticsCore();
	public final Answers answers = new Answers();

	public static Crashlytics getInstance() {
		return Fabric.getKit(Crashlytics.class);
	}
}
