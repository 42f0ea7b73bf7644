/*
 * Checks Preferences.create, which backs a getter/setter interface with the SharedPreferences file
 * named after the interface's canonical name.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brisalio.guggenheim.NearMeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import javax.annotation.Nullable;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	/**
	 * Each getter has a setter named set plus the getter's name with a capital; the value goes
	 * under the getter's name as the key.
	 */
	public interface Prefs
	{
		long lastFetchTime();
		void setLastFetchTime(long value);
		@Nullable String language();
		void setLanguage(@Nullable String value);
	}

	@Test
	public void setterStoresUnderGetterKeyAndNullRemoves()
	{
		Context context = RuntimeEnvironment.getApplication();
		Prefs prefs = Preferences.create(Prefs.class, context);
		prefs.setLastFetchTime(42L);
		prefs.setLanguage("es");
		assertEquals(42L, Preferences.create(Prefs.class, context).lastFetchTime());
		assertEquals("es", context.getSharedPreferences(Prefs.class.getCanonicalName(), Context.MODE_PRIVATE).getString("language", null));
		prefs.setLanguage(null);
		assertNull(prefs.language());
	}

	@Test
	public void aFlagWhoseNameStartsWithICanBeReadBackOnATurkishPhone()
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			NearMeController.Prefs prefs = Preferences.create(NearMeController.Prefs.class, RuntimeEnvironment.getApplication());
			prefs.setIntroMessageRead(true);
			assertTrue(prefs.introMessageRead(false));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}
}
