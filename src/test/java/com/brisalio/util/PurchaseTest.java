/*
 * Checks that content tagged with an in-app product stays locked unless a purchase is verified. A
 * PlayStoreBilling service is bound as the Play Store's billing service and told the account owns
 * the parcel; a copy of the default content gains a parcel, an artwork tagged with it and the
 * artwork's image; then the phone starts on that content. Neither the store's unsigned purchase
 * list nor a purchase screen result whose signature the app cannot check may mark the product
 * purchased, add the artwork to the Datastore or download its image.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;
import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	/**
	 * One tag ties the parcel's product_tag to the tags of the artwork and of its image.
	 */
	private static final String PARCEL = "extra-rooms";

	/** The host's part: the Play Store app answers the billing bind intent with this service. */
	private static PlayStoreBilling playStore()
	{
		PlayStoreBilling store = new PlayStoreBilling();
		// Robolectric answers a bind with this action and package with the given service, under
		// the component name of the real one.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	private static void write(Path dir, String name, String text) throws Exception
	{
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The default content plus a parcel, an artwork in it and the artwork's image, tagged with the parcel. */
	private static File parcelContent() throws Exception
	{
		Path dst = ContentCopy.make().toPath();
		write(dst, "objects/1990-parcel.json", "{\"id\": 1990, \"version_id\": 1, \"type\": \"parcel\", \"name\": \"extra-rooms\", \"tags\": \"\", \"product_tag\": \"" + PARCEL + "\"}");
		write(dst, "objects/1303-artwork.json", "{\"id\": 1303, \"version_id\": 1, \"type\": \"artworkv2\", \"name\": \"blue-square\", \"tags\": \"collection," + PARCEL + "\", \"artists\": [1351],"
				+ " \"i18n\": {\"en\": {\"title\": \"Blue Square\", \"images\": [{\"image_id\": 2201, \"secondary_image_id\": 2201}]}}}");
		write(dst, "objects/2201-file.json", "{\"id\": 2201, \"version_id\": 1, \"type\": \"file\", \"name\": \"images/extra.png\", \"tags\": \"" + PARCEL + "\", \"content\": \"images/extra.png\","
				+ " \"content_type\": \"image/png\", \"content_language\": \"\", \"mandatory\": false}");
		// The new image reuses the bytes of the default artwork image, so the file holds real
		// image data.
		Files.copy(dst.resolve("files/images/artwork.png"), dst.resolve("files/images/extra.png"));
		return dst.toFile();
	}

	private static boolean downloaded(String name)
	{
		// A null from getFile and a path with no file both count as not downloaded.
		File f = Datastore.getFile(name);
		return f != null && f.exists();
	}

	@Test
	public void aParcelStaysHiddenThoughTheStoreReportsAPurchase() throws Exception
	{
		PlayStoreBilling store = playStore();
		store.purchase(PARCEL);
		Phone.serve(parcelContent());
		Phone phone = Phone.home();

		// the store says the account owns the parcel, but the purchase is not signed with the app's key (there is none)
		assertEquals(InAppProduct.Status.UNPURCHASED, InAppProduct.fromID(PARCEL).getStatus());
		assertNull(Datastore.getVersionById(1303, Artwork.class));
		// Artwork 1301 from the default content did load, so the missing 1303 is down to its
		// parcel tag.
		assertNotNull(Datastore.getVersionById(1301, Artwork.class));
		assertFalse(downloaded("images/extra.png"));

		// nor does a purchase screen's unsigned result unlock it
		InAppProduct.fromID(PARCEL).setStatus(InAppProduct.Status.PURCHASING);
		InAppProduct.onActivityResult(InAppProduct.PURCHASE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PARCEL + "\",\"purchaseState\":0}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		// Gives the app time to act on the result before the checks.
		phone.settle(500);
		assertEquals(InAppProduct.Status.UNPURCHASED, InAppProduct.fromID(PARCEL).getStatus());
		assertNull(Datastore.getVersionById(1303, Artwork.class));
		assertFalse(downloaded("images/extra.png"));
	}
}
