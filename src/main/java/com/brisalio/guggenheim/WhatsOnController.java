/*
 * Shows a three-tab listing of today's events, exhibitions and shop entries, downloaded off the UI
 * thread and bound to one shared ListView. Tapping a tab stores its index, restyles the tab bar
 * and starts a download, and updateTabContents uses that index to build one of three cursor
 * adapters from the result. The event_animator children are used as 0 while loading, 1 for the
 * list and 2 for an error message. Each adapter keeps its items in a map keyed by ID and gives the
 * list a cursor holding only those IDs, so binding and clicks look items up by ID. A header above
 * the list shows general opening-hours text.
 */
package com.brisalio.guggenheim;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.WhatsOnEvent;
import com.brisalio.guggenheim.db.WhatsOnExhibitions;
import com.brisalio.guggenheim.db.WhatsOnItem;
import com.brisalio.guggenheim.db.WhatsOnShop;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.FileCache;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.URLUtils;
import com.brisalio.util.UiUtil;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;

import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;

public class WhatsOnController extends ContentController {

	/**
	 * Read by updateTabContents when a download finishes, so a tab tapped while a load is running
	 * decides which list that load's result fills.
	 */
	private int selectedTab;
	private View whatsOnContainer;
	/**
	 * Kept for the controller's lifetime so updateTabContents can show or hide its opening-hours
	 * text after each load.
	 */
	private final View todayHeader;

