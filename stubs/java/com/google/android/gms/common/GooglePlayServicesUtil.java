// Stand-in for Google Play services' GooglePlayServicesUtil: no Play services app here.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	public static void showErrorNotification(int errorCode, Context context) {
	}
}
