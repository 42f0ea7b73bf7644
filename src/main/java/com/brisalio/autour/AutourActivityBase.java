package com.brisalio.autour;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.ActivityBase;
import com.brisalio.util.Debug;

import java.util.Locale;

public class AutourActivityBase extends ActivityBase {
	
	/**
	 * Shared by every activity; created on first use by getApp.
	 */
	private static IAutourApp app = null;

    public void startApp() {
        // nothing to do
    }

    /**
     * Brings the existing Autour activity forward with the RESTART_APP extra, clearing the
     * activities above it.
     */
    public void stopApp() {
        Intent preferencesIntent = new Intent(this, Autour.class);
        preferencesIntent.putExtra(Autour.RESTART_APP, true);
        preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(preferencesIntent);
    }

    public void setLoadingDialogVisible(boolean visible) {
        // nothing to do
    }

    /**
     * Autour.onResume finishes itself when it sees this QUIT_APP action.
     */
    public void mediatorQuit() {
        Intent preferencesIntent = new Intent(this, Autour.class);
        preferencesIntent.setAction(Autour.QUIT_APP);
        preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(preferencesIntent);
    }

    /**
     * Set the language, store it in the preferences and update the resources' locale.
     * @param lang The language ID.
     */
    public void setLanguage(String lang) {
        // The language is stored even when the current locale already matches it.
        SharedPreferences prefs = getSharedPreferences("com.brisalio.autour", MODE_PRIVATE);
        prefs.edit().putString("ActiveLanguage", lang).apply();

        Locale locale = new Locale(lang);
        // work on a copy of this context's configuration.
        Configuration config = new Configuration(getResources().getConfiguration());
        // The resources are updated only when the current locale's language differs.
        if ( !config.locale.getLanguage().equals(lang) ) {
            // setLocale exists from API 17 on; older versions assign the public locale field
            // instead.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            getResources().updateConfiguration(config, null);
            Locale.setDefault(locale);
        }
        Datastore.set_language(lang);
    }

    @Override
    protected String appname() {
        return getConfig().getSiteIdentifier();
    }

    /**
     * Get the AutourApp for the current application.
     */
    protected static IAutourApp getApp() {
        // create the app object by class name on first use.
        if ( app == null ) {
            try {
                // On any failure, app stays null, null is returned, and the next call tries
                // loading again.
                Class<?> appClass = AutourActivityBase.class.getClassLoader().loadClass(
                        "com.brisalio.autour.AutourApp"
                );
                app = (IAutourApp)appClass.newInstance();

            } catch ( Exception e) {
                Debug.error("Could not create AutourApp object; you have done something wrong.");
                e.printStackTrace();
            }
        }

        return app;
    }

    /**
     * Get the application configuration object.
     */
    public static AutourConfig getConfig() { return getApp().getConfig(); }

    protected void resetConfiguration() {
        Configuration config = getResources().getConfiguration();
        // only push the configuration back to the resources when the app changed it.
        if ( getApp().resetConfiguration(this, config) )
            getResources().updateConfiguration(config, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetConfiguration();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate, so base-class creation already sees the app's
        // configuration.
        resetConfiguration();
		super.onCreate(savedInstanceState);
        // Autour sets isRunning in its own onCreate; if this process has not run that, the whole
        // process ends here.
        if ( ! Autour.isRunning() ) {
            System.exit(0);
        }
	}

    @Override
    protected void onResume() {
        resetConfiguration();
        super.onResume();
        // The mediator is resumed after the base onResume and paused before the base onPause.
        LoaderMediator.resume(this);
    }

    @Override
    protected void onPause() {
        LoaderMediator.pause();
        super.onPause();
    }

}
