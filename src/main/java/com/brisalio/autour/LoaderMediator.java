package com.brisalio.autour;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.dialogs.AdminDialog;
import com.brisalio.autour.dialogs.AutoUpdatingDialog;
import com.brisalio.autour.dialogs.Dialog;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.DownloadProgressDialog;
import com.brisalio.autour.dialogs.DownloadSetFilterDialog;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.autour.dialogs.LanguageDialog;
import com.brisalio.autour.dialogs.MessageDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LoaderMediator implements AutourIAP.DataSource, DialogListener {
    private static LoaderMediator instance; // Singleton
    
    public static final Pattern RE_NUMBER = Pattern.compile("\\d+");
    /// Matches expressions like D/D;H/H;M/M (day of week; hour of day; minute of hour)
    private static final Pattern RE_EXPRESSION = Pattern.compile("\\s*[\\d*/]+\\s*;\\s*[\\d*/]+\\s*;\\s*[\\d/]+\\s*");
    /// Splits ";" joined fields
    private static final Splitter SPLITTER_EXPR_FIELD = Splitter.on(';').limit(3).trimResults();
    /// Splits field/field/... joined lists
    private static final Splitter SPLITTER_FIELD = Splitter.on('/').omitEmptyStrings().trimResults();
    /**
     * A tag day number indexes this list: 0 is Sunday through 6 is Saturday. Joda numbers Monday
     * as 1 through Sunday as 7, so tag day 0 maps to 7. A tag day above 6 throws
     * IndexOutOfBoundsException.
     */
    private static final ImmutableList<Integer> PERIOD_DOW_TO_JODA = ImmutableList.of(
            DateTimeConstants.SUNDAY,
            DateTimeConstants.MONDAY,
            DateTimeConstants.TUESDAY,
            DateTimeConstants.WEDNESDAY,
            DateTimeConstants.THURSDAY,
            DateTimeConstants.FRIDAY,
            DateTimeConstants.SATURDAY
    );
    
    private static final Function<String, Integer> PERIOD_STRING_TO_INTEGER = new Function<String, Integer>() {
        @Nullable
        @Override
        public Integer apply(@Nullable String input) {
            Integer value = null;
            try {
                // "*" becomes the sentinel -1, which wildcardTo later expands to the full range.
                // Unparseable text becomes null.
                value = "*".equals(input) ? -1 : Integer.parseInt(input);
            } catch (NumberFormatException e) {
            }
            return value;
        }
    };
    
    public static final String K_DIALOG_CONTEXT_PROGRESS = "progress-dialog";
    public static final String K_DIALOG_CONTEXT_LANGUAGE = "language-dialog";
    public static final String K_DIALOG_CONTEXT_LANGUAGE_MANDATORY = "language-change-mandatory-dialog";
    public static final String K_DIALOG_CONTEXT_LANGUAGE_OPTIONAL = "language-change-optional-dialog";
    public static final String K_DIALOG_CONTEXT_ADMIN = "admin-dialog";
    public static final String K_DIALOG_CONTEXT_CONFIRM_OPTIONAL = "confirm-dialog-optional";
    public static final String K_DIALOG_CONTEXT_CONFIRM_MANDATORY = "confirm-dialog-mandatory";
    public static final String K_DIALOG_CONTEXT_FAILED = "failed-dialog";
    public static final String K_DIALOG_CONTEXT_RETRY = "retry-dialog";
    public static final String K_DIALOG_CONTEXT_FILTER_DOWNLOADSET = "filter-downloadset";
    
    private Loader loader;
    private DateTime lastUpdateTime = null;
    private boolean dataReady = false;
    private boolean restarting = false; // indicates update in progress
    private boolean forceLanguageSelection;
    
    public enum KLoaderStart {
        BOOTSTRAP,
        FORCE_SNAPSHOT_CHECK,
        FORCE_LANGUAGE_PROMPT // always prompts for a language
    }
    
    public enum MediatorTask {
        SNAPSHOT, // Ensuring a snapshot is loaded
        WAITING_APP, // Waiting for the application to start
        WAITING, // Waiting for something to happen
        DEVICE, // Checking for updates to Device data
        UPDATE, // Checking for updates to Download data
        FAILED, // Application has failed to load
    }
    
    static {
        // This runs when the class loads. Mismatches are only logged and never throw.
        testUpdateTagParser();
    }
    
    /**
     * Initialize and prepare the Loader to execute its scheduled tasks.
     * <p/>
     * Executes on the calling thread. Do not call from the UI thread or it may
     * end up doing a lot of work.
     */
    public static void create(final KLoaderStart start) {
        // The first call wires the battery receiver and creates the loader. pause, resume,
        // isDataReady and the other static accessors need this to have run first.
        if (instance == null) {
            instance = Autour.getApp().createLoaderMediator();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Autour.getAndroidApplication().registerReceiver(instance.power, intentFilter);
            instance.loader = new Loader(instance);
            // The task is set before the loader starts, so loader callbacks see SNAPSHOT.
            instance.task = MediatorTask.SNAPSHOT;
            instance.loader.startTask(start == KLoaderStart.FORCE_LANGUAGE_PROMPT ? Loader.LoaderTask.ENSURE_SNAPSHOT_PROMPTING_LANGUAGE : Loader.LoaderTask.ENSURE_SNAPSHOT);
        } else {
            synchronized (instance) {
            	// don't restart the loader on bootstrap unless it failed before
            	if ( start != KLoaderStart.BOOTSTRAP || instance.task == MediatorTask.FAILED ) {
            		Log.i("loader", "dataReady = false: create()");
	                instance.dataReady = false;
	                // Setting restarting lets the SNAPSHOT event be accepted even while an UPDATE
	                // is running.
	                instance.restarting = true;
	                instance.forceLanguageSelection = start == KLoaderStart.FORCE_LANGUAGE_PROMPT;
	                instance.addEvent((new IMediatorEvent() {
	                    @Override
	                    public MediatorTask taskToStart(Device device) {
	                        return MediatorTask.SNAPSHOT;
	                    }
	                }));
            	}
            }
        }
    }
    
    /**
     * Pause the Mediator, preventing it from executing along with the
     * application.
     * <p/>
     * Call when the application is paused and before execution of its main
     * activity is over.
     */
    public static void pause() {
        Debug.print("Pausing loader events");
        instance.onPause();
    }
    
    protected void onPause() {
        synchronized (this) {
            // This method intentionally does not call Activity#setLoadingDialogVisible.
            app = null;
        }
        // Re-showing calls create() again, building a new dialog instance. That runnable runs only
        // after resume, because app is now null.
        if (dialog_creator_last != null) {
            dialog_creator_last.dialog.hide();
            // re-show the dialog once an activity is available again
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // prevent flashing by testing if it's already been shown
                    if (dialog_creator_last != null && dialog_creator_last.dialog.isVisible() == false) {
                        dialog_creator_last.create().show();
                    }
                }
            });
        }
    }
    
    /**
     * Resume the application and provide access under a new context (i.e.
     * activity), permitting the execution of loader events.
     * <p/>
     * Call when the application is resumed and after execution of its main
     * activity begins.
     */
    public static void resume(final AutourActivityBase app) {
        Debug.print("Resuming loader events");
        instance.onResume(app);
    }
    
    protected void onResume(final AutourActivityBase app) {
        synchronized (this) {
            this.app = app;
            // this method does not modify the activity's autoupdate visibility either
            addEvent(new IMediatorEvent() {
                @Override
                public MediatorTask taskToStart(Device device) {
                    // With no device, a resume does not trigger an update.
                    return device != null && device.is_update_on_resume() ? MediatorTask.UPDATE : MediatorTask.WAITING;
                }
            });
            
        }
        schedule_notifications();
    }
    
    /**
     * Allow the loader to proceed under normal operating conditions.
     * <p/>
     * Call from the main activity after autour is done expanding.
     */
    public static void applicationIsLoaded() {
        // Leaving WAITING_APP restarts the timers and runs any events queued since the app
        // started.
        instance.startTask(MediatorTask.WAITING);
    }
    
    public static boolean isDataReady() {
        synchronized (instance) {
            return instance.dataReady;
        }
    }
    
    public static AutourActivityBase getActivityContext() {
        return instance.app;
    }
    
    public static AutourIAP getIAP() {
        return instance.iap;
    }
    
    /// For application UI notifications while Mediator is in foreground
    private AutourActivityBase app;
    /// Notifications pending for the application or Android runloop
    private Queue<Runnable> app_notifications = new ConcurrentLinkedQueue<Runnable>();
    /// Reference to the currently-visible dialog or last shown one
    private DialogCreator dialog_creator_last = null;
    
    /// Enforces sequential execution of Loader tasks
    private MediatorTask task = MediatorTask.SNAPSHOT;
    // catch broadcast when charge state changes
    private PowerConnectionReceiver power = new PowerConnectionReceiver();
    /// List of pending Loader events, is cleared as soon as a Loader task is started
    private List<IMediatorEvent> events = new ArrayList<IMediatorEvent>();
    /// In-app purchase handler
    private AutourIAP iap = new AutourIAP(this);
    
    private Timer deviceUpdateTimer;
    private Timer chargeUpdateTimer;
    private Timer noChargeUpdateTimer;
    
    /**
     * new Handler() binds to the Looper of the thread that constructs the mediator, so the timers
     * fire on that thread.
     */
    private Handler handler = new Handler();
    private long progress_bytes_last;
    private long progress_total_last;
    
    /**
     * Create a new application mediator.
     */
    public LoaderMediator() {
        deviceUpdateTimer = new Timer() {
            @Override
            public MediatorTask taskToStart(Device device) {
                return MediatorTask.DEVICE;
            }
        };
        chargeUpdateTimer = new Timer() {
            @Override
            public MediatorTask taskToStart(Device device) {
                return isCharging() ? MediatorTask.UPDATE : MediatorTask.WAITING;
            }
        };
        noChargeUpdateTimer = new Timer() {
            @Override
            public MediatorTask taskToStart(Device device) {
                return !isCharging() ? MediatorTask.UPDATE : MediatorTask.WAITING;
            }
        };
    }
    
    /* ------------------------------- Built-in events -------------------------------- */
    
    private interface IMediatorEvent {
        /**
         * Determine what types of tasks the Mediator should run.
         *
         * @param device The active Device, or null if there is none.
         * @return The next task to start, or WAITING to do nothing.
         */
        MediatorTask taskToStart(Device device);
    }
    
    /**
     * Add an event to the list of pending operations.
     * <p/>
     * The event might not run immediately, depending on the current state.
     */
    private synchronized void addEvent(IMediatorEvent event) {
        // While an update runs, new events are dropped rather than queued, unless a restart is
        // pending. Queued events run at once only in WAITING or FAILED; in any other state they
        // wait until startTask(WAITING) calls runEvents.
        if (task != MediatorTask.UPDATE || restarting) {
            events.add(event);
            if (task == MediatorTask.WAITING || task == MediatorTask.FAILED) {
                runEvents();
            }
        }
    }
    
    /**
     * Run all events, filtering and starting a consolidated task based on them.
     * <p/>
     * Must be called in WAITING or FAILED state.
     */
    private synchronized void runEvents() {
        assert this.task == MediatorTask.WAITING || this.task == MediatorTask.FAILED;
        // Identify the right downloader task
        MediatorTask taskNew = MediatorTask.WAITING;
        Device device = Datastore.get_active_device();
        List<IMediatorEvent> nondeviceEvents = new ArrayList<IMediatorEvent>(events.size());
        for (IMediatorEvent event : events) {
            MediatorTask task = event.taskToStart(device);
            assert task != MediatorTask.WAITING_APP;
            // If the event requires the device, must update to get fresh data
            // and then return to start the right type of update.
            if (task == MediatorTask.DEVICE) {
                taskNew = task;
            } else {
                // Keep other events for later
                nondeviceEvents.add(event);
                // Mark the most important task normally run by the event
                if (task == MediatorTask.UPDATE && taskNew == MediatorTask.WAITING || task == MediatorTask.SNAPSHOT) {
                    taskNew = task;
                }
            }
        }
        // If a device task is started, keep the non-device events for
        // later handling; otherwise all events are consumed.
        if (taskNew == MediatorTask.DEVICE) {
            // The kept events are evaluated again with the refreshed Device once the DEVICE task
            // returns to WAITING. In FAILED, events are consumed even when startTask refuses the
            // task they chose.
            events = nondeviceEvents;
        } else {
            events.clear();
        }
        startTask(taskNew);
    }
    
    /**
     * Start a new task, refusing to do so if the state does not permit it.
     * <p/>
     * Do not restart existing events.
     *
     * @param task The task that the Downloader should start.
     */
    private synchronized void startTask(MediatorTask task) {
        if (task != this.task) {
            if (this.task == MediatorTask.WAITING || this.task == MediatorTask.FAILED) {
                // Cancel the timers, which must not be set while running.
                stopAllTimers();
            }
            // Remember when the device was updated last
            if (this.task == MediatorTask.UPDATE) {
                // Leaving UPDATE records the end of the update. restartTimers measures the next
                // delays from this time.
                lastUpdateTime = new DateTime();
            }
            // If the downloader has failed, keep it failed until a snapshot check.
            if (this.task != MediatorTask.FAILED || task == MediatorTask.SNAPSHOT) {
                this.task = task;
                if (task == MediatorTask.DEVICE) {
                    loader.startTask(Loader.LoaderTask.ENSURE_UPDATED_DEVICE);
                } else if (task == MediatorTask.UPDATE) {
                    if (shouldShowAutoupdate()) {
                        showAutoUpdate();
                    }
                    loader.startTask(Loader.LoaderTask.ENSURE_UPDATE);
                } else if (task == MediatorTask.SNAPSHOT) {
                    // Clearing restarting makes addEvent drop events during updates again. The
                    // persisted failure flag is cleared whenever a snapshot check begins.
                    restarting = false;
                    setFailed(false);
                    loader.startTask(forceLanguageSelection ? Loader.LoaderTask.ENSURE_SNAPSHOT_PROMPTING_LANGUAGE : Loader.LoaderTask.ENSURE_SNAPSHOT);
                } else if (task == MediatorTask.WAITING) {
                    // restart any timers that were stopped while updating or failing
                    restartTimers();
                    // hide autoupdate dialog if it exists
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onLoaderDialogsComplete();
                        }
                    });
                    // run any events that may have accumulated while updating
                    runEvents();
                } else if (task == MediatorTask.FAILED) {
                    setFailed(true);
                }
            }
        }
    }
    
    /* ------------------------------- Loader broadcast ------------------------------- */
    
    private void runOnUiThread(Runnable runnable) {
        app_notifications.add(runnable);
        schedule_notifications();
    }
    
    private synchronized void schedule_notifications() {
        if (app != null && app_notifications.isEmpty() == false) {
            Debug.print("scheduling notification");
            // Each post runs at most one notification and then reposts itself, in FIFO order,
            // until the queue is empty. Notifications queued while app is null stay queued until
            // onResume flushes them.
            app.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Notifications run holding the mediator lock, and onPause clears app under
                    // the same lock. So app is non-null inside every notification.
                    synchronized (LoaderMediator.this) {
                        if (app != null) {
                            Debug.print("executing notification");
                            Runnable notification = app_notifications.poll();
                            if (notification != null) {
                                notification.run();
                            }
                        }
                    }
                    // in either case, reschedule the notifications until every one's been fired
                    schedule_notifications();
                }
            });
        }
    }
    
    public void loaderDidInit() {
    }
    
    public void loaderIsIdle() {
    }
    
    public void loaderIsComplete(Loader.LoaderTask task) {
        Debug.print("Loader: task complete " + task);
        // A device-only refresh never starts the app.
        boolean startApp = task != Loader.LoaderTask.ENSURE_UPDATED_DEVICE;
        MediatorTask taskNext = MediatorTask.WAITING;
        synchronized (this) {
            // Only the first completion of a non-device task, with no restart pending, starts the
            // app. The mediator then stays in WAITING_APP, where events queue without running,
            // until applicationIsLoaded moves it to WAITING.
            if (startApp && !dataReady && !restarting) {
                // data is ready AND the loader isn't trying to restart, start the app
                dataReady = true;
                taskNext = MediatorTask.WAITING_APP;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.startApp();
                    }
                });
            }
            startTask(taskNext);
        }
    }

    protected void onLoaderDialogsComplete() {
        hideAutoUpdate();
    }

    protected void onLoaderDialogShown() {
        hideAutoUpdate();
        app.setLoadingDialogVisible(false);
    }

    protected void onLoaderDialogHidden() {
    }
    
    public synchronized void loaderIsPostponed() {
        // If the mediator is WAITING, the first event starts DEVICE immediately. The second event
        // then queues and is evaluated with the refreshed Device. With no device, it chooses
        // UPDATE.
        addEvent((new IMediatorEvent() {
            @Override
            public MediatorTask taskToStart(Device device) {
                return MediatorTask.DEVICE;
            }
        }));
        addEvent((new IMediatorEvent() {
            @Override
            public MediatorTask taskToStart(Device device) {
                return device != null && !device.is_update_on_startup() ? MediatorTask.WAITING : MediatorTask.UPDATE;
            }
        }));
    }
    
    public synchronized void loaderIsUpdated() {
    }
    
    public void loaderWillChangeLanguage() {
        synchronized (this) {
            // isDataReady reports false as soon as the app is being stopped for the change.
            dataReady = false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any activity but the launcher restarts into a new one, whose create() then checks the snapshot.
                restarting = !(app instanceof Autour);
                app.stopApp();
            }
        });
    }
    
    public void loaderWillUpdate() {
        synchronized (this) {
            dataReady = false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any activity but the launcher restarts into a new one, whose create() then checks the snapshot.
                restarting = !(app instanceof Autour);
                app.stopApp();
            }
        });
    }
    
    /* --------------- start/stop --------------- */
    
    private void stopAllTimers() {
        if (deviceUpdateTimer != null) {
            deviceUpdateTimer.stop();
        }
        if (chargeUpdateTimer != null) {
            chargeUpdateTimer.stop();
        }
        if (noChargeUpdateTimer != null) {
            noChargeUpdateTimer.stop();
        }
    }
    
    private void restartTimers() {
        stopAllTimers();
        deviceUpdateTimer.start(Duration.standardHours(1)); // update device every hour
        Device device = Datastore.get_active_device();
        // With no device, both periods default to 60 minutes.
        String chargingPeriod = device != null ? device.get_update_period_when_charging() : "60";
        String notChargingPeriod = device != null ? device.get_update_period_when_not_charging() : "60";
        Duration chargingInterval = durationFromNowUntilNext(chargingPeriod, lastUpdateTime);
        Duration notChargingInterval = durationFromNowUntilNext(notChargingPeriod, lastUpdateTime);
        chargeUpdateTimer.start(chargingInterval);
        noChargeUpdateTimer.start(notChargingInterval);
    }
    
    /**
     * The delay counts from the last update, not from now. Example: last update 10:00 with tag
     * "30" gives 10 minutes left at 10:20. At 10:45 it gives -15 minutes, which is clamped to 0 so
     * the timer fires immediately.
     */
    static Duration durationFromNowUntilNext(String tag, DateTime astarttime) {
        DateTime now = new DateTime();
        DateTime startTime = astarttime != null ? astarttime : now;
        Duration delay = durationUntilNext(tag, startTime);
        delay = delay.minus(new Duration(startTime, now));
        // reschedule it as asap if no delay until the next schedule is left!
        if (delay.getMillis() < 0) {
            delay = new Duration(0);
        }
        return delay;
    }
    
    /**
     * Calculate the duration from the given time until the next update.
     *
     * @param tag An update tag.
     * @return Duration from the given time to the next occurrence of the tag.
     */
    static Duration durationUntilNext(String tag, DateTime now) {
        // Numeric tags are intervals in minutes. Expression tags are cron-like
        // "days;hours;minutes" schedules. Anything else, including "0;12;*" (the minute field does
        // not accept '*'), falls back to 60 minutes.
        Duration timeout_next = null;
        // Check and parse the update period tag!
        if (RE_NUMBER.matcher(tag).matches()) {
            // RE_NUMBER allows no sign, so the value is never negative. A digit string beyond int
            // range throws NumberFormatException here.
            int update_minutes = Integer.parseInt(tag);
            // "0" is treated as 60 minutes.
            if (update_minutes == 0) {
                update_minutes = 60;
            }
            timeout_next = Duration.standardMinutes(update_minutes);
        } else if (RE_EXPRESSION.matcher(tag).matches()) {
            Iterator<String> fields = SPLITTER_EXPR_FIELD.split(tag).iterator();
            // Map DoW values to Joda-Time constants
            Iterable<Integer> dows = FluentIterable.from(SPLITTER_FIELD.split(fields.next())).transform(PERIOD_STRING_TO_INTEGER).filter(Predicates.notNull()).transform(new Function<Integer, Integer>() {
                @Override
                public Integer apply(Integer periodDoW) {
                    // -1 is a constant for "*", which we keep.
                    return periodDoW >= 0 ? PERIOD_DOW_TO_JODA.get(periodDoW) : periodDoW;
                }
            }).transformAndConcat(wildcardTo(PERIOD_DOW_TO_JODA)).toSortedList(Ordering.<Integer>natural());
            Iterable<Integer> hods = FluentIterable.from(SPLITTER_FIELD.split(fields.next())).transform(PERIOD_STRING_TO_INTEGER).filter(Predicates.notNull()).transformAndConcat(wildcardTo(24)).toSortedList(Ordering.<Integer>natural());
            Iterable<Integer> mohs = FluentIterable.from(SPLITTER_FIELD.split(fields.next())).transform(PERIOD_STRING_TO_INTEGER).filter(Predicates.notNull()).transformAndConcat(wildcardTo(60)).toSortedList(Ordering.<Integer>natural());
            // Look for a later match on the current day first, checking each
            // hour/minute combination like cron.
            for (int dow : dows) {
                // Both sides use Joda numbering here, because dows has already been mapped.
                if (dow == now.getDayOfWeek()) {
                    for (int hod : hods) {
                        // The hour is set from midnight. The same DateTime is then reused for each
                        // minute of that hour.
                        DateTime next = now.withMillisOfDay(0).withHourOfDay(hod);
                        for (int moh : mohs) {
                            next = next.withMinuteOfHour(moh);
                            // if in the current dow+hod, and it's before now, it's invalid!
                            if (next.isBefore(now)) {
                                continue;
                            }
                            // A slot exactly equal to now is not before it, so this returns a zero
                            // duration.
                            return new Duration(now, next);
                        }
                    }
                }
            }
            // Otherwise take the first hour and minute on the next matching day,
            // giving up after a week.
            DateTime next = now.withTime(0, 0, 0, 0);
            while (true) {
                next = next.plusDays(1);
                for (int dow : dows) {
                    if (dow == next.getDayOfWeek() && hods.iterator().hasNext()) {
                        // The lists are sorted, so these are the earliest hour and minute of the
                        // matching day.
                        int hod = hods.iterator().next().intValue();
                        int moh = mohs.iterator().next().intValue();
                        next = next.withTime(hod, moh, 0, 0);
                        return new Duration(now, next);
                    }
                }
                Duration timeout = new Duration(now, next);
                // Checked after each day is tried. If no day in the list ever matches, the loop
                // gives up after about eight days and falls back to 60 minutes.
                if (timeout.getStandardDays() >= 7) {
                    timeout_next = Duration.standardMinutes(60);
                    break;
                }
            }
        } else {
            timeout_next = Duration.standardMinutes(60);
        }
        return timeout_next;
    }
    
    private static Function<? super Integer, ? extends Iterable<? extends Integer>> wildcardTo(int length) {
        return wildcardTo(ContiguousSet.create(Range.closedOpen(0, length), DiscreteDomain.integers()));
    }

    /**
     * A negative input, which is the "*" sentinel, expands to the whole iterable. Any other value
     * passes through as a single element. The lists are sorted afterwards, so their first element
     * is the earliest.
     */
    private static Function<? super Integer, ? extends Iterable<? extends Integer>> wildcardTo(final Iterable<? extends Integer> iterable) {
        return new Function<Integer, Iterable<? extends Integer>>() {
            @Override
            public Iterable<? extends Integer> apply(Integer input) {
                return input < 0 ? iterable : ImmutableList.of(input);
            }
        };
    }
    
    /**
     * Day numbers match tag day numbers, so tests can reuse them. dow + 3 must be a valid January
     * day, so dow can be at most 28. The asserts check only when Java assertions are enabled.
     */
    static DateTime mkdate(int dow, int hod, int moh) {
        // day 0 is Sunday, 3 January 2016
        assert dow >= 0;
        assert hod >= 0 && hod <= 23;
        assert moh >= 0 && moh <= 59;
        return new DateTime(2016, 1, dow + 3, hod, moh);
    }
    
    static void assertNext(DateTime now, String tag, DateTime exp) {
        DateTime next = now.plus(durationUntilNext(tag, now));
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm EEE");
        if (exp.isEqual(next)) {
            Log.i("TEST", formatter.print(now) + " | " + tag + " => " + formatter.print(next) + " (matched)");
        } else {
            Log.i("TEST", formatter.print(now) + " | " + tag + " => " + formatter.print(next) + " (expected " + formatter.print(exp) + ")");
        }
    }
    
    public static void testUpdateTagParser() {
        assertNext(mkdate(3, 22, 30), "3;*;00", mkdate(3, 23, 0));
        assertNext(mkdate(3, 23, 30), "3;*;00", mkdate(10, 0, 0));
        assertNext(mkdate(0, 11, 0), "0;12;00", mkdate(0, 12, 0));
        assertNext(mkdate(0, 13, 0), "0;12;00", mkdate(7, 12, 0));
        assertNext(mkdate(2, 23, 30), "*;*;00", mkdate(3, 0, 0));
        assertNext(mkdate(6, 22, 30), "6;*;00", mkdate(6, 23, 0));
        assertNext(mkdate(6, 3, 10), "6;*;00/15/30/45", mkdate(6, 3, 15));
        assertNext(mkdate(6, 3, 10), "*;*;00/15/30/45", mkdate(6, 3, 15));
        assertNext(mkdate(6, 3, 10), "2/6;*;00/15/30/45", mkdate(6, 3, 15));
        // Example: Monday 03:10 has no Monday slot, so the result is the first minute of the first
        // hour on Tuesday, 00:15.
        assertNext(mkdate(1, 3, 10), "2/6;*;15/45", mkdate(2, 0, 15));
        assertNext(mkdate(5, 3, 10), "2/6;*;15/45", mkdate(6, 0, 15));
        assertNext(mkdate(2, 23, 50), "6;*;00/15/30/45", mkdate(6, 0, 0));
        assertNext(mkdate(6, 3, 10), "6;*;00/15/30/45", mkdate(6, 3, 15));
        assertNext(mkdate(1, 1, 0), "30", mkdate(1, 1, 30));
        assertNext(mkdate(1, 1, 0), "60", mkdate(1, 2, 0));
        assertNext(mkdate(1, 1, 0), "incorrect", mkdate(1, 2, 0));
        assertNext(mkdate(1, 1, 0), "0;12;*", mkdate(1, 2, 0));
    }
    
    /* ------------------------------- Charge events -------------------------------- */
    
    private boolean isCharging() {
        return power.isCharging();
    }
    
    public static void batteryChargeStateChanged(boolean charging) {
        Device device = Datastore.get_active_device();
        // Without a device, starting to charge triggers an update and stopping does not.
        boolean update = charging;
        if (device != null && instance != null) {
            if (charging) {
                update = device.is_update_on_start_charge();
            } else {
                update = device.is_update_on_stop_charge();
            }
        }
        if (update) {
            instance.addEvent(new IMediatorEvent() {
                @Override
                public MediatorTask taskToStart(Device device) {
                    return MediatorTask.UPDATE;
                }
            });
        }
    }
    
    /* ------------------------------- Interface -------------------------------- */
    
    /**
     * Execute synchronously in UI thread.
     *
     * @param language
     */
    public void setApplicationLanguage(final String language) {
        synchronized (this) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (LoaderMediator.this) {
                        app.setLanguage(language);
                        LoaderMediator.this.notify();
                    }
                }
            });
            try {
                // wait() releases the monitor so the UI runnable can take it and notify. Calling
                // this on the UI thread blocks the thread that has to run that runnable. While the
                // activity is paused, the caller blocks until resume.
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    public synchronized String getApplicationLanguage() {
        return Datastore.get_language();
    }

    protected synchronized boolean shouldShowAutoupdate() {
        // The auto-update dialog is never shown during a snapshot check.
        if (task != MediatorTask.SNAPSHOT) {
            Device device = Datastore.get_active_device();
            return device != null && device.is_auto_update();
        } else {
            return false;
        }
    }

    private boolean isDialogVisible(String dialog_context) {
        return dialog_creator_last != null && dialog_context.equals(dialog_creator_last.context);
    }

    private IAutourDialog.Download getProgressDialog() {
        return isDialogVisible(K_DIALOG_CONTEXT_PROGRESS) ? (IAutourDialog.Download) dialog_creator_last.dialog : null;
    }

    protected void hideAutoUpdate() {
        if (isDialogVisible("autoupdate-dialog")) {
            dialog_creator_last.dialog.hide();
            dialog_creator_last = null;
        }
    }

    protected void showAutoUpdate() {
        // dialogs can only be shown in the activity thread!
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The auto-update dialog is not stacked over the progress dialog or over itself.
                if (!(isDialogVisible(K_DIALOG_CONTEXT_PROGRESS) || isDialogVisible("autoupdate-dialog"))) {
					if (dialog_creator_last != null) {
						dialog_creator_last.dialog.hide();
					}
	                // This context is a literal string. It must match the checks in hideAutoUpdate
	                // and at the start of this runnable.
	                dialog_creator_last = new DialogCreator("autoupdate-dialog") {
	                    @Override
	                    protected IAutourDialog doCreate() {
	                        return new AutoUpdatingDialog(LoaderMediator.this, context);
	                    }
	                };
                    app.setLoadingDialogVisible(false);
                    IAutourDialog dialog = dialog_creator_last.create();
                    dialog.show();
                }
            }
        });
    }

    protected void doShowDialog(final DialogCreator dialog_creator) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoaderDialogShown();
                IAutourDialog dialog = dialog_creator.create();
                Debug.print("showing dialog " + dialog.getContext(), true);
                dialog.show();
                dialog_creator_last = dialog_creator;
            }
        });
    }

    /**
     * Show a dialog if it is the progress or failure dialog, or if auto-update
     * is disabled. Otherwise, show the auto-update dialog and report the
     * dialog as dismissed right away.
     */
    protected void showDialog(DialogCreator creator) {
        // While auto-update is shown, all other dialogs are created but never displayed. They are
        // reported dismissed at once, so the loader receives them without user input.
        boolean showDialog = K_DIALOG_CONTEXT_PROGRESS.equals(creator.context) || K_DIALOG_CONTEXT_FAILED.equals(creator.context) || !shouldShowAutoupdate();
        if (showDialog) {
            doShowDialog(creator);
        } else {
            showAutoUpdate();
            IAutourDialog dialog = creator.create();
            dialogWasDismissed(dialog);
        }
    }
    
    protected void showMessageDialog(final String dialog_context, final String title, final String... buttons) {
        showDialog(new DialogCreator(dialog_context) {
            @Override
            protected IAutourDialog doCreate() {
                return new MessageDialog(LoaderMediator.this, context, title, buttons);
            }
        });
    }
    
    protected String formatDownloadSize(final String formatString) {
        long download_size = loader.get_download_size();
        // Example: 5,242,880 bytes becomes 5120 KB, which is above 1024, so it is shown as 5.0 MB.
        // The format string receives the size and then the unit.
        float size = download_size / 1024f; // in kbytes
        String unit = S.KILOBYTES();
        if (size > 1024) {
            size /= 1024f;
            unit = S.MEGABYTES();
        }
        String message = "";
        Locale locale = StringUtils.getNumberDisplayLocale();
        try {
            message = (String.format(locale, formatString, size, unit));
        } catch (Exception ex) {
            ex.printStackTrace();
            // fall back to a safe format string if the localized one is broken
            message = String.format(locale, "%1.1f %s", size, unit);
        }
        return message;
    }
    
    public void showConfirmDownloadDialog() {
        showMessageDialog(K_DIALOG_CONTEXT_CONFIRM_OPTIONAL, formatDownloadSize(S.DOWNLOAD_IS_OPTIONAL()), S.YES(), S.NO());
    }
    
    public void showMandatoryConfirmDownloadDialog() {
        showMessageDialog(K_DIALOG_CONTEXT_CONFIRM_MANDATORY, formatDownloadSize(S.DOWNLOAD_IS_NEEDED()), S.YES(), S.NO());
    }
    
    public void showLanguageChangeMandatoryDialog()
    {
        showMessageDialog(K_DIALOG_CONTEXT_LANGUAGE_MANDATORY, S.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY(), S.YES(), S.NO());
    }
    
    public void showLanguageChangeOptionalDialog()
    {
        showMessageDialog(K_DIALOG_CONTEXT_LANGUAGE_OPTIONAL, S.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL(), S.YES(), S.NO());
    }
    
    public void showLanguageDialog(final List<String> languages) {
        showDialog(new DialogCreator(K_DIALOG_CONTEXT_LANGUAGE) {
            @Override
            protected Dialog doCreate() {
                return new LanguageDialog(LoaderMediator.this, context, languages);
            }
        });
    }
    
    public void showRetryDialog() {
        showMessageDialog(K_DIALOG_CONTEXT_RETRY, S.DOWNLOAD_RETRY(), S.YES(), S.NO());
    }
    
    public void showFailDialog(final String error) {
        showMessageDialog(K_DIALOG_CONTEXT_FAILED, error);
    }
    
    public void showAdminDialogWithOptions(final Map<String, Integer> options) {
        showDialog(new DialogCreator("admin-dialog") {
            @Override
            protected Dialog doCreate() {
                return new AdminDialog(LoaderMediator.this, context, options);
            }
        });
    }
    
    public void showDownloadProgressDialog() {
        progress_bytes_last = progress_total_last = -1;
        showDialog(new DialogCreator(K_DIALOG_CONTEXT_PROGRESS) {
            @Override
            protected Dialog doCreate() {
                return new DownloadProgressDialog(LoaderMediator.this, context);
            }
        });
    }
    
    public void updateDownloadProgressDialog() {
        final long bytes = loader.get_download_progress();
        final long total = loader.get_download_size();
        // only refresh on a new total, completion, or more than 1% progress
        if ((total != progress_total_last) || (bytes == total) || ((double) (bytes - progress_bytes_last) / total > 0.01)) {
            progress_bytes_last = bytes;
            progress_total_last = total;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getProgressDialog().setDownloaded(bytes, total);
                }
            });
        }
    }
    
    public void hideDownloadProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDialogVisible(K_DIALOG_CONTEXT_PROGRESS)) {
                    dialog_creator_last.dialog.hide();
                    dialog_creator_last = null;
                }
            }
        });
    }

    /**
     * Utility method for DownloadSet
     */

    protected boolean isItemMandatory(final SnapshotItem item) {
        boolean mandatory = item.mandatory != 0 || item.hasTag("mandatory");
        // An empty content language means the item applies to every language.
        boolean preferred_language = item.content_language.length() == 0 || item.content_language.equals(getApplicationLanguage());
        return mandatory && preferred_language;
    }
    
    protected static boolean isCacheAll() {
        Device device = Datastore.get_active_device();
        return device != null && device.is_cache_all();
    }
    
    protected static List<String> screenModifierTags() {
        Application context = Autour.getAndroidApplication();
        String sizeTagPrefix = Platform.isTabletDevice(context) ? "xlarge" : "normal";
        String densityTagPrefix = Platform.isHighDensityDevice(context) ? "xhdpi" : "mdpi";
        // Example: a high-density tablet gets "xlarge-xhdpi", "xlarge" and "xhdpi".
        return Lists.newArrayList(sizeTagPrefix + "-" + densityTagPrefix, sizeTagPrefix, densityTagPrefix);
    }

    protected static boolean itemMatchesTags(SnapshotItem item, Collection<String> tags) {
        if (tags != null) {
            for (String tag : tags) {
                if (item.hasTag(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected DownloadSet.IDownloadPred downloadPredFile() {
        final boolean cacheAll = isCacheAll();
        // files tagged with this device's screen modifiers or purchased tags are downloaded
        final Collection<String> screenTags = screenModifierTags();
        final Collection<String> parcelTags = Datastore.get_purchased_tags();
        return new DownloadSet.IDownloadPred() {
            @Override
            public boolean shouldDownload(SnapshotItem item) {
                // An item is downloaded if any one of these holds: cache-all is set, the item is
                // mandatory, or it carries a screen tag or a purchased tag.
                return cacheAll || isItemMandatory(item) || itemMatchesTags(item, screenTags) || itemMatchesTags(item, parcelTags);
            }
        };
    }

    protected DownloadSet getRequiredDownloadset(final long bundle_id) {
        Snapshot snapshot = Datastore.get_snapshot(bundle_id);
        return DownloadSet.fromSnapshot(snapshot, new DownloadSet.IDownloadPred() {
            @Override
            public boolean shouldDownload(SnapshotItem item) {
                return true;
            }
        }, downloadPredFile());
    }
    
    public void showDownloadSetFilterDialog(final long bundle_id) {
        final DownloadSet downloadset = getRequiredDownloadset(bundle_id);
        // This dialog is never shown. It is only handed to the loader as dismissed, on the UI
        // thread.
        IAutourDialog dialog = new DownloadSetFilterDialog(LoaderMediator.this, K_DIALOG_CONTEXT_FILTER_DOWNLOADSET) {
            public DownloadSet getDownloadSet() {
                return downloadset;
            }
        };
        // report the dialog as dismissed right away, in the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogWasDismissed(dialog);
            }
        });
    }
    
    @Override
    public DownloadSet getDownloadSetForIAPTag(final String tag) {
        // only the files carrying the given tag
        return DownloadSet.fromSnapshot(Datastore.get_active_snapshot(), new DownloadSet.IDownloadPred() {
            public boolean shouldDownload(SnapshotItem item) {
                return false;
            }
        }, new DownloadSet.IDownloadPred() {
            public boolean shouldDownload(SnapshotItem item) {
                return item.hasTag(tag);
            }
        });
    }
    
    @Override
    public void dialogWasDismissed(IAutourDialog dialog) {
        // loader is null until create() assigns it after constructing the mediator.
        if (loader != null) {
            loader.push_dismissed_dialog(dialog);
        }
        // The last creator is cleared only if it has the same context, so a dialog shown since
        // then stays tracked.
        if (isDialogVisible(dialog.getContext())) {
            dialog_creator_last = null;
        }
        onLoaderDialogHidden();
    }
    
    public void loaderFailed(boolean shouldRetry) {
        // Either return to WAITING so another task can be scheduled, or
        // enter FAILED state, which only a snapshot task leaves.
        if (shouldRetry) {
            startTask(MediatorTask.WAITING);
        } else {
            // FAILED persists the failure flag, and the activity is asked to quit. Only a later
            // SNAPSHOT task leaves this state.
            startTask(MediatorTask.FAILED);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    app.mediatorQuit();
                }
            });
        }
    }
    
    public void setLoadingDialogVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.setLoadingDialogVisible(visible);
            }
        });
    }
    
    public void setWakeLock(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.setWakeLock(enabled);
            }
        });
    }
    
    public void setFailed(final boolean failed) {
        SharedPreferences preferences = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", 0);
        // commit() writes synchronously. The flag stays set across restarts until the next
        // snapshot task clears it.
        preferences.edit().putBoolean("AppLoaderFailed", failed).commit();
    }
    
    /* ----------------------------- DialogCreator -------------------------------- */
    
    protected abstract class DialogCreator {
        public IAutourDialog dialog = null;
        public final String context;

        public DialogCreator(String context) {
            this.context = context;
        }

        /**
         * The creator is kept so its dialog can be rebuilt after resume. dialog always holds the
         * most recently created instance.
         */
        public IAutourDialog create() {
            IAutourDialog idialog = doCreate();
            dialog = idialog;
            return idialog;
        }

        protected abstract IAutourDialog doCreate();

        public String toString() {
            return "[DialogCreator " + context + "]";
        }
    }
    
    /* --------------------------------- Timers ----------------------------------- */
    
    private abstract class Timer implements IMediatorEvent, Runnable {
        private Duration interval;
        
        public void start(Duration interval_ms) {
            interval = interval_ms;
            // The same Runnable is posted each time. stop() removes every pending post of it, and
            // restartTimers always stops before starting.
            handler.postDelayed(this, interval.getMillis());
        }
        
        public void stop() {
            handler.removeCallbacks(this);
        }
        
        @Override
        public void run() {
            // The timer is its own event. After the first firing it repeats at the same interval,
            // not at the tag's schedule, until restartTimers runs. For example, with tag "60" and
            // the last update 40 minutes ago, it fires in 20 minutes and then every 60 minutes.
            // A zero interval does not repeat; the next restartTimers schedules it again.
            addEvent(this);
            if (interval.getMillis() > 0) {
                handler.postDelayed(this, interval.getMillis());
            }
        }
    }
    
}
