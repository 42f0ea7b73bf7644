package com.brisalio.guggenheim;

import android.net.Uri;

/**
 * Gives the URI that an audio popup is tied to.
 */
public interface IGuggAudioPopupController 
{
	/** Retrieves the URI for the audio.
	 * 
	 * @return The audio URI.
	 */
	
	public Uri getAudioPopupUri();
}
