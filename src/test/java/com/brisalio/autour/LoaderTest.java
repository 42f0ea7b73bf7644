/*
 * Calls Loader's private state handlers by reflection: each helper forces loader.state, runs
 * handle_state_response or handle_state_dialog_dismissal with a built Response or dialog, and
 * returns the state the loader moved to. setUp starts a datastore and a fresh Loader before every
 * test and tearDown stops the datastore, so no test inherits another's state. Some tests also set
 * the loader's bundle and site fields by hand, standing in for earlier steps.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import com.brisalio.ContentCopy;
import com.brisalio.autour.Loader.LoadState;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Site;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.dialogs.AdminDialog;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.autour.dialogs.LanguageDialog;
import com.brisalio.autour.dialogs.MessageDialog;
import com.brisalio.network.WebConnection.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The loader's answers to server responses and dialog choices, one state at a time (no app start). */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest
{
	/**
	 * Built anew in setUp; its state, bundle and site fields are set directly by the tests.
	 */
	private Loader loader;

	@Before
	public void setUp() throws Exception
	{
		ContentCopy.startDatastore();
		loader = new Loader(new LoaderMediator());
	}

	@After
	public void tearDown()
	{
		Datastore.stop();
	}

	/**
	 * Setting state first lets a handler run from any state without the steps before it.
	 * getDeclaredMethod needs the declared parameter type, so callers pass IAutourDialog.class
	 * even for an AdminDialog, and a handler's exception arrives wrapped in
	 * InvocationTargetException.
	 */
	private LoadState in(LoadState state, String handler, Class<?> type, Object arg) throws Exception
	{
		loader.state = state;
		Method m = Loader.class.getDeclaredMethod(handler, type);
		m.setAccessible(true);
		m.invoke(loader, arg);
		return loader.state;
	}

	private LoadState respond(LoadState state, int code, String json) throws Exception
	{
		Response r = new Response(null, null, code);
		r.data = json.getBytes(StandardCharsets.UTF_8);
		// Every response claims JSON, even the 404 HTML one and the snapshot body that does not
		// parse, so those cases differ only in code and body.
		r.headers.put("content-type", "application/json");
		return in(state, "handle_state_response", Response.class, r);
	}

	private LoadState dismiss(LoadState state, IAutourDialog dialog) throws Exception
	{
		return in(state, "handle_state_dialog_dismissal", IAutourDialog.class, dialog);
	}

	/**
	 * Both values are spliced in raw, so minVersion must be JSON text, either null or a quoted
	 * string; staging is 101 and production 100, each with minimum 0.
	 */
	private static String site(String tags, String minVersion)
	{
		return "{\"id\": 1, \"version_id\": 1, \"name\": \"museum\", \"tags\": \"" + tags + "\", \"staging_id\": 101, \"staging_id_min\": 0, \"production_id\": 100, \"production_id_min\": 0, \"min_version\": " + minVersion + "}";
	}

	@Test
	public void newerMinVersionDisabledSiteOrDisabledDeviceKill() throws Exception
	{
		// the app is 1.0
		assertEquals(LoadState.KILLED, respond(LoadState.SITE, 200, site("", "\"1.0.1\"")));
		// A disabled site tag kills even with no minimum version.
		assertEquals(LoadState.KILLED, respond(LoadState.SITE, 200, site("disabled", "null")));
		// A minimum equal to the app's 1.0 passes, and the loader moves on to ask for the device
		// record.
		assertEquals(LoadState.DEVICE, respond(LoadState.SITE, 200, site("", "\"1.0\"")));
		// A disabled tag on the device record kills as well, one state later.
		assertEquals(LoadState.KILLED, respond(LoadState.DEVICE, 200, "{\"unique_id\": \"d\", \"tags\": \"disabled\"}"));
	}

	@Test
	public void siteAnswerThatIsNotASiteFallsBackToTheCachedContent() throws Exception
	{
		assertEquals(LoadState.REVERT_AND_VERIFY, respond(LoadState.SITE, 404, "<html>Not found</html>"));
	}

	@Test
	public void snapshotThatDoesNotParseFallsBackToTheCachedContentAndIsNotKept() throws Exception
	{
		loader.bundle = Loader.BundleType.PRODUCTION;
		loader.site = new Site();
		loader.site.production_id = 100;
		// With the production bundle and production_id 100, snapshot 100 is the one requested; a
		// body that does not parse sends the loader back to the cached content.
		assertEquals(LoadState.REVERT_AND_VERIFY, respond(LoadState.SNAPSHOT, 200, "Not found"));
		// Nothing was stored for snapshot 100.
		assertNull(Datastore.get_snapshot(100));
	}

	@Test
	public void deviceWithoutRecordGetsProductionAndAStagingDevicePicksItsBundle() throws Exception
	{
		// A 404 for the device means no record: the loader chooses production and goes straight to
		// the snapshot.
		assertEquals(LoadState.SNAPSHOT, respond(LoadState.DEVICE, 404, ""));
		assertEquals(Loader.BundleType.PRODUCTION, loader.bundle);
		assertEquals(LoadState.ADMIN, respond(LoadState.DEVICE, 200, "{\"unique_id\": \"d\", \"tags\": \"staging\"}"));
		Map<String, Integer> options = new HashMap<>();
		options.put("custom", 0);
		options.put("head", 0);
		options.put("staging", 1);
		// before a tap the first row, Staging, counts as chosen
		assertEquals(LoadState.SNAPSHOT, dismiss(LoadState.ADMIN, new AdminDialog(d -> {}, "admin-dialog", options)));
		assertEquals(Loader.BundleType.STAGING, loader.bundle);
	}

	@Test
	public void updateIsMandatoryBelowTheMinimumOrInAnotherLanguage()
	{
		Site site = new Site();
		site.production_id_min = 101;
		Snapshot snapshot = new Snapshot();
		snapshot.uid = 100;
		snapshot.language = "en";
		// Snapshot 100 is below the production minimum 101, so the update is mandatory.
		assertTrue(loader.update_is_mandatory(site, snapshot, Loader.BundleType.PRODUCTION, "en"));
		snapshot.uid = 101;
		assertFalse(loader.update_is_mandatory(site, snapshot, Loader.BundleType.PRODUCTION, "en"));
		// At the minimum but in English while Spanish is asked for, it is mandatory again.
		assertTrue(loader.update_is_mandatory(site, snapshot, Loader.BundleType.PRODUCTION, "es"));
		loader.bundle = Loader.BundleType.HEAD;
		// With the HEAD bundle, the same language change no longer makes it mandatory.
		assertFalse(loader.update_is_mandatory(site, snapshot, Loader.BundleType.HEAD, "es"));
	}

	@Test
	public void decliningAMandatoryDownloadFailsAndTheNextStartAsksTheLanguage() throws Exception
	{
		MessageDialog no = new MessageDialog(d -> {}, "confirm-dialog-mandatory", "needed", new String[] { "Yes", "No" }) {
			{
				// The instance initializer presses No while the dialog is built, so the loader
				// receives a dialog already answered negatively.
				onClick(DialogInterface.BUTTON_NEGATIVE);
			}
		};
		assertEquals(LoadState.FAILED_DECLINED_MANDATORY_UPDATE, dismiss(LoadState.CONFIRM, no));
		assertEquals(LoadState.IDLE, dismiss(LoadState.FAILED_DECLINED_MANDATORY_UPDATE, no));
		// AppLoaderFailed in the app's private preferences is what keeps the failure past this
		// run.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE).getBoolean("AppLoaderFailed", false));
	}

	@Test
	public void languageTheAppDoesNotSupportFails() throws Exception
	{
		LanguageDialog french = new LanguageDialog(d -> {}, "language-dialog", Collections.singletonList("fr"));
		// The dialog offers only French, and picking it in LANGUAGE2 fails as an application
		// language the app lacks.
		assertEquals(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE, dismiss(LoadState.LANGUAGE2, french));
	}

	@Test
	public void dismissingTheUnsupportedLanguageFailureReturnsToIdle() throws Exception
	{
		// The dialog has no buttons; only the state it is dismissed in decides where the loader
		// goes.
		MessageDialog failed = new MessageDialog(d -> {}, "failed-dialog", "Download failed: invalid application language", new String[0]);
		assertEquals(LoadState.IDLE, dismiss(LoadState.FAILED_INVALID_APPLICATION_LANGUAGE, failed));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE).getBoolean("AppLoaderFailed", false));
	}
}
