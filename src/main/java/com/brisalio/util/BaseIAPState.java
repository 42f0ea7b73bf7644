package com.brisalio.util;

import android.app.Activity;
import android.content.Intent;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 /**
 * BaseIAPState provides lookups by productID, delegate handling,
 * product registration, and specific status update calling.
 */
public abstract class BaseIAPState {
	/**
	 * Empty until queryPrices() runs, so lookups return null before then.
	 */
	protected Map<String, InAppProduct> productID_to_product = ImmutableMap.of();
	
	protected List<InAppProduct.Delegate> delegates = new ArrayList<InAppProduct.Delegate>();
	
	/**
	 * Creates an InAppProduct for each product ID, replacing any previously known products.
	 * @see InAppProduct
	 */
	public void queryPrices(List<String> productIDs){
		// Replaces every product, which drops earlier statuses. When an ID repeats, the last
		// InAppProduct created for it is kept.
		productID_to_product = new HashMap<String, InAppProduct>(productIDs.size());
		
		for (String productID : productIDs) {
			InAppProduct prod = new InAppProduct(productID);
			productID_to_product.put(productID, prod);
		}
	}

	protected void addPurchasedProductID(String productId, boolean restored) {
		InAppProduct product = productID_to_product.get(productId);
		
		// Unknown IDs are ignored. A product already PURCHASED is not reported again.
		if (product != null && product.getStatus() != InAppProduct.Status.PURCHASED) {
			product.setStatus(InAppProduct.Status.PURCHASED);
			reportPurchased(product, restored);
		}
	}

	protected void addQueriedProductData(InAppProduct.ProductData pdi) {
		InAppProduct product = productID_to_product.get(pdi.productId);
		if (product != null) {
			// Received product data moves INVALID to UNPURCHASED. Any other status is kept.
			if (product.getStatus() == InAppProduct.Status.INVALID){
				product.setStatus(InAppProduct.Status.UNPURCHASED);
			}
			product.saveProductData(pdi);
		}
	}

	protected void resetPurchasingToUnpurchased() {
		for (InAppProduct product : productID_to_product.values()) {
			if (product.getStatus() == InAppProduct.Status.PURCHASING) {
				product.setStatus(InAppProduct.Status.UNPURCHASED);
			}
		}
	}
	
	/**
	 * Marks an unpurchased product as purchasing and notifies the delegates.
	 * 
	 * @return false if the object cannot be purchased or is not unpurchased.
	 */
	protected boolean validatePurchaseInitiation(InAppProduct product, String errMsg) {
		// An invalid product is reported to delegates. A product that is not UNPURCHASED returns
		// false without any notification.
		if (!product.isValid()) {
			reportError(product, errMsg);
			return false;
		}
		if (product.getStatus() != InAppProduct.Status.UNPURCHASED) {
			return false;
		}
		
		product.setStatus(InAppProduct.Status.PURCHASING);
		fireStatusUpdate();
		return true;
	}
	
	/**
	 * @see BaseIAPState#isRestoreAvailable()
	 */
	public void restorePurchase(Activity caller) {
		
	}
	
	public boolean isRestoreAvailable() {
		return false;
	}
	
	
	/**
	  * Starts the purchase of {@code product}.
	  * 
	  * @see InAppProduct
	  * @param caller is the activity from which the purchase is started
	  * @see BaseIAPState#onActivityResult(int, int, Intent)
	  */
	public abstract void initiatePurchase(Activity caller, InAppProduct product);
	
	/**
	 * Use this to detect the return of any activity started during the IAP process.
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, Intent)
	 */
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @return the product with {@code productID}
	 */
	public InAppProduct productFromID(String productID) {
		return productID_to_product.get(productID);
	}
	
	/**
	 * Attach the delegate to this instance.
	 * A delegate registered twice is only kept once.
	 */
	public synchronized void registerDelegate(InAppProduct.Delegate delegate) {
		// Removing first prevents duplicates and moves a re-registered delegate to the end of the
		// notification order.
		delegates.remove(delegate);
		delegates.add(delegate);
	}

	public synchronized void unregisterDelegate(
			InAppProduct.Delegate delegate) {
		delegates.remove(delegate);
	}
	
	/**
	 * Notifies all delegates of a status update.
	 */
	protected synchronized void fireStatusUpdate() {
		// Delegates run while the lock is held. Registering or unregistering from within a
		// callback changes the list during iteration.
		for(InAppProduct.Delegate d : delegates){
			d.onIAPStatusUpdate();
		}
	}
	
	protected void reportError(InAppProduct product, String msg) {
		reportError(product, new Exception(msg));
	}
	
	protected synchronized void reportError(InAppProduct product, Exception e) {
		for(InAppProduct.Delegate d : delegates){
			d.onProductPurchaseError(product, e);
		}
	}
	
	protected synchronized void reportPurchased(InAppProduct product, boolean restored) {
		for(InAppProduct.Delegate d : delegates){
			d.onProductPurchased(product, restored);
		}
	}
}
