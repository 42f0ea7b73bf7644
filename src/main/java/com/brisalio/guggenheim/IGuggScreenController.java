package com.brisalio.guggenheim;

import java.util.Map;

/**
 * Controls parts of the UI that are "screens" and report analytics.
 * 
 */

public interface IGuggScreenController extends IGuggController
{
	/**
	 * Retrieves the analytics screen name.
	 * 
	 * @return The analytics screen name.
	 */
    
    String getAnalyticsScreenName();
    
	/** Retrieves the analytics screen parameters.
	 * 
	 * @return The analytics screen parameters.
	 */
    
    Map<String, String> getAnalyticsScreenParameters();
}
