/*
 * Builds the detail screen for one video stop from a URI whose first path segment is the stop id.
 * onLoadUri loads the stop, picks a back-header label, and returns a loader whose callbacks supply
 * text, the video focal view, an optional long description and toolbar buttons. The stop and URI
 * saved there are also read by analytics and toolbar actions. listInfo gives previous and next
 * navigation within the stop's group, and the makeUri overloads build the URIs this screen
 * accepts.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.view.View;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.StopGroup;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Sharing;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.util.List;
import java.util.Map;

public class VideoStopController extends DetailWithToolbarController
{
	/**
	 * uri, color and videoStop hold the state of the last onLoadUri and are read by the loader
	 * callbacks and by getAnalyticsScreenParameters.
	 */
	private Uri uri;
	private int color;
	private VideoStop videoStop;
	
    public VideoStopController(HomeActivity activity)
    {
    	super(activity);
    }

    /**
     * Reads a path of group id then stop id and returns the stop's position, the group size and
     * URIs to its neighbours; it returns null when the group is not in the Datastore or does not
     * contain the stop.
     */
    public static BackHeaderController.ListHeaderInfo listInfo(Uri uriList)
    {
    	List<String> args = UriUtil.splitUriPath(uriList);
    	long stopgroupId = Long.parseLong(args.get(0));
    	long videostopId = Long.parseLong(args.get(1));
    	StopGroup stopgroup = Datastore.getVersionById(stopgroupId, StopGroup.class);
    	if (stopgroup == null)
    		return null;
    	// For stops [7, 9, 12] and stop 9, index is 1, the size is 3, previous points to 7 and
    	// next to 12; at either end the missing neighbour is null.
    	int index = stopgroup.stops.indexOf(videostopId);
    	if (index < 0)
    		return null;
    	return new BackHeaderController.ListHeaderInfo(
        		index,
        		stopgroup.stops.size(),
       			index > 0 ? makeUri(uriList, stopgroupId, stopgroup.stops.get(index - 1)) : null,
        		index < stopgroup.stops.size() - 1 ? makeUri(uriList, stopgroupId, stopgroup.stops.get(index + 1)) : null);
    }
    
    @Override
    protected BaseDetailWithToolbarController.IDetailLoader onLoadUri(Uri uri)
    {
    	this.uri = uri;
    	color = activity.colorFromUri(uri, R.color.stop_color);
    	List<String> args = UriUtil.splitUriPath(uri);
    	
        // Present when the URI came from the three-argument makeUri, for example from the video
        // list.
        String stopgroupIdString = uri.getQueryParameter("group");
    	
    	long videostopId = Long.parseLong(args.get(0));

    	if (stopgroupIdString != null)
    	{
    		// The group id is passed before the stop id, the same order listInfo parses.
    		headerUri = BackHeaderController.makeUri( uri, color, HomeActivity.buildFromUri(uri, "video://", Long.parseLong(stopgroupIdString), videostopId));
    		
    	}
    	else
    	{
            // Without a group there is no list to step through, so the header shows only the
            // section label.
            headerUri = BackHeaderController.makeUri( uri, color, S.SECTION_TYPE_VIDEO());
    	}
        videoStop = Datastore.getVersionById( videostopId, VideoStop.class );
        // A stop missing from the current content gives no loader, as on the other detail screens.
        if (videoStop == null)
            return null;
        // Resolved once for the URI's language and captured by every loader callback below.
        final VideoStop.VideoStopByLanguage i18n = GuggenheimDatastore.byLanguage(videoStop.i18n, uri);

        return new BaseDetailWithToolbarController.StubDetailLoader()
        {
            @Override
            public int getColor()
            {
                return color;
            }

            @Override
            public long getID()
            {
                return videoStop.uid;
            }

            @Override
            public CharSequence getTopText()
            {
                return GuggenheimDatastore.html(i18n.title);
            }

            @Override
            public CharSequence getCaptionText()
            {
                return GuggenheimDatastore.html(i18n.description);
            }

            @Override
            public View getFocalView()
            {
                return createVideoFocalView( i18n.image_id, i18n.video_id );
            }

            @Override
            public View getExtraView()
            {
                // A null or empty long description gives no extra view.
                return i18n.long_description != null  && i18n.long_description.length() > 0 ?
                		createTextExtraView(i18n.long_description) :
                		null;
            }

            @Override
            public int getToolbarButtonCount()
            {
            	// Only the font size button when the active device has sharing disabled
            	Device dev = Datastore.get_active_device();
            	if (dev != null && !dev.enabled_sharing())
            		return 1;
            	else
            		return Toolbar.values().length;
            }

            @Override
            public CharSequence getToolbarButtonText(int index)
            {
                return Toolbar.values()[index].buttonText();
            }

            @Override
            public int getToolbarButtonResource(int index)
            {
                return Toolbar.values()[index].buttonResource();
            }

            @Override
            public void onToolbarButtonSelected(int index)
            {
                // The button index is the enum ordinal, and the language comes from the screen's
                // URI.
                Toolbar.values()[index].buttonSelected(activity, videoStop, GuggenheimDatastore.language(uri));
            }
            
            @Override
            public void onScreenLoaded()
            {
                TristanLogger.logEvent(BasicEvent.instant("Visit_Video", getAnalyticsScreenParameters()));            	
            }
            
            @Override
            public boolean hasFixedFocalHeight()
            {
            	return false;
            }
        };
    }

    @Override
    public String getAnalyticsScreenName() {
    	return "VideoStop";
    }
    
    /**
     * Uses the stop and URI saved by the last onLoadUri.
     */
    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
    	VideoStop.VideoStopByLanguage i18n = GuggenheimDatastore.byLanguage(videoStop.i18n, uri);
    	return TristanLogger.map(
    			"1.Video_Name", i18n.title,
    			"3.Video_ID", videoStop.uid,
    			"5.OriginBeacon_Names", NearMeController.originBeaconNames());
    }

    /**
     * Declaration order fixes the toolbar button order and each button's index.
     */
    enum Toolbar
    {
        FONT_SIZE
        {
            @Override
            public CharSequence buttonText()
            {
                return S.BUTTON_FONT_SIZE();
            }

            @Override
            public int buttonResource()
            {
                return R.drawable.font_size_icon;
            }

            @Override
            public void buttonSelected(HomeActivity context, VideoStop videoStop, String language)
            {
                context.toggleFontSize(null);
            }
        },
        SHARE
        {
            @Override
            public CharSequence buttonText()
            {
                return S.BUTTON_SHARE();
            }

            @Override
            public int buttonResource()
            {
                return R.drawable.share_icon;
            }

            @Override
            public void buttonSelected(HomeActivity context, VideoStop videoStop, String language)
            {
                Sharing.share(context, videoStop, language);
            }
        };

        public abstract CharSequence buttonText();
        public abstract int buttonResource();
        public abstract void buttonSelected(HomeActivity context, VideoStop videoStop, String language);
    }
    
    /**
     * Builds a video URI with the stop id and a lang query parameter and no group.
     */
    public static Uri makeUri(long videostopId, String language)
    {
    	return UriUtil.build("video://", videostopId, new UriUtil.Qp("lang", language));
    }
    
    /**
     * Lets HomeActivity encode the color and language along with the stop id.
     */
    public static Uri makeUri(long videostopId, String language, int color)
    {
    	return HomeActivity.buildUri(color, language, "video://", videostopId);
    }
    
    /**
     * Copies from an existing URI and adds the group query parameter that onLoadUri reads back.
     */
    public static Uri makeUri(Uri uri, long stopgroupId, long videostopId)
    {
    	return HomeActivity.buildFromUri(uri, "video://", videostopId, new UriUtil.Qp("group", stopgroupId));
    }

}
