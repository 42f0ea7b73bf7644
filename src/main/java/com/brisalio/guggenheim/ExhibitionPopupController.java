/*
 * Builds the popup for one exhibition, identified by the URI path, and handles its teardown.
 * onPrepareToShow resolves the exhibition and its localized entry, then inflates either a bare web
 * view of the more-information page or a vertical list of sections: logo, date, more-info link,
 * audio, tours, artworks, videos, stories, timelines and maps. The tour section keeps a Runnable
 * in createTourButtons that rebuilds its buttons; onPreferenceChanged reruns it so the buttons
 * follow the active language. onHide releases the language popup, the audio controller registered
 * with OmniAudio and the web view client, so it must follow each onPrepareToShow.
 */
package com.brisalio.guggenheim;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.StopGroup;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.ISummary;
import com.brisalio.guggenheim.db.Story;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.guggenheim.ui.CommonVerticalList;
import com.brisalio.guggenheim.ui.InlineAudioPlayer;
import com.brisalio.guggenheim.ui.LanguagePopup;
import com.brisalio.guggenheim.ui.PopupView;
import com.brisalio.guggenheim.ui.TourDownloadButton;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Preferences;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ExhibitionPopupController 
	implements IGuggAudioPopupController, IGuggScreenController, IGuggShowHideController, Preferences.PrefChangedListener
{

	public ExhibitionPopupController(PopupView parent, Uri uri)
	{
		this.activity = parent.getActivity();
		this.parent = parent;
	}
		
	public View getView()
	{
		return this.view;
	}
	
	public void onPrepareToShow(final Uri uri) 
	{	
	    this.uri = uri;
    	// A previous show may have left a configured language popup; it is released before a new
    	// exhibition is loaded. Clearing createTourButtons stops onPreferenceChanged from
    	// rebuilding buttons for the old exhibition.
    	if (this.popup != null) { this.popup.unconfigure(); this.popup = null; } 
    	this.createTourButtons = null;
    	
    	// The path takes one of three forms: "autour_id/<id>", "tms_id/<tms id>" (mapped to an
    	// exhibition id through the datastore), or a bare "<id>". For example, "tms_id/1234" looks
    	// up the exhibition whose TMS id is 1234.
    	List<String> params = UriUtil.splitUriPath(uri);
    	long exhibitionId;
    	if (params.get(0).equals("autour_id"))
    	{
    		exhibitionId = Long.parseLong(params.get(1));
    	}
    	else if (params.get(0).equals("tms_id"))
    	{
    		GuggenheimDatastore db = GuggenheimDatastore.get();
    		exhibitionId = db.exhibitionIdFromTmsId(Long.parseLong(params.get(1)));
    	}
    	else
    	{
    		exhibitionId = Long.parseLong(params.get(0));
    	}
	    // When no exhibition or no entry for the URI's language is found, i18n stays null and the
	    // rest of the method is skipped.
	    this.exhibition = Datastore.getVersionById(exhibitionId, Exhibition.class);
	    final Exhibition.ExhibitionByLanguage i18n;
	    
	    if(this.exhibition != null)
	    {
		    i18n = GuggenheimDatastore.byLanguage(this.exhibition.i18n, uri);
	    }
	    else
	    {
	    	i18n = null;
	    }
	    
	    if (i18n != null)
        {
		    final FileVersion fileMoreInfo = Datastore.get_file(i18n.page_id);

		    // The popup is built only if there is something to show: linked content, an audio id,
		    // or a more-information file.
		    if (this.exhibition.hasLinkedContent() || i18n.audio_id != 0 || null != fileMoreInfo)
			{
	    	    this.view = activity.getLayoutInflater().inflate(R.layout.layout_exhibition_popup, this.parent, false);
	    	    LinearLayout content = (LinearLayout) this.view.findViewById(R.id.exhibition_popup_content);
			    // Reaching this branch means fileMoreInfo is non-null, because the enclosing
			    // condition needed at least one of the three and the other two are false here.
			    if(!this.exhibition.hasLinkedContent() && i18n.audio_id == 0)
			    {
			    	// Without other content, only the more information page is shown in a webview
	    			FrameLayout popup_container = (FrameLayout) this.view.findViewById(R.id.popup_container);
	    			popup_container.removeView(content);
	    			webview = new WebView(activity.getBaseContext());
	    			
	    			webview.getSettings().setBuiltInZoomControls(false);
	    			webview.getSettings().setDatabaseEnabled(true);
	    			webview.getSettings().setDomStorageEnabled(true); 
	    			webview.getSettings().setJavaScriptEnabled(true);
	    			webview.getSettings().setLightTouchEnabled(true);
	    			webview.getSettings().setNeedInitialFocus(true);

	    			webview.requestFocus(View.FOCUS_DOWN);

	    			webview.setBackgroundColor(255);
	    			webview.setHorizontalScrollBarEnabled(true);
	    			webview.setScrollbarFadingEnabled(true); 
	    			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    			webview.setVerticalScrollBarEnabled(false);

	    			webview.setWebChromeClient(new WebChromeClient());

					// The web view is added to the container only when the file exists locally; it
					// is loaded through the local HTTP host and port.
					if (null != Datastore.getFile(fileMoreInfo.name))
					{
						String moreInfoUri = Hosts.http_local_host() + ":" + Hosts.http_local_port() + "/file/" + fileMoreInfo.name;
						webview.setBackgroundColor(Color.TRANSPARENT);
						webview.loadUrl(moreInfoUri);
						popup_container.addView(webview);
					}

			    }
			    else
			    {
		    	    // ORing in 0xFF000000 forces full opacity, so a stored 0x3366CC becomes
		    	    // 0xFF3366CC.
		    	    int color = this.exhibition.color | 0xFF000000;
		    	    UriUtil.Qp qpColor = new UriUtil.Qp("color", color);
		    	    // Boolean.valueOf returns false for a null string, so a URI without a "past"
		    	    // parameter counts as not past.
		    	    past = Boolean.valueOf(uri.getQueryParameter("past"));
		    	    UriUtil.Qp qpPast = new UriUtil.Qp("past", Boolean.toString(past));
	
				    // Populate content.
				    CommonVerticalList vert = new CommonVerticalList(activity, content);
				    vert.setButtonLayoutId(R.layout.layout_centered_item);
				    
				    // - Logo
				    ImageView logoImageView = (ImageView)content.findViewById(R.id.exhibition_popup_logo);
				    new ImageDownloadTask<ImageView>(logoImageView, this.exhibition.logo_image_id)
				    	.setScale(GraphicsUtil.Scale.SCALE_FULL)
				    	.start();
				    
				    // - Date
				    TextView dateTextView = (TextView)content.findViewById(R.id.exhibition_popup_date);
				    if (null != i18n.datetext && i18n.datetext.length() > 0)
				    {
				        dateTextView.setText(GuggenheimDatastore.html(i18n.datetext));
				    }
				    else
				    {
				        // Date is optional. If missing, make the view GONE so it will take up no space at all
				        dateTextView.setVisibility(View.GONE);
				    }
	
				    // - More information
				    View moreInformationView = content.findViewById(R.id.exhibition_more_info);
				    if (null != fileMoreInfo)
				    {
					    // The more-info link keeps the current URI's context and adds color, past
					    // and a localized title.
					    final Uri moreInfoUri = HomeActivity.buildFromUri(uri,
				   			 "internal://",
				   			 fileMoreInfo.name,
				   			 qpColor,
				   			 qpPast,
				   			 new UriUtil.Qp("title", S.MORE_INFORMATION()));
	
				    	moreInformationView.findViewById(R.id.exhibition_more_info).setOnClickListener(
				    		new View.OnClickListener()
				    		{
				    			public void onClick(View v)
				    			{
				                    TristanLogger.logEvent(BasicEvent.instant("Exhibition_MoreInfo",
				                                                              "1.Exhibition_MoreInfo_Filename", fileMoreInfo.name,
				                                                              "5.OriginBeacon_Names", NearMeController.originBeaconNames()));
				    				ExhibitionPopupController.this.activity.goToUri(moreInfoUri);
				    			}
				    		});
	
				    	((TextView) moreInformationView.findViewById(R.id.exhibition_more_info_text)).setText( GuggenheimDatastore.html (i18n.description));
				    	moreInformationView.setBackgroundColor(color);
				    }
				    else
				    {
				        // More information is optional. If missing, make the view GONE so it will take up no space at all
				    	moreInformationView.setVisibility(View.GONE);
				    }
	
				    // Side margins for the content that follows.
				    vert.setMargins(R.dimen.exhibition_popup_side_margin, R.dimen.exhibition_popup_side_margin);

				    // - Audio
				    if (i18n.audio_id > 0)
				    {
					    // The inline player shows the exhibition's audio tinted with the popup
					    // color.
					    this.player = new InlineAudioPlayer(activity);
					    this.player.load(i18n.audio_id, i18n.title, null, color);
					    this.player.setIsOmni(true);
						// The player's controller is replaced with the one OmniAudio returns on
						// registration; onHide later removes that same controller.
						this.player.setController(OmniAudio.get().addController(this.player.getController(), uri));

					    vert.addHeader(0, S.AUDIO());
					    vert.addView(this.player, R.dimen.related_button_padding, ViewGroup.LayoutParams.WRAP_CONTENT);
					    vert.addDottedLine(R.dimen.related_button_padding);
				    }

				    // - Tours
				    if (this.exhibition.tours.size() > 0)
				    {
					    // Tour ids with no matching tour in the datastore are dropped, so tours
					    // may end up shorter than exhibition.tours.
					    final List<Tour> tours = new ArrayList<Tour>(this.exhibition.tours.size());
					    for (Long tourId : this.exhibition.tours)
					    {
					    	Tour tour = Datastore.getTour(tourId);
					    	if (tour != null)
					    	{
					    		tours.add(tour);
					    	}
					    }
					    
					    if (tours.size() > 0)
					    {
						    // The dropdown offers the languages found across the resolved tours.
						    this.popup = new LanguagePopup(activity, LanguagePopup.itemLanguagesFromTours(tours));
						    popup.setTouchOutsideToDismiss(false);
		
						    vert.addHeaderWithLanguageDropdown(S.KEYPAD_SELECT_TOUR(), color, (ViewGroup)view.findViewById(R.id.popup_container), popup);
						    // The last child, just after the header added above, marks where tour
						    // buttons go, so each rebuild places them right after the header.
						    final View insertionPoint = content.getChildAt(content.getChildCount() - 1);
						    final List<View> buttons = new ArrayList<View>();
						    // Rebuilds the tour buttons for the popup's active language. The
						    // buttons list holds the buttons from the previous run so they can be
						    // removed first, which keeps repeated runs from stacking duplicates.
						    this.createTourButtons = new Runnable()
						    {
						    	public void run()
						    	{
								    for (View button : buttons)
								    {
								    	content.removeView(button);
								    }
								    buttons.clear();

								    String activeLanguage = popup.getLanguageManager().getActiveLanguage().getCode();
								    
								    vert.setInsertionPointAfter(insertionPoint);

								    for (Tour tour : tours)
								    {
								    	String tourLanguage;
								    	// Each tour uses the active language if it has an entry
								    	// for it, otherwise "en"; a tour with neither gets no
								    	// button. For example, with active "es" and a tour holding
								    	// only "en", the button shows the English tour.
								    	if (null != tour.i18n.get(activeLanguage))
								    	{
								    		tourLanguage = activeLanguage;
								    	}
								    	else
								    	{
								    		tourLanguage = "en";
								    	}
								    	if (null != tour.i18n.get(tourLanguage))
								    	{
									    	TourDownloadButton button = new TourDownloadButton(activity);
									    	button.setOnClickListener(new View.OnClickListener()
									    	{
												public void onClick(View v)
												{
													// activate may return null, in which case there is
													// no navigation; otherwise the current past flag is
													// carried into the target URI.
													Uri uri = ((TourDownloadButton)v).activate(activity);
													if (uri != null)
													{
														activity.goToUri(uri.buildUpon().appendQueryParameter("past", Boolean.toString(past)).build());
													}
												}
									    	});
									    	// The button gets the language chosen above, which may
									    	// be the "en" fallback.
									    	button.setTour(tour, tourLanguage);
									    	button.setColor(color);
	
										    vert.addView(button, R.dimen.related_button_padding, ViewGroup.LayoutParams.WRAP_CONTENT);
										    buttons.add(button);
								    	}
								    	
								    }
								    // Later sections must be appended at the end of the list, not
								    // after the tour buttons.
								    vert.resetInsertionPoint();
						    	}
						    };
						    this.createTourButtons.run();
					    }
					    
					    // This registers for preference changes whenever the exhibition lists
					    // tours, even if none of them resolved.
					    GuggenheimDatastore.get().userConfig().observe(this);
				    }
	
				    // A short title of "collection", in any case, switches the artwork link to the
				    // on-view list instead of the exhibition's own list.
				    boolean isCollection = i18n.short_title.equalsIgnoreCase("collection");
	
			    	// The button title puts the short title in upper case, for example "Picasso"
			    	// becomes "PICASSO" inside the X_ARTWORKS format.
			    	UriUtil.Qp qpTitle = new UriUtil.Qp("title", String.format(S.X_ARTWORKS(), i18n.short_title.toUpperCase()));
				    UriUtil.Qp qpShowOnView = new UriUtil.Qp("onview", "false");
			    	UriUtil.Qp qpPreferLongDescription = new UriUtil.Qp("preferLongDescription", "true");

				    UriUtil.Qp qpSortOrder = new UriUtil.Qp("sortorder", this.exhibition.sort_order);

				    final Uri uriArtwork;
				    if (!isCollection)
				    {
					    uriArtwork = HomeActivity.buildFromUri(uri,
			    			 "artworklist://exhibition/",
			    			 this.exhibition.tms_id,
			    			 qpColor,
			    			 qpPast,
			    			 qpTitle,
			    			 qpShowOnView,
			    			 qpPreferLongDescription,
			    			 qpSortOrder);
				    }
				    else
				    {
					    uriArtwork = HomeActivity.buildFromUri(uri,
			    			 "artworklist://onview",
			    			 qpColor,
			    			 qpPast,
			    			 qpTitle,
			    			 qpShowOnView,
			    			 qpPreferLongDescription,
			    			 qpSortOrder);				    
				    }
	
				    // The list is resolved here only to check it is non-empty and to take the
				    // first artwork's first image as the thumbnail; 0 means no image.
				    ArtworkListController.ArtworkList artworkList = ArtworkListController.artworkListFromUri(uriArtwork);
				    if (null != artworkList && artworkList.ids.size() > 0)
				    {
						vert.addHeader(0, S.ARTWORK());

		    			Artwork artwork = Datastore.getArtworkById(artworkList.ids.get(0)); 
					    Artwork.ArtworkByLanguage artworkI18n = GuggenheimDatastore.byLanguage(artwork.i18n, uri);

					    long image_id = 0;
			    		if(null != artworkI18n && artworkI18n.images != null && artworkI18n.images.size() > 0)
			    		{
			    			image_id = artworkI18n.images.get(0).image_id;
			    		}

			    		final CharSequence title;
				    	if (isCollection)
					    {
					    	title = S.COLLECTION_ARTWORKS_ON_VIEW();
					    }
				    	else
				    	{
					    	title = GuggenheimDatastore.html(S.VIEW_ALL_ARTWORKS_IN() + " <i>" + i18n.short_title + "</i>");
				    	}
				        vert.addButton(image_id, 
				    		   title, 
				    		   null,
				    		   uriArtwork, 
				    		   color, false);
				    }
	
				    // - All videos
				    if (null != this.exhibition.videostop_groups && this.exhibition.videostop_groups.size() > 0)
				    {
					    vert.addHeader(0, S.VIDEOS());
	
					    // The thumbnail is taken from the first video of the first group.
	   		    	   long image_id = 0;
	    			   // The thumbnail comes from the first stop of the first video group;
	    			   // image_id stays 0 when that group has no stops or no entry for the
	    			   // language.
	    			   StopGroup group = Datastore.getVersionById(this.exhibition.videostop_groups.get(0), StopGroup.class);
	    			   if (null != group.stops && group.stops.size() > 0)
	    			   {
	        			   VideoStop stop = Datastore.getVersionById(group.stops.get(0), VideoStop.class);
	        			   VideoStop.VideoStopByLanguage stopI18n = GuggenheimDatastore.byLanguage(stop.i18n, uri);
	        			   if (null != stopI18n) { image_id = stopI18n.image_id; }
				    	}
	   		    	   
				    	String title = String.format(S.X_VIDEOS(), "<i>" + i18n.title + "</i>");
				    	Uri uriVideos = HomeActivity.buildFromUri(uri,
								"videos://exhibition/",
								exhibitionId,
								qpColor,
								qpPast);
					    vert.addButton(image_id, 
								       GuggenheimDatastore.html(title), 
								       null,
								       uriVideos,
								       color,
								       true);
				    }
				    
				    // Story, series and theme sections appear in that order, each only when the
				    // exhibition has items of that type.
				    addStories(Story.StoryType.STORY, this.exhibition, vert, color, uri);
				    addStories(Story.StoryType.SERIES, this.exhibition, vert, color, uri);
				    addStories(Story.StoryType.THEME, this.exhibition, vert, color, uri);
				    
				    // - Add timelines
				    addSummarizable(Timeline.class, this.exhibition.timelines, "timeline://", S.TIMELINES(), "stories://timeline", S.VIEW_ALL_TIMELINES_IN(), this.exhibition, vert, color, uri);
				    
				    // - Add maps
				    addSummarizable(TimelineMap.class, this.exhibition.timeline_maps, "timelinemap://", S.MAPS(), "stories://timelinemap", S.VIEW_ALL_MAPS_IN(), this.exhibition, vert, color, uri);
	
				    // Add one last space at the bottom.
				    vert.addView(new View(this.activity), R.dimen.exhibition_popup_section_spacing, 0);
			    }
	
			    // The analytics event is logged for both the web view layout and the list layout.
			    TristanLogger.logEvent(BasicEvent.instant("Exhibition_Popup", this.getAnalyticsScreenParameters()));
			}
        }
    }
	
	/**
	 * Runs on any preference change; it only rebuilds tour buttons when the current exhibition
	 * produced a tour section.
	 */
	public void onPreferenceChanged(SharedPreferences p)
	{
    	if (this.createTourButtons != null)
    	{
    		this.createTourButtons.run();
    	}
	}

	/**
	 * Loads each id as modelKlass and drops ids that are null or not found. With more than three
	 * results it adds one link to the full list, using the first non-zero thumbnail; otherwise it
	 * adds one button per item. For example, five timelines produce a single "view all" button,
	 * two produce two buttons. Nothing is added when ids is null or nothing resolves.
	 */
	private <T extends VersionedModel & ISummary> void addSummarizable(Class<T> modelKlass, List<Long> ids, String scheme, String headerTitle, String listScheme, String largeListTitle, final Exhibition exhibition, CommonVerticalList vert, int color, Uri uri)
	{
		if (ids != null)
		{
			ImmutableList<T> summarizables = FluentIterable.from(ids)
			.transform(new Function<Long, T>()
			{
				@Nullable
				@Override
				public T apply(@Nullable Long id)
				{
					// A null id maps to null, which the notNull filter below then removes.
					return id == null ? null : Datastore.getVersionById(id, modelKlass);
				}
			}).filter(Predicates.<VersionedModel>notNull()).toList();
			
			if (!summarizables.isEmpty())
			{
				vert.addHeader(0, headerTitle);
				
				String language = GuggenheimDatastore.language(uri);
				
				if (summarizables.size() > 3)
				{
					long thumbnail_id = 0;
		            for (T s : summarizables)
		            {
		            	if (s != null)
		            	{
			            	// Items without a thumbnail for this language return 0 and are passed
			            	// over; if all return 0, the button has no image.
			            	long id = s.getThumbnailId(language);
			                if (0 != id)
			                {
			                	thumbnail_id = id;
			                    break;
			                }
		            	}
		            }

					// The list URI identifies the exhibition by its uid under the given list
					// scheme.
					Uri story_list_uri = HomeActivity.buildFromUri(uri,
					                                               listScheme,
					                                               exhibition.uid);
				    // The title joins the "view all" label and the exhibition's localized title in
				    // italics, separated by a space.
				    vert.addButton(thumbnail_id, 
				    		   RichTextUtil.join(null, " ", null, largeListTitle, RichTextUtil.spanned(GuggenheimDatastore.html(GuggenheimDatastore.byLanguage(exhibition.i18n, uri).title), new StyleSpan(Typeface.ITALIC))), 
				    		   null,
				    		   story_list_uri, color, false);
				}
				else
				{
					for (T summarizable : summarizables)
					{
						if (summarizable != null)
						{
							long thumbnail_id = summarizable.getThumbnailId(language);
				        	// Each item's URI carries the popup color and the exhibition uid along
				        	// with the item's own uid.
				        	Uri storyUri = HomeActivity.buildFromUri(uri,
						                                             scheme,
						                                             summarizable.uid,
					                                                 new UriUtil.Qp("color", color),
					                                                 new UriUtil.Qp("exhibition", exhibition.uid));
				            vert.addButton(thumbnail_id, 
				        		   GuggenheimDatastore.html(summarizable.getTitle(language)), 
				        		   null,
				        		   storyUri, 
				        		   color, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Selects the stories of one type and the matching "view all" label, then delegates to
	 * addSummarizable with schemes built from the type.
	 */
	private void addStories(Story.StoryType type, Exhibition exhibition, CommonVerticalList vert, int color, Uri uri)
	{
		List<Long> ids = exhibition.getStoryIdList(type);
		String title = type.getName(true);
		String largeListTitle = null;
		switch (type)
		{
		case SERIES:
			largeListTitle = S.VIEW_ALL_SERIES_IN();
			break;
		case STORY:
			largeListTitle = S.VIEW_ALL_STORIES_IN();
			break;
		case THEME:
			largeListTitle = S.VIEW_ALL_THEMES_IN();
			break;
		}
		addSummarizable(Story.class, ids, "story://" + type, title, "stories://" + type, largeListTitle, exhibition, vert, color, uri);
	}
	
	/**
	 * Undoes what onPrepareToShow set up: preference listening, the language popup, the OmniAudio
	 * controller and the web view client.
	 */
	public synchronized void onHide()
	{
		Preferences.unregister(this);
    	if (null != this.popup) 
    	{
    		this.popup.unconfigure(); 
    	}
    	if (this.player != null) 
    	{ 
    		OmniAudio.get().removeController(this.player.getController()); 
    		this.player = null;
    	}
		if (this.webview != null)
		{
			this.webview.setWebViewClient(null);
		}
	}
	

	public String getAnalyticsScreenName()
	{
		return "Exhibition";
	}
	
	public Map<String, String> getAnalyticsScreenParameters()
	{
		// Needs a loaded exhibition, so it only works after onPrepareToShow has found one; the
		// name is in the language chosen for this.uri.
		return TristanLogger.map("1.Exhibition_Name", GuggenheimDatastore.byLanguage(this.exhibition.i18n, this.uri).title, "3.Exhibition_ID", "" + this.exhibition.uid);
	}

	public Uri getAudioPopupUri()
	{
		return this.uri;
	}

	
    /////////////////////////////
	// Private
	/////////////////////////////
    
    protected InlineAudioPlayer player = null;
    protected WebView webview = null;
	protected HomeActivity activity;
    protected PopupView parent;
    protected View view;
    /**
     * The language dropdown for the tour section; null when the exhibition has no resolvable
     * tours.
     */
    private LanguagePopup popup;
    private Exhibition exhibition;
    private Uri uri;
    /**
     * Whether the popup was opened with past=true; passed on to links and tour navigation.
     */
    private boolean past;
    /**
     * Rebuilds the tour buttons; null when no tour section exists.
     */
    private Runnable createTourButtons;
}
