package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.guggenheim.ui.OmniAudioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RelatedContentTest
{
	/** The default content plus a second artwork by A. Painter, so the artist has works to list. */
	private static File content() throws Exception
	{
		Path to = ContentCopy.make().toPath();
		Files.write(to.resolve("objects/1303-artwork.json"), ("{\"id\": 1303, \"version_id\": 1, \"type\": \"artworkv2\", \"name\": \"blue-circle\", \"tags\": \"\", \"artists\": [1351],"
			+ " \"i18n\": {\"en\": {\"title\": \"Blue Circle\", \"images\": []}}}").getBytes("UTF-8"));
		return to.toFile();
	}

	@Test
	public void moreOnAStopListsItsSectionsAndOnAnArtworkItsGuidesVideosAndArtist() throws Exception
	{
		Phone.serve(content());
		// the exhibition popup's audio player asks Robolectric's MediaPlayer for a length
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));
		assertTrue(phone.tap("Rotunda tour"));
		assertTrue(phone.waitFor("Look", 3000));
		assertTrue(phone.tap("Look"));
		assertTrue(phone.waitFor("1 of 3", 5000));
		assertTrue(phone.tap("More"));

		// one button per section after the first: its type, then its title
		assertTrue(phone.screen(), phone.waitFor("RELATED CONTENT\nAudio\nListen\nText\nRead\n", 3000));
		assertTrue(phone.tap("Read"));
		Uri section = phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI);
		assertEquals("stop://1201/2", section.getScheme() + "://" + section.getHost() + section.getPath());

		// an artwork's More, opened as On view does: its URI has no lang
		((HomeActivity) phone.activity()).goToUri(Uri.parse("artwork://1301"));
		assertTrue(phone.waitFor("More", 5000));
		assertTrue(phone.tap("More"));
		assertTrue(phone.screen(), phone.waitFor("View all artworks by A. Painter", 3000));
		String screen = phone.screen();
		for (String shown : new String[] {"RELATED GUIDES", "Rotunda tour", "Video\nIn the studio", "About the artist\nA. Painter"})
			assertTrue(screen, screen.contains(shown));
		// the guide row's title has the row's room beside its chevron: whole words, on one line
		for (View v : phone.views())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals("Rotunda tour"))
				assertEquals(1, ((TextView) v).getLineCount());
		assertTrue(phone.tap("View all artworks by A. Painter"));
		Uri works = phone.activity().getIntent().getParcelableExtra(HomeActivity.EXTRA_CONTENT_URI);
		assertEquals("artworklist://artist/1351", works.getScheme() + "://" + works.getHost() + works.getPath());

		// a More link to something that is neither a stop nor an artwork opens an empty panel
		((HomeActivity) phone.activity()).goToUri(Uri.parse("related://artist/1351?nav=slide_right"));
		ViewGroup list = null;
		for (int i = 0; i < 50 && (list == null || list.getChildCount() > 0); i++)
			list = (ViewGroup) phone.settle(100).activity().findViewById(R.id.related_list);
		assertEquals(0, list.getChildCount());

		// over a playing stop the More panel shows its own audio player
		StopDetailTest.oneMinuteMedia();
		StopDetailTest.goTo(phone, "stop://1201/1?lang=en&tourId=1101", "1:00");
		assertTrue(phone.tap("play_pause_btn"));
		StopDetailTest.goTo(phone, "stop://1201?lang=en&tourId=1101", "1 of 3");
		assertTrue(phone.tap("More"));
		assertTrue(phone.screen(), phone.waitFor("RELATED CONTENT", 3000));
		// the front's player and the panel's own, none laid over the whole screen as well
		int players = 0;
		for (View v : phone.views())
			if (v instanceof OmniAudioView)
				players++;
		assertEquals(2, players);
	}
}
