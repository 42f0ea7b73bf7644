package com.brisalio.autour.db;

/**
 * A purchasable content pack. Its product tag is both the store's product id and the snapshot
 * parcel tag that hides the pack's items until the tag is fully downloaded.
 */
public class Parcel extends VersionedModel {
    
    public String product_tag;
}
