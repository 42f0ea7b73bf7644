package com.brisalio.guggenheim;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.IdListAdapter;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.ViewUtils;

import java.util.List;
import java.util.Map;

public class TourController extends ContentController {

	private Uri uri;
	private String language;
	/**
	 * Boolean.parseBoolean yields true only for "true" (ignoring case), so a missing "past"
	 * parameter means a current tour.
	 */
	private boolean past;
	private Tour tour;
	ListView listView;
	private int color;

	public static Uri makeUri(long tour) {
		return UriUtil.build("tour://", tour);
	}

	public static Uri makeUri(long tour, String language, int color) {
		return UriUtil.build("tour://", tour, new UriUtil.Qp("lang", language), new UriUtil.Qp("color", color));
	}

	public static Uri makeUri(long tour, Uri base) {
		return HomeActivity.buildFromUri(base, "tour://", tour);
	}

	public TourController(HomeActivity activity) {
		super(activity);
		listView = UiUtil.createListView(activity, null, null);
	}

	@Override
	public View getView() {
		return listView;
	}

	@Override
	public void onPrepareToShow(Uri uri) {
		this.uri = uri;
		// Header
		color = activity.colorFromUri(uri, R.color.stop_color);
		long tourId = Long.parseLong(uri.getHost());
		tour = Datastore.getTour(tourId);
		language = GuggenheimDatastore.language(uri);
		past = Boolean.parseBoolean(uri.getQueryParameter("past"));

		Tour.TourByLanguage tour_i18n = GuggenheimDatastore.byLanguage(tour.i18n, language);

		// List
		TourAdapter adapter = new TourAdapter(GuggenheimDatastore.get().stopIdsFromTour(tour, uri), uri);
		listView.setAdapter(adapter);
		// The adapter both supplies the rows and handles their clicks.
		listView.setOnItemClickListener(adapter);

		headerUri = BackHeaderController.makeUri(uri, color,
				GuggenheimDatastore.get().titleFromTour(tour, language).toString());
		// Only current tours get the keypad, tourlist and nearme flags on the header, with nearme
		// set to the tour uid.
		if(!past) {
			headerUri = UriUtil.ensureQueryParameter(headerUri, "keypad", "true");
			headerUri = UriUtil.ensureQueryParameter(headerUri, "tourlist", "selected");
			headerUri = UriUtil.ensureQueryParameter(headerUri, "nearme", Long.toString(tour.uid));
		}

		GuggenheimDatastore.language(uri);

		TristanLogger.logEvent(BasicEvent.instant("Visit_Guide", getAnalyticsScreenParameters()));

		super.onPrepareToShow(uri);
	}

	@Override
	public String getAnalyticsScreenName() {
		return "Guide";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		Tour.TourByLanguage tour_i18n = GuggenheimDatastore.byLanguage(tour.i18n, language);
		return TristanLogger.map(
				"1.Guide_Name", tour_i18n.title,
				"3.Guide_ID", ""+tour.uid,
				"4.Guide_Language", language == null ? "en" : language,
				"5.OriginBeacon_Names", NearMeController.originBeaconNames());
	}

	public class TourAdapter extends IdListAdapter implements AdapterView.OnItemClickListener {
		private Uri uri;

		public TourAdapter(List<Long> stop_ids, Uri uri) {
			super(stop_ids);
			this.uri = uri;
		}
		
		@Override
		protected View getHeaderView() {
			View header = null;
			// Past tours get no title header; null is returned.
			if(!past) {
				header = activity.getLayoutInflater().inflate(R.layout.layout_tour_title, null);
				ViewUtils.viewop(header, R.id.title).setText(
						GuggenheimDatastore.get().titleFromTour(tour, language));
			}
			return header;
		}

		@Override
		public View getItemView(long item_id, View convertView, ViewGroup parent) {
			Stop stop = Datastore.getStopById(item_id);
			Artwork artwork = null;
			// Only a positive artwork id links the stop to an artwork; otherwise artwork stays
			// null for the lookups below.
			if(stop.getArtworkID() > 0) {
				artwork = Datastore.getArtworkById(stop.getArtworkID());
			}
			// Reuses the recycled row view when one is given.
			if(convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.layout_centered_list_item, parent, false);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
			// see if we have an image for this stop
			long image_id = GuggenheimDatastore.get().imageIdFromStop(stop, artwork, language);
			// A positive image id loads a 256x256 thumbnail; otherwise the image container is
			// hidden so the row has no blank space.
			if(image_id > 0) {
				startTask(new ImageDownloadTask<ImageView>(imageView, image_id)
						.setScale(GraphicsUtil.Scale.SCALE_256x256));
				convertView.findViewById(R.id.image_container).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.image_container).setVisibility(View.GONE);
			}

			CharSequence text = GuggenheimDatastore.get().summaryTextFromStop(stop, artwork, language);
			// Language codes starting with "zt" get a dedicated typeface on the title.
			if(language.startsWith("zt")) {
				Typeface zt = AssetTypeface.getTypeface(activity, R.string.font_zt);
				TextView tv = (TextView) convertView.findViewById(R.id.title);
				if(tv!=null) {
					tv.setTypeface(zt);
				}
			}
			((TextView) convertView.findViewById(R.id.title)).setText(text);
			convertView.findViewById(R.id.video_play).setVisibility(View.GONE);
			
			// Color the chevron
			((ImageView) convertView.findViewById(R.id.chevron)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Negative ids are ignored and do not navigate.
			if(id < 0) {
				return;
			}
			// Builds the stop detail URI from the stop id, the tour uid and this screen's URI.
			Uri newUri = StopDetailController.makeUri(id, tour.uid, uri);
			activity.goToUri(newUri);
		}
	}
}
