/*
 * Deprecated static shortcuts for view changes: each passes the view and, where given, a child
 * view ID to ViewUtils.viewop and calls the matching operation on the result, holding no state of
 * its own.
 */
package com.brisalio.util;

import android.view.View;

/**
 * UI Utility class to assist in view manipulation.
 * Use {@link ViewUtils} instead.
 */
public final class UiUtil
{
	@Deprecated
	public static void colorImage(View v, int imageViewID, int colorInt) { ViewUtils.viewop(v, imageViewID).colorImage(colorInt); }
	@Deprecated
	public static void colorText(View v, int textViewID, int colorInt) { ViewUtils.viewop(v, textViewID).colorText(colorInt);; }
	@Deprecated
	public static void setText(View v, int textViewID, CharSequence text) { ViewUtils.viewop(v, textViewID).setText(text); }
	@Deprecated
	public static void setText(View v, int textViewID, CharSequence text, boolean hideIfEmpty) { ViewUtils.viewop(v, textViewID).setText(text, hideIfEmpty);}

	@Deprecated
	public static void setVisible(View v, int viewID, boolean visible) { ViewUtils.viewop(v, viewID).setVisible(visible); }
	@Deprecated
	public static void animateVisible(View v, int viewID, boolean visible, boolean animated) { ViewUtils.viewop(v, viewID).setVisible(visible, animated); }
	/**
	 * Defaults animated to true, so this overload behaves as animateVisible(v, viewID, visible,
	 * true).
	 */
	@Deprecated
	public static void animateVisible(View v, int viewID, boolean visible) { ViewUtils.viewop(v, viewID).setVisible(visible, true); }
	/**
	 * Takes no view ID, so it uses the one-argument viewop form.
	 */
	@Deprecated
	public static void setAlpha(View v, float alpha) { ViewUtils.viewop(v).setAlpha(alpha); }
}
