package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoryTest
{
	@Test
	public void opensAStoryFromTheListAndPagesThroughItsChapters() throws Exception
	{
		// a phone's player reads the length of the local file; Robolectric's needs it given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		((HomeActivity) phone.activity()).goToUri(Uri.parse("stories://STORY/1001"));
		assertTrue(phone.screen(), phone.waitFor("How the circle came about", 5000));
		assertTrue(phone.tap("How the circle came about"));
		assertTrue(phone.screen(), phone.waitFor("Three chapters.", 5000));
		assertTrue(phone.tap("Sketchbook"));
		assertTrue(phone.screen(), phone.waitFor("Pages from the sketchbook.", 5000));
		assertTrue(phone.tap("stop_next"));
		assertTrue(phone.screen(), phone.waitFor("The painter talks about circles.", 5000));
		// three toolbar buttons show icons only: font size, transcript, share
		ViewGroup toolbar = (ViewGroup) phone.activity().findViewById(R.id.detail_toolbar);
		assertEquals(3, toolbar.getChildCount());
		toolbar.getChildAt(1).performClick();
		assertTrue(phone.screen(), phone.waitFor("I began with a circle.", 5000));
		assertTrue(phone.tap("stop_prev"));
		assertTrue(phone.screen(), phone.waitFor("Pages from the sketchbook.", 5000));
		// the first chapter has no previous one; a chapter index past the story gets the plain header
		assertNull(ChapterController.listInfo(Uri.parse("chapter://STORY/1401/0?exhibition=1001")).uriPrev);
		assertNull(ChapterController.listInfo(Uri.parse("chapter://STORY/1401/3")));
	}
}
