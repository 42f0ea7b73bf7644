/*
 * Loads a list of timed and beacon-bound messages, schedules each one as an alarm, and delivers it
 * to the inbox when its moment arrives. The list is read from a cached JSON file at startup and
 * then polled every 60 seconds; each parsed list goes through setRawMessages into
 * scheduleMessages. scheduleMessages compares the list against the versions already scheduled,
 * then queues one AlarmManager broadcast per open time window. The broadcast comes back to
 * onReceive, and fireMessage either posts the message to the inbox or parks it until beacon scans
 * in onBeaconsUpdated satisfy its beacon rules. A persisted session start time, a midnight
 * end-of-session alarm and admin time offsets shape every computed run time.
 */
package com.brisalio.guggenheim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.guggenheim.db.AutourBeacon;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.MessageController;
import com.brisalio.threading.ThreadUtil;
import com.brisalio.util.FileCache;
import com.brisalio.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MessageManager extends BroadcastReceiver implements AutourBeaconManager.Listener {

    /**
     * Both actions are registered on this receiver in the constructor and handled in onReceive;
     * deliveries carry an "id" extra keyed into scheduledMessages.
     */
    public static final String ACTION_DELIVER_MESSAGE = "com.brisalio.guggenheim.deliver_message";
    public static final String ACTION_END_SESSION = "com.brisalio.guggenheim.end_session";

    /**
     * Eagerly built, so the first access to the class reads the stored session, may clear the
     * inbox and registers the receiver.
     */
    private static final MessageManager instance = new MessageManager();
    public static MessageManager get() {
        return instance;
    }

    /**
     * Main-looper handler used only to delay each link of the polling chain.
     */
    private Handler handler;
    /**
     * Shared source of alarm keys for queueMessage.
     */
    private static Random random = new Random();

    /**
     * The queue id is both the request code and the extra, so rebuilding this PendingIntent for
     * the same id with FLAG_UPDATE_CURRENT yields one that AlarmManager treats as matching the one
     * set in queueMessage, which is how clearQueuedMessages and dequeueMessage cancel alarms.
     */
    private PendingIntent intentForMessage(int queueId) {
        Intent intent = new Intent(ACTION_DELIVER_MESSAGE);
        intent.putExtra("id", queueId);

        return PendingIntent.getBroadcast(Autour.getAndroidApplication(), queueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private MessageManager() {
        handler = new Handler(Looper.getMainLooper());
        updateCancelToken = null;
        rawMessages = null;
        scheduledMessages = new TreeMap<>();
        activeMessages = new HashMap<>();
        beaconMessages = new ArrayList<>();
        messageID_to_detectedBeacons = new HashMap<>();
        beaconID_to_firstDetectedTime = new HashMap<>();
        adminLastSuccessfulFetch = null;
        sessionStartTime = null;
        adminSystemDate = null;
        adminOffsetSinceNow = 0;
        adminSessionLength = 0;

        // The stored start overrides the null default set just above; a stale value is discarded
        // next.
        sessionStartTime = GuggenheimDatastore.get().userConfig().messageSessionStartTime(null);

        DateTime now = DateTime.now();
        // A session only survives a restart if it began earlier on the same local day; for example
        // a start stored at 23:50 and a restart at 00:10 falls on a different start of day, so the
        // session and inbox are reset.
        if (sessionStartTime == null || sessionStartTime.isAfter(now) || !sessionStartTime.withTimeAtStartOfDay().isEqual(now.withTimeAtStartOfDay())) {
            sessionStartTime = null;
            MessageInbox.get().clearAllMessages();
        }

        IntentFilter intentFilter = new IntentFilter(ACTION_DELIVER_MESSAGE);
        intentFilter.addAction(ACTION_END_SESSION);
        // Registered on the application context, so deliveries and session ends arrive for as long
        // as the process lives.
        Autour.getAndroidApplication().registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ids with no entry, such as alarms for content already cleared or dequeued, are ignored;
        // delivered entries are removed so the key can be reused.
        if (intent.getAction().equals(ACTION_DELIVER_MESSAGE)) {
            int id = intent.getIntExtra("id", 0);
            MessageContent message = scheduledMessages.get(id);
            if (message != null) {
                fireMessage(message);
                scheduledMessages.remove(id);
            }
        } else if (intent.getAction().equals(ACTION_END_SESSION)) {
            endSession();
        }
    }

    /**
     * One occurrence of a message tied to a single active time window; the same objects are
     * serialized into the inbox with their read and notification state.
     */
    public static class MessageContent {
        /* Content of the message and local scheduled time */
        public Message message;
        public Message.Time range;
        public int uniqueId;
        /**
         * Process-wide counter, so ids restart at 0 in each process and are not stable across
         * restarts.
         */
        private static int nextUniqueId = 0;

        // Serialized data for the inbox
        public boolean sentGAEventForNotification;
        public boolean read;
        public String receivedDateString; // should be formatted and displayed directly
        /**
         * Used by Jackson when reading inbox JSON; such instances keep uniqueId 0 until wrapped by
         * fromJson.
         */
        protected MessageContent(){}

        public MessageContent(Message message, Message.Time timeRange) {
            this.message = message;
            this.range = timeRange;
            uniqueId = nextUniqueId++;
            sentGAEventForNotification = false;
        }

        /**
         * Delegating to the two-argument constructor gives the copy a fresh uniqueId while the
         * inbox state fields are carried over.
         */
        public MessageContent(MessageContent prevMessage) {
            this(prevMessage.message, prevMessage.range);

            this.receivedDateString = prevMessage.receivedDateString;
            this.read = prevMessage.read;
            this.sentGAEventForNotification = prevMessage.sentGAEventForNotification;
        }

        /**
         * Returns null when serialization fails, so callers must handle a null string.
         */
        public static String toJson(List<MessageContent> messages) {
            String jsonString = null;
            try {
                jsonString = VersionedModel.objectmapper.writeValueAsString(messages);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jsonString;

        }

        /**
         * Each read entry is re-wrapped so it gets its own uniqueId in this process; returns null
         * on a read failure or a null result.
         */
        public static List<MessageContent> fromJson(String jsonStr) {
            try {
                List<MessageContent> readMessages = VersionedModel.objectmapper.readValue(jsonStr, new TypeReference<List<MessageContent>>(){});
                if (readMessages != null) {
                    List<MessageContent> messages = new ArrayList<>(readMessages.size());
                    for (MessageContent message : readMessages) {
                        messages.add(new MessageContent(message));
                    }
                    return messages;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JsonIgnore
        public String receivedDateString() {
            // Null-safe accessor; an unset date reads as an empty string.
            return this.receivedDateString != null ? this.receivedDateString : "";
        }

        @JsonIgnore
        public void setReceivedDate(DateTime date) {
            // Formats as a 12-hour clock with a half-day marker, for example 15:05 becomes "3:05
            // PM".
            this.receivedDateString = (date == null) ? null : date.toString("h:mm aa");
        }


        /**
         * Removes "<br/>" tags, then fills placeholders: with replace_fields {"room": "Gallery 2"}
         * every "$ROOM$" becomes "Gallery 2", and a null value becomes empty; the result goes
         * through GuggenheimDatastore.html.
         */
        @JsonIgnore
        public CharSequence getText() {
            String str = "";
            if (this.message != null && this.message.content != null && this.message.content.text != null) {
                str = this.message.content.text.replace("<br/>", "");
            }
            if (this.range != null && this.range.replace_fields != null) {
                for (Map.Entry<String, String> fieldVal : this.range.replace_fields.entrySet()) {
                    str = str.replace("$"+fieldVal.getKey().toUpperCase()+"$", fieldVal.getValue() != null ? fieldVal.getValue() : "");
                }
            }
            return GuggenheimDatastore.html(str);
        }

        @JsonIgnore
        public Uri getUri() {
            // The link embeds this process's uniqueId, so it only resolves to content created
            // since the last restart.
            return Uri.parse("messages://" + this.uniqueId + "?nav=popup");
        }
        @JsonIgnore
        public String analyticsTitle() {
            // Plain text of the message cut to at most 32 characters.
            String desc = getText().toString();
            return desc.substring(0,Math.min(32,desc.length()));
        }
        @JsonIgnore
        public String analyticsID() {
            return this.message != null && this.message.identifier != null ? this.message.identifier : "";
        }
        @JsonIgnore
        public String analyticsBeaconNames() {
            if (this.message == null) return "";
            StringBuilder beaconStrBuilder = new StringBuilder();
            // Lists names of the beacons recorded as detected for this message, skipping ids the
            // Datastore cannot resolve.
            for (long beaconId : MessageManager.get().detectedBeaconIDs(this.message)) {
                VersionedModel beacon = Datastore.getVersionById(beaconId);
                if (beacon != null) {
                    if (beaconStrBuilder.length() > 0)
                        beaconStrBuilder.append(", ");
                    beaconStrBuilder.append(beacon.name);
                }
            }
            return beaconStrBuilder.toString();
        }


        @Override
        public boolean equals(Object obj) {
            // Equality and hash use only the message identifier, so contents for different windows
            // of the same message compare equal; both expect message and identifier to be set.
            return (obj instanceof MessageContent) ? ObjectUtils.isEqual(this.message.identifier, ((MessageContent)obj).message.identifier) : false;
        }

        @Override
        public int hashCode() {
            return this.message.identifier.hashCode();
        }
    }

    /**
     * JSON model of one message from the server; the string constants are matched against
     * trigger_constraint, dismissal_rule and trigger_frequency.
     */
    public static class Message implements Serializable {
        public static final String CONSTRAINT_NONE = "none";
        public static final String CONSTRAINT_BEACON = "beacon";
        public static final String CONSTRAINT_SESSION_TIME = "session_time";
        public static final String DISMISSAL_NEVER = "never";
        public static final String DISMISSAL_BEACON_LOST = "beacon_lost";
        public static final String DISMISSAL_TIMED = "timed";
        public static final String FREQUENCY_ALWAYS = "always";
        public static final String FREQUENCY_ONCE = "once";
        public static final String FREQUENCY_PER_BEACON = "per_beacon";


        /**
         * A local-time window in "yyyy-MM-dd HH:mm" form; equality covers start, end and time but
         * not replace_fields.
         */
        public static class Time implements Serializable {
            public String start;
            public String end;
            public String time;

            public Map<String,String> replace_fields; // field-name -> field-value

            protected static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

            /**
             * Both parsers throw if the string does not match the pattern, which would abort the
             * scheduling pass that called them.
             */
            public DateTime startTime() { return DateTime.parse(start, formatter);}
            public DateTime endTime() { return DateTime.parse(end, formatter);}

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Time time1 = (Time) o;

                if (start != null ? !start.equals(time1.start) : time1.start != null) return false;
                if (end != null ? !end.equals(time1.end) : time1.end != null) return false;
                return !(time != null ? !time.equals(time1.time) : time1.time != null);

            }

            @Override
            public int hashCode() {
                int result = start != null ? start.hashCode() : 0;
                result = 31 * result + (end != null ? end.hashCode() : 0);
                result = 31 * result + (time != null ? time.hashCode() : 0);
                return result;
            }
        }

        public static class Content implements Serializable {
            public String category;
            public String text;
            public String link_url;
            public String link_text;
            public String image_url;
        }

        public Long message_duration;
        public String identifier;
        public String dismissal_rule;
        public Integer required_beacon_duration;
        public Integer required_session_duration;
        public String trigger_constraint;
        public List<Time> active_times;
        public List<Long> beacon_ids;
        public String trigger_frequency;
        public Content content;

        /**
         * Versions are compared by the server hash alone, which lets scheduleMessages tell an
         * unchanged message from a new version with the same identifier; hash must be non-null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Message message = (Message) o;

            return hash.equals(message.hash);

        }

        @Override
        public int hashCode() {
            return hash.hashCode();
        }

        public String hash;
    }


    /**
     * Alarm key to content waiting for its alarm; keys come from random ints in queueMessage.
     */
    private TreeMap<Integer, MessageContent> scheduledMessages;
    /**
     * Identifier to the version whose alarms are currently scheduled.
     */
    private Map<String, Message> activeMessages;
    /**
     * Contents whose alarm has fired but which wait for matching beacon detections.
     */
    private List<MessageContent> beaconMessages;

    private Map<String,Set<Long>> messageID_to_detectedBeacons; // A map from message identifiers to the set of beacons detected for that message
    /**
     * Beacon uid to the epoch milliseconds when its current unbroken presence began; entries are
     * dropped when a scan no longer reports the beacon.
     */
    private Map<Long, Long> beaconID_to_firstDetectedTime;

    /**
     * Last parsed list; null until a file has been read successfully, which startup uses to decide
     * on an immediate fetch.
     */
    private List<Message> rawMessages;

    /**
     * Shared by every link of the polling chain; once set it keeps startup and
     * adminStartNewSession from starting a second chain.
     */
    private CancelToken updateCancelToken;
    private DateTime adminLastSuccessfulFetch;
    private DateTime sessionStartTime;
    private DateTime adminSystemDate; // Optional admin-set
    /**
     * Seconds added to real time to get the admin "now", and subtracted from window bounds when
     * scheduling.
     */
    private int adminOffsetSinceNow;
    private int adminSessionLength; // Optional admin-set offset of the session time. (subtracts this many seconds from the session start time)

    /**
     * Waits 0 or 60000 ms on the main thread, then moves the fetch onto the thread pool; both
     * steps share the token, so cancelling it stops either stage. The next link is scheduled only
     * from the fetch callback, so one fetch runs at a time.
     */
    public void scheduleMessageUpdate(boolean firstRun) {
        if (updateCancelToken == null) {
            updateCancelToken = new CancelToken();
        }
        handler.postDelayed(new CancellableRunnable(updateCancelToken) {
            @Override
            protected void doWork() {
                ThreadUtil.threadpool.execute(new CancellableRunnable(cancelToken) {
                    @Override
                    protected void doWork() {
                        runMessageUpdate(cancelToken);
                    }
                });
            }
        }, firstRun ? 0 : 60000);
    }

    public void startup() {
        MessageController.get();

        // Pending alarms are cancelled first so the rescheduling below cannot duplicate them.
        clearQueuedMessages();

        boolean firstRun = false;

        if (rawMessages == null) {
            firstRun = true;
        }

        // Messages already in memory are rescheduled directly; otherwise a cached copy, if
        // present, is parsed, which schedules through setRawMessages. Either way no network fetch
        // waits here.
        if (rawMessages != null) {
            scheduleMessages();
        } else {
            // Read the local file if possible
            FileCache cache = FileCache.get(Autour.getAndroidApplication());
            // Looked up with the same endpoint string that runMessageUpdate passes to
            // retrieveFile.
            File file = cache.pathForCachedFile(getMessagesEndpoint());
            if (file != null && file.exists()) {
                updateRawMessagesFromFile(file);
            }
        }

        if (updateCancelToken == null) {
            scheduleMessageUpdate(firstRun);
        }

        scheduleMidnightReset();

        // Beacon updates drive both session starts and delivery of parked messages; shutdown
        // removes this listener.
        MessageManager.getBeaconManager().addListener(MessageManager.this);
    }

    /** Clear all pending messages, ie from a session-end or a reconfiguring of the admin panel */
    protected void clearQueuedMessages() {
        beaconMessages.clear();
        for (int msgID : scheduledMessages.keySet()) {
            PendingIntent msgIntent = intentForMessage(msgID);
            getAlarm().cancel(msgIntent);
        }
        scheduledMessages.clear();
        activeMessages.clear();
        messageID_to_detectedBeacons.clear();
    }

    public void shutdown() {
        MessageManager.getBeaconManager().removeListener(MessageManager.this);
        clearQueuedMessages();
    }

    /**
     * Persisted so the constructor can restore a same-day session after a restart; endSession
     * persists null the same way.
     */
    public void setSessionStartTime(DateTime sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
        GuggenheimDatastore.get().userConfig().setMessageSessionStartTime(sessionStartTime);
    }

    /**
     * The file callback runs on the UI-thread executor, so parsing results and map changes happen
     * on the main thread, the same thread as onReceive. If the URL were rejected, no next run
     * would be scheduled and polling would stop.
     */
    protected void runMessageUpdate(final CancelToken cancelToken) {
        // retrieve the messages from the server
        try {
            FileCache cache = FileCache.get(Autour.getAndroidApplication());
            URL endpoint = new URL(getMessagesEndpoint());
            cache.retrieveFile(endpoint, getMessagesEndpoint(), 0, 7, ThreadUtil.getUiThreadExecutor(), new FileCache.FileHandler() {
                @Override
                public void onFileRetrieved(@Nullable File file) {
                    // The next run is scheduled only from here; a null file skips the update but
                    // keeps the polling chain going.
                    if (!cancelToken.isCancelled()) {
                        if (file != null) {
                            updateRawMessagesFromFile(file);
                        }
                        scheduleMessageUpdate(false);
                    }
                }
            });
        } catch (MalformedURLException e) {
            // The endpoint is a constant URL
        }
    }

    /**
     * On a read failure the previous list and the last fetch time are left unchanged.
     */
    public void updateRawMessagesFromFile(@Nullable File file) {
        try {
            List<Message> messages = VersionedModel.objectmapper.readValue(file, new TypeReference<List<Message>>(){});
            adminLastSuccessfulFetch = DateTime.now();
            setRawMessages(messages);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getMessagesEndpoint() {
        return "https://messages.example/api/3.0/c/museum/messages";
    }

    /**
     * Scheduling does nothing until a session exists, but the list is kept for the session start.
     */
    protected void setRawMessages(List<Message> messages) {
        rawMessages = messages;
        scheduleMessages();
    }


    /**
     * Each message with an identifier either keeps its existing alarms (same hash), replaces an
     * older version, or is scheduled for the first time; identifiers missing from the new list are
     * cancelled at the end. If two entries share an identifier, the second is compared against the
     * first.
     */
    protected void scheduleMessages() {
        if (sessionStartTime == null || rawMessages == null) return;

        HashSet<String> messagesToDeactivate = new HashSet<>(activeMessages.keySet());
        for (Message message : rawMessages) {
            if (TextUtils.isEmpty(message.identifier)) {
                continue;
            }

            // What remains in this set after the loop is the set of identifiers no longer served.
            messagesToDeactivate.remove(message.identifier);
            boolean shouldQueueMessage = true;
            boolean forcePreviousMessageToRegisterAsInactive = false;
            Message previousMessage = activeMessages.get(message.identifier);
            if (previousMessage != null) {
                if (previousMessage.equals(message)) {
                    shouldQueueMessage = false;
                } else {
                    // Dropping the old version removes both its alarms and any parked beacon
                    // entries.
                    dequeueMessage(previousMessage); // New version of the message. Discard the old one
                    if (Message.FREQUENCY_ALWAYS.equals(message.trigger_frequency)) {
                        // For an "always" message without a future session date, the check below
                        // finds out whether an old window is open right now.
                        DateTime scheduleDate = sessionDateFromMessage(previousMessage);
                        if (scheduleDate == null) {
                            scheduleDate = DateTime.now();
                            Iterator<Message.Time> iter = previousMessage.active_times.iterator();
                            while (iter.hasNext()) {
                                DateTime runTime = scheduleTimeFromRangeWithSessionDate(iter.next(), scheduleDate);
                                // A run time equals the current moment only when the window opened
                                // earlier and has not closed yet.
                                if (runTime != null && scheduleDate.isEqual(runTime)) {
                                    // Running now @ last message display
                                    forcePreviousMessageToRegisterAsInactive = true;
                                    break;
                                }

                            }
                        }
                    }
                }
            }

            if (shouldQueueMessage) {
                DateTime scheduleDate = sessionDateFromMessage(message);
                // Without a future session-based date the message is scheduled from the current
                // moment.
                if (scheduleDate == null) scheduleDate = DateTime.now();
                // Go through each active time and schedule
                Iterator<Message.Time> iter = message.active_times.iterator();
                while (iter.hasNext()) {
                    Message.Time range = iter.next();
                    DateTime runTime = scheduleTimeFromRangeWithSessionDate(range, scheduleDate);
                    if (runTime != null) {
                        // if the previous version of the message is currently running, don't queue it again
                        if (!forcePreviousMessageToRegisterAsInactive || !runTime.isEqual(scheduleDate)) {
                            MessageContent content = new MessageContent(message, range);
                            queueMessage(content, runTime);
                        }
                    }
                }
                // Stored even if every window has closed, so an unchanged hash on later polls will
                // not reschedule it.
                activeMessages.put(message.identifier, message);
            }
        }

        // Drop messages that are no longer in the raw list
        for (String msgID : messagesToDeactivate) {
            Message message = activeMessages.get(msgID);
            if (message != null) {
                dequeueMessage(message);
            }
            activeMessages.remove(msgID);
        }
    }

	/**
	 * For a session_time message, the run date is session start plus required_session_duration
	 * minus the admin session length: start 14:00, 600 s required and 300 s admin length give
	 * 14:05. A result before the real current time yields null, so the caller falls back to now.
	 */
	private DateTime sessionDateFromMessage(Message message) {
        DateTime sessionDate = null;
		if (Message.CONSTRAINT_SESSION_TIME.equals(message.trigger_constraint) && sessionStartTime != null && message.required_session_duration != null) {
            sessionDate = sessionStartTime.plusSeconds(message.required_session_duration);
            sessionDate = sessionDate.minusSeconds(this.adminSessionLength);

            if (sessionDate.compareTo(DateTime.now()) < 0)
                sessionDate = null; // don't schedule a message that's in the past
        }
        return sessionDate;
	}

    /**
     * Window bounds are shifted into real time by the admin offset. With offset 0 and window
     * 10:00–12:00, a session date of 11:00 returns 11:00, 09:00 returns 10:00 and 12:30 returns
     * null; with offset 3600 the same window is treated as 09:00–11:00.
     */
    private DateTime scheduleTimeFromRangeWithSessionDate(Message.Time range, DateTime sessionDate) {
        DateTime startTime = range.startTime().minusSeconds(this.adminOffsetSinceNow);
        DateTime endTime = range.endTime().minusSeconds(this.adminOffsetSinceNow);
        if (sessionDate.compareTo(endTime) < 0) {
            if (sessionDate.compareTo(startTime) > 0) {
                return sessionDate;
            } else {
                return startTime;
            }
        } else {
            // Past the point where this message should run
            return null;
        }
    }

    /**
     * Random keys are retried until unused so each scheduled entry has its own alarm; a run date
     * already in the past lets AlarmManager deliver promptly.
     */
    protected void queueMessage(MessageContent message, DateTime localRunDate) {
		int msgId;
		do {
			msgId = random.nextInt();
		} while (scheduledMessages.containsKey(msgId));

        scheduledMessages.put(msgId, message);
        getAlarm().set(AlarmManager.RTC_WAKEUP, localRunDate.getMillis(), intentForMessage(msgId));
    }

    protected AlarmManager getAlarm() {
        return (AlarmManager) Autour.getAndroidApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Matches by Message.equals, so only entries of this exact version are removed; both loops
     * walk copies because they remove while iterating.
     */
    protected void dequeueMessage(Message message) {
        for (Map.Entry<Integer, MessageContent> scheduledMessage : new ArrayList<>(scheduledMessages.entrySet())) {
            if (scheduledMessage.getValue().message.equals(message)) {
                getAlarm().cancel(intentForMessage(scheduledMessage.getKey()));
                scheduledMessages.remove(scheduledMessage.getKey());
            }
        }

        for (MessageContent beaconMessage : new ArrayList<>(beaconMessages)) {
            if (beaconMessage.message.equals(message)) {
                beaconMessages.remove(beaconMessage);
            }
        }
    }

    /**
     * Any non-empty beacon_ids parks the content for beacon matching; trigger_constraint is not
     * consulted here.
     */
    protected void fireMessage(MessageContent message) {
        if (message.message.beacon_ids != null && message.message.beacon_ids.size() > 0) {
            // This is a beacon message, set this aside
            beaconMessages.add(message);
        } else {
            MessageInbox.get().addMessage(message);
        }
    }
    ///////// These items are exposed to the admin panel ////////

    /** The total number of messages queued */
    public int adminNumMessagesQueued() {
        // Counts both unfired alarms and parked beacon entries.
        return scheduledMessages.size() + beaconMessages.size();
    }

    /** Admin-set number of seconds that the session is treated as already having run */
    public int getAdminSessionLength() {
        return adminSessionLength;
    }

    /**
     * A new length only takes effect through a restarted session, which recomputes the offset and
     * run times.
     */
    public void setAdminSessionLength(int sessionLengthInSeconds) {
        // Restart the session
        adminSessionLength = sessionLengthInSeconds;
        adminStartNewSession();
    }

    /** The date to be used as "now" in the application. If null, the true system time is used. */
    public DateTime getAdminSystemDate() {
        return adminSystemDate;
    }

    /** The date to be used as "now" in the application. If null, the true system time is used. */
    public void setAdminSystemDate(DateTime systemDate) {
        // The offset is derived from this date in startNewSession, so setting it restarts the
        // session.
        this.adminSystemDate = systemDate;

        adminStartNewSession();
    }

    /** DateTime.now() shifted by the admin offset computed at the session start */
    public DateTime adminCurrentSystemTime() {
        // Real time shifted by the admin offset.
        return DateTime.now().plusSeconds(adminOffsetSinceNow);
    }

    /** The last time the messages file was successfully read */
    public DateTime getAdminLastSuccessfulFetch() {
        return adminLastSuccessfulFetch;
    }



    public void resetAdminOptions() {
        // Restarts only if some admin option was actually set.
        if (this.adminSessionLength != 0 || this.adminSystemDate != null) {
            adminSessionLength = 0;
            adminSystemDate = null;
            adminStartNewSession();
        }
    }

    public static boolean adminOptionsAvailable() {
        Device device = Datastore.get_active_device();
        // Expects an active device; options are offered only when its dev flags contain
        // "test_messages".
        return device.get_dev_flag().contains("test_messages");
    }

    /** Stop all messages queued so far, and start ramping up new ones from the start */
    protected void adminStartNewSession() {
        MessageManager.getBeaconManager().removeListener(MessageManager.this);
        clearQueuedMessages();
        MessageManager.getBeaconManager().addListener(MessageManager.this);
        startNewSession();

        if (updateCancelToken == null) {
            // Starts polling only if no chain exists, fetching at once when nothing has been read
            // yet.
            scheduleMessageUpdate(rawMessages == null);
        }

    }


    /**
     * Starts a session only if none is running and reports whether it did.
     */
    public boolean startNewBYODSession() {
        boolean newSession = false;
        if (sessionStartTime == null) {
            startNewSession();
            newSession = true;
        }
        return newSession;
    }

    /**
     * Order matters: queues are cleared and the start is stored before the offset is computed, and
     * the offset is needed by both scheduleMidnightReset and scheduleMessages. With an admin date
     * 7200 s ahead of the start and a session length of 600, the offset is 7800 s; milliseconds
     * are truncated.
     */
    public void startNewSession() {
        MessageInbox.get().clearAllMessages();
        clearQueuedMessages();
        setSessionStartTime(DateTime.now());

        this.adminOffsetSinceNow = 0;

        if (adminSystemDate != null) {
            long delta = adminSystemDate.getMillis() - sessionStartTime.getMillis();
            delta /= 1000; // convert to s
            adminOffsetSinceNow = (int)delta;
            adminOffsetSinceNow += Math.max(0, adminSessionLength);
        }

        scheduleMidnightReset();
        scheduleMessages();
    }

    /** Reset the session at the local midnight */
    public void scheduleMidnightReset() {
        DateTime midnightTomorrow = adminCurrentSystemTime().plusDays(1).withTime(0, 0, 0, 0);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(Autour.getAndroidApplication(), 0, new Intent(MessageManager.ACTION_END_SESSION), PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarm().cancel(pendingIntent);
        getAlarm().set(AlarmManager.RTC, DateTime.now().getMillis() + (midnightTomorrow.getMillis() - adminCurrentSystemTime().getMillis()), pendingIntent);
    }

    /**
     * Clears the session but leaves polling running; the next beacon sighting starts a new session
     * through startNewBYODSession.
     */
    public void endSession() {
        MessageInbox.get().clearAllMessages();
        clearQueuedMessages();
        setSessionStartTime(null);
    }

    protected static AutourBeaconManager getBeaconManager() {
        return AutourBeaconManager.getBeaconManager(Autour.getAndroidApplication());
    }

    @Override
    public void onBeaconsAvailibility(AutourBeaconManager.Availability beaconAvailibility) {

    }

    /**
     * Returns right after starting a session because that session's scheduling has only just set
     * alarms, so nothing is parked yet to match.
     */
    @Override
    public void onBeaconsUpdated(ImmutableList<AutourBeacon> activeBeacons, ImmutableSet<AutourBeacon> newBeacons, ImmutableSet<AutourBeacon> expiredBeacons) {
        // A beacon in range starts a new session if none is running
        if (activeBeacons.size() > 0) {
            if (startNewBYODSession()) {
                return;
            }
        }
        DateTime now = DateTime.now();

        // Process the beacons in the current scan
        List<Long> activeBeaconIds = new ArrayList<>();
        // Only the first sighting of an unbroken presence is stored; a beacon that leaves and
        // returns restarts its dwell count, since absent beacons are removed below.
        for (AutourBeacon beacon : activeBeacons) {
            if (!beaconID_to_firstDetectedTime.containsKey(beacon.uid)) {
                beaconID_to_firstDetectedTime.put(beacon.uid, now.getMillis());
            }
            if (!activeBeaconIds.contains(beacon.uid)) {
                activeBeaconIds.add(beacon.uid);
            }
        }
        List<Long> beaconsToRemove = new ArrayList<>();
        for (Long beaconId : beaconID_to_firstDetectedTime.keySet()) {
            if (!activeBeaconIds.contains(beaconId)) {
                beaconsToRemove.add(beaconId);
            }
        }
        for (Long removeBeaconId : beaconsToRemove) {
            beaconID_to_firstDetectedTime.remove(removeBeaconId);
        }

        // Walks a copy because entries are removed while looping; expiry compares the real time
        // with the window end shifted by the offset.
        for (MessageContent message : new ArrayList<>(beaconMessages)) {
            // Don't show messages from past an expired time
            if (now.compareTo(message.range.endTime().minusSeconds(adminOffsetSinceNow)) > 0) {
                beaconMessages.remove(message);
                continue;
            }
            if (detectsNewMessageFromBeacons(message.message, activeBeaconIds)) {
                MessageInbox.get().addMessage(message);


                // A per_beacon message leaves the parked list once every beacon in its list has
                // been detected, and a once message after its first delivery; always messages stay
                // parked.
                if ((Message.FREQUENCY_PER_BEACON.equals(message.message.trigger_frequency) && message.message.beacon_ids.size() == detectedBeaconIDs(message.message).size()) ||
                        Message.FREQUENCY_ONCE.equals(message.message.trigger_frequency)) {
                    beaconMessages.remove(message);
                }
            }
        }
    }

    /**
     * Returns the stored set itself when present, or an immutable empty set.
     */
    protected Set<Long> detectedBeaconIDs(Message msg) {
        /* Return the detected beacons if present, or empty set */
        Set<Long> beaconIDs = this.messageID_to_detectedBeacons.get(msg.identifier);
        if (beaconIDs == null) {
            beaconIDs = ImmutableSet.of();
        }
        return beaconIDs;
    }

    /** Returns whether the detected beacons newly trigger the message, and records the beacons detected for it. */
    protected boolean detectsNewMessageFromBeacons(Message message, List<Long> detectedBeaconIDs) {
        TreeSet<Long> acceptedBeacons = new TreeSet<>();

        // Get the beacons that satisfy their message's CONSTRAINT_BEACON
        long currentTimeMs = DateTime.now().getMillis();
        long requiredDurationMs = 0;
        if (message.required_beacon_duration != null && message.required_beacon_duration > 0) {
            requiredDurationMs = message.required_beacon_duration * 1000;
        }
        for (long beaconID : detectedBeaconIDs) {
            if (message.beacon_ids.contains(beaconID)) {
                if (requiredDurationMs > 0) {
                    Long firstScanned = beaconID_to_firstDetectedTime.get(beaconID);
                    if (firstScanned != null && (currentTimeMs - firstScanned) > requiredDurationMs) {
                        acceptedBeacons.add(beaconID);
                    }
                } else {
                    acceptedBeacons.add(beaconID);
                }
            }
        }

        // Check against the complete set of beacons associated with this message to see if it matches
        Set<Long> detectedBeacons = new TreeSet<>(this.detectedBeaconIDs(message));
        boolean matchedPreviously = true;
        if (Message.FREQUENCY_ALWAYS.equals(message.trigger_frequency)) {
            // See if this message is new
            for (long acceptedBeacon : acceptedBeacons)
            {
                if (!detectedBeacons.contains(acceptedBeacon))
                {
                    matchedPreviously = false;
                    break;
                }
            }
            if (!matchedPreviously) {
                // Not new if any previously detected beacon is still accepted
                for (long previousBeacon : detectedBeacons) {
                    if (acceptedBeacons.contains(previousBeacon)) {
                        matchedPreviously = true;
                        break;
                    }
                }
            }

            // Replace with the current list of matched
            messageID_to_detectedBeacons.put(message.identifier, acceptedBeacons);

            return !matchedPreviously;
        } else {
            // A new beacon here might be part of a total set
            if (message.beacon_ids.size() != detectedBeacons.size()) {
                // The previously detected set did not match the total beacon_ids
                boolean detectedNewBeacon = false;
                for (long acceptedBeacon : acceptedBeacons) {
                    if (message.beacon_ids.contains(acceptedBeacon) && !detectedBeacons.contains(acceptedBeacon))
                    {
                        // A new, valid one
                        detectedNewBeacon = true;
                        detectedBeacons.add(acceptedBeacon);
                    }
                }
                if (detectedNewBeacon) {
                    messageID_to_detectedBeacons.put(message.identifier, detectedBeacons);
                }
                return detectedNewBeacon;
            }

            // We already detected all the required beacons for this message
            return false;
        }

    }

    /**
     * Asks the beacon manager to keep scanning in the foreground.
     */
    @Override
    public boolean requestForegroundScanning() {
        return true;
    }


    /**
     * Checks the shared token just before running, so a cancelled chain stops at whichever stage
     * it has reached.
     */
    private abstract static class CancellableRunnable implements Runnable {
        protected abstract void doWork();

        protected CancelToken cancelToken;
        public CancellableRunnable() {
            this(new CancelToken());
        }

        public CancellableRunnable(CancelToken cancelToken) {
            this.cancelToken = cancelToken;
        }

        @Override
        public void run() {
            if (!isCancelled())
                doWork();
        }

        public void cancel() {
            cancelToken.cancel();
        }

        public boolean isCancelled() {
            return cancelToken.isCancelled();
        }
    }

    /**
     * Synchronized because the flag is read on both the main thread and pool threads.
     */
    private static class CancelToken {
        private boolean cancelled = false;
        public synchronized void cancel() {
            cancelled = true;
        }
        public synchronized boolean isCancelled() {
            return cancelled;
        }
    }
}
