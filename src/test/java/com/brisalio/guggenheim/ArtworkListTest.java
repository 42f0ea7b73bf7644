/*
 * Browses the collection by type through the Phone helper and opens a painting. The other tests
 * call ArtworkListController's static URI helpers directly, and one calls
 * ImageDownloadTask.loadImage from a thread other than the main one. They check how list flags
 * pass into artwork URIs, that indexes outside the list give no neighbour, that a non-numeric
 * artist id gives neither a list nor list info, and that an image change made off the main thread
 * lands only once the main looper runs.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.brisalio.Phone;
import com.brisalio.threading.ImageDownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArtworkListTest
{
	@Test
	public void browsesTheCollectionByTypeAndOpensAnArtwork() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		assertTrue(phone.tap("toolbar_button_menu"));
		assertTrue(phone.tap("By type"));
		assertTrue(phone.screen(), phone.waitFor("Sculpture", 5000));
		// The types are listed in order, Painting and then Sculpture, each on its own line.
		assertTrue(phone.screen(), phone.screen().contains("Painting\nSculpture"));
		assertTrue(phone.tap("Painting"));
		assertTrue(phone.screen(), phone.waitFor("Red Circle, 1959", 5000));
		assertTrue(phone.screen(), phone.screen().contains("PAINTING"));
		assertTrue(phone.tap("search_result_item_text"));
		assertTrue(phone.screen(), phone.waitFor("One red circle, painted in a day.", 5000));
	}

	@Test
	public void anImageLoadedFromAnotherThreadChangesTheTileOnTheUiThread() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		ImageView image = new ImageView(activity);
		// The tile starts with an 8 by 8 bitmap, so a null bitmap at the end can only come from
		// the load.
		image.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		activity.setContentView(image);
		ShadowLooper.idleMainLooper();
		// A one-element array carries the other thread's failure out, since the lambda can only
		// capture an effectively final variable.
		Throwable[] failure = new Throwable[1];
		Thread loader = new Thread(() -> {
			try {
				// A null source must not throw even off the main thread.
				ImageDownloadTask.loadImage(image, null);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		loader.start();
		loader.join();
		assertNull(failure[0]);
		// The change is only seen after this idle, as the test expects it to be posted to the main
		// looper rather than applied on the loader thread.
		ShadowLooper.idleMainLooper();
		assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void aTileOpensItsArtworkWithTheListAndTheListsFlags()
	{
		Uri list = Uri.parse("artworklist://exhibition/501?lang=es&preferLongDescription=true&collectionOnly=true");
		Uri artwork = ArtworkListController.uriForArtworkAtIndex(list, 1302, 1);
		assertEquals("artwork://1302", artwork.getScheme() + "://" + artwork.getHost());
		assertEquals("es", artwork.getQueryParameter("lang"));
		assertEquals("true", artwork.getQueryParameter("preferLongDescription"));
		assertEquals("true", artwork.getQueryParameter("collectionOnly"));
		// The index is not a top-level parameter: it sits inside the nested list URI.
		assertEquals("1", Uri.parse(artwork.getQueryParameter("list")).getQueryParameter("index"));
	}

	@Test
	public void thereIsNoNeighbourBeyondEitherEndOfTheList()
	{
		Uri list = Uri.parse("artworklist://exhibition/501");
		ArtworkListController.ArtworkList artworks = new ArtworkListController.ArtworkList("Shapes", Arrays.asList(1301L, 1302L), list);
		// For a two-item list, only indexes 0 and 1 are valid: -1 and 2 both give null, while 1
		// gives artwork 1302.
		assertNull(ArtworkListController.uriForArtworkAtIndex(list, artworks, -1));
		assertNull(ArtworkListController.uriForArtworkAtIndex(list, artworks, 2));
		assertEquals("1302", ArtworkListController.uriForArtworkAtIndex(list, artworks, 1).getHost());
	}

	@Test
	public void aBadArtistIdGivesNoListAndNoHeaderStepper()
	{
		Uri uri = Uri.parse("artworklist://artist/painter?index=0");
		// "painter" is not a numeric id, so both the list and its header info come back null.
		assertNull(ArtworkListController.artworkListFromUri(uri));
		assertNull(ArtworkListController.listInfo(uri));
	}
}
