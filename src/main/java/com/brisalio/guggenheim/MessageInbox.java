/*
 * Keeps one process-wide inbox of received messages, saved as JSON in the user config on every
 * change, plus an intro message built from the general config and listed after the stored ones.
 * addMessage drops repeats of once-only or range-based messages, then copies and time-stamps the
 * rest and puts them first. readMessage, clearAllMessages and setEnabled also update state and
 * persist it. Each of these then notifies registered delegates through notifyDelegates. The intro
 * message's read flag and delivery time are stored separately in the user config, so they survive
 * the intro being rebuilt.
 */
package com.brisalio.guggenheim;

import android.os.Looper;
import android.text.TextUtils;

import com.brisalio.guggenheim.db.GeneralConfig;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.threading.ThreadUtil;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A singleton for recording messages that arrive in the inbox.
 */
public class MessageInbox {
    // region Statics
    protected static final MessageInbox instance = new MessageInbox();
    /**
     * Created eagerly when the class loads, so the constructor's load and save run the first time
     * MessageInbox is touched.
     */
    public static MessageInbox get() {
        return instance;
    }
    // endregion

    public interface Delegate {
        void onAddedMessageToInbox(MessageInbox inbox, MessageManager.MessageContent message);
        void onReadMessageFromInbox(MessageInbox inbox, MessageManager.MessageContent message);
        void onClearedMessageInbox(MessageInbox inbox);
        void onMessageInboxEnabled(MessageInbox inbox, boolean enabled);
    }

    /**
     * Funnels all four inbox callbacks into onMessageInboxChanged, for listeners that only need to
     * refresh.
     */
    public static abstract class ChangeDelegate implements Delegate {
        @Override
        public void onAddedMessageToInbox(MessageInbox inbox, MessageManager.MessageContent message) {
            onMessageInboxChanged(inbox);
        }

        @Override
        public void onReadMessageFromInbox(MessageInbox inbox, MessageManager.MessageContent message) {
            onMessageInboxChanged(inbox);
        }

        @Override
        public void onClearedMessageInbox(MessageInbox inbox) {
            onMessageInboxChanged(inbox);
        }

        @Override
        public void onMessageInboxEnabled(MessageInbox inbox, boolean enabled) {
            onMessageInboxChanged(inbox);
        }

        protected abstract void onMessageInboxChanged(MessageInbox inbox);
    }

    protected interface Notifier {
        void notify(Delegate delegate);
    }

    protected List<Delegate> delegates = new ArrayList<Delegate>();

    /**
     * Read once from the user config, defaulting to true when nothing is stored; setEnabled keeps
     * the field and the stored value in step.
     */
    protected boolean enabled = GuggenheimDatastore.get().userConfig().messagesEnabled(true);

    protected List<MessageManager.MessageContent> messages = new ArrayList<MessageManager.MessageContent>();
    /**
     * Built lazily by getIntroContent and cached until generalConfig differs from the datastore's
     * current config.
     */
    protected MessageManager.MessageContent introContent = null;
    protected GeneralConfig generalConfig = null;

    private MessageInbox() {
        String messageInboxJson = GuggenheimDatastore.get().userConfig().messageInbox(null);
        if (messageInboxJson != null) {
            List<MessageManager.MessageContent> loadedMessages = MessageManager.MessageContent.fromJson(messageInboxJson);
            if (loadedMessages != null) {
                messages.addAll(loadedMessages);
            }
        }
        // Saving right after loading writes back the intro's read flag and delivery time, so a
        // time first set to now here stays fixed on later rebuilds.
        saveInbox();
    }

    protected MessageManager.MessageContent getIntroContent() {
        GeneralConfig config = GuggenheimDatastore.get().getGeneralConfig();
        // Compares by identity: any different config object, even one with the same contents,
        // discards the cached intro so it is rebuilt.
        if (generalConfig != config) { // Config changed, rebuild the intro message
            generalConfig = config;
            introContent = null;
        }
        if (introContent == null && config != null && config.intro_message != null) {
            MessageManager.Message introMessage = config.intro_message.toMessage();
            if (introMessage != null) {
                introContent = new MessageManager.MessageContent(introMessage, null);
                // The read flag defaults to false and the delivery time to none; with no stored
                // time the current time is used, and the next saveInbox persists it.
                introContent.read = GuggenheimDatastore.get().userConfig().introMessageRead(false);
                // Update message sent time:
                introContent.receivedDateString = GuggenheimDatastore.get().userConfig().introMessageDeliveredTime(null);
                if (TextUtils.isEmpty(introContent.receivedDateString)) {
                    introContent.setReceivedDate(DateTime.now());
                }
            }
        }
        return introContent;
    }

    public synchronized void addDelegate(Delegate delegate) {
        delegates.add(delegate);
    }

    public synchronized void removeDelegate(Delegate delegate) {
        delegates.remove(delegate);
    }


    public void clearAllMessages() {
        messages.clear();
        GuggenheimDatastore.get().userConfig().setIntroMessageRead(false);
        GuggenheimDatastore.get().userConfig().setIntroMessageDeliveredTime(null);
        // After the reset, saveInbox calls getIntroContent, which rebuilds the intro as unread
        // with the current time and stores those values, so the intro message reappears as new.
        introContent = null;
        saveInbox();

        notifyDelegates(new Notifier() {

            @Override
            public void notify(Delegate delegate) {
                delegate.onClearedMessageInbox(MessageInbox.this);
            }
        });
    }

    public int getNewMessageCount() {
        int result = 0;
        // A disabled inbox always reports zero; otherwise unread stored messages and an unread
        // intro are counted alike.
        if (enabled) {
            for (MessageManager.MessageContent message : getMessages()) {
                if (!message.read) {
                    result += 1;
                }
            }
        }
        return result;
    }

