package com.brisalio.autour;

import com.brisalio.guggenheim.R;

/**
 * The app's settings. AutourConfig reads these by name with getDeclaredField and TristanLogger with
 * getField, so every field is public, static and declared here.
 */
public class Project {
	// Content server: Hosts builds every content URL from these two.
	public static final String SERVER_ADDRESS = "http://autour.example/api/3.0";
	public static final String SITE_IDENTIFIER = "museum";

	public static final String DEFAULT_LANGUAGE = "en";
	public static final String[] SUPPORTED_LANGUAGES = {"en", "es"};
	// Non-zero asks for the language on every start.
	public static final int FORCE_LANGUAGE_SELECTION = 0;

	// One duration per splash: the sequence, and so the app start, waits until the last has run.
	public static final int[] SPLASH_RESOURCES = {R.drawable.splash, R.drawable.splash1};
	// No tall variants: SplashActivity falls back to SPLASH_RESOURCES.
	public static final int[] SPLASH_RESOURCES_TALL = null;
	public static final int[] SPLASH_DURATIONS_MS = {1500, 1500};

	// No Play key here, so no purchase signature checks out and paid parcels stay locked.
	public static final String GOOGLE_PLAY_IAP_PUBLIC_KEY = "";
	public static final String GOOGLE_CLOUD_MESSAGE_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String SHARE_TWITTER_CONSUMER_KEY = "local-twitter-key";
	public static final String SHARE_TWITTER_CONSUMER_SECRET = "local-twitter-secret";
	public static final String SHARE_FACEBOOK_APP_ID = "local-facebook-app-id";

	// Analytics sinks (TristanLogger.Target): only the device log.
	public static final boolean ENABLE_CRASHLYTICS = false;
	public static final String CRASHLYTICS_API_KEY = "";
	public static final boolean ENABLE_GOOGLE_ANALYTICS = false;
	public static final String GOOGLE_ANALYTICS_API_KEY = "";
	public static final boolean ENABLE_FLURRY = false;
	public static final String FLURRY_API_KEY = "";
	public static final boolean ENABLE_DEVICE_LOG = true;
	public static final String DEVICE_LOG_API_KEY = "";

	public static final String BUILD_REVISION = "local";
	public static final boolean BUILD_HAS_MODIFICATIONS = false;
	public static final boolean KIOSK_MODE = false;
}
