package com.brisalio.guggenheim;

import android.net.Uri;

import com.brisalio.component.AudioController;
import com.brisalio.threading.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton class that keeps track of audio players for the app and when they are created/destroyed
 */
public class OmniAudio {
    private static OmniAudio instance = new OmniAudio();
    public static OmniAudio get() { return instance; }
    private OmniAudio() {}

    /**
     * Listen for when audio starts playing for the entire application. Only one audio controller can be playing at once
     */
    public static interface Listener {
        /**
         * Called whenever any controller starts playing audio. Only one audio controller can be playing at once
         * @param metadata The controller that is playing audio
         */
        void onAudioPlaying(Metadata metadata);

        /**
         * Called whenever the active controller stops playing/is unloaded
         * @param metadata The controller that was playing audio
         */
        void onAudioStopped(Metadata metadata);
    }

    /**
     * Class that stores metadata for an audio controller instance
     */
    public static class Metadata {
        private AudioController.AudioPlayerListener listener;
        public final AudioController controller;
        public final Uri popupUri;
        /**
         * Starts at 1 to count the addController call that created the entry.
         */
        protected int refCount = 1;

        public Metadata(AudioController controller, Uri popupUri) {
            this.controller = controller;
            this.popupUri = popupUri;
        }

        /**
         * Two entries are equal when they wrap the same controller, whatever their popup URI, so
         * contains() and remove() work by controller.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Metadata that = (Metadata) o;
            return this.controller.equals(that.controller);
        }

        @Override
        public int hashCode() {
            return controller.hashCode();
        }
    }

    private Metadata activeAudio = null;
    private List<Metadata> controllers = new ArrayList<Metadata>();
    private List<Listener> listeners = new ArrayList<Listener>();

    public synchronized void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    public synchronized Metadata getActiveAudio() {
        return activeAudio;
    }

    /**
     * Add a new audio controller to manage
     * @param controller The controller to add
     * @param popupUri The associated popup to open
     * @return The AudioController to control from
     */
    public synchronized AudioController addController(final AudioController controller, final Uri popupUri) {
        // Handle special case if the controller requesting to be added is for an entry that is
        // currently active
        if (activeAudio != null && activeAudio.popupUri.equals(popupUri)) {
            // The active entry may already have been removed from the list when its count reached
            // zero during playback. Re-adding it and incrementing the count revives it, so the
            // stop handler will not unload it.
            if (!controllers.contains(activeAudio)) {
                controllers.add(activeAudio);
            }
            activeAudio.refCount++;
            return activeAudio.controller;
        }

        // Check if we've encountered this controller before
        for (Metadata metadata : this.controllers) {
            // Entries are matched by popup URI, not by controller. The controller passed in is
            // then ignored, so callers must use the returned one.
            if (metadata.popupUri.equals(popupUri)) {
                // We've gotten a new reference for the controller. Keep track of the number of
                // references to the controller
                metadata.refCount++;
                return metadata.controller;
            }
        }

        // This is the first time this controller was added. Set up a listener and add it to the known controllers list
        final Metadata newMetadata = new Metadata(controller, popupUri);
        newMetadata.listener = new AudioController.AudioPlayerListener() {
            @Override
            public void onAudioEvent(AudioController.Event event) {
                synchronized (OmniAudio.this) {
                    switch (event) {
                        case UNLOADED:
                        case FINISHED:
                        case PAUSED:
                        case STOPPED:
                            // Metadata equality compares only the controller. Once
                            // removeController has dropped this entry while it was still playing,
                            // its first stop event cleans up here.
                            if (!controllers.contains(newMetadata)) {
                                // This controller is being disposed of. Remove its listener to free resources
                                controller.removeListener(newMetadata.listener);
                                if (controller.isLoaded()) {
                                    // If the controller still has a player loaded, be sure to unload the player
                                    ThreadUtil.getUiThreadExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            controller.unloadPlayer();
                                        }
                                    });
                                }
                            }

                            // Keep track of the active audio controller so only one is playing at a time
                            if (activeAudio != null && activeAudio.controller == controller) {
                                activeAudio = null;
                            }
                            // Iterating over a copy lets a listener add or remove listeners during
                            // the callback without a ConcurrentModificationException.
                            for (OmniAudio.Listener listener : new ArrayList<OmniAudio.Listener>(listeners)) {
                                listener.onAudioStopped(newMetadata);
                            }
                            break;
                        case STARTED:
                            // The old controller is stopped before the new one is recorded. A
                            // STOPPED event from it clears activeAudio only while activeAudio
                            // still holds that old controller, so the new entry is never cleared.
                            if (activeAudio != null && activeAudio.controller != controller) {
                                activeAudio.controller.stop();
                            }
                            activeAudio = newMetadata;
                            for (OmniAudio.Listener listener : new ArrayList<OmniAudio.Listener>(listeners)) {
                                listener.onAudioPlaying(newMetadata);
                            }
                            break;
                    }
                }
            }
        };
        controller.addListener(newMetadata.listener);
        controllers.add(newMetadata);
        return controller;
    }

    /**
     * Free an audio controller's resources if there are no more references to the controller
     * @param controller The controller to free
     */
    public synchronized void removeController(AudioController controller) {
        for (Iterator<Metadata> iter = this.controllers.iterator(); iter.hasNext(); ) {
            Metadata metadata = iter.next();

            // Look for the controller to remove
            if (metadata.controller != controller) {
                continue;
            }

            // We found the controller. Keep track of how many references there are to the controller
            metadata.refCount--;
            // The entry is removed only when the last reference is released. Extra removes after
            // that find nothing.
            if (metadata.refCount == 0) {
                // Only remove the controller from the list once every reference to it has been removed
                iter.remove();

                // Remove listeners and unload players when done with them, unless the controller is still active
                if (activeAudio == null || activeAudio.controller != controller) {
                    controller.removeListener(metadata.listener);
                    controller.unloadPlayer();
                }
                break;
            }
        }
    }

    /**
     * Pause the active audio controller
     */
    public synchronized void stop() {
        if (activeAudio != null) {
            // This pauses rather than stops. The resulting PAUSED event clears activeAudio and
            // notifies listeners that audio stopped.
            activeAudio.controller.pause();
        }
    }
}
