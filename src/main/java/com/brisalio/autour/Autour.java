/*
 * Runs the launcher activity: it shows timed splash screens, starts the loader in a mode chosen
 * from intent extras and stored preferences, and then hands control to the app object. onResume
 * advances the splash chain and calls startApp once the loader data is ready. startApp waits for
 * the splashes to finish, and appStartedCallback completes the start, possibly later and from the
 * app object. The appStarting and appStarted flags are guarded by appStartedMutex, and stopApp
 * clears both.
 */
package com.brisalio.autour;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.brisalio.autour.db.Datastore;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Debug;
import com.brisalio.util.FileCache;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

public class Autour extends SplashActivity {
	
	private static boolean isRunning = false;
	/**
	 * At -1 no splash chain is running or the splashes are hidden; from 0 up it indexes the splash
	 * resources; at or past their length the chain has finished.
	 */
	private int splashIndex = -1;
	private Handler handler;
	private static Autour instance;
	private boolean appStarted, appStarting;
	private Object appStartedMutex;

    private static FileCache fileCache = null;

	private static Application application;

    public static final String QUIT_APP = "com.brisalio.autour.QUIT_APP", SELECT_LANGUAGE = "com.brisalio.autour.SELECT_LANGUAGE", RESTART_APP = "com.brisalio.autour.RESTART_APP";
	
	public static Autour getActivityContext() {
		return instance;
	}
	
	public static Application getAndroidApplication() {
		return application;
	}

    public static FileCache getFileCache() {
        return fileCache;
    }
	
	public static boolean isRunning() {
		return isRunning;
	}

    public static final boolean DEBUG_TRACE_APP = false;
    public static final boolean DEBUG_TRACE_STARTUP = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

        handler = new Handler();
		instance = this;
		// Set before super.onCreate, because activities built on AutourActivityBase exit the
		// process in onCreate while isRunning is false.
		isRunning = true;
		application = (Application)getApplicationContext();

        Debug.isDebugBuild(this);
        TristanLogger.enableLoggerTargets(application);

        getApp().onInit(this);

		super.onCreate(savedInstanceState);

        // Spaces become underscores, so a site identifier "My Site" gives the tag
        // "Autour_My_Site".
        Debug.tag = ("Autour "+getConfig().getSiteIdentifier()).replace(' ', '_');

        Debug.startTrace("autour", false);
        Debug.startTrace("autour_startup", false);

        appStartedMutex = new Object();

		// the FileCache is kept at application scope.
		if ( fileCache == null )
			fileCache = new FileCache(application);
		
		// show the first splash.
		showSplash(0);
		
    Debug.print("Device provisioning ID: "+Platform.getDeviceID());

    Datastore.start();
		
		WebConnectionManager.start();
		
		boolean forceLanguage = false;
		boolean forceSnapshot = false;
		Bundle extras = this.getIntent().getExtras();
		SharedPreferences prefs = getSharedPreferences("com.brisalio.autour", MODE_PRIVATE);

		// SELECT_LANGUAGE wins over RESTART_APP when both extras are set.
		if ( extras != null ) {
			if ( extras.getBoolean(SELECT_LANGUAGE, false) )
				forceLanguage = true;
			else if ( extras.getBoolean(RESTART_APP, false) )
				forceSnapshot = true;
		}
		
		boolean loaderFailed = prefs != null && prefs.getBoolean("AppLoaderFailed", false);
		boolean forceLanguageSelection = getConfig().forceLanguageSelection();

