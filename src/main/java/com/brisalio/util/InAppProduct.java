/*
 * Static methods hand every call to one shared BaseIAPState, created lazily as a GoogleIAPState
 * unless another provider was installed first. Each InAppProduct instance holds a product's
 * purchase status, price and price text, and mirrors them in Datastore so that a new instance for
 * the same ID starts from the last saved values. Delegates registered through the shared state
 * receive status and purchase callbacks.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.brisalio.autour.db.Datastore;

import java.util.List;

public class InAppProduct {
	// InApp-related members

	public enum Status {
		INVALID,
		UNPURCHASED,
		PURCHASING,
		PURCHASED;

		/**
		 * Matches the exact enum name as written by setStatus; a null or unrecognised string gives
		 * INVALID, which is what a product with no stored status gets.
		 */
		static public Status fromString(String string) {
			if(string != null) {
				for(Status status : values()) {
					if(status.toString().equals(string)) { return status; }
				}
			}
			return INVALID;
		}
	}

	static private BaseIAPState stateInstance = null;
	/**
	 * The first call to any static method installs the default provider, so a custom provider must
	 * be set before anything here is used.
	 */
	protected static BaseIAPState getState() {
		if(stateInstance == null) {
			setStateProvider(new GoogleIAPState());
		}
		return stateInstance;
	}

	// A static assignment intended to override the state manager.  This should be called only once, prior to
	// the instance creation of IAB State (e.g. on app startup).
	public static void setStateProvider(BaseIAPState stateProvider) {
		// Once any provider is stored, including the default from getState, later calls are
		// silently ignored.
		if(stateInstance == null) {
			stateInstance = stateProvider;
		}
	}

	public interface Delegate {
		public void onIAPStatusUpdate();
		public void onProductPurchased(InAppProduct product, boolean purchased);
		public void onProductPurchaseError(InAppProduct product, Exception e);
	}

	public static boolean isRestoreAvailable() {
		return getState().isRestoreAvailable();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		getState().onActivityResult(requestCode, resultCode, data);
	}

	public static InAppProduct fromID(String productID) {
		return getState().productFromID(productID);
	}

	public static void queryPrices(List<String> productIDs) {
		getState().queryPrices(productIDs);
	}

	public static void registerDelegate(Delegate delegate) {
		getState().registerDelegate(delegate);
	}

	public static void unregisterDelegate(Delegate delegate) {
		getState().unregisterDelegate(delegate);
	}


	public static class ProductData {
		public String productId;
		public String type;
		public String title;
		public String description;
		public long price_amount_micros;
		public String price;

		public ProductData() {}
	}


	private String productID;
	private Status status;
	private String priceText;
	private long price;

	public String getProductID() {
		return productID;
	}
	public long getPrice() {
		return price;
	}
	public String getPriceText() {
		return priceText;
	}
	public Status getStatus() {
		return status;
	}
	public boolean isPurchasing() {
		return status == Status.PURCHASING;
	}
	public boolean isPurchased() {
		// Purchases are enabled for "free" devices
		return
			(status == Status.PURCHASED) ||
			(Datastore.get_active_device().is_free_iap());
	}
	public boolean isValid() {
		return status != Status.INVALID;
	}
	public static final int PURCHASE_ACTIVITY_REQUEST_CODE = 54389; // a random number

	public void initiatePurchase(Activity context) {
		getState().initiatePurchase(context, this);
	}

	public static void restorePurchase(Activity context) {
		getState().restorePurchase(context);
	}


	/**
	 * Runnable-like for communicating with IInAppBillingService
	 */
	protected interface IBillingRequest {
		void run(IInAppBillingService service);
	}

	/**
	 * With nothing cached, status becomes INVALID and price -1, so isValid() is false until a
	 * status is saved.
	 */
	protected InAppProduct(String productID) {
		this.productID = productID;

		// Pick up storage-cached values
		this.status = Status.fromString(getProp("status"));
		this.priceText = getProp("priceText");
		String priceTmp = getProp("price");
		if(priceTmp != null) {
			this.price = Util.parseInt64(priceTmp);
		} else {
			this.price = -1L;
		}
	}

	/**
	 * Keys join product ID and property name, so status for a product "gold" lives under
	 * "iaproduct_gold_status".
	 */
	protected void setProp(String key, String value) {
		Datastore.put_value("iaproduct_" + productID + "_" + key, value);
	}

	protected String getProp(String key) {
		return Datastore.get_value("iaproduct_" + productID + "_" + key);
	}

	public void setStatus(Status status) {
		this.status = status;
		setProp("status", status.toString());
	}

	/**
	 * A null productData clears the price to -1 and the text to null, and both are still written
	 * so the constructor reloads the same state.
	 */
	protected void saveProductData(ProductData productData) {
		if(productData != null) {
			this.price = productData.price_amount_micros;
			this.priceText = productData.price;
		} else {
			this.price = -1L;
			this.priceText = null;
		}
		// The price is stored in micros as decimal text, e.g. "-1" when cleared, and parsed back
		// with Util.parseInt64.
		setProp("price", "" + price);
		setProp("priceText", priceText);
	}

}
