package com.brisalio.guggenheim;

import android.net.Uri;

/**
 * The controller for the navigation menu.
 * 
 */

public interface IGuggNavController extends IGuggController
{

	/**
	 * Sets the current content URI.
	 * 
	 * @param uri The current URI.
	 */
	public void setCurrentContentUri(Uri uri);
	
	/**
	 * Called when the front side is slid to.
	 * 
	 * @param aboutToShow Whether the front side is about to show.
	 */
	public void onSlidFront(boolean aboutToShow);
}
