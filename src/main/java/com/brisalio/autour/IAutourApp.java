package com.brisalio.autour;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * The app plug-in: AutourActivityBase creates com.brisalio.autour.AutourApp by name, and Autour
 * calls it through the life cycle. The defaults do nothing.
 */
public abstract class IAutourApp {

	public abstract AutourConfig getConfig();

	public void onInit(Autour autour) {
	}

	public void onResume(Autour autour) {
	}

	public void onPause(Autour autour) {
	}

	/**
	 * @return true if the app has started; false if it calls Autour.appStartedCallback() itself.
	 */
	public boolean onStart(Autour autour) {
		return true;
	}

	public void onStop(Autour autour) {
	}

	public LoaderMediator createLoaderMediator() {
		return new LoaderMediator();
	}

	/**
	 * Puts the language chosen in the app (AutourActivityBase.setLanguage) back into config, which
	 * a system configuration change resets.
	 * @return true if config changed and must be applied to the resources.
	 */
	public boolean resetConfiguration(AutourActivityBase activity, Configuration config) {
		String lang = activity.getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE).getString("ActiveLanguage", null);
		if (lang == null || lang.equals(config.locale.getLanguage()))
			return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			config.setLocale(new Locale(lang));
		else
			config.locale = new Locale(lang);
		return true;
	}
}
