package com.brisalio.guggenheim;

import static org.junit.Assert.assertTrue;

import com.brisalio.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

import java.io.File;

/** The artwork list once the phone has gone offline: a class of its own, as the app starts once for each test class. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkListOfflineTest
{
	@Test
	public void showsEveryArtworkThoughNoImageCanBeFetched() throws Exception
	{
		ContentServer server = Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		server.stop();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.screen(), phone.waitFor("View all artworks in Shapes", 5000));
		assertTrue(phone.tap("View all artworks in Shapes"));
		assertTrue(phone.screen(), phone.waitFor("Red Circle, 1959", 5000));
		assertTrue(phone.screen(), phone.waitFor("Square, 1992", 5000));
	}
}
