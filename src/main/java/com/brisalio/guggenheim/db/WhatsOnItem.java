/*
 * Common contract for what's-on entries, so each kind can be listed, sorted among its own kind and
 * opened through one set of nullable getters.
 */
package com.brisalio.guggenheim.db;

import android.net.Uri;

import javax.annotation.Nullable;

public interface WhatsOnItem<I extends WhatsOnItem<I>> extends Comparable<I> {
    long getID();
    @Nullable
    String getTitle();
    @Nullable
    String getImageURL();
    @Nullable
    Uri getMoreURI();
    @Nullable
    String getMoreText();
    @Nullable
    String getTimeDescription();
    @Nullable
    String getDetails();
    @Nullable
    Uri getOpenURI();
}
