package com.brisalio.guggenheim;

import android.view.View;

/**
 * Provides generic functionality for all sorts of controllers.
 */

public interface IGuggController 
{
	/** Retrieves the current view.
	 * 
	 * @return The current view.
	 */
	
    public View getView();
}
