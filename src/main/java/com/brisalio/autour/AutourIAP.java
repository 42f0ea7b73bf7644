package com.brisalio.autour;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Parcel;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.InAppProduct;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * In-app purchase of content parcels. A parcel's product_tag is its product id in the store and
 * the snapshot tag that hides its items. A purchased parcel is marked PURCHASED, its files are
 * downloaded, and only then is it marked FULLY_DOWNLOADED, which shows its items.
 */
public class AutourIAP implements InAppProduct.Delegate {

    public interface DataSource {
        DownloadSet getDownloadSetForIAPTag(String tag);
    }

    private final DataSource dataSource;

    public AutourIAP(DataSource dataSource) {
        this.dataSource = dataSource;
        // purchases and restores are reported here
        InAppProduct.registerDelegate(this);
    }

    /**
     * Asks the store about every parcel of the active snapshot, purchased or not.
     */
    public void queryParcels() {
        Snapshot snapshot = Datastore.get_active_snapshot();
        if (snapshot == null) {
            return;
        }
        List<String> tags = new ArrayList<String>();
        for (Parcel parcel : Datastore.iterateUnpurchased(new TypeReference<Parcel>(){}, snapshot.uid)) {
            tags.add(parcel.product_tag);
        }
        // without parcels there is nothing to ask the store
        if (!tags.isEmpty()) {
            InAppProduct.queryPrices(tags);
        }
    }

    /**
     * Downloads a purchased parcel and then shows it.
     * @return false, changing nothing, if the store does not report the parcel purchased.
     */
    public boolean downloadParcel(final String tag) {
        InAppProduct product = InAppProduct.fromID(tag);
        if (product == null || !product.isPurchased()) {
            return false;
        }
        if (Datastore.get_tag_state(tag) != Datastore.TagState.FULLY_DOWNLOADED) {
            Datastore.set_tag_state(tag, Datastore.TagState.PURCHASED);
        }
        DownloadSet downloadSet = dataSource.getDownloadSetForIAPTag(tag);
        // a set with nothing left to fetch never reports completion
        if (downloadSet.isDownloadComplete()) {
            Datastore.set_tag_state(tag, Datastore.TagState.FULLY_DOWNLOADED);
            return true;
        }
        downloadSet.addOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean failed) {
                if (!failed) {
                    Datastore.set_tag_state(tag, Datastore.TagState.FULLY_DOWNLOADED);
                }
            }
        });
        downloadSet.queueDownloads();
        return true;
    }

    @Override
    public void onIAPStatusUpdate() {
    }

    @Override
    public void onProductPurchased(InAppProduct product, boolean restored) {
        downloadParcel(product.getProductID());
    }

    @Override
    public void onProductPurchaseError(InAppProduct product, Exception e) {
        Debug.error("purchase of " + product.getProductID() + " failed: " + e.getMessage());
    }
}