	public WhatsOnController(final HomeActivity activity) {
		super(activity);

		whatsOnContainer = activity.getLayoutInflater().inflate(R.layout.layout_whats_on_today, null);
		ListView list = (ListView) whatsOnContainer.findViewById(R.id.event_list);
		// The header is added here, before any setAdapter call, which older Android list views
		// require.
		todayHeader = activity.getLayoutInflater().inflate(R.layout.whats_on_header, null);
		list.addHeaderView(todayHeader);

		ViewGroup tabbar = (ViewGroup) whatsOnContainer.findViewById(R.id.tab_bar);
		// Every child of the tab bar is a tab whose position is its index; setSelectedTab casts
		// each child to TextView, so the bar must hold only TextViews.
		for(int itab = 0; itab < tabbar.getChildCount(); itab++) {
			// Copied into a final local so each anonymous listener captures its own index rather
			// than the loop variable.
			final int index = itab;
			tabbar.getChildAt(itab).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					setSelectedTab(index);
					loadTabContents(false);
				}
			});
		}
		// Starts on tab 0, today's events, and loads at once from the datastore without forcing a
		// refresh.
		setSelectedTab(0);
		loadTabContents(false);
	}

	/**
	 * Each call starts a new task, so overlapping calls can both finish, and the last one to
	 * complete sets the list.
	 */
	public void loadTabContents(final boolean forceRefresh) {
		new AsyncTask<Void, Void, GuggenheimDatastore.WhatsOn>() {
			// Runs on the UI thread and shows child 0, the loading state, before the download
			// starts.
			@Override
			protected void onPreExecute() {
				((ViewAnimator)whatsOnContainer.findViewById(R.id.event_animator)).setDisplayedChild(0);
			}
			@Override
			protected GuggenheimDatastore.WhatsOn doInBackground(Void... params) {
				// Runs on a background thread; a null result reaches updateTabContents and is
				// shown as the no-connection message.
				return GuggenheimDatastore.get().downloadWhatsOn(forceRefresh);
			}
			@Override
			protected void onPostExecute(GuggenheimDatastore.WhatsOn whatsOn) {
				updateTabContents(whatsOn);
			}
		}.execute();
	}

	@Override
	public View getView() {
		return whatsOnContainer;
	}

	/**
	 * Only restyles the bar: the selected tab gets teal text in the bold font, the others black in
	 * the regular font. Callers pair it with loadTabContents to change what is listed.
	 */
	public void setSelectedTab(int index) {
		this.selectedTab = index;
		ViewGroup tabBar = (ViewGroup) getView().findViewById(R.id.tab_bar);
		for(int ichild = 0; ichild < tabBar.getChildCount(); ichild++) {
			TextView text = (TextView)tabBar.getChildAt(ichild);
			text.setTextColor(activity.getResources().getColor((ichild == selectedTab) ? R.color.teal : R.color.black));
			text.setTypeface(AssetTypeface.getTypeface(activity, ichild == selectedTab ? R.string.font_verlag_bold : R.string.font_verlag));
		}
	}
	
	@Override
	public String getAnalyticsScreenName() {
		return "EventList";
	}
	
	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		return TristanLogger.map();
	}
    
    /**
     * Items are sorted by their natural ordering and each becomes one cursor row holding only its
     * ID. CursorAdapter reports the _ID column as the row ID, so the id handed to onItemClick is
     * the item's own ID and can be looked up in itemsById.
     */
    private abstract class WhatsOnAdapter<I extends WhatsOnItem<I>> extends ResourceCursorAdapter implements AdapterView.OnItemClickListener {
		
		private final Map<Long, I> itemsById;
		
		WhatsOnAdapter(Context context, int layout, List<I> items) {
			// CursorAdapter requires a column named _id; the cursor is sized up front to the
			// number of items.
			super(context, layout, new MatrixCursor(new String[] { BaseColumns._ID }, items.size()));
			ImmutableMap.Builder<Long, I> itemsByIdBuilder = ImmutableMap.builder();
			for(I item : Ordering.natural().immutableSortedCopy(items)) {
				// ImmutableMap.Builder.build throws on duplicate keys, so two items with the same
				// ID make this constructor fail.
				itemsByIdBuilder.put(item.getID(), item);
				((MatrixCursor)getCursor()).addRow(new Object[]{item.getID()});
			}
			this.itemsById = itemsByIdBuilder.build();
		}
		
		/**
		 * Column 0 is the only column, the item ID.
		 */
		protected I get(Cursor cursor) {
			return get(cursor.getLong(0));
		}
		
		protected I get(long id) {
			// Returns null for an ID with no item.
			return itemsById.get(Long.valueOf(id));
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// An ID with no mapped item, as for a header row, is ignored.
			I item = get(id);
			if(item != null) {
				activity.goToUri(item.getOpenURI());
			}
		}
		
	}
	
    /**
     * Binds one event row: an optional thumbnail, then the title in bold and the time description
     * below it.
     */
    private class EventAdapter extends WhatsOnAdapter<WhatsOnEvent> {

		EventAdapter(Context context, List<WhatsOnEvent> events) {
			super(context, R.layout.layout_whats_on_item, events);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FileImageView thumbView = (FileImageView) view.findViewById(R.id.whats_on_thumb);
			// Rows are recycled, so the previous image is cleared and the thumbnail hidden until a
			// URL proves there is one.
			thumbView.setImageBitmap(null);
			thumbView.setVisibility(View.GONE);

			String imageURL = get(cursor).getImageURL();
			if(!Strings.isNullOrEmpty(imageURL)) {
				if(imageURL.startsWith("internal://")) {
					ImageDownloadTask.loadImage(thumbView, Datastore.get_file(imageURL.replaceFirst("internal://", "")));
				} else {
					thumbView.setFileFuture(FileCache.get(context).retrieveFile(URLUtils.create(imageURL)));
				}
				thumbView.setVisibility(View.VISIBLE);
			}
			SpannableString boldTitle = RichTextUtil.spanned(GuggenheimDatastore.html(get(cursor).getTitle()), GuggenheimDatastore.get().getFontStyler().spanBold());
			// Title and time description are joined with a newline into one text view.
			UiUtil.setText(view, R.id.whats_on_text, RichTextUtil.join(null, "\n", null, boldTitle, get(cursor).getTimeDescription()));
		}
		
	}
    
    /**
     * Like the event rows, but the thumbnail is never hidden and a chevron shows whether the
     * exhibition leads anywhere.
     */
    private class ExhibitionAdapter extends WhatsOnAdapter<WhatsOnExhibitions.ExhibitionItem> {
    	
    	ExhibitionAdapter(Context context, List<WhatsOnExhibitions.ExhibitionItem> exhibitions) {
    		super(context, R.layout.layout_whats_on_item, exhibitions);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FileImageView thumbView = (FileImageView) view.findViewById(R.id.whats_on_thumb);
			thumbView.setImageBitmap(null);
			String imageURL = get(cursor).getImageURL();
			if(!Strings.isNullOrEmpty(imageURL)) {
				if(imageURL.startsWith("internal://")) {
					ImageDownloadTask.loadImage(thumbView, Datastore.get_file(imageURL.replaceFirst("internal://", "")));
				} else {
					thumbView.setFileFuture(FileCache.get(context).retrieveFile(URLUtils.create(imageURL)));
				}
			}
			Exhibition ex = get(cursor).getExhibition();
			// The chevron starts visible; it is hidden only when the exhibition has no linked
			// content and its English entry has neither audio nor a page file.
			view.findViewById(R.id.chevron).setVisibility(View.VISIBLE);
			if(!ex.hasLinkedContent()) {
				Exhibition.ExhibitionByLanguage i18n = null;
				if(ex != null) {
					i18n = GuggenheimDatastore.byLanguage(ex.i18n, "en");
				}
				boolean hasI18nContent = false;
				if (i18n != null) {
					FileVersion fileMoreInfo = Datastore.get_file(i18n.page_id);
					// An audio_id of 0 counts as no audio; a page counts only if
					// Datastore.get_file finds it.
					hasI18nContent = i18n.audio_id != 0 || fileMoreInfo != null;
				}
				if(!hasI18nContent) {
					view.findViewById(R.id.chevron).setVisibility(View.GONE);
				}
			}

			SpannableString boldTitle = RichTextUtil.spanned(GuggenheimDatastore.html(get(cursor).getTitle()), GuggenheimDatastore.get().getFontStyler().spanBold());
			UiUtil.setText(view, R.id.whats_on_text, RichTextUtil.join(null, "\n", null, boldTitle, get(cursor).getTimeDescription()));
		}
    	
    }
    
    /**
     * Binds shop rows the same way as event rows: the thumbnail is hidden unless a URL exists.
     */
    private class ShopAdapter extends WhatsOnAdapter<WhatsOnShop> {
    	
    	ShopAdapter(Context context, List<WhatsOnShop> shops) {
    		super(context, R.layout.layout_whats_on_item, shops);
    	}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FileImageView thumbView = (FileImageView) view.findViewById(R.id.whats_on_thumb);
			thumbView.setImageBitmap(null);
			thumbView.setVisibility(View.GONE);

			String imageURL = get(cursor).getImageURL();
			if(!Strings.isNullOrEmpty(imageURL)) {
				if(imageURL.startsWith("internal://")) {
					ImageDownloadTask.loadImage(thumbView, Datastore.get_file(imageURL.replaceFirst("internal://", "")));
				} else {
					thumbView.setFileFuture(FileCache.get(context).retrieveFile(URLUtils.create(imageURL)));
				}
				thumbView.setVisibility(View.VISIBLE);
			}
			
			SpannableString boldTitle = RichTextUtil.spanned(GuggenheimDatastore.html(get(cursor).getTitle()), GuggenheimDatastore.get().getFontStyler().spanBold());
			UiUtil.setText(view, R.id.whats_on_text, RichTextUtil.join(null, "\n", null, boldTitle, get(cursor).getTimeDescription()));
		}
    	
    }

	/**
	 * Picks data for the selected tab: 0 is events filtered to today, 1 is exhibitions, 2 is
	 * shops. A null adapter, from null data, a null list or an index outside 0 to 2, shows the
	 * no-connection message; an empty one shows the no-events message with today's date. Since &&
	 * binds tighter than ||, the header text is hidden when there is no data or no general entry,
	 * or when open and not closing soon.
	 */
	private void updateTabContents(GuggenheimDatastore.WhatsOn whatsOn) {
		// Populate whichever event list is visible
		WhatsOnAdapter adapter = null;
		ViewAnimator animator = (ViewAnimator) whatsOnContainer.findViewById(R.id.event_animator);
		if (whatsOn != null) {
			if(selectedTab == 0) {
				if (whatsOn.events != null) {
					// The filter keeps only events whose isToday holds; the result is copied into
					// a list.
					adapter = new EventAdapter(activity, FluentIterable.from(whatsOn.events).filter(new Predicate<WhatsOnEvent>() {
						@Override
						public boolean apply(WhatsOnEvent event) {
							return event.isToday();
						}
					}).toList());
				}
			} else if(selectedTab == 1) {
				if (whatsOn.exhibitions != null) {
					adapter = new ExhibitionAdapter(activity, whatsOn.exhibitions.getExhibitions());
				}
			} else if(selectedTab == 2) {
				if (whatsOn.shops != null) {
					adapter = new ShopAdapter(activity, whatsOn.shops);
				}
			}
		}
		
		if (adapter == null || adapter.getCount() == 0) {
			// If there's no data or no events, show a message instead
			animator.setDisplayedChild(2);
            String text;
            if(adapter == null) {
                text = S.WHATS_ON_NO_CONNECTION();
            } else {
    			// Message saying no events are scheduled for the current date
    			text = StringUtils.strf(S.WHATS_ON_NO_EVENTS_SCHEDULED(), MessageManager.get().adminCurrentSystemTime().toString(DateTimeFormat.forPattern("MMMM d, yyyy")));
            }
			((TextView)animator.findViewById(R.id.whats_on_error_text)).setText(text);
		} else {
			ListView list = (ListView) whatsOnContainer.findViewById(R.id.event_list);
			
			// The adapter also serves as the click listener, which maps the row ID back to its
			// item.
			list.setAdapter(adapter);
			list.setOnItemClickListener(adapter);
			animator.setDisplayedChild(1);
		}
		
		
		// Populate the general open/closed messaging, if applicable
		if (whatsOn == null || whatsOn.general == null || whatsOn.general.isOpen() && !whatsOn.general.isClosingSoon())
			ViewUtils.viewop(todayHeader.findViewById(R.id.whats_on_today))
				.setVisible(false);
		else
			ViewUtils.viewop(todayHeader.findViewById(R.id.whats_on_today))
				.setText(whatsOn.general.getTimeDescription());
	}

}
