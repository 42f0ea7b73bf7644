/*
 * Tracks a fixed set of known beacon models by ranging Bluetooth LE regions through the AltBeacon
 * library, and tells registered listeners which models are in range, which were just seen and
 * which were lost. One process-wide instance binds to the library's service. Once connected, it
 * builds a region per model UUID and starts ranging. Each ranging callback then updates the shared
 * ordered set of ranged models, expires stale ones and queues listener notifications on a
 * single-thread executor. Bluetooth state broadcasts and listener registration recompute an
 * availability state, and an optional reset cycles the adapter off and on when foreground ranging
 * finds nothing for too long.
 */
package com.brisalio.guggenheim;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;
import com.brisalio.guggenheim.db.AutourBeacon;
import com.brisalio.util.Debug;
import com.brisalio.util.ObjectUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import static com.brisalio.util.StringUtils.strf;

/**
 * Implements BeaconConsumer so the library binds its service through this object's application
 * context, and RangeNotifier so ranging results arrive in didRangeBeaconsInRegion.
 */
public class AutourBeaconManager implements BeaconConsumer, RangeNotifier {

    /**
     * Apart from reset(), callbacks run on the executor thread while the manager's monitor is
     * held.
     */
    public static interface Listener {
        /**
         * The list holds every currently ranged model in first-seen order. The two sets hold
         * models that entered the ranged set in this pass and models lost since this listener's
         * last update.
         */
        public void onBeaconsUpdated(ImmutableList<AutourBeacon> allRangedBeacons, ImmutableSet<AutourBeacon> newlySeenBeacons, ImmutableSet<AutourBeacon> lostSeenBeacons);
        public void onBeaconsAvailibility(Availability availibility);

        /**
         * Polled by updateBeaconManager once the forced foreground polls are used up; any listener
         * returning true keeps scanning in foreground mode.
         */
        public boolean requestForegroundScanning();
    }

    public enum Availability {
        AVAILABLE,
        /**
         * Reported while the adapter is off because of the reset cycle started in
         * didRangeBeaconsInRegion.
         */
        AVAILABLE_RESETTING,
        UNSUPPORTED,
        DISABLED,
    }

    private final Context applicationContext;
    /**
     * A single thread delivers notifications in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<Listener> listeners = Sets.newHashSet();
    private Availability beaconAvailibility = Availability.DISABLED;

    private BeaconManager beaconManager;
    /**
     * Built when the service connects and again in reset(); it stays null until the first
     * connection.
     */
    private ImmutableSetMultimap<Region, AutourBeacon> beaconsByRegion;
    /**
     * Insertion order is kept, so the lists handed to listeners are ordered by when each model was
     * first ranged since the set was last cleared.
     */
    private final LinkedHashSet<AutourBeacon> allRangedBeacons = Sets.newLinkedHashSet();
    /**
     * Lost models waiting to be delivered, kept per listener. A listener gets an entry only on its
     * first ranging notification or in reset(); until then lost models are not queued for it.
     */
    private WeakHashMap<Listener, Set<AutourBeacon>> expiredBeaconsByListener = new WeakHashMap<Listener, Set<AutourBeacon>>();

    private boolean backgroundMode;
    /**
     * The first two ranging callbacks run in foreground mode. The count drops by one per callback,
     * and reaching zero lets updateBeaconManager choose background mode.
     */
    private int forcedForegroundPolls = 2;
    /**
     * Start time of the current run of empty foreground callbacks, or -1 when no run is being
     * timed.
     */
    private long noBeaconsSince = -1;
    /**
     * Set when the adapter is disabled for a reset and cleared once checkAvailibility re-enables
     * it. resettingBluetooth stays true until the adapter reports available again.
     */
    private boolean bluetoothNeedsReset;
    private boolean resettingBluetooth;
    private boolean bluetoothInterfaceResetEnabled;

    private static AutourBeaconManager instance;

