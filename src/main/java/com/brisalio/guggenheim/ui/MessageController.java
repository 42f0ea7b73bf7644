/*
 * Singleton that decides which inbox message is shown as the active notification and for how long.
 * It registers with MessageInbox when created. New messages go to the front of pendingMessages and
 * push any current one back. showNextNotification takes entries off the front until it finds an
 * unread one. setActiveNotification passes the notification to each delegate and logs its first
 * receipt. It then arranges dismissal by a main-thread timer, by watching beacon updates for
 * "beacon_lost" messages, or both. Dismissing moves on to the next pending message, and suspension
 * re-queues the current one and holds back display until resumed.
 */
package com.brisalio.guggenheim.ui;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.brisalio.autour.Autour;
import com.brisalio.guggenheim.AutourBeaconManager;
import com.brisalio.guggenheim.MessageInbox;
import com.brisalio.guggenheim.MessageManager;
import com.brisalio.guggenheim.db.AutourBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Controls messages sent from the {@link com.brisalio.guggenheim.MessageManager}.
 */
public class MessageController implements AutourBeaconManager.Listener, MessageInbox.Delegate {

    public interface Delegate {
        void displayMessage(MessageManager.MessageContent content, boolean cascade);
    }

    /**
     * Created eagerly, so the constructor's registration with MessageInbox happens when the class
     * is first used.
     */
    private static final MessageController instance = new MessageController();

    public static MessageController get() {
        return instance;
    }

    private MessageController() {
        MessageInbox.get().addDelegate(this);
    }

    public void addDelegate(Delegate delegate) {
        delegates.add(delegate);
    }

    public void removeDelegate(Delegate delegate) {
        delegates.remove(delegate);
    }

    public MessageManager.MessageContent getActiveNotification() {
        return currentContent;
    }

