/*
 * Supplies the application hooks that the Autour activity calls. onInit prepares logging, the
 * datastore and the security provider; onStart opens the home screen after the datastore and
 * messages start in the background; onStop shuts that work down. onStart returns false, so
 * completion falls to the background task, which opens HomeActivity only if appStartedCallback
 * succeeds. The started flag lets onInit and onResume stop a previous run first.
 */
package com.brisalio.autour;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.guggenheim.AutourBeaconManager;
import com.brisalio.guggenheim.GCMIntentService;
import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.InAppAlerts;
import com.brisalio.guggenheim.MessageManager;
import com.brisalio.guggenheim.OmniAudio;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.loader.GuggLoaderMediator;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.FileCache;
import com.brisalio.util.ScreenEventFeature;
import com.brisalio.util.TristanLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutourApp extends IAutourApp {

    /**
     * Static, so every instance shares one config, and its values are read reflectively from the
     * project class on each call.
     */
    private static final AutourConfig config = new AutourConfig();
    private boolean started = false;

    @Override
    public AutourConfig getConfig() {
        return config;
    }

    @Override
    public void onInit(final Autour autour) {
        TristanLogger.logEvent(BasicEvent.instant("Loader", "0.Action", "Starting").screen(ScreenEventFeature.ScreenAction.reset("Loader")));
        GuggenheimDatastore.onInit();


        ProviderInstaller.installIfNeededAsync(autour, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                if (recoveryIntent != null) {
                    // If it can be resolved, pass an Intent describing the best way to do so to startActivity
                    autour.startActivity(recoveryIntent);
                } else {
                    // If there is no user-resolvable, show the generic Google Play Services error notification
                    GooglePlayServicesUtil.showErrorNotification(errorCode, autour);
                }
            }
        });



        // The app object is cached statically in AutourActivityBase, so started can still be true
        // from an earlier Autour activity in the same process.
        if ( this.started )
            this.onStop(autour);
    }

    // every time our app resumes foreground status
    @Override
    public void onResume(Autour autour) {
        if ( this.started )
            this.onStop(autour);

        super.onResume(autour);
    }

    @Override
    public boolean onStart(final Autour autour) {
        this.started = true;

        // mark these tags as fully downloaded
        Datastore.set_tag_state("handset-content", Datastore.TagState.FULLY_DOWNLOADED);
        Datastore.set_tag_state("hide-in-carousel", Datastore.TagState.FULLY_DOWNLOADED);

        BackgroundMediaHandler.init(autour, 3, autour.getString(com.brisalio.guggenheim.R.string.app_name));
        GCMIntentService.register(autour);

        AutourBeaconManager.getBeaconManager(autour).reset();

		// figure out which gagroup we are in (for testing/statistics)
		String gagroup = "N/A";
		Device dev = Datastore.get_active_device();
		if ( dev != null ) {
			String devFlags = dev.get_dev_flag();
			// The greedy leading .* makes the last gagroup tag win: the flags "x gagroup-a
			// gagroup-b2" give "b2", and with no tag the value stays "N/A".
			Pattern pattern = Pattern.compile(".*gagroup-([a-zA-Z0-9_-]*).*");
			Matcher matcher = pattern.matcher(devFlags);
			if ( matcher.find() )
				gagroup = matcher.group(1);
		}
		TristanLogger.set("SPECIAL_GROUP", gagroup);

        // The datastore and message startup run off the main thread; doInForeground then finishes
        // the start.
        new BackgroundTask<Void, Void>(autour.getHandler(), BackgroundTask.threadExecutor, null) {
            @Override
            public Void doInBackground(Void param) {
                GuggenheimDatastore.start(autour);
                MessageManager.get().startup();
                return null;
            }

            @Override
            public void doInForeground(Void result) {
                // This is false when the start was cancelled or has already completed, for example
                // after onPause called stopApp, so HomeActivity is not opened then.
                if ( autour.appStartedCallback() ) {
                    autour.startActivity(new Intent(autour, HomeActivity.class));
                    InAppAlerts.popAlert();
                    FileCache.get(autour).removeExpired();
                }
            }
        }.start();

        // Returning false tells Autour.startApp not to call appStartedCallback itself; the task
        // above does it.
        return false;
    }

	@Override
	public void onStop(Autour autour) {
        this.started = false;
        MessageManager.get().shutdown();
        OmniAudio.get().stop();

		BackgroundMediaHandler.cleanup();
	}

    @Override
    public LoaderMediator createLoaderMediator() {
        return new GuggLoaderMediator();
    }

    public static AutourApp get() {
        // The cast holds because getApp builds its object from this class's name.
        return (AutourApp)Autour.getApp();
    }
}
