/*
 * Checks where TristanLogger sends screens and events: to the device log, read back through
 * Robolectric's ShadowLog under the TristanLogger tag, and to Flurry once that target is enabled
 * with a key. One test taps through the app via Phone from the home screen to a tour stop; another
 * checks which targets are on by default and that a Flurry target without a key is refused; the
 * last drives ScreenStack directly.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brisalio.Phone;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	/**
	 * Joins every message logged under the TristanLogger tag, one per line, so a test can search
	 * the whole log at once.
	 */
	private static String deviceLog()
	{
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TristanLogger"))
			s.append(item.msg).append('\n');
		return s.toString();
	}

	@Test
	public void screensAndEventsReachTheDeviceLogAndAnEnabledSink() throws Exception
	{
		// this run also sends to Flurry (its stand-in), as Project's ENABLE_FLURRY would; the logger is set up first, as Autour does
		TristanLogger.enableLoggerTargets(RuntimeEnvironment.getApplication());
		TristanLogger.enableLoggerTarget(TristanLogger.Target.Flurry, RuntimeEnvironment.getApplication(), "test-flurry-key");
		// Serves the stubs/server/content folder as the app's content before the phone is started.
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.homePastCoachmark();
		assertTrue(phone.tap("exhibition_poster_image"));
		assertTrue(phone.waitFor("Rotunda tour", 3000));
		assertTrue(phone.tap("Rotunda tour"));
		assertTrue(phone.waitFor("Look", 3000));
		assertTrue(phone.tap("Look"));
		assertTrue(phone.waitFor("1 of 3", 5000));

		String log = deviceLog();
		assertTrue(log, log.contains("Enabled DeviceLog"));
		assertTrue(log, log.contains("-> Exhibition_List_Screen"));
		assertTrue(log, log.contains("Visit_Stop: {"));
		assertTrue(log, log.contains("TRISTAN_SITE_IDENTIFIER=museum"));
		assertTrue(FlurryAgent.logged.toString(), FlurryAgent.logged.contains("Global {TRISTAN_PLATFORM=android}"));
		boolean visit = false;
		for (String event : FlurryAgent.logged)
			visit |= event.startsWith("Visit_Stop {");
		assertTrue(FlurryAgent.logged.toString(), visit);
	}

	@Test
	public void onlyTheDeviceLogIsOnByProjectAndASinkWithoutItsKeyIsRefused()
	{
		Application app = RuntimeEnvironment.getApplication();
		TristanLogger.enableLoggerTargets(app);
		String log = deviceLog();
		assertTrue(log, log.contains("Enabled DeviceLog"));
		for (String off : new String[] {"Crashlytics", "GoogleAnalytics", "Flurry"})
			assertFalse(log, log.contains("Enabled " + off));

		// logged is static and shared by every test, so it is emptied first to see that nothing
		// new arrives.
		FlurryAgent.logged.clear();
		TristanLogger.enableLoggerTarget(TristanLogger.Target.Flurry, app, null);
		TristanLogger.logEvent(BasicEvent.instant("Share"));
		assertTrue(FlurryAgent.logged.isEmpty());
		assertTrue(deviceLog().contains("Failed to enable: Flurry"));
	}

	@Test
	public void theScreenStackTakesAReplaceOnEmptyAsAPushAndSurvivesAStrayPop()
	{
		TristanLogger.ScreenStack stack = new TristanLogger.ScreenStack();
		// A pop on an empty stack is still accepted and leaves it empty.
		assertTrue(stack.perform(ScreenEventFeature.ScreenAction.pop()));
		assertNull(stack.peek());
		// On the empty stack replace acts as a push, so after the push and pop Map is on top
		// again.
		stack.perform(ScreenEventFeature.ScreenAction.replace("Map"));
		stack.perform(ScreenEventFeature.ScreenAction.push("Stop"));
		stack.perform(ScreenEventFeature.ScreenAction.pop());
		assertEquals("Map", stack.peek());
	}
}
