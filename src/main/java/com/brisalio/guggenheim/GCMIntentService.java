/*
 * Handles Google Cloud Messaging for the app. register checks that the device and manifest support
 * GCM and starts registration when no id is stored. The library then calls onRegistered, which
 * sends the id and device to the server and unregisters from GCM if that fails; onUnregistered
 * deletes the server record. onMessage shows a notification that opens the Autour activity and, if
 * the application is running, shows an in-app alert.
 */
package com.brisalio.guggenheim;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Throwables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.Services;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
    public static boolean register(Context context)
    {
        // Returns false when the device or manifest checks throw, and true otherwise, including
        // when registration was only requested.
        boolean available = true;
        try
        {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            final String regId = GCMRegistrar.getRegistrationId(context);
            // An empty id means the device is not yet registered; register runs in the background
            // and delivers the id to onRegistered.
            if (regId.isEmpty())
            {
                GCMRegistrar.register(context, SENDER_ID);
            }
        }
        catch (UnsupportedOperationException e)
        {
            e.printStackTrace();
            available = false;
        }
        catch (IllegalStateException e)
        {
            // A manifest problem is rethrown in debug builds; otherwise it is reported as
            // unavailable.
            Debug.throwIfDebug(e);
            available = false;
        }
        return available;
    }

    public GCMIntentService()
    {
        super(SENDER_ID);
    }

    protected void onRegistered(Context context, String regId)
    {
        // The flag lets the finally block unregister from GCM when the server upload did not
        // finish, so the device is not registered with GCM but unknown to the server.
        boolean succeeded = false;
        try
        {
            JSONObject object = new JSONObject().put("platform", "android/release").put("name", Platform.getDeviceID());
            Services.put(object,
                         "http://autour.example/api/3.0/a/%s/n/d/%s",
                         Datastore.get_active_site().uid, regId);
            succeeded = true;
        }
        catch (JSONException e)
        {
            // The exception is rethrown unchecked; the finally block still runs and unregisters.
            throw Throwables.propagate(e);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (!succeeded)
            {
                GCMRegistrar.unregister(context);
            }
        }

    }

    protected void onUnregistered(Context context, String regId)
    {
        try
        {
            // Server failures are only printed, so GCM unregistration is not blocked by them.
            Services.delete("http://autour.example/api/3.0/a/%s/n/d/%s", Datastore.get_active_site().uid, regId);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    protected void onMessage(Context context, Intent intent)
    {
        Debug.print("notification extras: " + intent.getExtras());

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setLargeIcon((((BitmapDrawable) this.getResources().getDrawable(R.drawable.icon)).getBitmap()))
                        .setContentTitle("Museum Guide")
                        .setContentText(intent.getStringExtra("alert"));
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, Autour.class);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // updating its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each message gets a new notification id.
        mNotificationManager.notify(GCMIntentService.id++, notificationBuilder.build());

        // The in-app alert is shown only when the application object exists, that is, when the app
        // is running.
        if (Autour.getAndroidApplication() != null)
        {
            InAppAlerts.popAlert();
        }
    }

    protected void onError(Context context, String s)
    {
        Debug.error(s);
    }

    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static int id = 0;

}
