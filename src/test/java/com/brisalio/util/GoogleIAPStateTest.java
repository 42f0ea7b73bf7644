package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPStateTest {
	private static void setStatic(String name, Object value) throws Exception {
		Field field = Autour.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Before
	public void setUp() throws Exception {
		setStatic("application", RuntimeEnvironment.getApplication());
		setStatic("instance", Robolectric.buildActivity(Autour.class).get());
		Datastore.start();
	}

	@After
	public void tearDown() {
		Datastore.stop();
	}

	@Test
	public void purchaseResultWithoutValidSignatureUnlocksNothing() {
		GoogleIAPState state = new GoogleIAPState();
		state.queryPrices(Arrays.asList("paid"));
		InAppProduct product = state.productFromID("paid");
		product.setStatus(InAppProduct.Status.PURCHASING);

		Intent result = new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"paid\",\"purchaseState\":0}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		state.onActivityResult(InAppProduct.PURCHASE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, result);

		assertEquals(InAppProduct.Status.UNPURCHASED, product.getStatus());
		assertFalse(product.isPurchased());
	}
}
