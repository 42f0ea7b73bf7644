/*
 * Shows the message inbox as a list whose adapter reads MessageInbox.getMessages on every call
 * instead of keeping its own copy. onPrepareToShow creates a new adapter and list view and
 * registers an inbox delegate that refreshes the adapter on any change; onHide removes that
 * delegate. Tapping a row logs the opening and navigates to the message's URI with its action
 * query parameter set to "Inbox".
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.guggenheim.ui.MessageNotificationView;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.util.UriUtil;

import java.util.List;
import java.util.Map;

/**
 * Inbox.
 */
public class MessageInboxController extends ContentController implements AdapterView.OnItemClickListener {


    protected BaseAdapter adapter;
    protected MessageInbox.Delegate inboxDelegate;
    protected ListView listView;
    protected Uri uri;

    public MessageInboxController(HomeActivity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        // Null until onPrepareToShow first builds the list.
        return listView;
    }



    @Override
    public void onPrepareToShow(Uri uri) {
        this.uri = uri;

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return MessageInbox.get().getMessages().size();
            }

            @Override
            public Object getItem(int position) {
                return getMessageAtPosition(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so they shift whenever a newer message is inserted at the
                // front.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are recycled; for a non-null message each bind overwrites the content,
                    // the unread dot and the received time.
                    convertView = LayoutInflater.from(activity).inflate(R.layout.message_inbox_item, parent, false);
                }
                MessageManager.MessageContent message = (MessageManager.MessageContent) getItem(position);
                if (message != null) {
                    MessageNotificationView.updateMessageContent(convertView, message);
                    // INVISIBLE rather than GONE keeps the dot's space in the row.
                    convertView.findViewById(R.id.read_circle).setVisibility(message.read ? View.INVISIBLE : View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.time_received_label)).setText(message.receivedDateString());
                }
                return convertView;
            }
        };

        listView = UiUtil.createListView(activity, adapter, this);


        // Kept in a field so onHide removes the same instance; a show without a matching hide
        // would leave the old delegate registered.
        MessageInbox.get().addDelegate(inboxDelegate = new MessageInbox.ChangeDelegate() {
            @Override
            protected void onMessageInboxChanged(MessageInbox inbox) {
                adapter.notifyDataSetChanged();
            }
        });
        super.onPrepareToShow(uri);
    }

    @Override
    public synchronized void onHide() {
        MessageInbox.get().removeDelegate(inboxDelegate);
        super.onHide();
    }

    public MessageManager.MessageContent getMessageAtPosition(int position) {
        List<MessageManager.MessageContent> messages = MessageInbox.get().getMessages();
        // Positions past the end give null, since the inbox can shrink (e.g. after
        // clearAllMessages) between the list asking for the count and for an item.
        return position < messages.size() ? messages.get(position) : null;
    }


    @Override
    public String getAnalyticsScreenName() {
        return "Messages_Screen";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        return ImmutableMap.of();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageManager.MessageContent message = getMessageAtPosition(position);
        // Positions with no message are ignored; otherwise the same logMessage event used by the
        // inbox is sent before navigating.
        if (message != null) {
            MessageInbox.logMessage(message, "Message_Opened", "Inbox");

            activity.goToUri(UriUtil.replaceQueryParameter(message.getUri(), "action", "Inbox").build());
        }
    }
}
