/*
 * Fetches pending alerts for the active site on a background task and shows at most one of them
 * per call. popAlert parses the service response into AlertContainer, skips alerts that were
 * already seen or have expired, then hands the first remaining one to showAlert. showAlert sends
 * it as a sticky broadcast under InAppAlertActivity.ACTION and stores its id in preferences.
 * getLastAlertID then uses that id to filter later fetches, so ids are treated as increasing over
 * time.
 */
package com.brisalio.guggenheim;

import android.content.Intent;

import com.google.common.base.Throwables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public abstract class InAppAlerts {
    public static void popAlert() {
        // Work runs through Threading.submitFor keyed by this class, off the caller's thread,
        // because it makes a network request.
        Threading.submitFor(InAppAlerts.class, new Threading.Task<Class<InAppAlerts>>() {
            @Override
            public void run(@Nonnull Class<InAppAlerts> scope) {
                try {
                    Services.Response response = Services.get(
                        "https://alerts.example/api/3.0/a/%s/n",
                        Datastore.get_active_site().uid);

                    if (response.isSuccess()) {
                        String alertData = response.getBody();
                        int lastAlertID = getLastAlertID();

                        Date now = new Date();

                        // The JSON body maps onto the public fields of AlertContainer, Alert and
                        // LocalizedAlert by name.
                        AlertContainer container = Model.objectmapper.readValue(alertData, AlertContainer.class);
                        List<AlertContainer.Alert> alerts = container.data;
                        Debug.print("Pending alerts: " + alerts.size() + ", last alert ID: " + lastAlertID);
                        for(AlertContainer.Alert alert : alerts) {
                            // Only ids above the last shown one pass, unless the active device
                            // caches everything, in which case old alerts are shown again.
                            // Example: with last id 7, an alert with id 7 is skipped and one with
                            // id 8 is shown.
                            if (!Datastore.get_active_device().is_cache_all() && alert.id <= lastAlertID) {
                                Debug.print("Ignoring pending alert id: " + alert.id + " <= last alert ID: " + lastAlertID);
                                continue ;
                            }

                            if (alert.date_expires != null && alert.date_expires.before(now)) {
                                Debug.print("Ignoring expired alert id: " + alert.id);
                                continue ;
                            }

                            Debug.print("Showing pending alert: " + alert);
                            showAlert(alert);

                            // Returning after the first shown alert limits each call to one alert;
                            // any later ones wait for the next call.
                            return ;
                        }
                    }
                    else {
                        Debug.error(response.toString());
                    }
                }
                catch (IOException ex) {
                    // Rethrows the IOException as an unchecked exception, so a parse or read
                    // failure ends the task instead of being logged like a failed response.
                    throw Throwables.propagate(ex);
                }
            }
        });
    }

    private static void showAlert(AlertContainer.Alert alert)
    {
        Intent intent = new Intent(InAppAlertActivity.ACTION)
            .putExtra(InAppAlertActivity.EXTRA_ALERT, alert)
            ;
        // The log prefers the English text and falls back to the id when there is no i18n map or
        // no "en" entry.
        Debug.print("Broadcasting alert: " + (alert.i18n != null && alert.i18n.get("en") != null ? alert.i18n.get("en").text : alert.id));
        Autour.getAndroidApplication().sendStickyBroadcast(intent);

        Debug.print("Setting last alert to: " + alert.id);
        // Recorded after broadcasting, so the id is stored even if nobody receives the broadcast.
        setLastAlertID(alert.id);
    }

    public static void setLastAlertID(int id) {
        Preferences.create(Pref.class, Autour.getActivityContext())
            .setLastID(id);
    }

    public static int getLastAlertID() {
        // Returns 0 when nothing is stored yet, which lets every alert with a positive id through
        // on the first run.
        return Preferences.create(Pref.class, Autour.getActivityContext())
            .lastID(0);
    }

    /**
     * Accessor interface that Preferences.create turns into a preference store; the argument of
     * lastID is the default used when no value is stored.
     */
    interface Pref {
        void setLastID(int lastId);
        int lastID(int whenNull);
    }

    public static class AlertContainer implements Serializable
    {
        public List<Alert> data;

        public static class Alert implements Serializable {
            public int id;
            public Date date_expires;
            public Map<String, LocalizedAlert> i18n;

            public static class LocalizedAlert implements Serializable {
                public String text;
                public String href;
            }
        }
    }
}
