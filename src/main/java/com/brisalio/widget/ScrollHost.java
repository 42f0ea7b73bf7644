package com.brisalio.widget;

/**
 * A scrolling view that tells its OnScrollListeners when it scrolls.
 */
public interface ScrollHost
{
    void addOnScrollListener(OnScrollListener listener);

    void removeOnScrollListener(OnScrollListener listener);
}
