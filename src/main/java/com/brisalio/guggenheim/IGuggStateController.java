package com.brisalio.guggenheim;

import android.net.Uri;

/**
 * Provides the current URI.
 * 
 */

public interface IGuggStateController
{
	/** Retrieves the current URI. 
	 * 
	 * @param uri The current URI.
	 * @return The URI that should be shown.
	 */
	
	Uri getCurrentUri(Uri uri);
}
