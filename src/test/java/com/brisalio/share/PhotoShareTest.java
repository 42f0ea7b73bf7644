/*
 * Checks photo sharing from a stop: the share button opens a chooser offering gallery and camera,
 * and a picked photo is handed to a send intent. A second test checks where the camera's output
 * file goes and what the No photo choice returns. Both tests work through Robolectric shadows,
 * which record started activities and let the test feed results back.
 */
package com.brisalio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.guggenheim.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest
{
	/** A copy of the default content whose first stop is tagged photo_sharing. */
	private static File photoStopContent() throws Exception
	{
		// replaceFirst changes only the first empty tags field in the stop's file.
		Path dst = ContentCopy.make().toPath();
		Path stop = dst.resolve("objects/1201-stop.json");
		Files.write(stop, new String(Files.readAllBytes(stop), StandardCharsets.UTF_8).replaceFirst("\"tags\": \"\"", "\"tags\": \"photo_sharing\"").getBytes(StandardCharsets.UTF_8));
		return dst.toFile();
	}

	@Test
	public void aPhotoStopOffersCameraAndGalleryAndSharesThePickedPhoto() throws Exception
	{
		Phone.serve(photoStopContent());
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));
		assertTrue(phone.tap("Rotunda tour"));
		assertTrue(phone.waitFor("Look", 3000));
		assertTrue(phone.tap("Look"));
		assertTrue(phone.waitFor("1 of 3", 5000));

		// the share button (with the photo icon) asks for a photo source
		Activity stop = phone.activity();
		ViewGroup toolbar = (ViewGroup) stop.findViewById(com.brisalio.guggenheim.R.id.detail_toolbar);
		// Child 1 of the stop's toolbar is the share button.
		toolbar.getChildAt(1).performClick();
		// getNext removes this request from the queue, so the peeks below see only what handling
		// the result starts.
		ShadowActivity.IntentForResult asked = shadowOf(stop).getNextStartedActivityForResult();
		assertEquals(HomeActivity.REQUEST_PHOTO, asked.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
		Intent gallery = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The chooser's main intent is the gallery, and the camera is its single extra entry.
		Parcelable[] more = asked.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, more.length);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((LabeledIntent) more[0]).getAction());

		// the chooser shows (the host plays the media provider the camera entry needs); a cancelled pick shares nothing; a picked photo goes to any app that takes it
		String shown = phone.settle(300).screen();
		// (?s) lets .* run across newlines, so the chooser line and the camera entry can sit
		// anywhere on the screen.
		assertTrue(shown, shown.matches("(?s).*-> CHOOSER, .*IMAGE_CAPTURE.*"));
		shadowOf(stop).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		// Unlike get, peek leaves any intent queued, so this check does not hide a send from the
		// one below.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The picked photo comes back as the result's data URI and goes on as the send intent's
		// EXTRA_STREAM.
		shadowOf(stop).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(photo));
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void theCameraAnswersWithNothingAndNoPhotoClearsTheChoice()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// With no result intent, the URI points at share_photo.jpg in the external cache
		// directory.
		Uri camera = ShareUtil.getPhotoImageURI(activity, null);
		assertEquals(new File(activity.getExternalCacheDir(), "share_photo.jpg").getPath(), camera.getPath());
		// with a photo chosen, the chooser also offers "No photo", which answers with the clear action
		Intent chooser = ShareUtil.intentChooserForLaunchingPhotoApps(activity, true);
		// Index 1 of the initial intents is the No photo entry, which is present because true says
		// a photo is already chosen.
		Intent none = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
		// Launching LoginAndPostActivity with that intent finishes it at once, and its result
		// intent is what the chooser would hand back.
		Activity answering = Robolectric.buildActivity(LoginAndPostActivity.class, new Intent(none)).create().get();
		assertTrue(answering.isFinishing());
		assertNull(ShareUtil.getPhotoImageURI(activity, shadowOf(answering).getResultIntent()));
	}
}
