/*
 * Builds the side menu from items read out of a JSON asset, one inflated row per item, filtered by
 * the active device's tags and labelled in the current language. Tapping a row logs an event and
 * navigates to the item's target, replacing the current navigation. The row whose target is the
 * messages URI keeps its badge view, which updateMessageCount fills from MessageInbox. The inbox
 * listener is added in onPrepareToShow and removed in onHide, so those two calls must come in
 * pairs.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.guggenheim.ui.HomeView;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * The side menu.
 */
public class MenuController implements IGuggNavController, IGuggOmniAudioController,
        IGuggScreenController, IGuggShowHideController {

    /**
     * One menu entry as read by Jackson: i18n maps the value of Datastore.get_language() to a
     * label, major selects the large text size, target is the URI to open, and a non-empty
     * device_tag limits the entry to devices carrying that tag.
     */
    private static class MenuItem {
        public Map<String, String> i18n;
        public boolean major;
        public String target;
        public String device_tag;

    }

    private final HomeActivity activity;


    protected MessageInbox.Delegate inboxDelegate;

    private TextView newMessageCountView;

    private final HomeView sponsorshipContainer;

    public MenuController(HomeActivity activity) {
        this.activity = activity;
        final int slideMargin = activity.getSlideMargin();

        View view = activity.getLayoutInflater().inflate(R.layout.layout_menu, null);
        sponsorshipContainer = new HomeView(activity, view);

        // The slide margin is kept as right padding on both the whole menu and its footer.
        ViewUtils.setPaddingRight(sponsorshipContainer.getFooter(), slideMargin);
        view.setPadding(0, 0, slideMargin, 0);

        LinearLayout menuView = (LinearLayout) view.findViewById(R.id.menu_view);

        String jsonFile = "assets/json/menu_v2.json";
        Collection<MenuItem> menuItems = Lists.newArrayList();
        File source = Datastore.getFile(jsonFile);
        try {
            // If the file can't be read or parsed, the stack trace is printed and the list stays
            // empty, so the menu shows no items rather than failing.
            menuItems.addAll((Collection) Model.objectmapper.readValue(source, new TypeReference<List<MenuItem>>() {
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<View> views = createMenuItemViews(menuItems);
        for (View v : views) {
            menuView.addView(v);
        }
    }

    // region IGuggNavController
    @Override
    public View getView() {
        return sponsorshipContainer;
    }

    @Override
    public void setCurrentContentUri(Uri uri) {
        // Ignore
    }
    // endregion

    // region menu
    protected List<View> createMenuItemViews(Collection<MenuItem> menuItems) {
        Device device = Datastore.get_active_device();
        ArrayList<View> views = new ArrayList<View>();
        for (MenuItem menuItem : menuItems) {
            View menuItemView = createMenuItemView(menuItem, device);
            if (menuItemView != null) {
                views.add(menuItemView);
            }
        }
        // Hides the separator of the last visible row only, so no line trails the menu; with no
        // rows nothing is touched.
        if (views.size() > 0) {
            views.get(views.size() - 1).findViewById(R.id.separator).setVisibility(View.GONE);
        }
        return views;
    }

    protected View createMenuItemView(final MenuItem item, Device device) {
        // An item with a device tag is skipped (null) when there is no active device or the
        // device's tags lack that tag; an item without a tag is always built.
        if (!TextUtils.isEmpty(item.device_tag) &&
                !(device != null && device.tags.contains(item.device_tag))) {
            return null;
        }


        View view = activity.getLayoutInflater().inflate(R.layout.layout_menu_item, null);
        TristanTextView textView = (TristanTextView) view.findViewById(R.id.title_menu_item);
        // The label is the i18n entry for the current language, upper-cased.
        textView.setText(item.i18n.get(Datastore.get_language()).toUpperCase());

        if (!item.major) {
            // Minor items take their text size in pixels from textsize_menu_item_small; major
            // items keep the layout's size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.textsize_menu_item_small));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TristanLogger.logEvent(BasicEvent.instant("SideMenu_Activated",
                        "0.SideMenu_Action", item.target));
                activity.goToUri(Uri.parse(item.target + "?nav=replace"));
            }
        });

        // If several items point at the messages path, the last one built keeps the badge.
        if (UriUtil.uriPathsEqual(Uri.parse(item.target), "internal://messages/")) {
            newMessageCountView = (TextView) view.findViewById(R.id.badge_menu_item);
        }

        return view;
    }

    @Override
    public void onSlidFront(boolean front) {
        // No need to do anything
    }

    @Override
    public void onPrepareToShow(Uri uri) {
        TristanLogger.logEvent(BasicEvent.instant("SideMenu"));
        sponsorshipContainer.show(false);
        // The delegate is stored so onHide removes the same instance; the count is also refreshed
        // once right away, since no inbox change may follow.
        MessageInbox.get().addDelegate(inboxDelegate = new MessageInbox.ChangeDelegate() {
            @Override
            protected void onMessageInboxChanged(MessageInbox inbox) {
                updateMessageCount();
            }
        });

        updateMessageCount();
    }

    @Override
    public void onHide() {
        MessageInbox.get().removeDelegate(inboxDelegate);
    }

    @Override
    public String getAnalyticsScreenName() {
        return "SideMenu_Screen";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        return TristanLogger.map();
    }

    protected void updateMessageCount() {
        if (newMessageCountView != null) {
            int numNewMessages = MessageInbox.get().getNewMessageCount();
            newMessageCountView.setVisibility(numNewMessages > 0 ? View.VISIBLE : View.GONE);
            // With 3 unread messages the badge shows "3 " then S.NEW() then " >"; with 0 it is
            // hidden.
            newMessageCountView.setText(numNewMessages + " " + S.NEW() + " >");
        }
    }

    // endregion

    // region IGuggOmniAudioController
    @Override
    public AudioPopupDisplay getAudioPopupDisplay() {
        return AudioPopupDisplay.OVERLAPPING_CONTENT;
    }
    // endregion
}
