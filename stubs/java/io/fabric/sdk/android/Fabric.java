// Stand-in for the Fabric SDK (Crashlytics host): no crash reporting service can be had here.
package io.fabric.sdk.android;

import android.app.Activity;
import android.content.Context;

public class Fabric {
	private static Fabric singleton;
	private final Kit[] kits;
	private Activity currentActivity;

	private Fabric(Kit[] kits) {
		this.kits = kits;
	}

	/** The first call sets the kits up; later calls return the same instance. */
	public static Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(kits);
			for (Kit kit : kits)
				kit.fabric = singleton;
		}
		return singleton;
	}

	public static <T extends Kit> T getKit(Class<T> type) {
		for (Kit kit : singleton.kits)
			if (type.isInstance(kit))
				return type.cast(kit);
		return null;
	}

	public Fabric setCurrentActivity(Activity activity) {
		currentActivity = activity;
		return this;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}
}
