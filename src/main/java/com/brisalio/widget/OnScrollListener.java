/*
 * Receives the ScrollHost that scrolled, so one listener can tell several hosts apart.
 */
package com.brisalio.widget;

public interface OnScrollListener
{
    void onScroll(ScrollHost scrollHost);
}