    /**
     * Lazily creates the instance under the class lock. Later calls ignore their context argument.
     */
    public static AutourBeaconManager getBeaconManager(Context appContext) {
        synchronized (AutourBeaconManager.class) {
            if (instance == null) {
                instance = new AutourBeaconManager(appContext);
            }
            return instance;
        }
    }

    private AutourBeaconManager(Context appContext) {
        // Only the application context is kept, so an Activity passed in is not retained.
        this.applicationContext = appContext.getApplicationContext();
        this.beaconManager = BeaconManager.getInstanceForApplication(this.applicationContext);

        // Adds a parser layout to the library's list so frames of this layout are decoded into
        // identifiers.
        this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // With forcedForegroundPolls still at 2 and no listeners, this sets foreground mode.
        updateBeaconManager();

        this.applicationContext.startService(new Intent(this.applicationContext, org.altbeacon.beacon.service.BeaconService.class));
        this.applicationContext.startService(new Intent(this.applicationContext, org.altbeacon.beacon.BeaconIntentProcessor.class));

        // Every adapter state change re-evaluates availability. Listeners are notified only if the
        // state actually changed. The lock is taken because checkAvailibility mutates shared
        // state.
        this.applicationContext.registerReceiver(new BroadcastReceiver() {
                                          @Override
                                          public void onReceive(Context context, Intent intent) {
                                            synchronized (AutourBeaconManager.this) {
                                                checkAvailibility(null);
                                            }
                                          }
                                        },
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Binding comes last; onBeaconServiceConnect runs once the service is connected and starts
        // the ranging.
        this.beaconManager.bind(this);
    }

    public Availability getBeaconAvailibility() {
        return this.beaconAvailibility;
    }

    public boolean isBluetoothInterfaceResetEnabled() {
        return this.bluetoothInterfaceResetEnabled;
    }
    public void setBluetoothInterfaceResetEnabled(boolean enabled) {
        this.bluetoothInterfaceResetEnabled = enabled;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        Log.d("AutourBeaconManager", "Enabling bluetooth adapter.");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Asks to enable the adapter only when one exists and is off. Otherwise, including on devices
     * with no adapter, it opens the Bluetooth settings screen.
     */
    public Intent enableBluetoothRequestIntent() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && !bluetoothAdapter.isEnabled()
                ? new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                : new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public void disableBluetooth() {
        Log.d("AutourBeaconManager", "Disabling bluetooth adapter.");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * A newly added listener is always sent the current availability and ranged list, even if the
     * global state did not change. Re-adding an existing listener skips that but still recomputes
     * the scan mode.
     */
    public synchronized void addListener(Listener listener) {
        if (listeners.add(listener)) {
            checkAvailibility(listener);
        }
        updateBeaconManager();
    }

    /**
     * Reset cycle trace: disableBluetooth leaves both flags true, and the adapter going off gives
     * AVAILABLE_RESETTING and re-enables it with needsReset cleared. The adapter coming back on
     * gives AVAILABLE, and since needsReset is false, resettingBluetooth is cleared.
     */
    private void checkAvailibility(@Nullable final Listener alwaysUpdateListener) {
        Availability availibility;
        try {
            if (beaconManager.checkAvailability()) {
                availibility = Availability.AVAILABLE;
                if (!bluetoothNeedsReset) {
                    resettingBluetooth = false;
                }
            } else {
                if (resettingBluetooth) {
                    availibility = Availability.AVAILABLE_RESETTING;
                    if (bluetoothNeedsReset) {
                        enableBluetooth();
                        bluetoothNeedsReset = false;
                    }
                } else {
                    availibility = Availability.DISABLED;
                }
            }
        } catch (BleNotAvailableException e) {
            availibility = Availability.UNSUPPORTED;
        }
        // In any state other than AVAILABLE, every ranged model moves into each listener's pending
        // lost set and the ranged set is emptied, so the next notification reports them as lost.
        if (availibility != Availability.AVAILABLE && !allRangedBeacons.isEmpty()) {
            for (Set<AutourBeacon> lostSeenBeacons : expiredBeaconsByListener.values()) {
                lostSeenBeacons.addAll(allRangedBeacons);
            }
            allRangedBeacons.clear();
        }
        // The runnable reads beaconAvailibility when it runs, so it reports the latest state if
        // the state changed again before then.
        if (beaconAvailibility != availibility) {
            beaconAvailibility = availibility;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (AutourBeaconManager.this) {
                        for (Listener listener : listeners) {
                            Set<AutourBeacon> listenerLostBeacons = expiredBeaconsByListener.get(listener);
                            listener.onBeaconsAvailibility(beaconAvailibility);
                            listener.onBeaconsUpdated(
                                    ImmutableList.copyOf(allRangedBeacons),
                                    ImmutableSet.<AutourBeacon>of(),
                                    ImmutableSet.copyOf(ObjectUtils.ifNotNullElse(
                                            listenerLostBeacons,
                                            ImmutableSet.<AutourBeacon>of()
                                    )));
                            // Clearing after delivery reports each lost model once per listener.
                            if (listenerLostBeacons != null) {
                                listenerLostBeacons.clear();
                            }
                        }
                    }
                }
            });
        } else if (alwaysUpdateListener != null) {
            // Only the given listener is updated here. Its pending lost set is delivered but not
            // cleared.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (AutourBeaconManager.this) {
                        alwaysUpdateListener.onBeaconsAvailibility(beaconAvailibility);
                        alwaysUpdateListener.onBeaconsUpdated(
                                ImmutableList.copyOf(allRangedBeacons),
                                ImmutableSet.<AutourBeacon>of(),
                                ImmutableSet.copyOf(ObjectUtils.ifNotNullElse(
                                        expiredBeaconsByListener.get(alwaysUpdateListener),
                                        ImmutableSet.<AutourBeacon>of()
                                )));
                    }
                }
            });
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
        updateBeaconManager();
    }

    private void updateBeaconManager() {
        // Example: with forced polls at 0 and listeners A (false) and B (true), B turns background
        // mode off and the loop stops.
        backgroundMode = forcedForegroundPolls <= 0;

        if (backgroundMode) {
            for (Listener l : listeners) {
                backgroundMode = backgroundMode & !l.requestForegroundScanning();
                if (!backgroundMode) {
                    break;
                }
            }
        }

        // The empty-run timer only runs in foreground mode, so entering background mode stops it.
        if (backgroundMode) {
            noBeaconsSince = -1;
        }

        beaconManager.setForegroundScanPeriod(3000);
        beaconManager.setBackgroundMode(backgroundMode);
    }

    /**
     * The BeaconConsumer methods below route the library's service binding through the stored
     * application context.
     */
    @Override
    public Context getApplicationContext() {
        return this.applicationContext;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        this.applicationContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return this.applicationContext.bindService(intent, serviceConnection, i);
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is set before ranging starts, so the first results reach this object.
        this.beaconManager.setRangeNotifier(this);

        ImmutableSetMultimap.Builder<Region, AutourBeacon> builder = ImmutableSetMultimap.builder();
        for (AutourBeacon beaconModel : AutourBeacon.allBeacons()) {
            // Major and minor are left null, so each region ranges every beacon with the model's
            // UUID. The UUID string also serves as the region's unique id.
            Region region = new Region(beaconModel.getUUID(), Identifier.parse(beaconModel.getUUID()), null, null);
            builder.put(region, beaconModel);
        }

        beaconsByRegion = builder.build();

        for (Region region : beaconsByRegion.keys()) {
            try {
                this.beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException re) {
                Debug.throwIfDebug(re);
            }
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> rangedBeacons, Region region) {
        // One timestamp serves the whole callback, so ranged times and expiry checks agree.
        Date now = new Date();

        // Example: an empty foreground callback at t=100000 starts the timer. An empty one at
        // t=122500 is 22500 ms later, over 22000, so with reset enabled the adapter is disabled
        // and the broadcast path re-enables it. This section runs without the lock.
        if (rangedBeacons.isEmpty()) {
            if (backgroundMode || getBeaconAvailibility() != Availability.AVAILABLE) {
                noBeaconsSince = -1;
            } else if (noBeaconsSince < 0) {
                noBeaconsSince = now.getTime();
            } else {
                if (bluetoothInterfaceResetEnabled && now.getTime() - noBeaconsSince > 22000) {
                    Log.d("AutourBeaconManager", strf("No beacons for %dms (> %dms), will try resetting the bluetooth adapter.", now.getTime() - noBeaconsSince, 22000L));
                    noBeaconsSince = -1;
                    resettingBluetooth = bluetoothNeedsReset = true;
                    disableBluetooth();
                }
            }
        } else {
            // The "since" part shows how long the preceding empty run lasted before beacons
            // appeared.
            Log.d("AutourBeaconManager", strf("in: %s, ranged %d beacons%s%s",
                    region, rangedBeacons.size(),
                    forcedForegroundPolls > 0 ? " (forced foreground)" : "",
                    noBeaconsSince > 0 ? strf(" (since %dms)", now.getTime() - noBeaconsSince) : " (immediately)"));
            noBeaconsSince = -1;
        }

        synchronized (AutourBeaconManager.this) {
            // Every ranged beacon is tested against each model registered for this region. A
            // beacon can match several models, and a model can match several beacons.
            ImmutableSet<AutourBeacon> regionModels = beaconsByRegion.get(region);
            ImmutableSet.Builder<AutourBeacon> seenBeaconsBuilder = ImmutableSet.builder();

            for (final Beacon beacon : rangedBeacons) {
                for (AutourBeacon beaconModel : FluentIterable.from(regionModels).filter(new Predicate<AutourBeacon>() {
                    @Override
                    public boolean apply(@Nullable AutourBeacon input) {
                        // The UUID is compared ignoring case. A beacon with no major or minor
                        // matches a model with any value there, and a model with none there
                        // matches any beacon.
                        return null != input
                                && beacon.getId1().toString().equalsIgnoreCase(input.getUUID())
                                && (beacon.getId2() == null || input.getMajor() == null || beacon.getId2().toInt() == input.getMajor())
                                && (beacon.getId3() == null || input.getMinor() == null || beacon.getId3().toInt() == input.getMinor());
                    }
                })) {
                    Log.d("AutourBeaconManager", strf(" - %s (RSSI: %d / TX: %d, distance: %.2fm, data: %s), model: %s",
                            beacon.getIdentifiers(),
                            beacon.getRssi(),
                            beacon.getTxPower(),
                            beacon.getDistance(),
                            beacon.getDataFields(),
                            beaconModel));
                    // Each match records the beacon and time on the model. A model enters
                    // seenBeacons only when it was not already in the ranged set.
                    beaconModel.rangedByBeacon(beacon, now);
                    if (allRangedBeacons.add(beaconModel)) {
                        seenBeaconsBuilder.add(beaconModel);
                    }
                }
            }

            final ImmutableSet<AutourBeacon> seenBeacons = seenBeaconsBuilder.build();
            Set<AutourBeacon> lostSeenBeacons = Sets.newHashSet();

            for (Iterator<AutourBeacon> iterator = allRangedBeacons.iterator();
                 iterator.hasNext(); ) {
                AutourBeacon beacon = iterator.next();

                // Models with no ranged time are never expired here.
                Date rangedTime = beacon.getRangedTime();
                if (rangedTime == null) {
                    continue;
                }

                // Example: a model last ranged at t=0 is marked not ranged but kept at t=11000
                // (over 10000). At t=13500 (over 13000) it is removed and reported lost. The set
                // holds models from all regions, so any region's callback can expire them.
                long timeSinceLastSeen = now.getTime() - rangedTime.getTime();
                if (timeSinceLastSeen > 10000 + 3000) {
                    Log.d("AutourBeaconManager", strf("Beacon expired: %s (after %.2fs)", beacon, timeSinceLastSeen / 1000f));
                    lostSeenBeacons.add(beacon);
                    iterator.remove();
                } else if (timeSinceLastSeen > 10000) {
                    // The null check keeps notRanged from being called and "gone" from being
                    // logged for a model with no beacon attached.
                    if (beacon.getRangedBeacon() != null) {
                        Log.d("AutourBeaconManager", strf("Beacon gone: %s (after %.2fs)", beacon, timeSinceLastSeen / 1000f));
                        beacon.notRanged();
                    }
                }
            }

            // Lost models are queued only for listeners that already have a pending set.
            for (Set<AutourBeacon> listenerLostBeacons : expiredBeaconsByListener.values()) {
                listenerLostBeacons.addAll(lostSeenBeacons);
            }

            // The ranged list is copied when the runnable runs, so it can include changes made by
            // later callbacks. A listener's pending set is created on its first delivery, and lost
            // models are queued for it from then on.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (AutourBeaconManager.this) {
                        for (Listener l : listeners) {
                            Set<AutourBeacon> listenerLostBeacons = expiredBeaconsByListener.get(l);
                            if (null == listenerLostBeacons) {
                                expiredBeaconsByListener.put(l, listenerLostBeacons = Sets.newHashSet());
                            }
                            l.onBeaconsUpdated(
                                    ImmutableList.copyOf(allRangedBeacons),
                                    seenBeacons,
                                    ImmutableSet.copyOf(listenerLostBeacons));
                            listenerLostBeacons.clear();
                        }
                    }
                }
            });
        }

        // The count is decremented only while positive, so the mode is recomputed exactly once.
        // Example: 2 becomes 1, then 0, which triggers the update.
        if (forcedForegroundPolls > 0 && 0 == (--forcedForegroundPolls)) {
            updateBeaconManager();
        }
    }

    /**
     * Returns the live set itself, read without taking the lock.
     */
    public Iterable<AutourBeacon> getRangedBeacons() {
        return allRangedBeacons;
    }

    /**
     * Unlike the ranging path, this notifies listeners synchronously on the caller's thread. Every
     * ranged model is reported lost with an empty ranged list, then the region map is rebuilt from
     * the current models.
     */
    public void reset() {
        synchronized (AutourBeaconManager.this) {
            for (Set<AutourBeacon> listenerLostBeacons : expiredBeaconsByListener.values()) {
                listenerLostBeacons.addAll(allRangedBeacons);
            }
            allRangedBeacons.clear();
            for (Listener l : listeners) {
                Set<AutourBeacon> listenerLostBeacons = expiredBeaconsByListener.get(l);
                if (null == listenerLostBeacons) {
                    expiredBeaconsByListener.put(l, listenerLostBeacons = Sets.newHashSet());
                }
                l.onBeaconsUpdated(
                        ImmutableList.<AutourBeacon>of(),
                        ImmutableSet.<AutourBeacon>of(),
                        ImmutableSet.copyOf(listenerLostBeacons));
                listenerLostBeacons.clear();
            }

            // Once cleared, listeners have no pending lost sets until the next ranging
            // notification creates them.
            expiredBeaconsByListener.clear();
            ImmutableSetMultimap.Builder<Region, AutourBeacon> builder = ImmutableSetMultimap.builder();
            for (AutourBeacon beaconModel : AutourBeacon.allBeacons()) {
                Region region = new Region(beaconModel.getUUID(), Identifier.parse(beaconModel.getUUID()), null, null);
                builder.put(region, beaconModel);
            }

            beaconsByRegion = builder.build();
        }
    }
}