    /** Suspends or resumes display. When suspended, the current notification is re-queued and hidden. When resumed,
     * the next notification is displayed. */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (this.suspended) {
            synchronized (pendingMessages) {
                if (currentContent != null) {
                    // Re-queued at the front so it is the first one shown again on resume; cascade
                    // false is passed to delegates for this clear.
                    pendingMessages.add(0, currentContent);
                    setActiveNotification(null, false);
                }
            }
        } else if (currentContent == null){
            showNextNotification();
        }
    }

    @Override
    public void onAddedMessageToInbox(MessageInbox controller, MessageManager.MessageContent content) {
        // Don't attempt to display anything unless the inbox is enabled
        if (!controller.isEnabled()) return;

        // Ignores content without a message, and a message with the same identifier as the one
        // already shown.
        if (content.message != null && (currentContent == null || !currentContent.message.identifier.equals(content.message.identifier))) {
            synchronized (pendingMessages) {
                if (currentContent != null) {
                    // Re-add this to the pending messages for once we're done showing this message
                    pendingMessages.add(0, currentContent);
                }
                // Example: current A, pending [B], C arrives: pending becomes [C, A, B] and
                // showNextNotification then takes C.
                pendingMessages.add(0, content);
            }

            showNextNotification();
        }
    }

    @Override
    public void onReadMessageFromInbox(MessageInbox controller, MessageManager.MessageContent content) {
        synchronized (pendingMessages) {
            pendingMessages.remove(content);
        }

        // Objects.equal also matches when both are null, in which case clearing changes nothing
        // visible.
        if (Objects.equal(currentContent, content)) {
            // The current message has been read elsewhere, clear it
            setActiveNotification(null);
        }
    }

    @Override
    public void onClearedMessageInbox(MessageInbox controller) {
        synchronized (pendingMessages) {
            pendingMessages.clear();
        }

        setActiveNotification(null);
    }

    @Override
    public void onMessageInboxEnabled(MessageInbox controller, boolean enabled) {
        if (!enabled) {
            synchronized (pendingMessages) {
                pendingMessages.clear();
            }

            setActiveNotification(null);
        }
    }

    public void setActiveNotification(MessageManager.MessageContent notification) {
        setActiveNotification(notification, true);
    }

    public void setActiveNotification(MessageManager.MessageContent notification, boolean cascade) {
        AutourBeaconManager beaconRanger = AutourBeaconManager.getBeaconManager(Autour.getAndroidApplication());

        // Each call first drops the beacon listener and any scheduled timer, so a previous
        // message's dismissal cannot fire for this one.
        currentContent = notification;
        beaconRanger.removeListener(this);
        setDismissalTimer(null, 0);

        for (Delegate delegate : delegates) {
            delegate.displayMessage(notification, cascade);
        }

        if (notification != null && notification.message != null) {
            if (!notification.sentGAEventForNotification) {
                notification.sentGAEventForNotification = true;
                MessageInbox.logMessage(notification, "Message_Received", "Notification");
            }
            // Time left until the message's range ends, measured against the manager's admin
            // clock; negative if it has already ended.
            long ttl = notification.range.endTime().getMillis() - MessageManager.get().adminCurrentSystemTime().getMillis();
            if ("beacon_lost".equals(notification.message.dismissal_rule)) {
                beaconRanger.addListener(this);
            } else if ("timed".equals(notification.message.dismissal_rule)) {
                long message_duration;
                if (notification.message.message_duration != null) {
                    message_duration = notification.message.message_duration * 1000L;
                } else {
                    message_duration = 24 * 60 * 60 * 1000L + 1;
                }
                // Timed messages last the shorter of that remaining time and their duration; e.g.
                // 30 s duration with 10 s left gives 10000 ms. The default duration of one day
                // plus 1 ms exceeds the limit below, so no timer is scheduled unless the range
                // ends sooner.
                ttl = ttl > 0 ? Math.min(ttl, message_duration) : message_duration;
            }

            // Only schedule dismissal for notifications lasting at most one day
            if (ttl <= 24 * 60 * 60 * 1000L) {
                setDismissalTimer(new Runnable() {
                    @Override
                    public void run() {
                        dismissNotification();
                    }
                }, ttl > 0 ? ttl : 100);
            }
        }
    }

    public void showNextNotification() {
        if (!suspended) {
            synchronized (pendingMessages) {
                // Iterates a copy because entries are removed inside the loop; read entries are
                // discarded along the way.
                for (MessageManager.MessageContent content : new ArrayList<>(pendingMessages)) {
                    // Remove regardless
                    pendingMessages.remove(content);

                    if (!content.read) {
                        setActiveNotification(content);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Replaces any scheduled timer; a null runnable only cancels.
     */
    public void setDismissalTimer(Runnable runnable, long ms) {
        if (dismissalTimer != null) {
            handler.removeCallbacks(dismissalTimer);
        }

        dismissalTimer = runnable;
        if (dismissalTimer != null) {
            handler.postDelayed(dismissalTimer, ms);
        }
    }

    public void dismissNotification() {
        setDismissalTimer(null, 0);
        setActiveNotification(null);
        showNextNotification();
    }

    @Override
    public void onBeaconsAvailibility(AutourBeaconManager.Availability state) {
        // Nothing to do
    }

    @Override
    public void onBeaconsUpdated(ImmutableList<AutourBeacon> allBeacons,
                                 ImmutableSet<AutourBeacon> newlyDiscoveredBeacons,
                                 ImmutableSet<AutourBeacon> newlyLostBeacons) {
        final MessageManager.MessageContent content = currentContent;
        if (content != null && "beacon_lost".equals(content.message.dismissal_rule)) {
            // Set of the message's beacon ids, used to check whether any ranged beacon still
            // belongs to it.
            TreeSet<Long> ids = new TreeSet<>(content.message.beacon_ids);

            boolean contains = false;
            for (AutourBeacon beacon : allBeacons) {
                if (ids.contains(beacon.uid)) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                // Updates come on the beacon manager's thread, one per region; the message is
                // dismissed on the main thread, once.
                final MessageManager.MessageContent lost = content;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The identity check skips the dismissal if another notification has
                        // become current before this runnable runs.
                        if (currentContent == lost) dismissNotification();
                    }
                });
            }
        }
    }

    @Override
    public boolean requestForegroundScanning() {
        // Don't request continual foreground monitoring
        return false;
    }

    protected boolean suspended;
    protected boolean popupView;

    /**
     * Timers and beacon-loss dismissals run on the main thread through this handler.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable dismissalTimer = null;

    protected List<Delegate> delegates = new ArrayList<>();

    protected MessageManager.MessageContent currentContent = null;
    /**
     * Also serves as the lock for all changes to the queue.
     */
    protected final List<MessageManager.MessageContent> pendingMessages = new ArrayList<>();
}
