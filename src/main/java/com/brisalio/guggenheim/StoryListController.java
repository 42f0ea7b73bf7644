/*
 * Shows one exhibition's list of timelines, timeline maps or stories of one type, chosen by the
 * first path segment of the URI, with the exhibition id in the second. onPrepareToShow picks the
 * id list, model class and detail URI scheme for that kind, then installs a StoryAdapter as both
 * the list adapter and the click listener. Each row loads its record by id and starts a thumbnail
 * download that is stored in the row's tag, so it can be cancelled when the row is reused.
 */
package com.brisalio.guggenheim;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.ISummary;
import com.brisalio.guggenheim.db.Story;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.guggenheim.ui.IdListAdapter;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.threading.ICancellableTask;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.util.List;
import java.util.Map;

public class StoryListController extends ContentController {
	
	ListView listView;
	/**
	 * Set in onPrepareToShow, so the analytics name and parameters depend on that call having run
	 * first.
	 */
	String analyticsPrefix;
	
	public StoryListController(HomeActivity activity) {
		super(activity);
		listView = UiUtil.createListView(activity, null, null);
	}

	@Override
	public View getView() {
		return listView;
	}

	private Uri uri;
	private Exhibition exhibition;
	
	@Override
	public void onPrepareToShow(final Uri uri) {
		this.uri = uri;
		List<String> parts = UriUtil.splitUriPath(uri);
		
		long exhibitionId = Long.parseLong(parts.get(1));
		exhibition = Datastore.getVersionById(exhibitionId, Exhibition.class);
		
		List<Long> storyIds;
		String forName;
		Class<? extends VersionedModel> modelClass;
		String linkFormat;
		// Any segment other than timeline or timelinemap must name a Story.StoryType constant, or
		// valueOf throws.
		if (parts.get(0).equals("timeline")) {
			storyIds = exhibition.timelines;
			forName = S.TIMELINES();
			modelClass = Timeline.class;
			linkFormat = "timeline://";
			analyticsPrefix = "TimelineList";
		}
		else
			if (parts.get(0).equals("timelinemap")) {
				forName = S.MAPS();
				storyIds = exhibition.timeline_maps;
				modelClass = TimelineMap.class;
				linkFormat = "timelinemap://";
				analyticsPrefix = "TimelineMapList";
		}
		else {
			Story.StoryType storyType = Story.StoryType.valueOf(parts.get(0));
			forName = storyType.getName(true);
			storyIds = exhibition.getStoryIdList(storyType);
			modelClass = Story.class;
			linkFormat = "story://" + storyType;
			analyticsPrefix = "StoryList";
		}
		
		// Forcing the top byte to 0xff makes the exhibition color fully opaque, whatever alpha it
		// was stored with.
		int color = exhibition.color | 0xff000000;
		this.headerUri = BackHeaderController.makeUri(uri, color, forName);
		
		StoryAdapter adapter = new StoryAdapter(uri, color, storyIds, linkFormat, modelClass, exhibition.uid);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(adapter);
		
		TristanLogger.logEvent(BasicEvent.instant("Visit_"+analyticsPrefix, getAnalyticsScreenParameters()));
		
		// The inherited preparation runs last, after the header URI and adapter are in place.
		super.onPrepareToShow(uri);
	}

	@Override
	public String getAnalyticsScreenName() {
		return analyticsPrefix;
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		return TristanLogger.map(
				"1."+analyticsPrefix+"_ExhibitionName", GuggenheimDatastore.byLanguage(exhibition.i18n, this.uri).title,
				"3."+analyticsPrefix+"_ExhibitionID", exhibition.uid,
				"5.OriginBeacon_Names", NearMeController.originBeaconNames()
			);
	}
	
	private class StoryAdapter extends IdListAdapter implements AdapterView.OnItemClickListener {
		
		Uri uri;
		int color;
		String scheme;
		Class<? extends VersionedModel> modelClass;
		long exhibitionId;
		
		public StoryAdapter(Uri uri, int color, List<Long> idList, String scheme, Class<? extends VersionedModel> modelClass, long exhibitionId) {
			super(idList);
			
			this.uri = uri;
			this.color = color;
			this.scheme = scheme;
			this.modelClass = modelClass;
			this.exhibitionId = exhibitionId;
		}
		
		@Override
		public View getItemView(long id, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.layout_centered_list_item, viewGroup, false);
				view.findViewById(R.id.video_play).setVisibility(View.GONE);;
			}
			else {
				if (view.getTag() != null) {
					ICancellableTask task = (ICancellableTask)view.getTag();
					task.cancel();
					view.setTag(null);
				}
			}
			// The id is looked up with the model class chosen for this list, and the result is
			// used through the ISummary interface. If no record has this id, no thumbnail, title
			// or chevron tint is set on the row.
			ISummary summarizable = (ISummary)Datastore.getVersionById(id, this.modelClass);
			
			if (summarizable != null) {
				String language = GuggenheimDatastore.language(uri);
				
				ImageView imageView = (ImageView)view.findViewById(R.id.image);
				StoryListController.this.startTask(new ImageDownloadTask(imageView, summarizable.getThumbnailId(language)).setScale(GraphicsUtil.Scale.SCALE_256x256), view);
				
				TextView title = (TextView)view.findViewById(R.id.title);
				title.setText(GuggenheimDatastore.html(summarizable.getTitle(language)));
				
				ImageView chevron = (ImageView)view.findViewById(R.id.chevron);
				chevron.setColorFilter(this.color, PorterDuff.Mode.MULTIPLY);
			}
			
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The detail URI uses this list's scheme with the clicked id and carries the
			// exhibition color and id as query parameters for the next screen.
			Uri uriDetail = HomeActivity.buildFromUri(this.uri, this.scheme, id, new UriUtil.Qp("color", color), new UriUtil.Qp("exhibition", exhibitionId));
			activity.goToUri(uriDetail);
		}
		
	}
	
	/**
	 * Keeping the task in the view's tag is what lets getItemView cancel it when the view is
	 * reused.
	 */
	private void startTask(ICancellableTask task, View view) {
		this.startTask(task);
		view.setTag(task);
	}
}
