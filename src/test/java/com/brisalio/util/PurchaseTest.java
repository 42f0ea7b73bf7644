package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;
import com.brisalio.Phone;
import com.brisalio.autour.Autour;
import com.brisalio.autour.Project;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private static final String PARCEL = "extra-rooms";

	@After
	public void noKey()
	{
		Project.GOOGLE_PLAY_IAP_PUBLIC_KEY = "";
	}

	/** The host's part: the Play Store app answers the billing bind intent with this service. */
	private static PlayStoreBilling playStore(KeyPair signing)
	{
		PlayStoreBilling store = new PlayStoreBilling(signing == null ? null : signing.getPrivate());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	private static KeyPair keys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static void write(Path dir, String name, String text) throws Exception
	{
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The default content plus a parcel, an artwork in it and the artwork's image, tagged with the parcel. */
	private static File parcelContent() throws Exception
	{
		Path src = Paths.get("stubs/server/content"), dst = Files.createTempDirectory("content");
		try (Stream<Path> all = Files.walk(src)) {
			for (Path p : (Iterable<Path>) all::iterator)
				if (!p.equals(src))
					Files.copy(p, dst.resolve(src.relativize(p).toString()));
		}
		write(dst, "objects/1990-parcel.json", "{\"id\": 1990, \"version_id\": 1, \"type\": \"parcel\", \"name\": \"extra-rooms\", \"tags\": \"\", \"product_tag\": \"" + PARCEL + "\"}");
		write(dst, "objects/1303-artwork.json", "{\"id\": 1303, \"version_id\": 1, \"type\": \"artworkv2\", \"name\": \"blue-square\", \"tags\": \"collection," + PARCEL + "\", \"artists\": [1351],"
				+ " \"i18n\": {\"en\": {\"title\": \"Blue Square\", \"images\": [{\"image_id\": 2201, \"secondary_image_id\": 2201}]}}}");
		write(dst, "objects/2201-file.json", "{\"id\": 2201, \"version_id\": 1, \"type\": \"file\", \"name\": \"images/extra.png\", \"tags\": \"" + PARCEL + "\", \"content\": \"images/extra.png\","
				+ " \"content_type\": \"image/png\", \"content_language\": \"\", \"mandatory\": false}");
		Files.copy(dst.resolve("files/images/artwork.png"), dst.resolve("files/images/extra.png"));
		return dst.toFile();
	}

	private static boolean downloaded(String name)
	{
		File f = Datastore.getFile(name);
		return f != null && f.exists();
	}

	@Test
	public void aParcelStaysHiddenUntilTheStoreReportsASignedPurchase() throws Exception
	{
		KeyPair keys = keys();
		Project.GOOGLE_PLAY_IAP_PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		PlayStoreBilling store = playStore(keys);
		Phone.serve(parcelContent());
		Phone phone = Phone.start();
		assertTrue(phone.waitFor("Download now?", 20000));
		phone.tap("Yes");
		assertTrue(phone.waitFor("The cafe closes early today.", 30000));
		phone.tap("Close");

		// unpaid: the store knows the product, the artwork is hidden and its image not fetched
		assertEquals(InAppProduct.Status.UNPURCHASED, InAppProduct.fromID(PARCEL).getStatus());
		assertNull(Datastore.getVersionById(1303, Artwork.class));
		assertNotNull(Datastore.getVersionById(1301, Artwork.class));
		assertFalse(downloaded("images/extra.png"));

		// the user pays in the store; at the next start the app hears of it, fetches the parcel and shows it
		store.purchase(PARCEL);
		Phone again = Phone.start();
		assertTrue(again.waitFor("HomeActivity", 20000));
		for (int i = 0; i < 50 && Datastore.getVersionById(1303, Artwork.class) == null; i++)
			again.settle(200);
		assertEquals("Blue Square", Datastore.getVersionById(1303, Artwork.class).i18n.get("en").title);
		assertTrue(downloaded("images/extra.png"));
		assertEquals(Datastore.TagState.FULLY_DOWNLOADED, Datastore.get_tag_state(PARCEL));
	}

	private static void setStatic(String name, Object value) throws Exception
	{
		Field field = Autour.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** What the store reports owned, after the app asks, with the app's key setting as it is. */
	private static InAppProduct.Status ownedAsSeenByTheApp(KeyPair signing) throws Exception
	{
		setStatic("application", RuntimeEnvironment.getApplication());
		setStatic("instance", Robolectric.buildActivity(Autour.class).get());
		Datastore.start();
		try {
			playStore(signing).purchase(PARCEL);
			GoogleIAPState state = new GoogleIAPState();
			state.queryPrices(Arrays.asList(PARCEL));
			ShadowLooper.idleMainLooper();
			return state.productFromID(PARCEL).getStatus();
		} finally {
			Datastore.stop();
		}
	}

	@Test
	public void withoutTheAppsKeyNoPurchaseIsAccepted() throws Exception
	{
		assertEquals(InAppProduct.Status.UNPURCHASED, ownedAsSeenByTheApp(keys()));
	}

	@Test
	public void aPurchaseSignedWithAnotherKeyIsRefused() throws Exception
	{
		Project.GOOGLE_PLAY_IAP_PUBLIC_KEY = Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
		assertEquals(InAppProduct.Status.UNPURCHASED, ownedAsSeenByTheApp(keys()));
	}
}
