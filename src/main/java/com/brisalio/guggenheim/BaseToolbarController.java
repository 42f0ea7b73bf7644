/*
 * Base for screens with a toolbar whose content comes from a loader chosen by URI. onPrepareToShow
 * makes the loader off the UI thread, then setupWithLoader stores it, takes its colour and runs
 * setup, and only after that does the activity hear the controller is ready. Subclasses extend
 * setup and give the toolbar container, and the loader supplies the buttons' count, icons, labels
 * and click handling.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.guggenheim.db.Media;

import java.util.List;

public abstract class BaseToolbarController<T extends BaseToolbarController.IToolbarLoader> extends ContentController {

    /**
     * Set by setupWithLoader; toolbar clicks read it when they fire, so it must be non-null while
     * buttons can be pressed.
     */
    protected T loader;
    /**
     * Cached from the loader before setup, so views built during setup can use it.
     */
    protected int color;
    protected View view;

    /**
     * Toolbar buttons are indexed from 0 to getToolbarButtonCount() - 1.
     */
    protected interface IToolbarLoader {
        int getColor();
        void onScreenLoaded();
        int getToolbarButtonCount();
        CharSequence getToolbarButtonText(int button);
        int getToolbarButtonResource(int button);
        void onToolbarButtonSelected(int button);
    }

    protected interface IStoryLoader extends IToolbarLoader {
        String getLanguage();
        boolean showMediaTitle();
        List<Media> getMediaObjects();
    }

    public BaseToolbarController(HomeActivity activity) {
        super(activity);
    }

    protected abstract T onLoadUri(Uri uri);

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPrepareToShow(final Uri uri)
    {
        // onLoadUri runs in the background. Setup and the ready notice run on the UI thread, so
        // the controller is set up before the activity is told it is ready. A null loader (the
        // URI names nothing in the current content) leaves the screen: back to where it came from.
        new AsyncTask<Uri,Void,T>() {
            @Override
            protected T doInBackground(Uri... uris) {
                return BaseToolbarController.this.onLoadUri(uris[0]);
            }

            @Override
            protected void onPostExecute(T loader) {
                if (loader == null) {
                    activity.goBack();
                    return;
                }
                BaseToolbarController.this.setupWithLoader(loader);
                activity.contentControllerReady(BaseToolbarController.this);
            }
        }.execute(uri);
    }

    /**
     * The colour is read before setup because setup code uses it; onScreenLoaded runs only once
     * the views are built.
     */
    public void setupWithLoader(T loader)
    {
        this.loader = loader;
        color = loader.getColor();
        setup();
        loader.onScreenLoaded();
    }

    protected void setup()
    {
        refreshToolbar();
    }

    protected void refreshToolbar()
    {
        ViewGroup toolbar_button_group = findToolbarGroup();

        if (toolbar_button_group != null) {

            // Clearing first lets the toolbar be refreshed without doubling its buttons.
            toolbar_button_group.removeAllViews();

            int toolbar_button_count = loader.getToolbarButtonCount();

            if (toolbar_button_count > 0) {

                final View.OnClickListener toolbar_button_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag holds the button's index, set when the button was built.
                        int ibutton = (Integer) view.getTag();
                        loader.onToolbarButtonSelected(ibutton);
                    }
                };

                for (int ibutton = 0; ibutton < toolbar_button_count; ibutton++) {
                    View toolbar_button = activity.getLayoutInflater().inflate(R.layout.layout_toolbar_button, toolbar_button_group, false);
                    ((ImageView) toolbar_button.findViewById(R.id.toolbar_button_image)).setImageResource(loader.getToolbarButtonResource(ibutton));
                    // Labels are shown only with one or two buttons; three or more show icons
                    // alone.
                    if (toolbar_button_count < 3) {
                        ((TextView) toolbar_button.findViewById(R.id.toolbar_button_text)).setText(loader.getToolbarButtonText(ibutton));
                    }
                    toolbar_button.setTag(ibutton);
                    toolbar_button.setOnClickListener(toolbar_button_listener);

                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) toolbar_button.getLayoutParams();
                    // The last button gets no right margin, so the row ends flush.
                    if (ibutton + 1 >= toolbar_button_count) {
                        layout.rightMargin = 0;
                    }

                    toolbar_button_group.addView(toolbar_button, layout);
                }
            }
            else {
                // No buttons hides the toolbar entirely.
                toolbar_button_group.setVisibility(View.GONE);
            }
        }
    }

    protected abstract ViewGroup findToolbarGroup();

}
