package com.brisalio.guggenheim;

/**
 * Lets a controller choose how the audio popup appears with it: below the content, overlapping it,
 * or not at all.
 */
public interface IGuggOmniAudioController
{
    enum AudioPopupDisplay
    {
        /**
         * Causes audio to "behave normally", i.e. that the audio popup shows by itself below content.
         */
        BELOW_CONTENT,
        /**
         * Overlaps the controller whenever the popup shows.
         */
        OVERLAPPING_CONTENT,
        /**
         * Causes the audio popup to not show at all.
         */
        HIDDEN,
    }

    /**
     * Retrieves whether or not audio popups should show at all.
     *
     * @return Whether or not audio popups should show at all.
     */
    AudioPopupDisplay getAudioPopupDisplay();
}
