package com.brisalio.util;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class Accessibility {

	/**
	 * Hides the view and all its descendants from accessibility services (before API 19, only
	 * the view itself).
	 */
	public static void hideViewAndChildren(View view) {
		ViewCompat.setImportantForAccessibility(view, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
	}
}
