/*
 * Writes each event to logcat as a single info line under its own tag, but only when that tag is
 * loggable at INFO. Values set on the sink are kept in insertion order and added to every line.
 * The current screen is tracked by a private `ScreenStack`.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

public class DeviceLogSink implements TristanLogger.Sink {

    private static final String TAG = "TristanLogger";

    /**
     * Setting an existing key replaces its value but keeps its original position in the printed
     * map.
     */
    private final Map<String, Object> sessionParameters = Maps.newLinkedHashMap();
    private final TristanLogger.ScreenStack screenStack = new TristanLogger.ScreenStack();

    public DeviceLogSink(Context context, @Nullable String apiKey) {
    }

    @Override
    public void set(String key, boolean value) {
        sessionParameters.put(key, value);
    }

    @Override
    public void set(String key, int value) {
        sessionParameters.put(key, value);
    }

    @Override
    public void set(String key, String value) {
        sessionParameters.put(key, value);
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
        // Returns before the screen stack is touched, so a screen action on an event dropped here
        // is never applied to this sink's stack.
        if (!Log.isLoggable(TAG, Log.INFO))
            return false;

        StringBuilder output = new StringBuilder();
        if (event instanceof ErrorEventFeature && ((ErrorEventFeature) event).isError())
            output.append(" - IS AN ERROR");
        output.append("\n- screen: ");
        // When `perform` reports a change, the action is printed before the resulting screen, as
        // "action -> screen".
        if (event instanceof ScreenEventFeature && screenStack.perform(((ScreenEventFeature) event).getScreenAction()))
            output.append(((ScreenEventFeature) event).getScreenAction()).append(" -> ");
        output.append(screenStack.peek());
        if (!sessionParameters.isEmpty())
            output.append(StringUtils.strf("\n- session: %s", sessionParameters));

        // Gives the name, timing suffix and parameters, then the error marker, the screen and the
        // session values on the following lines.
        Log.i(TAG, StringUtils.strf("%s%s: %s%s", event.getName(), event.getTiming().eventSuffix(), event.getParameters(), output));
        return true;
    }

    @Override
    public void onStartActivity(Activity activity) {
    }

    @Override
    public void onEndActivity(Activity activity) {
    }

}
