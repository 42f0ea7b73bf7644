package com.brisalio.autour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Registered for the sticky ACTION_BATTERY_CHANGED, so it learns the charge state on
 * registration. Later changes of the state are passed to LoaderMediator.batteryChargeStateChanged;
 * the first state received is only stored.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
    private volatile boolean charging;
    private boolean known;

    /** Plugged in to any power source, whether or not the battery is full. */
    public boolean isCharging() {
        return charging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean now = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        boolean changed = known && now != charging;
        charging = now;
        known = true;
        if (changed) {
            LoaderMediator.batteryChargeStateChanged(now);
        }
    }
}
