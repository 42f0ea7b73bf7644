package com.brisalio.widget;

import android.graphics.Rect;

/**
 * Told by a TranslucentHeaderLayout when the insets its header and footer take from the content
 * change.
 */
public interface IContentInsetListener
{
    void onContentInsetsChanged(TranslucentHeaderLayout parent, Rect oldInsets, Rect newInsets);
}
