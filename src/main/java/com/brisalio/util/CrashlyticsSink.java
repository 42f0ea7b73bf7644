/*
 * Forwards events to Crashlytics. Each named event becomes an Answers custom event carrying its
 * parameters and the current screen, and every event is also written to the Crashlytics core log.
 * Key/value pairs set on the sink go to Crashlytics core. The current screen comes from a private
 * `ScreenStack`, which is updated by each event's screen action before that event is logged.
 * Session start, end and flush do nothing.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import javax.annotation.Nullable;

public class CrashlyticsSink implements TristanLogger.Sink {

    private final Crashlytics crashlytics;
    private final TristanLogger.ScreenStack screenStack = new TristanLogger.ScreenStack();

    public CrashlyticsSink(Context context, @Nullable String apiKey) {
        // Fabric is initialised with a new `Crashlytics` kit before the line below fetches the
        // shared instance.
        Fabric.with(context, new Crashlytics());
        crashlytics = Crashlytics.getInstance();
    }

    @Override
    public void set(String key, boolean value) {
        crashlytics.core.setBool(key, value);
    }

    @Override
    public void set(String key, int value) {
        crashlytics.core.setInt(key, value);
    }

    @Override
    public void set(String key, String value) {
        crashlytics.core.setString(key, value);
    }

    @Override
    public void startSession() {
    }

    @Override
    public void endSession() {
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        // The stack is updated before `peek`, so an event that carries a screen action is reported
        // under the screen that action produces.
        if (event instanceof ScreenEventFeature)
            screenStack.perform(((ScreenEventFeature) event).getScreenAction());
        String screen = screenStack.peek();
        if (event.getName() != null) {
            CustomEvent customEvent = new CustomEvent(event.getName());
            if (screen != null)
                customEvent.putCustomAttribute("Screen", screen);
            for (Map.Entry<String, String> parameter : event.getParameters().entrySet()) {
                // Null keys or values are skipped rather than passed to `putCustomAttribute`.
                if (parameter.getKey() != null && parameter.getValue() != null)
                    customEvent.putCustomAttribute(parameter.getKey(), parameter.getValue());
            }
            crashlytics.answers.logCustom(customEvent);
        }
        // The screen prefix is added only when one is known; with screen "Home" the line starts
        // with "[Home] " followed by the name, the timing suffix and the parameter map.
        if (screen == null)
            crashlytics.core.log(StringUtils.strf("%s%s (%s)", event.getName(), event.getTiming().eventSuffix(), event.getParameters()));
        else
            crashlytics.core.log(StringUtils.strf("[%s] %s%s (%s)", screen, event.getName(), event.getTiming().eventSuffix(), event.getParameters()));
        return true;
    }

    @Override
    public void onStartActivity(Activity activity) {
        crashlytics.getFabric().setCurrentActivity(activity);
    }

    @Override
    public void onEndActivity(Activity activity) {
        // Clears the current activity only if it is the one ending, so an end arriving after a
        // newer activity has started leaves the newer one in place.
        if (crashlytics.getFabric().getCurrentActivity() == activity)
            crashlytics.getFabric().setCurrentActivity(null);
    }

}
