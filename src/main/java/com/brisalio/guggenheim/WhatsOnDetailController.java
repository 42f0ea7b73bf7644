/*
 * Shows one What's On item in a popup: title, image, details, an optional more link and, for
 * events, today's occurrences, each with an add-to-calendar button. onPrepareToShow looks the URI
 * up in the cached data first and only when that fails forces a download on a background thread,
 * with a spinner shown until the item arrives. The URI from the last show is stored for analytics.
 */
package com.brisalio.guggenheim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ViewAnimator;

import com.google.common.base.Strings;
import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.WhatsOnEvent;
import com.brisalio.guggenheim.db.WhatsOnItem;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.FileCache;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.URLUtils;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;

import java.util.Map;

import org.joda.time.DateTime;

public class WhatsOnDetailController implements IGuggScreenController, IGuggShowHideController {

	private final PopupView parent;
	private View view;
	private final HomeActivity activity;
	/**
	 * Set on each show and read by getAnalyticsScreenParameters; null before the first show.
	 */
	private Uri uri;

	public WhatsOnDetailController(PopupView parent, Uri uri) {
		this.activity = parent.getActivity();
		this.parent = parent;
		// The layout is inflated once; each show fills in the same view.
		view = ViewUtils.viewop(parent).inflate(R.layout.layout_whats_on_detail).get();
	}

	@Override
	public View getView() {
		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onPrepareToShow(final Uri uri) {
		this.uri = uri;
		GuggenheimDatastore.WhatsOn whatsOn = GuggenheimDatastore.get().getWhatsOn();
		// Cached lookup first; a hit shows the item at once with no network call.
		WhatsOnItem<?> item = whatsOn.get(uri);
		if(item != null) {
			showItem(item);
		} else {
			ViewAnimator animator = (ViewAnimator) view.findViewById(R.id.animator);
			new AsyncTask<Void, Void, WhatsOnItem<?>>() {

				@Override
				protected void onPreExecute() {
                    view.findViewById(R.id.whats_on_content).setVisibility(View.GONE);
                    view.findViewById(R.id.whats_on_spinner).setVisibility(View.VISIBLE);
				}

				@Override
				protected WhatsOnItem<?> doInBackground(Void... params) {
					// Forces a refresh, since the cached data lacked this URI.
					GuggenheimDatastore.WhatsOn whatsOn = GuggenheimDatastore.get().downloadWhatsOn(true);
					return whatsOn != null ? whatsOn.get(uri) : null;
				}

				@Override
				protected void onPostExecute(WhatsOnItem<?> item) {
					// If the item is still not found, the content stays hidden and the spinner
					// stays visible.
					if (item != null) {
                        view.findViewById(R.id.whats_on_content).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.whats_on_spinner).setVisibility(View.GONE);
						showItem(item);
					}
					
				}

			}.execute();
		}
		
		// Logged at once, before any background load ends, with the URI stored above.
		TristanLogger.logEvent(BasicEvent.instant("Visit_EventInfo", getAnalyticsScreenParameters()));
			
	}
	
	public void showItem(final WhatsOnItem<?> item) {
		if(item instanceof WhatsOnEvent) {
			WhatsOnEvent event = (WhatsOnEvent)item;
			ViewUtils.viewop(view, R.id.list_container).setVisible(true);
			ViewOperator listView = ViewUtils.viewop(view, R.id.list);
			// One row per occurrence today, each attached to the list and wired for the calendar.
			for(WhatsOnEvent.Details.Occurrence occurrence : event.getTodayOccurrences()) {
				addEventToCalendar(event, occurrence, listView.inflateAndAttach(R.layout.whats_on_detail_event));
			}
		}
		String imageURL = item.getImageURL();
		FileImageView imageView = (FileImageView)ViewUtils.viewop(view, R.id.whats_on_image).get();
		if(!Strings.isNullOrEmpty(imageURL)) {
			if(imageURL.startsWith("internal://")) {
				ImageDownloadTask.loadImage(imageView, Datastore.get_file(imageURL.replaceFirst("internal://", "")));
			} else {
				imageView.setFileFuture(FileCache.get(activity).retrieveFile(URLUtils.create(imageURL)));
			}
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}
		ViewUtils.viewop(view, R.id.whats_on_title).setText(item.getTitle());
		if(item instanceof WhatsOnEvent) {
			// Events show the current date from MessageManager as weekday, month, day and year;
			// other items hide the time line.
			ViewUtils.viewop(view, R.id.whats_on_time).setText(MessageManager.get().adminCurrentSystemTime().toString("EEEE, MMMM dd, YYYY"));
		} else {
			ViewUtils.viewop(view, R.id.whats_on_time).setVisible(false);
		}
		ViewUtils.viewop(view, R.id.whats_on_detail).setText(GuggenheimDatastore.htmlWithoutLinks(item.getDetails()));
		// The more text is replaced only when one is given; otherwise the layout's text stays.
		if(item.getMoreText() != null) {
			ViewUtils.viewop(view, R.id.whats_on_more).setText(item.getMoreText());
		}
		// The button is shown only when a more URI exists; the listener reads that URI again on
		// each click.
		ViewUtils.viewop(view, R.id.whats_on_more).setVisible(item.getMoreURI() != null).get().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.goToUri(item.getMoreURI());
			}
		});
	}

	/**
	 * Fills one occurrence row with its time and hides the calendar button until an app proves
	 * able to take the insert intent. CalendarContract first appeared in API 14, so older devices
	 * return early with the button hidden.
	 */
	private void addEventToCalendar(final WhatsOnEvent event, WhatsOnEvent.Details.Occurrence occurrence, ViewOperator eventView) {
		eventView.subview(R.id.title).setText(occurrence.getTimeDescription());
		eventView.subview(R.id.calendar_container).setVisible(false);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		final Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, "Guggenheim Museum"); //$NON-NLS-1$
		intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDetails());
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, occurrence.getTime().getMillis());
		DateTime endTime = occurrence.getEndTime();
		// With no end time the event lasts 15 minutes: 15 × 60 × 1000 = 900000 ms after the begin
		// time.
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime == null ? occurrence.getTime().getMillis() + (15 * 60 * 1000) : endTime
				.getMillis());

		// The button is shown only if some activity handles the intent, since startActivity throws
		// ActivityNotFoundException when none does.
		if(!activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			eventView
				.subview(R.id.calendar_container).setVisible(true);
	        // Tints the calendar icon drawable teal with a multiply filter.
	        eventView.get().getResources().getDrawable(R.drawable.icon_calendar_teal)
	        	.setColorFilter(eventView.get().getResources().getColor(R.color.teal), PorterDuff.Mode.MULTIPLY);
			eventView
				.subview(R.id.calendar_btn).get().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.startActivity(intent);
					}
				});
		}
	}
	
	@Override
	public void onHide() {}

	@Override
	public String getAnalyticsScreenName() {
		return "Information";
	}
	
	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		return TristanLogger.map("1.EventInfo_Name", uri);
	}
    
}
