package com.brisalio.util;

/**
 * Implemented by events that can mark themselves as errors, which sinks report as such.
 */
public interface ErrorEventFeature {

	boolean isError();
}
