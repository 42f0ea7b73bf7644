package com.brisalio.guggenheim;

import android.net.Uri;

/**
 * Controls parts of the UI that can be shown and hidden.
 * 
 */

public interface IGuggShowHideController extends IGuggController
{
	/**
	 * Prepares the view to be shown.
	 * 
	 * @param uri The URI to be shown.
	 */
	
    void onPrepareToShow(Uri uri);
    
    /** Hides the view. */
    
    void onHide();
}
