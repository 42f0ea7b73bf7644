/*
 * Runs the push lifecycle end to end against the stub content server, in order on one phone: a
 * failed registration, a successful one, one delivered push and an unregistration. Registrar work
 * arrives as started service intents, which deliverToService hands to GCMIntentService
 * synchronously, so each step's effects are visible before the next assertions.
 */
package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brisalio.ContentCopy;
import com.brisalio.Phone;
import com.brisalio.autour.Autour;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registersShowsAPushAndUnregisters() throws Exception
	{
		File content = ContentCopy.make();
		// Moving site.json aside is what makes the server fail the first registration; it is moved
		// back before the second one, which must succeed.
		File site = new File(content, "site.json"), away = new File(content, "site.away");
		ContentServer server = Phone.serve(content);
		Phone phone = Phone.home();

		// the server fails the registration: the id is given up, so the next start registers again
		assertTrue(site.renameTo(away));
		deliverToService();
		// An empty id means the registrar holds no registration after the failure.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertTrue(server.registrations().isEmpty());
		assertTrue(away.renameTo(site));

		assertTrue(GCMIntentService.register(app));
		deliverToService();
		String id = GCMRegistrar.getRegistrationId(app);
		// The server keeps each registration's request body under its id, so the id the registrar
		// stored finds the body this device sent.
		JSONObject body = new JSONObject(server.registrations().get(id));
		assertEquals("android/release", body.getString("platform"));
		assertEquals("android-id-null", body.getString("name"));

		// a push: a notification that opens the app, and the new in-app alert
		MessageTestSupport.write(content, "alerts.json", "{\"data\": [{\"id\": 1, \"i18n\": {\"en\": {\"text\": \"The cafe closes early today.\"}}},"
				+ " {\"id\": 2, \"i18n\": {\"en\": {\"text\": \"The garden is open late.\"}}}]}");
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Garden open late");
		Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
		// get(0) assumes this push raised the only notification so far.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Garden open late", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Autour.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(phone.screen(), phone.waitFor("The garden is open late.", 10000));

		GCMRegistrar.unregister(app);
		deliverToService();
		assertTrue(server.registrations().isEmpty());
	}

	/** Hands the intents started for GCMIntentService to it, as Android would. */
	private void deliverToService()
	{
		// Drains every started service intent until none is left; intents for other components are
		// dropped, not delivered.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent() != null && GCMIntentService.class.getName().equals(i.getComponent().getClassName()))
				Robolectric.buildService(GCMIntentService.class, i).create().get().onHandleIntent(i);
	}
}
