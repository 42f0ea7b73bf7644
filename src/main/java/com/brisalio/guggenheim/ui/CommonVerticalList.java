/*
 * Appends or inserts headers, dotted separators, buttons and text views into a vertical
 * LinearLayout owned by an activity. Every add goes through addView, which applies full width, an
 * optional top margin from a dimension resource and the optional side margins. It then places the
 * view either at the end or at a movable insertion point. setInsertionPointAfter and removeUpTo
 * let a caller rebuild one section in place: remove everything from its header onwards, or insert
 * right after a given view. resetInsertionPoint goes back to appending.
 */
package com.brisalio.guggenheim.ui;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.R;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

/**
 * Builds a vertical list of headers, separators and buttons inside a LinearLayout.
 */
@SuppressWarnings("unused")
public class CommonVerticalList {
    protected HomeActivity activity;
    protected LinearLayout layout;
    protected int buttonLayoutId = R.layout.layout_related_item;
    protected int marginLeft;
    protected int marginRight;
    protected boolean marginsEnabled;
    /**
     * -1 means append at the end; any other value is the child index where the next view is
     * inserted.
     */
    protected int insertionPoint;

    public CommonVerticalList(HomeActivity activity, LinearLayout vertical_layout) {
        this.activity = activity;
        this.layout = vertical_layout;
        marginLeft = 0;
        marginRight = 0;
        insertionPoint = -1;
        marginsEnabled = false;
    }
    public void setMargins(int leftResId, int rightResId) {
        marginsEnabled = true;
        // Dimension resources are turned into pixel offsets once, here. enableMargins later
        // switches them on or off without reading the resources again.
        marginLeft = activity.getResources().getDimensionPixelOffset(leftResId);
        marginRight = activity.getResources().getDimensionPixelOffset(rightResId);
    }
    public void enableMargins(boolean enable) {
        marginsEnabled = enable;
    }
    public void setButtonLayoutId(int id) { buttonLayoutId = id; }

    public View addHeader(int iconResourceId, String header) {
        View result = createHeaderTextView(activity, header);
        // An icon id of 0 or less means no icon. Otherwise the icon and the header share a
        // horizontal row, with the icon padded 5dp on its right.
        if (iconResourceId > 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(iconResourceId);
            icon.setPadding(0, 0, Platform.diPixels(5, activity), 0 /* left, top, right, bottom */);
            LinearLayout compound = new LinearLayout(activity);
            compound.setGravity(Gravity.CENTER_VERTICAL);
            compound.addView(icon);
            compound.addView(result);
            // The returned view is the one actually added to the layout, so it can be passed to
            // removeUpTo or setInsertionPointAfter.
            result = compound;
            addView(compound, R.dimen.related_header_padding, LayoutParams.WRAP_CONTENT);
        } else {
            addView(result, R.dimen.related_header_padding, LayoutParams.WRAP_CONTENT);
        }
        addDottedLine(R.dimen.related_seperator_padding);
        return result;
    }

