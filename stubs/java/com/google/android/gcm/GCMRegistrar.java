// Stand-in for the GCM client library's registrar: no push service can be had here, so the id is made locally.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String KEY = "regId";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(KEY, "");
	}

	/** Stores a new id and delivers it to the app's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		String id = UUID.randomUUID().toString();
		preferences(context).edit().putString(KEY, id).commit();
		deliver(context, "registration_id", id);
	}

	/** Clears the id and delivers the old one as unregistered. */
	public static void unregister(Context context) {
		String id = getRegistrationId(context);
		preferences(context).edit().remove(KEY).commit();
		deliver(context, "unregistered", id);
	}

	private static void deliver(Context context, String extra, String id) {
		new GCMBroadcastReceiver().onReceive(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra(extra, id));
	}
}
