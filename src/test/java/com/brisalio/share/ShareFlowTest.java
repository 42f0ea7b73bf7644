/*
 * Drives LoginAndPostActivity for each share provider, using the stub content server for the
 * providers that post over the network. The first test goes from the home screen through the
 * Twitter login to a posted tweet. The other tests start the activity directly with share, store
 * tokens with loggedIn, and read the outcome from started intents, the activity's finishing state,
 * the latest dialog or the posts the server recorded. waitForBackground lets background posts
 * finish before their results are checked.
 */
package com.brisalio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest
{
	private static final String LINK = "https://www.museum.example/collection/red-circle";

	@Test
	public void sharesAStopOnTwitterAfterLoggingIn() throws Exception
	{
		// The returned server records each post it receives; the records are read at the end.
		ContentServer server = Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));
		assertTrue(phone.tap("Rotunda tour"));
		assertTrue(phone.waitFor("Look", 3000));
		assertTrue(phone.tap("Look"));
		assertTrue(phone.waitFor("1 of 3", 5000));

		// the stop's toolbar: font size, share, map
		ViewGroup toolbar = (ViewGroup) phone.activity().findViewById(com.brisalio.guggenheim.R.id.detail_toolbar);
		// Child 1, the share button, opens the provider list.
		toolbar.getChildAt(1).performClick();
		assertTrue(phone.waitFor("Twitter", 3000));
		for (String provider : new String[] {"Facebook", "Email", "Flickr", "More"})
			assertTrue(provider, phone.screen().contains(provider));
		assertTrue(phone.tap("Twitter"));
		assertTrue(phone.waitFor("LoginAndPostActivity", 3000));

		// Twitter's authorize page opens in the login web view; the user taps its link to the app's callback
		assertTrue(phone.screen(), phone.waitFor("[Authorize app]", 5000));
		assertTrue(phone.tap("Authorize app"));
		assertTrue(phone.screen(), phone.waitFor("I am at the museum", 5000));
		// The editor shows a character count out of 140.
		assertTrue(phone.screen().contains("/140"));

		assertTrue(phone.tap("Post"));
		assertTrue(phone.screen(), phone.waitFor("Posted", 5000));
		// The recorded post names host and path, then a status holding the text followed by the
		// link.
		assertEquals("api.twitter.com /1.1/statuses/update.json status=I am at the museum " + LINK, server.posts().get(0));
		assertTrue(phone.screen().contains("[Close]"));
	}

	private static ActivityController<LoginAndPostActivity> share(String provider, Uri image)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginAndPostActivity.class)
				.putExtra(LoginAndPostActivity.EXTRA_PROVIDER, provider)
				.putExtra(LoginAndPostActivity.EXTRA_TEXT, "Hi")
				.putExtra(LoginAndPostActivity.EXTRA_LINK, Uri.parse(LINK))
				.putExtra(LoginAndPostActivity.EXTRA_IMAGE, image);
		// setup runs create, start and resume, so a provider that acts at once has already done so
		// when this returns.
		return Robolectric.buildActivity(LoginAndPostActivity.class, intent).setup();
	}

	private static void loggedIn(String consumerKey)
	{
		// The keys use the same access_token_ and token_secret_ prefixes plus consumer key that
		// OAuthTest stores, so the activity finds a stored login.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.brisalio.share", Context.MODE_PRIVATE).edit()
				.putString("access_token_" + consumerKey, "access-token").putString("token_secret_" + consumerKey, "access-secret").commit();
	}

	private static void waitForBackground(long ms)
	{
		// Counts wall-clock time. Each round idles the main looper for 50 ms and then sleeps 50
		// ms, so background threads can progress and their results posted to the main thread can
		// run. An interrupt ends the wait early.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static String dialogMessage()
	{
		// Throws if no dialog has been shown or the dialog has no message view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void emailOffersTheEditedTextToMailAppsThenCloses()
	{
		Activity activity = share("Email", null).get();
		((TextView) activity.findViewById(R.id.share_text)).setText("Hi there");
		activity.findViewById(R.id.share_button_post).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hi there", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nativeHandsTextAndLinkToAnyAppWithoutAnEditor()
	{
		Activity activity = share("Native", null).get();
		// Native sends during setup, with no post button pressed, joining the text and the link
		// with a space.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hi " + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void facebookPostsThroughItsFeedDialogAndCloses()
	{
		Activity activity = share("Facebook", null).get();
		// Facebook finishes without leaving any dialog behind.
		assertTrue(activity.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}

	@Test
	public void flickrRefusesAPostWithoutPhotoAndUploadsOneWithIt() throws Exception
	{
		ContentServer server = Phone.serve(new File("stubs/server/content"));
		loggedIn(FlickrProvider.API_KEY);
		Activity activity = share("Flickr", null).get();
		activity.findViewById(R.id.share_button_post).performClick();
		// Without a photo, Flickr shows an error and keeps the activity open.
		assertEquals("Could not post: No photo", dialogMessage());
		assertTrue(!activity.isFinishing());

		File photo = new File("stubs/server/content/files/images/artwork.png");
		activity = share("Flickr", Uri.fromFile(photo.getAbsoluteFile())).get();
		activity.findViewById(R.id.share_button_post).performClick();
		waitForBackground(3000);
		List<String> posts = server.posts();
		// Exactly one post reached the server, so the refused attempt sent nothing.
		assertEquals(1, posts.size());
		assertTrue(posts.get(0), posts.get(0).startsWith("up.flickr.com /services/upload/ "));
		assertTrue(posts.get(0).contains("Hi " + LINK));
		// After posting, the cancel button reads Close.
		assertEquals("Close", ((TextView) activity.findViewById(R.id.share_button_cancel)).getText().toString());
	}

	@Test
	public void twitterReportsARepeatedTweet() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		loggedIn("local-twitter-key");
		// The second pass posts the same text again, and dialogMessage then reads the last dialog
		// shown.
		for (int i = 0; i < 2; i++) {
			Activity activity = share("Twitter", null).get();
			activity.findViewById(R.id.share_button_post).performClick();
			waitForBackground(3000);
		}
		assertEquals("Could not post: This post is a duplicate.", dialogMessage());
	}
}
