// Stand-in for the Play Store app's billing service (bound with com.android.vending.billing.InAppBillingService.BIND): it answers unpaid; the account owns only what a test's own purchase() call told it, and no purchase is signed.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlayStoreBilling extends Binder implements IInAppBillingService {
	private static final int OK = 0, BILLING_UNAVAILABLE = 3;

	private final List<String> owned = new ArrayList<String>();

	public PlayStoreBilling() {
		attachInterface(this, IInAppBillingService.class.getName());
	}

	/** What the store's purchase screen records when the user pays for the product. */
	public synchronized void purchase(String productId) {
		owned.add(productId);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				details.add(new JSONObject().put("productId", id).put("type", type).put("title", id).put("price", "$0.99").put("price_amount_micros", 990000).toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** There is no purchase screen here. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		try {
			for (String id : owned) {
				data.add(new JSONObject().put("packageName", packageName).put("productId", id).put("purchaseState", 0).put("purchaseToken", id).toString());
				// Each signature is empty; the real service returns one the app checks with its
				// public key.
				signatures.add("");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		// type and continuationToken are ignored, so no continuation token is ever returned.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
