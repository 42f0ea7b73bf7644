/*
 * Shows the video stops of one exhibition as a single scrolling list, grouped under their stop
 * groups. onPrepareToShow reads the exhibition id from the URI and loads the exhibition and its
 * groups on a background thread. The finished VideoAdapter is then installed on the main thread,
 * and only after that is the activity told the screen is ready. The adapter flattens the groups
 * into rows and encodes group headers as negative row ids. Tapping a stop row opens that stop's
 * detail URI.
 */
package com.brisalio.guggenheim;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.StopGroup;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoListController extends ContentController
{

	/**
	 * Created once in the constructor and reused; each onPrepareToShow replaces its adapter and
	 * click listener.
	 */
	ListView listView;
	/**
	 * uri, color and exhibitionId are set by onPrepareToShow and read later by the adapter and by
	 * getAnalyticsScreenParameters, so analytics is only valid after a prepare.
	 */
	private Uri uri;
	private int color;
	private long exhibitionId;
	
    public VideoListController(HomeActivity activity)
    {
    	super(activity);

        listView = UiUtil.createListView(activity, null, null);
    }

    @Override
    public View getView()
    {
    	return listView;
    }

	@Override
	public void onPrepareToShow(Uri uri) {
		this.uri = uri;
		// The color tints the chevron of every stop row.
		color = activity.colorFromUri(uri, R.color.stop_color);
		
    	List<String> params = UriUtil.splitUriPath(uri);
    	// The assert only runs when Java assertions are enabled; otherwise the first segment is
    	// not checked and the second is parsed as the id, where a non-numeric value makes
    	// parseLong throw.
    	assert(params.get(0).equals("exhibition"));
    	exhibitionId = Long.parseLong(params.get(1));

		// The Datastore reads and adapter construction run off the main thread; only
		// doInForeground touches the ListView.
		startTask(new BackgroundTask<Long, VideoAdapter>(activity.getHandler(), BackgroundTask.threadpool, exhibitionId) {
			@Override
			public VideoAdapter doInBackground(Long exhibitionId) {
				Exhibition exhibition = Datastore.getVersionById(exhibitionId, Exhibition.class);
				Exhibition.ExhibitionByLanguage i18n = GuggenheimDatastore.byLanguage(exhibition.i18n, uri);
		        List<StopGroup> videogroups = new ArrayList<StopGroup>(exhibition.videostop_groups.size());
		        // headerUri is assigned here, before doInForeground reports the controller ready,
		        // so the header title is in place when the screen shows.
		        headerUri = BackHeaderController.makeUri(uri, color, String.format(S.X_VIDEOS(), i18n.short_title));
                for (Long stopgroupId : exhibition.videostop_groups )
                {
                    StopGroup stopgroup = Datastore.getVersionById(stopgroupId, StopGroup.class);
                    videogroups.add(stopgroup);
                }
                return new VideoAdapter(videogroups, uri);
			}
	
			@Override
			public void doInForeground(VideoAdapter result) {
				listView.setAdapter(result);
				listView.setOnItemClickListener(result);
		        // Logged after the adapter is set and before the ready call; the parameters reload
		        // the exhibition using the exhibitionId and uri saved above.
		        TristanLogger.logEvent(BasicEvent.instant("Visit_VideoList", getAnalyticsScreenParameters()));
	            activity.contentControllerReady(VideoListController.this);
			}
		});
	}

	@Override
	public String getAnalyticsScreenName() {
		return "VideoList";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		Exhibition exhibition = Datastore.getVersionById(exhibitionId, Exhibition.class);
		Exhibition.ExhibitionByLanguage i18n = GuggenheimDatastore.byLanguage(exhibition.i18n, uri);
		return TristanLogger.map(
				"1.VideoList_ExhibitionName", i18n.title, 
				"3.VideoList_ExhibitionID", exhibitionId,
				"5.OriginBeacon_Names", NearMeController.originBeaconNames());
	}
	
    /**
     * Lays out each group as one header row followed by one row per stop, so a group with n stops
     * takes n + 1 rows. Header rows get negative ids and stop rows use the stop's own id, so the
     * id scheme relies on stop ids never being negative.
     */
    private class VideoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
    	private List<StopGroup> videogroups;
    	private Uri uri;

    	public VideoAdapter(List<StopGroup> videogroups, Uri uri)
    	{
    		this.videogroups = videogroups;
    		this.uri = uri;
    	}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		long id = getItemId(position);
    		// A recycled row may have been a header or a stop before, which is why both branches
    		// below set the visibility of every optional view and the background.
    		if (convertView == null)
                convertView = activity.getLayoutInflater().inflate( R.layout.layout_centered_list_item, null );
    		
            TextView txtTitle = (TextView)convertView.findViewById(R.id.title);

            CharSequence cstext;
            int marginBottom;

            if (isIdHeader(id))
            {
            	int listIndex = listIndexFromIdHeader(id);
            	StopGroup group = videogroups.get(listIndex);
            	StopGroup.StopGroupByLanguage i18n = GuggenheimDatastore.byLanguage(group.i18n, uri);
            	// The leading newline adds space above each group title, and the title is
            	// uppercased before HTML conversion.
            	cstext = GuggenheimDatastore.html("\n" + i18n.title.toUpperCase());
            	
            	convertView.findViewById(R.id.image_container).setVisibility(View.GONE);
            	convertView.findViewById(R.id.video_play).setVisibility(View.GONE);
            	convertView.findViewById(R.id.chevron).setVisibility(View.GONE);
            	convertView.setBackgroundColor(Color.WHITE);
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            	
            	marginBottom = 0;
            }
            else
            {
            	VideoStop v = Datastore.getVersionById(id, VideoStop.class);
            	VideoStop.VideoStopByLanguage i18n = GuggenheimDatastore.byLanguage(v.i18n, uri);
                cstext = GuggenheimDatastore.html(i18n.title);

                // Display the image.
                ImageView image = (ImageView)convertView.findViewById(R.id.image);
                // An image id of zero or less means no image; the else branch also clears the
                // bitmap so a recycled row does not keep the previous stop's picture.
                if (i18n.image_id > 0)
                {
                    convertView.findViewById(R.id.image_container).setVisibility(View.VISIBLE);
                    // Create a task to download it.
                    startTask(new ImageDownloadTask<>(image, i18n.image_id).setScale(GraphicsUtil.Scale.SCALE_256x256));
                }
                else
                {
                    // Hide the image.
                	convertView.findViewById(R.id.image_container).setVisibility(View.GONE);
                    image.setImageBitmap(null);
                }
                
            	convertView.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
            	convertView.findViewById(R.id.chevron).setVisibility(View.VISIBLE);
            	convertView.setBackgroundResource(R.drawable.selector_list_item);
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                marginBottom = Platform.pxFromDp(10, activity);
            }
            
            txtTitle.setText(cstext);
            // The bottom margin goes on the title's parent, and the cast requires that parent's
            // layout params to be margin params; headers get 0, stop rows 10 dp converted to
            // pixels.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((View)txtTitle.getParent()).getLayoutParams();
            lp.bottomMargin = marginBottom;
            
            ((ImageView)convertView.findViewById(R.id.chevron)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);

    		return convertView;
    	}
    	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Header rows ignore taps; for a stop row the id is the stop id, and the group uid
			// comes from the row's position.
			if (!isIdHeader(id))
			{
				int listIndex = this.listIndexFromPosition(position);
				activity.goToUri(VideoStopController.makeUri(uri, videogroups.get(listIndex).uid, id));
			}
		}

		@Override
		public int getCount() {
			// Each group adds one header plus its stops, e.g. groups of 2 and 1 stops give 3 + 2 =
			// 5 rows.
			int count = 0;
			for (StopGroup videogroup : videogroups)
				count += 1 + videogroup.stops.size();
			return count;
		}

		@Override
		public Object getItem(int position) {
			// The adapter works from getItemId rather than item objects, so no item is returned.
			return null;
		}

		/**
		 * Maps group index 0 to -1, 1 to -2 and so on; listIndexFromIdHeader reverses it, e.g. -2
		 * gives 1, and returns -1 for a non-header id.
		 */
		private long idHeader(int listIndex) { return -1 - listIndex;	}
		private int listIndexFromIdHeader(long id) {	return isIdHeader(id) ? (int) ( -id - 1 ) : -1; }
		private boolean isIdHeader(long id) { return id < 0; }
		/**
		 * Walks the groups, using up one header row and then the group's stops. With groups of 2
		 * and 1 stops, position 4 goes 4 to 3, passes group 0 (3 is not below 2) and becomes 1,
		 * then in group 1 goes to 0, which is below 1, so it returns 1; header position 3 also
		 * returns 1.
		 */
		public int listIndexFromPosition(int position) {
			int listIndex = 0;
			for (StopGroup videogroup : videogroups) {
				if (position-- == 0) break;
				if (position < videogroup.stops.size()) break;
				position -= videogroup.stops.size();
				listIndex++;
			}
			return listIndex;
		}
		
		/**
		 * Same walk as listIndexFromPosition but returns an id: with groups of 2 and 1 stops,
		 * position 3 becomes 2, is not below 2, drops to 0, and group 1 returns its header id -2.
		 */
		@Override
		public long getItemId(int position) {
			int listIndex = 0;
			for (StopGroup videogroup : videogroups) {
				if (position == 0) return idHeader(listIndex);
				position--;
				if (position < videogroup.stops.size()) return videogroup.stops.get(position);
				position -= videogroup.stops.size();
				listIndex++;
			}
			
			// Positions past the last row fall through to 0, which isHeader treats as a stop id.
			return 0;
		}
    	
    	
    }

}
