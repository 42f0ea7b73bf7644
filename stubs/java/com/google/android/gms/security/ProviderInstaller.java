// Stand-in for Google Play services' ProviderInstaller: the platform's security provider is kept as is.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;

public class ProviderInstaller {
	public interface ProviderInstallListener {
		void onProviderInstalled();

		void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
	}

	public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
		listener.onProviderInstalled();
	}
}
