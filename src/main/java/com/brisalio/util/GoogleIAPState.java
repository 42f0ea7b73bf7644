/*
 * Runs in-app product queries, purchases and restores against the Play billing service. request()
 * runs a billing request at once when the service is connected; otherwise it queues the request in
 * pending and binds a single time. onServiceConnected checks billing support, then drains the
 * queue; on any failure it calls unavailable(), which drops the queue and resets products that are
 * being purchased. A purchase is counted only after verifiedProductID checks its RSA signature,
 * and results of a purchase flow arrive through onActivityResult. request and the two connection
 * callbacks are synchronized, so service, binding and pending are only read and changed under the
 * instance lock.
 */
package com.brisalio.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.brisalio.autour.Autour;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * In-app purchases through Google Play billing (API 3). The billing service is bound on the first
 * request, and requests wait for the connection. A purchase counts only if Play signed it with the
 * key of the app (Project GOOGLE_PLAY_IAP_PUBLIC_KEY).
 */
public class GoogleIAPState extends BaseIAPState implements ServiceConnection {
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	/**
	 * The billing API's success code, which is not the same constant as Activity.RESULT_OK used in
	 * onActivityResult.
	 */
	private static final int RESULT_OK = 0;

	private IInAppBillingService service = null;
	/**
	 * Stays true from a successful bindService until a disconnect, so requests queued while
	 * waiting do not trigger a second bind.
	 */
	private boolean binding = false;
	/**
	 * Requests waiting for the connection. They run in the order they were added.
	 */
	private final List<InAppProduct.IBillingRequest> pending = new ArrayList<InAppProduct.IBillingRequest>();

	public GoogleIAPState() {
	}

	private static String packageName() {
		return Autour.getAndroidApplication().getPackageName();
	}

