/*
 * Shows one of three browse lists, by date, artist or type, chosen by the host of the incoming
 * URI, and lists the items with an A to Z section index. onPrepareToShow sets the header text and
 * runs an AsyncTask that fetches the items from GuggenheimDatastore. Back on the main thread,
 * createAdapter turns the items into row maps plus a per-letter position table, which
 * BrowseAdapter serves to the list's fast scroller, and the activity is then told the controller
 * is ready. Tapping a row navigates to the row's stored target URI with collectionOnly=true. The
 * uri field is kept for the analytics parameters.
 */
package com.brisalio.guggenheim;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowseByController extends ContentController {
    private ListView list;
    private TextView headerTextView;
    private Uri uri;

    public BrowseByController(HomeActivity activity) {
        super(activity);

        list = (ListView) activity.getLayoutInflater().inflate(R.layout.layout_browse_list, null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that carry no map, such as the header view added below, give null here and
                // are ignored.
                Map<String, String> data = (Map) parent.getItemAtPosition(position);
                if (data != null) {
                    Uri uri = Uri.parse(data.get("target"));
                    // The target string was stored by createAdapter; the collectionOnly parameter
                    // is forced to true whatever the stored URI held.
                    uri = UriUtil.replaceQueryParameter(uri, "collectionOnly", "true").build();
                    activity.goToUri(uri);
                }
            }
        });

        // The header is added in the constructor, before onPostExecute sets any adapter.
        headerTextView = addHeaderToList(activity, list);
    }

    /**
     * Inflates the shared list header, adds list_side_padding on top of its existing top padding,
     * attaches it to the list and returns its title view for the caller to fill in.
     */
    public static TextView addHeaderToList(Activity activity, ListView listView) {
        // add header
        View header = activity.getLayoutInflater().inflate(R.layout.layout_list_header, null);
        TextView headerTextView = (TextView) header.findViewById(R.id.list_header_title);
        header.setPadding(
                header.getPaddingLeft(),
                header.getPaddingTop() + activity.getResources().getDimensionPixelOffset(R.dimen.list_side_padding),
                header.getPaddingRight(),
                header.getPaddingBottom()
        );

        listView.addHeaderView(header);
        return headerTextView;
    }

    @Override
    public View getView() {
        return list;
    }

    private SimpleAdapter createAdapter(List<GuggenheimDatastore.IBrowseItem> list) {
        // One slot per letter A to Z, matching the 26 entries returned by getSections; each slot
        // holds the row index where that letter starts.
        int[] sectionIndexes = new int[26];
        int sectionNext = 0;
        int i = 0;

        List<Map<String, String>> data = new ArrayList<Map<String, String>>(list.size());
        for (GuggenheimDatastore.IBrowseItem item : list) {
            int section = BrowseAdapter.sectionForName(item.getSortName());
            // Fills every letter not yet filled, up to this item's letter, with this row's index,
            // so letters with no items point at the next item that follows. Example: for "Apple"
            // (0) then "Cat" (2), Apple sets [0]=0; Cat sets [1]=1 and [2]=1. This relies on items
            // arriving in ascending letter order; an item whose letter is already filled changes
            // nothing.
            for ( ; section >= sectionNext; ++sectionNext) {
                sectionIndexes[sectionNext] = i;
            }

            Map<String, String> itemMap = new HashMap<String, String>();
            itemMap.put("title", item.getName());
            itemMap.put("sortname", item.getSortName());
            itemMap.put("target", item.getTarget().toString());
            data.add(itemMap);

            i++;
        }

        // Letters after the last item's letter point at the last row, i - 1. With an empty list,
        // every entry becomes -1.
        for ( ; sectionNext < 26; ++sectionNext) {
            sectionIndexes[sectionNext] = i - 1;
        }

        // Only "title" is bound to a view; "sortname" is read back by getSectionForPosition and
        // "target" by the click listener.
        return new BrowseAdapter(
                activity,
                data,
                sectionIndexes,
                R.layout.layout_browse_item,
                new String[] { "title" },
                new int[] { R.id.browse_item_title }
        );
    }

    private static class BrowseAdapter extends SimpleAdapter implements SectionIndexer {
        private int[] sectionIndexes;

        public BrowseAdapter(Context context, List<? extends Map<String, ?>> data, int[] sectionIndexes, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.sectionIndexes = sectionIndexes;
        }

        /**
         * section must be 0 to 25, the indexes of getSections.
         */
        public int getPositionForSection(int section) {
            return sectionIndexes[section];
        }

        public int getSectionForPosition(int position) {
            // Recomputes the letter from the row's sort name rather than searching the table, so
            // it agrees with how createAdapter placed the row.
            return sectionForName((String) ((Map) getItem(position)).get("sortname"));
        }

        public Object[] getSections() {
            return new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
        }

        public static int sectionForName(String name) {
            // Uses the upper-cased first character's distance from 'A' and clamps it into 0 to 25.
            // For example, "9 Lives" gives '9' - 'A' = -8, which clamps to 0 (A); any character
            // after 'Z' clamps to 25. The name needs at least one character.
            int section = name.toUpperCase().charAt(0) - 'A';
            if (section < 0) section = 0;
            if (section > 25) section = 25;
            return section;
        }
    }

    @Override
    public void onPrepareToShow(Uri uri) {
        this.uri = uri;

        // An unrecognised host leaves the header text unchanged.
        if (uri.getHost().equals("date")) {
            headerTextView.setText(S.BROWSE_BY_DATE());
        } else if (uri.getHost().equals("artist")) {
            headerTextView.setText(S.BROWSE_BY_ARTIST());
        } else if (uri.getHost().equals("type")) {
            headerTextView.setText(S.BROWSE_BY_TYPE());
        }

        // Load the list in the background.
        new AsyncTask<Uri, Void, List<GuggenheimDatastore.IBrowseItem>>() {
            @Override
            protected List<GuggenheimDatastore.IBrowseItem> doInBackground(Uri... params) {
                Uri uri = params[0];

                if (uri.getHost().equals("date")) {
                    return GuggenheimDatastore.get().loadArtworkListFromJSON("assets/tms/json/dates.json", "artworklist://date", uri, true);
                } else if (uri.getHost().equals("artist")) {
                    return GuggenheimDatastore.get().getSortedArtistList(uri);
                } else if (uri.getHost().equals("type")) {
                    return GuggenheimDatastore.get().loadArtworkListFromJSON("assets/tms/json/types.json", "artworklist://type", uri, false);
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<GuggenheimDatastore.IBrowseItem> items) {
                // On null, the list keeps its previous adapter, but the ready signal below still
                // fires, so the transition is never held up.
                if (items != null) {
                    list.setAdapter(createAdapter(items));
                }

                if (uri.getHost().equals("artist")) {
                    // The artist list is long, so enable the fast scroller.
                    list.setFastScrollEnabled(true);
                }

                // Signal to the transition that we're ready.
                activity.contentControllerReady(BrowseByController.this);
            }
        }.execute(uri);
    }

    @Override
    public String getAnalyticsScreenName() {
        return "ArtworkList";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        // uri is set in onPrepareToShow, which has to run before this is called.
        return TristanLogger.map("1.ArtworkList_Name", uri.getHost());
    }
}
