/*
 * Builds TwitterProvider on a Robolectric Activity and checks getCharacterCount for text holding
 * one long link, with the second argument true for an attached photo.
 */
package com.brisalio.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterProviderTest
{
	@Test
	public void linkAndPhotoEachCountAsShortLink()
	{
		TwitterProvider twitter = new TwitterProvider(Robolectric.buildActivity(Activity.class).get());
		// "See " (4) + a 41-character link counted as 23, + 23 reserved for the photo.
		assertEquals(4 + 23 + 23, twitter.getCharacterCount("See https://www.museum.example/collection/42", true));
	}
}
