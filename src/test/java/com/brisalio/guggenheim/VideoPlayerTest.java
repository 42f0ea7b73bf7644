/*
 * Tests the video player. The first test starts one stop's audio, moves to a stop with a video
 * section and taps play, then checks that the audio paused, that the player's URI is the stream
 * address for the video file, that the stream serves the same bytes as the stub clip, and that
 * back returns to the home screen. The second test starts the player on a URI without a number and
 * expects no video set and the activity left open. The helper digs the video view out of the
 * player's layout.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brisalio.Phone;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.guggenheim.ui.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
	/**
	 * Expects the video view as the first child of a frame that is the first child of the content
	 * view.
	 */
	private static VideoView videoView(android.app.Activity a)
	{
		FrameLayout frame = (FrameLayout) a.findViewById(android.R.id.content);
		return (VideoView) ((FrameLayout) frame.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void aVideoSectionPlaysItsStreamFromTheContentServerAndPausesAudio() throws Exception
	{
		StopDetailTest.oneMinuteMedia();
		Phone phone = StopDetailTest.startApp(new File("stubs/server/content"));
		StopDetailTest.goTo(phone, "stop://1201/1?lang=en&tourId=1101", "1:00");
		assertTrue(phone.tap("play_pause_btn"));
		// Audio must be playing here, so the later check shows that starting the video stopped it.
		assertTrue(AudioController.get().isPlaying());

		StopDetailTest.goTo(phone, "stop://1203/2?lang=en&tourId=1101", "The ramp in one second.");
		assertTrue(phone.tap("video_play"));
		assertTrue(phone.waitFor("VideoPlayerActivity", 5000));
		assertFalse(AudioController.get().isPlaying());

		// The expected address is built from file 2030 the same way the player builds it.
		String stream = Hosts.address_for_video_stream(Datastore.get_file(2030));
		ShadowVideoView video = shadowOf(videoView(phone.activity()));
		assertEquals(stream, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Reading the stream through its URL and comparing it with the stub file proves the local
		// server serves the video's bytes.
		try (InputStream in = new URL(stream).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File("stubs/server/content/files/video/clip.mp4").toPath()), in.readAllBytes());
		}
		phone.back();
		assertTrue(phone.activity() instanceof HomeActivity);
	}

	@Test
	public void aVideoUriWithoutANumberLeavesAnEmptyPlayer()
	{
		VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent().setData(Uri.parse("video://clip"))).setup().get();
		// Without a numeric ID the player sets no video but still stays open.
		assertNull(shadowOf(videoView(a)).getVideoURIString());
		assertFalse(a.isFinishing());
	}
}
