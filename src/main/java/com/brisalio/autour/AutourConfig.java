/*
 * Reads configuration values from static fields of com.brisalio.autour.Project by reflection,
 * caching each loaded Class by name. Each getter casts the value it looks up, so a missing class
 * or field yields null, and a field of another type throws ClassCastException in the getter.
 */
package com.brisalio.autour;

import android.content.Context;

import com.brisalio.util.ObjectUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * An object that derives the application configuration from settings inside of Project.java
 */
public class AutourConfig {
	private HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

    protected Object staticValueFromClass(String classname, String prop) {
		Class<?> klass = null;
		Object value = null;

		try {
			klass = classes.get(classname);
			if ( klass == null ) {
				// load the class by name and cache it
				klass = this.getClass().getClassLoader().loadClass(classname);
				classes.put(classname, klass);
			}
			// getDeclaredField finds only fields declared on that class, not inherited ones;
			// field.get(null) needs a static field, and any failure is printed and gives null.
			Field field = klass.getDeclaredField(prop);
			value = field.get(null);  // returns null if field is null

		} catch ( Exception e) {
			e.printStackTrace();
		}
		return value;
	}

    public int getSplashOrientation(Context context) {
        return -1;
    }
	
	public Boolean forceLanguageSelection() {
		Integer data = (Integer)this.staticValueFromClass("com.brisalio.autour.Project", "FORCE_LANGUAGE_SELECTION");
        // A missing flag falls back to 0, so only a nonzero value forces the prompt.
        return ObjectUtils.ifNotNullElse(data, 0) != 0;
	}
	
	public Boolean preserveDataForAllLanguages() {
        // Fixed at true; no project field is read.
        return true;
	}
	
	public int[] getSplashResources() {
		return (int[])this.staticValueFromClass("com.brisalio.autour.Project", "SPLASH_RESOURCES");
	}

        
        public int[] getSplashResourcesTall() {
                return (int[])this.staticValueFromClass("com.brisalio.autour.Project", "SPLASH_RESOURCES_TALL");
        }

	/**
	 * Autour's splash chain indexes these durations with the same index it uses for the splash
	 * resources.
	 */
	public int[] getSplashDurations() {
		return (int[])this.staticValueFromClass("com.brisalio.autour.Project", "SPLASH_DURATIONS_MS");
	}
	
	public String getServerAddress() {
		return (String)this.staticValueFromClass("com.brisalio.autour.Project", "SERVER_ADDRESS");
	}
	
	public String getSiteIdentifier() {
		return (String)this.staticValueFromClass("com.brisalio.autour.Project", "SITE_IDENTIFIER");
	}
	
	public String getDefaultLanguage() {
		String ret = (String)this.staticValueFromClass("com.brisalio.autour.Project", "DEFAULT_LANGUAGE");
		// The project may leave out DEFAULT_LANGUAGE, in which case "en" is used.
		if (ret == null)
			ret = "en";
		return ret;
	}
	
	public String[] getSupportedLanguages() {
		return (String[])this.staticValueFromClass("com.brisalio.autour.Project", "SUPPORTED_LANGUAGES");
	}

    public String getIAPPublicKey() {
        return (String) staticValueFromClass("com.brisalio.autour.Project", "GOOGLE_PLAY_IAP_PUBLIC_KEY");
    }

    public String getTwitterKey() {
        return (String) this.staticValueFromClass("com.brisalio.autour.Project", "SHARE_TWITTER_CONSUMER_KEY");
    }

    public String getTwitterSecret() {
        return (String)this.staticValueFromClass("com.brisalio.autour.Project", "SHARE_TWITTER_CONSUMER_SECRET");
    }

    public String getFacebookAppId() {
        return (String)this.staticValueFromClass("com.brisalio.autour.Project", "SHARE_FACEBOOK_APP_ID");
    }

    public String getGCMSenderId() {
        return (String) this.staticValueFromClass("com.brisalio.autour.Project", "GOOGLE_CLOUD_MESSAGE_SENDER_ID");
    }
}