		// A language prompt comes first when the extra, the config flag or a stored
		// AppLoaderFailed asks for it; otherwise a restart request gets a snapshot check;
		// otherwise a normal bootstrap runs.
		if ( forceLanguage || forceLanguageSelection || loaderFailed ) {
			// force the language select activity to come up so
			// the user gets a chance to download the correct package
			LoaderMediator.create(LoaderMediator.KLoaderStart.FORCE_LANGUAGE_PROMPT);
		}
		else if ( forceSnapshot ) {
            LoaderMediator.create(LoaderMediator.KLoaderStart.FORCE_SNAPSHOT_CHECK);
		} else {
			LoaderMediator.create(LoaderMediator.KLoaderStart.BOOTSTRAP);
		}

	}

	@Override
	public void onDestroy() {
		Debug.stopTrace(false);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		setWakeLock(false);
		// Drops pending splash advances and startApp retries so none of them fire while paused.
		handler.removeCallbacksAndMessages(null);
		synchronized (appStartedMutex) {
			// stop the app if it's loading but not started
			if ( this.appStarted )
				getApp().onPause(this);
			else if ( this.appStarting )
				this.stopApp();
			// stopApp has just cleared appStarting, so a load that was cut short also hides the
			// loading dialog.
			if ( ! this.appStarting ) 
				this.setLoadingDialogVisible(false);
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
        super.onResume();
        if ( QUIT_APP.equals(getIntent().getAction()) ) {
            this.finish();
        }
		synchronized (appStartedMutex) {
			if ( this.appStarted ) {
                getApp().onResume(this);
            } else {
				// The first call after onCreate moves splashIndex from -1 to 0 and starts the
				// timed chain.
				this.showNextSplash();
				if ( LoaderMediator.isDataReady() )
					this.startApp();
			}
		}
	}
	
	private boolean isAppStarted() {
		synchronized (appStartedMutex) {
			return this.appStarted;
		}
	}
	
	public void sleepIfAppStarted(long ms) {
		if ( Autour.getActivityContext().isAppStarted() )
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e1) {
				// let this one silently go by.
			}
	}
	
	@Override
	public void startApp() {
		synchronized (appStartedMutex) {
			// Does nothing while a start is in progress or done; while splashes are still showing
			// it reposts itself every 500 ms instead of blocking.
			if ( this.appStarted || this.appStarting )
				return;
			else if ( ! this.splashesFinished() )
				handler.postDelayed(new Runnable() {
					@Override
					public void run() { Autour.this.startApp(); }
				}, 500);
			else {
				this.appStarting = true;
				Datastore.autopurchase();
				// the store reports the parcels this account owns, and AutourIAP downloads and shows them
				LoaderMediator.getIAP().queryParcels();
				// When onStart returns false, the app object must call appStartedCallback itself
				// once its startup is done.
				if ( getApp().onStart(this) )
					this.appStartedCallback();
			}
		}	
	}
	
	/**
	 * Call this when the application has really and truly started.
	 */
	public boolean appStartedCallback() {
		// Returns true only for the first call after startApp began a start and before stopApp
		// ends it, so callers can use the result to act exactly once.
		synchronized (appStartedMutex) {
			boolean ret = true;
			if ( ! this.appStarting || this.appStarted )
				ret = false;
			else  {	
				this.appStarted = true;
				LoaderMediator.applicationIsLoaded();
				// Posted so that hideSplash runs on the thread of the handler created in onCreate,
				// even when this method is called from elsewhere.
				handler.post( new Runnable() {
					@Override
					public void run() {
						Autour.this.hideSplash();						
					}
				});
			}

			return ret;
		}	
	}
	
	@Override
	public void stopApp() {
		synchronized (appStartedMutex) {
			// go back to splash screens
			if ( this.appStarted || this.appStarting ) {
				int[] splash_resources = Autour.getConfig().getSplashResources();
				// Setting the index to the length (3 for three splashes) keeps the last splash up
				// and makes splashesFinished true, so startApp can run again at once.
				this.showSplash(splash_resources.length-1);
				splashIndex = splash_resources.length;
				this.appStarting = false;
				this.appStarted = false;
			}
		}	
	}

	@Override
	public void hideSplash() {
		super.hideSplash();
		this.splashIndex = -1;
	}

	private boolean splashesFinished() {
		// Also true at -1, so startApp does not wait before onResume starts the chain or after
		// hideSplash.
		return splashIndex >= Autour.getConfig().getSplashResources().length || splashIndex < 0;
	}

	private boolean splashHidden() {
		return splashIndex < 0;
	}

	/**
	 * Show the next splash and schedule the one after it, until the index reaches (or exceeds)
	 * the length of the splash resources array.
	 */
	private void showNextSplash() {
		// With three splashes and three durations, the index goes from -1 to 0, splash 0 shows,
		// and the next call runs after durations[0]; when the index reaches 3 the chain stops.
		splashIndex++;
		final int nextSplash = splashIndex;
		if ( ! splashesFinished() ) { 
			this.showSplash(nextSplash);
            // With fewer durations than splashes, the chain stops at the first splash that has no
            // duration and leaves it on screen.
            if (splashIndex >= 0 && splashIndex < Autour.getConfig().getSplashDurations().length) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Autour.this.showNextSplash();
                    }
                }, Autour.getConfig().getSplashDurations()[nextSplash]);
            }
		}

	}

    @Override
    public void setLoadingDialogVisible(boolean visible) {
        // The dialog never shows once the splashes are hidden.
        super.setLoadingDialogVisible(visible && !splashHidden());
    }
}