    public void addMessage(MessageManager.MessageContent messageContent) {
        boolean containsMessage = false;
        // Duplicate checks run only for messages with trigger_frequency "once", or with a range
        // and no beacon ids; any other message is always added. A "once" message matches any
        // stored entry with the same identifier, while a range message needs both the same
        // identifier and an equal range.
        if (messageContent.message != null && ("once".equals(messageContent.message.trigger_frequency)
                || (messageContent.range != null && (messageContent.message.beacon_ids == null || messageContent.message.beacon_ids.isEmpty())))) {
            for (MessageManager.MessageContent contentInbox : messages) {
                if (contentInbox.message.identifier.equals(messageContent.message.identifier)) {
                    if ("once".equals(messageContent.message.trigger_frequency) ||
                            (contentInbox.range != null && contentInbox.range.equals(messageContent.range))) {
                        containsMessage = true;
                        break;
                    }
                }
            }
        }
        if (!containsMessage) {
            logMessage(messageContent, "Message_Received", "Inbox");
            // The stored entry is a copy stamped with the current time and inserted at index 0, so
            // the list stays newest first and the caller's object is left unchanged.
            final MessageManager.MessageContent content = new MessageManager.MessageContent(messageContent); // Copy
            content.setReceivedDate(DateTime.now());
            messages.add(0, content);
            saveInbox();

            notifyDelegates(new Notifier() {
                @Override
                public void notify(Delegate delegate) {
                    delegate.onAddedMessageToInbox(MessageInbox.this, content);
                }
            });
        }
    }

    /**
     * Shared with the inbox screen so received and opened messages log the same title, id and
     * beacon-name fields under the caller's event name and action.
     */
    public static void logMessage(MessageManager.MessageContent messageContent, String eventName, String action) {
        TristanLogger.logEvent(BasicEvent.instant(eventName,
                "0.action", action,
                "1.objectName", messageContent.analyticsTitle(),
                "3.objectID", messageContent.analyticsID(),
                "5.beaconNames", messageContent.analyticsBeaconNames()
        ));
    }

    protected void saveInbox() {
        // Only the stored messages go into the JSON; the intro never enters messages, so its state
        // is written through its own two user-config values instead.
        String messageJson = MessageManager.MessageContent.toJson(messages);
        GuggenheimDatastore.get().userConfig().setMessageInbox(messageJson);
        if (getIntroContent() != null) { // Update the details from the intro message
            GuggenheimDatastore.get().userConfig().setIntroMessageRead(getIntroContent().read);
            GuggenheimDatastore.get().userConfig().setIntroMessageDeliveredTime(getIntroContent().receivedDateString());
        }
    }

    public void readMessage(final MessageManager.MessageContent content) {
        // Reading an already-read message does nothing, so delegates hear of each message being
        // read once; for the intro, saveInbox persists its flag.
        if (!content.read) {
            content.read = true;
            saveInbox();
            notifyDelegates(new Notifier() {
                @Override
                public void notify(Delegate delegate) {
                    delegate.onReadMessageFromInbox(MessageInbox.this, content);
                }
            });
        }
    }

    public MessageManager.MessageContent getMessageByUniqueId(int uniqueId) {
        MessageManager.MessageContent result = null;
        MessageManager.MessageContent intro = getIntroContent();
        // The intro is matched first; otherwise the first stored message with that id is returned,
        // or null.
        if (intro != null && intro.uniqueId == uniqueId) {
            result = intro;
        } else {
            for (MessageManager.MessageContent content : messages) {
                if (content.uniqueId == uniqueId) {
                    result = content;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Retrieves a message matching the content from the list of messages.
     * @param message Message to check
     * @return Message from inbox
     */
    public MessageManager.MessageContent getMessageMatchingContent(MessageManager.MessageContent message) {
        if (message != null) {
            for (MessageManager.MessageContent content : messages) {
                // Matches on identifier and an equal range; equals is called on the argument's
                // range, so it must not be null.
                if (message.message.identifier.equals(content.message.identifier) && message.range.equals(content.range)) {
                    return content;
                }
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        // Persists and notifies even when the value is unchanged.
        this.enabled = enabled;
        GuggenheimDatastore.get().userConfig().setMessagesEnabled(enabled);
        notifyDelegates(new Notifier() {
            @Override
            public void notify(Delegate delegate) {
                delegate.onMessageInboxEnabled(MessageInbox.this, enabled);
            }
        });
    }

    public List<MessageManager.MessageContent> getMessages() {
        List<MessageManager.MessageContent> result;
        MessageManager.MessageContent intro = getIntroContent();
        if (intro == null) {
            // With no intro the stored list itself is returned, so callers must not modify it;
            // with an intro a copy is made with the intro appended last.
            result = this.messages;
        } else {
            result = new ArrayList<MessageManager.MessageContent>(this.messages);
            result.add(intro);
        }
        return result;
    }

    protected void notifyDelegates(final Notifier notifier) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (MessageInbox.this) {
                    // Iterating over a copy lets a delegate add or remove delegates from inside
                    // its callback without disturbing the loop.
                    List<Delegate> delegateCopies = new ArrayList<Delegate>(delegates);
                    for (Delegate delegate : delegateCopies) {
                        notifier.notify(delegate);
                    }
                }
            }
        };

        // On the main thread delegates are notified at once, before the changing method returns;
        // from any other thread the work is handed to ThreadUtil's UI thread executor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            ThreadUtil.getUiThreadExecutor().execute(runnable);
        }
    }
}
