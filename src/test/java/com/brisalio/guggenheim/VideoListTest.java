package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brisalio.Phone;
import com.brisalio.guggenheim.ui.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest
{
	@Test
	public void listsExhibitionVideosOpensTheStopAndPlaysIt() throws Exception
	{
		// a phone's player reads the length of the local file; Robolectric's needs it given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.screen(), phone.waitFor("Shapes in Motion videos", 5000));
		assertTrue(phone.tap("Shapes in Motion videos"));
		assertTrue(phone.screen(), phone.waitFor("In the studio", 5000));
		assertTrue(phone.screen().contains("VIDEOS"));
		assertTrue(phone.tap("In the studio"));
		assertTrue(phone.screen(), phone.waitFor("Share", 5000));
		((android.view.View) phone.activity().findViewById(R.id.detail_video_image).getParent()).performClick();
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.parse("video://2030"), play.getData());
		// a list link to a stop no longer in its group gets the plain header
		assertNull(VideoStopController.listInfo(Uri.parse("video://1701/1802")));
		// a link to a video stop that the content doesn't hold leaves its screen again
		Activity stopScreen = phone.activity();
		((HomeActivity) stopScreen).goToUri(Uri.parse("video://1802"));
		phone.settle(2000);
		assertEquals(stopScreen, phone.activity());
	}
}
