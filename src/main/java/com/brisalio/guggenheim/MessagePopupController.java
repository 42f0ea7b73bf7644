/*
 * Shows one inbox message in a popup. onPrepareToShow reads the message's unique id from the URI
 * host, fills an inflated layout, marks the message read on a later UI pass, and adds a link
 * button when the message has a link URL. getView returns that layout, so it stays null until
 * onPrepareToShow has run. The analytics methods read the uri and message that onPrepareToShow
 * stored.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.guggenheim.ui.CommonVerticalList;
import com.brisalio.guggenheim.ui.MessageNotificationView;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.util.Map;

public class MessagePopupController implements IGuggController, IGuggScreenController, IGuggShowHideController {
    protected PopupView popupView;
    protected View view;
    protected MessageManager.MessageContent message;
    protected Uri uri;

    /**
     * Only the popup view is kept here; the uri field is filled in by onPrepareToShow.
     */
    public MessagePopupController(PopupView popupView, Uri uri) {
        this.popupView = popupView;
    }

    @Override
    public void onPrepareToShow(Uri uri) {
        this.uri = uri;
        view = LayoutInflater.from(popupView.getActivity()).inflate(R.layout.layout_message_popup, popupView, false);
        // The host is read as the message's numeric unique id; when no message matches, message
        // stays null and the inflated layout is left unfilled.
        message = MessageInbox.get().getMessageByUniqueId(Util.parseInt32(uri.getHost()));
        if (message != null) {
            // Marking the message read is posted to the popup's queue, so it runs after this
            // preparation returns rather than during it.
            popupView.post(new Runnable() {
                @Override
                public void run() {
                    MessageInbox.get().readMessage(message);
                }
            });
            MessageNotificationView.updateMessageContent(view, message);

            ((TextView)view.findViewById(R.id.message_time)).setText(message.receivedDateString());

            // The link button appears only when link_url is non-empty; its label is link_text,
            // tinted red, and it is added into message_container.
            if (!TextUtils.isEmpty(message.message.content.link_url)) {
                CommonVerticalList vert = new CommonVerticalList(popupView.getActivity(), (LinearLayout)view.findViewById(R.id.message_container));
                vert.setButtonLayoutId(R.layout.layout_centered_item_grey);
                View button = vert.addButton(0, message.message.content.link_text, null, null, popupView.getActivity().getResources().getColor(R.color.red), false);
                ((TextView)button.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String link_url = message.message.content.link_url;
                        Uri uri = Uri.parse(link_url);
                        // For events, exhibitions and shops links, nav=popup is appended and the
                        // popup is closed with goBack before navigating. Any other scheme is
                        // opened exactly as parsed, without closing the popup first.
                        if (uri != null && ("events".equals(uri.getScheme()) || "exhibitions".equals(uri.getScheme()) ||
                                "shops".equals(uri.getScheme()))) {
                            uri = uri.buildUpon().appendQueryParameter("nav", "popup").build();
                            popupView.getActivity().goBack();
                        }
                        TristanLogger.logEvent(BasicEvent.instant("Message_Link",
                                "1.objectName", link_url));
                        popupView.getActivity().goToUri(uri);
                    }
                });
            }
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Message_Detail";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        // ImmutableMap.of rejects null values, so a missing action query parameter and a missing
        // message are both replaced with empty strings.
        String action = uri != null ? uri.getQueryParameter("action") : null;
        if (action == null) {
            action = "";
        }
        return ImmutableMap.of(
                "0.action", action,
                "1.objectName", message != null ? message.analyticsTitle() : "",
                "3.objectID", message != null ? message.analyticsID() : "",
                "5.beaconNames", message != null ? message.analyticsBeaconNames() : ""
        );
    }
}