    public View addHeaderWithLanguageDropdown(String header, int color, ViewGroup list, LanguagePopup languagePopup) {

        LinearLayout compound = new LinearLayout(activity);
        compound.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        // Baseline alignment is turned off so that the BOTTOM gravity, not the text baselines,
        // decides how the two children line up.
        compound.setBaselineAligned(false);

        // smaller title
        TextView title = createHeaderTextView(activity, header, true);
        compound.addView(title, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // language chooser button
        TextView languageButton = (TextView)LayoutInflater.from(activity).inflate(R.layout.language_selector_label, compound, false);
        languagePopup.configureInitialSelectorButton(languageButton, color, list);
        // MATCH_PARENT width lets the button take the rest of the row after the wrap-content
        // title.
        compound.addView(languageButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        addView(compound, R.dimen.related_header_padding, LayoutParams.WRAP_CONTENT);
        addDottedLine(R.dimen.related_seperator_padding);

        return compound;
    }

    public static TextView createHeaderTextView(HomeActivity activity, String header) {
        return createHeaderTextView(activity, header, false);
    }

    public static TextView createHeaderTextView(HomeActivity activity, String header, boolean small) {
        TextView result = new TextView(activity);
        // header must not be null, because it is upper-cased here. The small variant uses 14sp
        // instead of 16sp.
        result.setText(header.toUpperCase());
        result.setTypeface(AssetTypeface.getTypeface(activity, R.string.font_verlag));
        result.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 14 : 16);
        result.setTextColor(activity.getResources().getColor(R.color.black));
        result.setIncludeFontPadding(false);
        return result;
    }

    /** Remove everything from a given item onwards. Useful for clearing the whole layout (if that view is passed)
     * or for everything after a header, for refreshing a large section.
     */
    public void removeUpTo(View startView) {
        int startChildIndex = layout.indexOfChild(startView);
        if (startChildIndex >= 0) {
            // Removes startView itself and every child after it; a view that is not in the layout
            // leaves it unchanged. For example, with 6 children and startView at index 2, children
            // 2 to 5 are removed.
            layout.removeViews(startChildIndex, layout.getChildCount() - startChildIndex);
        }
    }

    public void addDottedLine(int paddingResId) {
        View separator = new View(activity);
        separator.setBackgroundColor(activity.getResources().getColor(R.color.menu_gray));
        // The separator is a full-width view 0.5dp high in the menu gray color.
        addView(separator, paddingResId, Platform.pxFromDp(0.5f, activity));
    }

    public View addButton(long image_id, CharSequence title, CharSequence description, Uri uri, int chevronColor, boolean isVideo) {
        View result = activity.getLayoutInflater().inflate(buttonLayoutId, null);
        FileImageView imageView = (FileImageView)result.findViewById(R.id.image);
        if (image_id > 0) {
            new ImageDownloadTask<>(imageView, image_id).start();
        } else {
            // Remove the empty image and leave it left-aligned
            result.findViewById(R.id.imageContainer).setVisibility(View.GONE);
        }

        // A null title or description leaves whatever text the inflated layout already holds.
        if (title != null) {
            ((TextView) result.findViewById(R.id.title)).setText(title);
        }
        if (description != null) {
            ((TextView) result.findViewById(R.id.description)).setText(description);
        }

        // Add a tint to this chevron
        ((ImageView) result.findViewById(R.id.chevron)).setColorFilter(chevronColor, PorterDuff.Mode.MULTIPLY);
        result.findViewById(R.id.video_play).setVisibility(isVideo ? View.VISIBLE : View.GONE);

        // A tap on the row opens uri through the activity's uriClickListener.
        result.setOnClickListener(activity.uriClickListener(uri));
        addView(result, R.dimen.related_button_padding, LayoutParams.WRAP_CONTENT);
        return result;
    }

    public void addText(String html, int background, int layout, int paddingResId) {
        TristanTextView tv = new TristanTextView(activity, null, layout);
        addView(tv, paddingResId, LayoutParams.WRAP_CONTENT);
    }

    public void addView(View view, int paddingResId, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        if (paddingResId > 0) {
            lp.topMargin = activity.getResources().getDimensionPixelOffset(paddingResId);
        }
        if (marginsEnabled) {
            lp.leftMargin = marginLeft;
            lp.rightMargin = marginRight;
        }
        // Example: after setInsertionPointAfter on child 2, insertionPoint is 3, so two adds land
        // at indices 3 and 4 and keep their order. The point then stays at 5 until it is reset.
        layout.addView(view, (insertionPoint < 0) ? layout.getChildCount() /* next @ end */ : insertionPoint, lp);
        if (insertionPoint >= 0) {
            insertionPoint++;
        }
    }
    public void setInsertionPointAfter(View view) {
        // The point goes just after the matching child. When the view is not a child of the
        // layout, the code falls back to appending.
        for (int ichild = 0; ichild < layout.getChildCount(); ++ichild) {
            if (layout.getChildAt(ichild) == view) {
                insertionPoint = ichild + 1;
                return;
            }
        }
        resetInsertionPoint();
    }

    public void resetInsertionPoint() {
        insertionPoint = -1;
    }

}
