/*
 * Makes removeStickyBroadcast drop the intent from the sticky-intent map that Robolectric keeps on
 * the shadowed instrumentation, so a receiver registered afterwards no longer gets it; the map is
 * private, so it is read by reflection.
 */
package com.brisalio;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The host's part Robolectric lacks: removeStickyBroadcast removes the sticky intent, as Android does. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StickyBroadcasts extends ShadowContextImpl
{
	@Implementation
	protected void removeStickyBroadcast(Intent intent)
	{
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Map<String, Intent> sticky = ReflectionHelpers.getField(instrumentation, "stickyIntents");
		// The map is keyed by action, so only the intent's action picks the entry to remove; its
		// extras play no part.
		sticky.remove(intent.getAction());
	}
}
