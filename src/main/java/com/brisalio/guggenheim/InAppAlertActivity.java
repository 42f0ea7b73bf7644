/*
 * Shows a single in-app alert, passed in through the launching intent, as a full-width
 * dialog-style screen. onCreate sets up the layout and window size, and onStart reads the alert,
 * picks its text for the current app language, tints the stroke image and renders that text as
 * HTML.
 */
package com.brisalio.guggenheim;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.db.GuggenheimDatastore;

public class InAppAlertActivity extends AutourActivityBase {
    /**
     * ACTION is the intent action that InAppAlerts broadcasts alerts with, and EXTRA_ALERT is the
     * key under which the serialized alert travels.
     */
    public static final String
        EXTRA_ALERT = "alert",
        ACTION = InAppAlertActivity.class.getCanonicalName();
        ;

    private InAppAlerts.AlertContainer.Alert alert;

    /**
     * Public with a single View parameter, the signature Android expects of click handlers named
     * in a layout; it simply closes the screen.
     */
    public void tappedClose(View rootView) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = getLayoutInflater().inflate(R.layout.layout_inapp_alert_activity, null);
        setContentView(v);
        // Runs after setContentView so the window spans the full width but only grows as tall as
        // the alert content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart()
    {
        // The extra must hold an AlertContainer.Alert; its i18n map is resolved against the
        // current language to get the text shown.
        this.alert = (InAppAlerts.AlertContainer.Alert) getIntent().getSerializableExtra(EXTRA_ALERT);
        InAppAlerts.AlertContainer.Alert.LocalizedAlert localizedAlert = GuggenheimDatastore.byLanguage(this.alert.i18n, Datastore.get_language());

        ImageView stroke = (ImageView) findViewById(R.id.stroke);
        // MULTIPLY blends the image with the teal rgb(0, 137, 161), so white areas become teal and
        // dark areas stay dark.
        stroke.setColorFilter(Color.rgb(0, 137, 161), PorterDuff.Mode.MULTIPLY);

        TextView
            text = (TextView) findViewById(R.id.text)
        ;
        text.setText(Html.fromHtml(localizedAlert.text));

        super.onStart();
    }
}