	/**
	 * Runs the request once the billing service is connected. Without Play, nothing runs and the
	 * products stay as they are.
	 */
	private synchronized void request(InAppProduct.IBillingRequest request) {
		// When already connected, the request runs on the caller's thread while the lock is held.
		if (service != null) {
			request.run(service);
			return;
		}
		pending.add(request);
		if (!binding) {
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			// bindService returns false when no matching service exists, and unavailable() then
			// drops this request along with every other queued one.
			binding = Autour.getAndroidApplication().bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!binding)
				unavailable();
		}
	}

	private void unavailable() {
		Debug.error("in-app billing is not available");
		pending.clear();
		resetPurchasingToUnpurchased();
		fireStatusUpdate();
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		// A null binder, or a null interface, is handled below in the same way as unsupported
		// billing.
		service = binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(IInAppBillingService.class.getName());
		try {
			// Any response other than RESULT_OK, or an exception from the call, leaves the service
			// disconnected for requests and clears the queue.
			if (service == null || service.isBillingSupported(API_VERSION, packageName(), ITEM_TYPE) != RESULT_OK) {
				service = null;
				unavailable();
				return;
			}
		} catch (Exception e) {
			service = null;
			unavailable();
			return;
		}
		// Queued requests run in order under the lock, and the queue is cleared only after all of
		// them have run.
		for (InAppProduct.IBillingRequest request : pending)
			request.run(service);
		pending.clear();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// With binding reset, the next request binds again and waits in pending.
		service = null;
		binding = false;
	}

	/**
	 * @return the product id of a signed, completed purchase, else null.
	 */
	private static String verifiedProductID(String purchaseData, String signature) {
		String key = Autour.getConfig().getIAPPublicKey();
		// An empty key, or missing data or signature, rejects the purchase, so nothing counts as
		// purchased without a configured key.
		if (TextUtils.isEmpty(key) || purchaseData == null || signature == null)
			return null;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from base64 as an X.509 public key. The signature is checked
			// against the exact UTF-8 bytes of purchaseData as received, so that string must not
			// be reparsed or reformatted first.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return null;
			// A missing purchaseState defaults to 1 and so does not count; a missing productId
			// yields null.
			JSONObject purchase = new JSONObject(purchaseData);
			// purchaseState 0 is purchased; 1 cancelled, 2 refunded
			return purchase.optInt("purchaseState", 1) == 0 ? purchase.optString("productId", null) : null;
		} catch (Exception e) {
			// A malformed key, base64 or JSON rejects the purchase exactly as a bad signature
			// does.
			return null;
		}
	}

	/**
	 * Marks every product the store says this account owns.
	 */
	private void restorePurchases(IInAppBillingService service) throws Exception {
		String token = null;
		do {
			// The first page is fetched with a null token. Each continuation token fetches the
			// next page until none is returned, and a non-OK page stops the loop but keeps the
			// products already marked.
			Bundle owned = service.getPurchases(API_VERSION, packageName(), ITEM_TYPE, token);
			if (owned.getInt("RESPONSE_CODE") != RESULT_OK)
				break;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature entries are paired by index.
			for (int i = 0; data != null && signatures != null && i < data.size(); i++) {
				String productID = verifiedProductID(data.get(i), signatures.get(i));
				// Passes true here, whereas onActivityResult passes false for a newly completed
				// purchase.
				if (productID != null)
					addPurchasedProductID(productID, true);
			}
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (token != null);
	}

	/**
	 * Fetches prices and titles of the products, and which of them are owned already.
	 */
	@Override
	public void queryPrices(final List<String> productIDs) {
		// The superclass runs first, and prices arrive later once the queued request runs.
		super.queryPrices(productIDs);
		request(new InAppProduct.IBillingRequest() {
			@Override
			public void run(IInAppBillingService service) {
				try {
					Bundle skus = new Bundle();
					skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIDs));
					Bundle details = service.getSkuDetails(API_VERSION, packageName(), ITEM_TYPE, skus);
					ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
					if (details.getInt("RESPONSE_CODE") == RESULT_OK && list != null) {
						for (String json : list) {
							JSONObject o = new JSONObject(json);
							InAppProduct.ProductData data = new InAppProduct.ProductData();
							// getString throws when productId is missing, which skips the
							// remaining entries and restorePurchases and goes to the catch below.
							data.productId = o.getString("productId");
							data.type = o.optString("type");
							data.title = o.optString("title");
							data.description = o.optString("description");
							data.price = o.optString("price");
							// Set to -1 when the store gives no amount.
							data.price_amount_micros = o.optLong("price_amount_micros", -1);
							addQueriedProductData(data);
						}
					}
					// Owned products are restored even when the details query returned a non-OK
					// code.
					restorePurchases(service);
				} catch (Exception e) {
					Debug.log(e, "querying products failed");
				}
				// Listeners are notified whether or not the query succeeded.
				fireStatusUpdate();
			}
		});
	}

	@Override
	public void initiatePurchase(final Activity caller, final InAppProduct product) {
		if (!validatePurchaseInitiation(product, "product not available"))
			return;
		request(new InAppProduct.IBillingRequest() {
			@Override
			public void run(IInAppBillingService service) {
				try {
					Bundle buy = service.getBuyIntent(API_VERSION, packageName(), product.getProductID(), ITEM_TYPE, "");
					PendingIntent intent = buy.getParcelable("BUY_INTENT");
					if (buy.getInt("RESPONSE_CODE") != RESULT_OK || intent == null)
						throw new Exception("purchase refused, response " + buy.getInt("RESPONSE_CODE"));
					// the result comes back through onActivityResult
					caller.startIntentSenderForResult(intent.getIntentSender(), InAppProduct.PURCHASE_ACTIVITY_REQUEST_CODE, new Intent(), 0, 0, 0);
				} catch (Exception e) {
					// Any failure, including a refused buy intent, returns the product to
					// UNPURCHASED and reports the error.
					product.setStatus(InAppProduct.Status.UNPURCHASED);
					reportError(product, e);
					fireStatusUpdate();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes are ignored, so an activity can forward all of its
		// results here.
		if (requestCode != InAppProduct.PURCHASE_ACTIVITY_REQUEST_CODE)
			return;
		// Only an OK result carrying data is verified; cancellation or a missing intent gives a
		// null productID.
		String productID = resultCode != Activity.RESULT_OK || data == null ? null
				: verifiedProductID(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		if (productID != null)
			addPurchasedProductID(productID, false);
		// a cancelled or unsigned purchase leaves the product unpurchased
		resetPurchasingToUnpurchased();
		fireStatusUpdate();
	}

	@Override
	public void restorePurchase(Activity caller) {
		request(new InAppProduct.IBillingRequest() {
			@Override
			public void run(IInAppBillingService service) {
				try {
					restorePurchases(service);
				} catch (Exception e) {
					Debug.log(e, "restoring purchases failed");
				}
				// Listeners are notified even when the restore failed.
				fireStatusUpdate();
			}
		});
	}

	@Override
	public boolean isRestoreAvailable() {
		return true;
	}
}
