/*
 * Represents one log event: a name, which is null only for `noEvent`, an immutable parameter map
 * and a timing, all fixed when it is built, plus an optional screen action and an error flag set
 * afterwards through chaining methods. The static factories fix the timing, and `end` derives a
 * matching ENDED event. Sinks read the screen action and error flag through `ScreenEventFeature`
 * and `ErrorEventFeature`.
 */
package com.brisalio.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BasicEvent extends TristanLogger.Event implements ErrorEventFeature, ScreenEventFeature {

    /**
     * Builds an event with a null name; `CrashlyticsSink` sends no custom event for it but still
     * writes its log line.
     */
    public static BasicEvent noEvent(Object... keyOrValues) {
        return new BasicEvent(null, TristanLogger.map(keyOrValues), TristanLogger.Timing.INSTANT);
    }

    public static BasicEvent instant(@Nonnull String name, Object... keyOrValues) {
        return new BasicEvent(name, TristanLogger.map(keyOrValues), TristanLogger.Timing.INSTANT);
    }

    public static BasicEvent error(@Nonnull String name, Object... keyOrValues) {
        return new BasicEvent(name, TristanLogger.map(keyOrValues), TristanLogger.Timing.INSTANT).error();
    }

    public static BasicEvent start(@Nonnull String name, Object... keyOrValues) {
        return new BasicEvent(name, TristanLogger.map(keyOrValues), TristanLogger.Timing.STARTED);
    }

    @Nullable
    private final String name;
    private final ImmutableMap<String, String> parameters;
    private final TristanLogger.Timing timing;

// ScreenEventFeature
    @Nullable
    private ScreenAction screenAction;
// ErrorEventFeature
    private boolean error;

    BasicEvent(@Nullable String name, Map<String, String> parameters, TristanLogger.Timing timing) {
        this.name = name;
        // `ImmutableMap.copyOf` throws `NullPointerException` on any null key or value, so the map
        // passed in must hold none.
        this.parameters = ImmutableMap.copyOf(parameters);
        this.timing = timing;
    }

    @Nullable
    @Override
    public String getName() {
        return name;
    }

    @Override
    public ImmutableMap<String, String> getParameters() {
        return parameters;
    }

    @Override
    public TristanLogger.Timing getTiming() {
        return timing;
    }

    @Override
    public TristanLogger.Event end(Object... keyOrValues) {
        // Builds a new event with this name and only the new parameters; this event's screen
        // action and error flag are not carried over.
        return new BasicEvent(name, TristanLogger.map(keyOrValues), TristanLogger.Timing.ENDED);
    }

// ScreenEventFeature
    @Nullable
    @Override
    public ScreenAction getScreenAction() {
        return screenAction;
    }

    /**
     * Changes this instance in place and returns it, so it can be chained onto a factory call.
     */
    public BasicEvent screen(@Nullable ScreenAction screenAction) {
        this.screenAction = screenAction;
        return this;
    }

// ErrorEventFeature
    @Override
    public boolean isError() {
        return error;
    }

    public BasicEvent error() {
        return error(true);
    }

    public BasicEvent error(boolean error) {
        this.error = error;
        return this;
    }

}
