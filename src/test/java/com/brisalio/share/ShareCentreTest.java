/*
 * Checks the provider names ShareCentre offers, and that Instagram joins the list, just before
 * Native, only once its package is installed.
 */
package com.brisalio.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareCentreTest
{
	@Test
	public void offersInstagramOnlyWithItsApp()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertEquals(Arrays.asList("Twitter", "Facebook", "Email", "Flickr", "Native"), ShareCentre.providerNames(activity));

		PackageInfo instagram = new PackageInfo();
		instagram.packageName = InstagramProvider.PACKAGE;
		// Installing a package under InstagramProvider.PACKAGE is enough to change the list.
		shadowOf(activity.getPackageManager()).installPackage(instagram);
		assertEquals(Arrays.asList("Twitter", "Facebook", "Email", "Flickr", "Instagram", "Native"), ShareCentre.providerNames(activity));
	}
}
