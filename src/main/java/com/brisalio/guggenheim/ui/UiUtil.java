package com.brisalio.guggenheim.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brisalio.share.ShareUtil;

public class UiUtil {
    /**
     * adapter and listener may be null. The selector is transparent and drawn on top, dividers are
     * removed, and the cache hint is opaque white.
     */
    public static ListView createListView(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        ListView listView = new ScrollHostListView(context);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        if (listener != null) {
            listView.setOnItemClickListener(listener);
        }
        listView.setSelector(new ColorDrawable(0));
        listView.setDrawSelectorOnTop(true);
        listView.setCacheColorHint(Color.WHITE);
        listView.setDivider(null);
        return listView;
    }

    /**
     * Determines the Y position of a view relative to the given ancestor. This is different from
     * View.getTop() because the ancestor may not be the direct holding parent.
     *
     * The walk stops when getParent() returns null, since a view may have been
     * detached from its parent.
     *
     * If the given view is NOT actually a descendant of the specified view,
     * then the return value is valid, but arbitrary.
     */
    public static int yRelativeTo(View from, ViewGroup to) {
        int result = from.getTop();
        ViewParent parent = from.getParent();
        while (parent != null && parent != to) {
            // Casts each ancestor below `to` to View, so every such parent must be a View.
            View viewParent = (View)parent;
            result += viewParent.getTop();
            parent = parent.getParent();
        }
        return result;
    }

    public static void beginPhotoSharing(Activity activity, int requestCode) {
        Intent intent = ShareUtil.intentChooserForLaunchingPhotoApps(activity, false);
        // The chosen app's result returns to the activity's onActivityResult() with requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
