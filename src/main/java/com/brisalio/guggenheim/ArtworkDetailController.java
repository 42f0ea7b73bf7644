package com.brisalio.guggenheim;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.Sharing;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.TristanRelativeLayout;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ArtworkDetailController extends DetailWithToolbarController
	implements TristanRelativeLayout.IOnPostLayoutListener
{
	/**
	 * Builds the artwork URI on top of inherit through HomeActivity.buildFromUri, instead of from
	 * an explicit colour and language.
	 */
	static public Uri makeUri(long artwork_id, Uri inherit)
	{
		return HomeActivity.buildFromUri(inherit, "artwork://", artwork_id);
	}

	static public Uri makeUri(long artwork_id, String language, int color_resource)
	{
		return HomeActivity.buildUri(color_resource, language, "artwork://", artwork_id);
	}

	/**
	 * Same as the colour/language makeUri but adds showEssay=true, which onLoadUri turns into a
	 * one-time scroll to the description after layout.
	 */
	static public Uri makeEssayUri(long artwork_id, String language, int color_resource)
	{
		return HomeActivity.buildUri(color_resource, language, "artwork://", artwork_id, new UriUtil.Qp("showEssay", true));

	}

	/**
	 * Set from the showEssay parameter in onLoadUri. While true it also hides the MORE link.
	 * onPostLayout clears it after the first scroll so later layouts don't scroll again.
	 */
	private boolean scrollToEssay = false;

	public ArtworkDetailController(HomeActivity activity)
	{
		super(activity);
	}

	@Override
	protected IDetailLoader onLoadUri(final Uri uri)
	{
		final int color = activity.colorFromUri(uri, R.color.artwork_color);

		// Only the exact string "true" turns this on; a missing parameter or any other value
		// leaves it false.
		final boolean prefer_long_description = "true".equals(uri.getQueryParameter("preferLongDescription"));

		scrollToEssay = "true".equals(uri.getQueryParameter("showEssay"));

		// When the screen is opened from a list, the header is built from that list URI with its
		// title forced to ARTWORK. Otherwise a plain back header with the ARTWORK title is used.
		String list_string_uri = uri.getQueryParameter("list");
		if (list_string_uri == null)
			headerUri = BackHeaderController.makeUri(uri, color, S.ARTWORK());
		else
			headerUri = BackHeaderController.makeUri(uri, color, Uri.parse(list_string_uri)).buildUpon().appendQueryParameter("title", S.ARTWORK()).build();

		List<String> path = UriUtil.splitUriPath(uri);
		language = uri.getQueryParameter("lang");

		IDetailLoader result = null;
		// Any exception, such as an empty path or a non-numeric first segment making parseLong
		// throw, goes to Debug.throwIfDebug and leaves result null.
		try
		{
			final long id = Long.parseLong(path.get(0));
			artwork = Datastore.getArtworkById(id);
			final Artwork.ArtworkByLanguage i18n = GuggenheimDatastore.get().artworkByLanguage(artwork, language);
			// With no record for this language, the activity is finished and a stub loader is
			// returned: no text, no view and colour 0.
			if (i18n == null)
			{
				activity.finish();
				result = new BaseDetailWithToolbarController.StubDetailLoader()
				{
					@Override
					public long getID()
					{
						return artwork.uid;
					}

					@Override
					public CharSequence getTopText()
					{
						return null;
					}

					@Override
					public View getFocalView()
					{
						return null;
					}

					@Override
					public int getColor()
					{
						return 0;
					}

					@Override
					public void onScreenLoaded()
					{
					}
				};
			}
			else
			{
				result = new IDetailLoader()
				{
					// Maps a toolbar index to its button ID; -1 gives the number of buttons
					private int toolbarIdFromIndex(int i)
					{
						// Slots are assigned in a fixed order, and j counts the slots used so far.
						// Font size is always slot 0. Share comes next only when there is no
						// active device or the device allows sharing. Location follows only when
						// the artwork has a location with a map annotation. Example: sharing
						// disabled and a location present gives index 1 → ID_LOCATION (2), and
						// index -1 returns the count, 2. An index past the end returns -1, which
						// no caller's switch handles.
						int resource_id = -1;
						final int ID_FONT_SIZE = 0;
						final int ID_SHARE = 1;
						final int ID_LOCATION = 2;
						int j = 0;
						if (i == j)
							resource_id = ID_FONT_SIZE;
						else
						{
							++j;
							Device device = Datastore.get_active_device();
							if (device == null || device.enabled_sharing())
							{
								if (i == j)
									resource_id = ID_SHARE;
								++j;
							}
							if (artwork.location != null && GuggenheimDatastore.get().annotationFromLocation(artwork.location) != null)
							{
								if (i == j)
									resource_id = ID_LOCATION;
								++j;
							}
							if (i == -1)
								resource_id = j;
						}
						return resource_id;
					}

					@Override
					public Boolean isZT()
					{
						return false;
					}

					@Override
					public boolean hasFixedFocalHeight()
					{
						return true;
					}

					@Override
					public void onToolbarButtonSelected(int index)
					{
						// Positions shift when share or location is hidden, so the index is
						// converted to a fixed button ID before dispatching.
						final int id = toolbarIdFromIndex(index);
						switch (id)
						{
							case 0: // Font Size
								activity.toggleFontSize(null);
								break;

							case 1: // Share
								Sharing.share((Activity)getView().getContext(), artwork, language);
								break;

							case 2: // Location
								activity.goToUri(HomeActivity.buildUri(color, language, "map://artwork/", artwork.uid));
								break;
						}
					}

					@Override
					public void onScreenLoaded()
					{
						TristanLogger.logEvent(BasicEvent.instant("Visit_Artwork", getAnalyticsScreenParameters()));
					}

					@Override
					public int getToolbarButtonResource(int index)
					{
						final int id = toolbarIdFromIndex(index);

						int resource = 0;
						switch (id)
						{
							case 0:
								resource = R.drawable.font_size_icon;
								break;
							case 1:
								resource = R.drawable.share_icon;
								break;
							case 2:
								resource = R.drawable.location_icon;
								break;
						}
						return resource;
					}

					@Override
					public CharSequence getToolbarButtonText(int index)
					{
						final int id = toolbarIdFromIndex(index);

						String button_text = null;
						switch (id)
						{
							case 0:
								button_text = S.BUTTON_FONT_SIZE();
								break;
							case 1:
								button_text = S.BUTTON_SHARE();
								break;
							case 2:
								button_text = S.BUTTON_SHOW_ON_MAP();
								break;
						}

						return button_text;
					}

					@Override
					public int getToolbarButtonCount()
					{
						return toolbarIdFromIndex(-1);
					}

					@Override
					public long getID()
					{
						return artwork.uid;
					}

					@Override
					public CharSequence getTopText()
					{
						// Artist names go on the first line and title/year on the second; empty
						// strings become null before the join.
						CharSequence first = emptyToNull(GuggenheimDatastore.get().artistNames(artwork, true));
						CharSequence second = emptyToNull(GuggenheimDatastore.get().titleYearFromArtwork(artwork, language, true));

						return RichTextUtil.join(null, "\n", null, first, second);
					}

					private CharSequence emptyToNull(CharSequence s)
					{
						return TextUtils.isEmpty(s)? null : s;
					}

					@Override
					public CharSequence getCaptionText()
					{
						return GuggenheimDatastore.get().captionFromArtwork(artwork, language, imageIndex);
					}

					@Override
					public Uri getMoreUri()
					{
						// No MORE when scrolling to the essay or when an artwork or artist is already on the content stack.
						if (scrollToEssay || activity.isUriWithSchemeOnContentStack("artwork") || activity.isUriWithSchemeOnContentStack("artist"))
							return null;

						List<Long> stop_ids = GuggenheimDatastore.get().stopIdsFromArtworkId(id);
						if (!artwork.artists.isEmpty() || !FluentIterable.from(stop_ids).filter(
							new Predicate<Long>()
							{
								@Override
								public boolean apply(@Nullable Long stop_id)
								{
									return stop_id != null && GuggenheimDatastore.get().tourIdFromStopId(stop_id) != 0;
								}
							}
						).isEmpty())
						{
							Uri more_uri = HomeActivity.buildUri(color, language, "related://", "artwork", id, new UriUtil.Qp("nav", "slide_right"));
							// The related URI also takes its collectionOnly parameter from the URI
							// this screen was loaded with.
							more_uri = UriUtil.ensureQueryParameter(more_uri, "collectionOnly", uri);
							return more_uri;
						}
						return null;
					}

					@Override
					public View getFocalView()
					{
						return createFocalViewFromArtwork(i18n, S.ARTWORK());
					}

					@Override
					public View getExtraView()
					{
						// The long description is the default. The short one replaces it when it
						// is non-empty and either the long one is empty or preferLongDescription
						// is unset. Example: both present and flag unset → short; flag "true" →
						// long; only the long one present → long.
						String html_text = i18n.long_description;
						if (!TextUtils.isEmpty(i18n.description) && (TextUtils.isEmpty(html_text) || !prefer_long_description))
							html_text = i18n.description;

						return createTextExtraView(html_text);
					}

					@Override
					public int getColor()
					{
						return color;
					}
				};
			}
		}
		catch (Exception e)
		{
			Debug.throwIfDebug(e);
		}

		return result;
	}

	@Override
	public String getAnalyticsScreenName()
	{
		return "Artwork";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters()
	{
		// This looks up the language record again with the artwork and language fields, so it
		// relies on a successful onLoadUri.
		return TristanLogger.map(
			"1.Artwork_Name", GuggenheimDatastore.get().artworkByLanguage(artwork, language).title,
			"3.Artwork_ID", artwork.uid,
			"5.OriginBeacon_Names", NearMeController.originBeaconNames()
		);
	}

	@Override
	protected void setupLayout()
	{
		// Registers this controller so onPostLayout runs after each layout pass; the showEssay
		// scroll depends on it.
		super.setupLayout();
		((TristanRelativeLayout)view).setOnPostLayoutListener(this);
	}

	@Override
	public void onPostLayout(TristanRelativeLayout view)
	{
		if (scrollToEssay)
		{
			final ScrollView scroll_view = findScrollContainer();
			// The scroll is posted to the handler so it runs after the current layout has
			// finished.
			activity.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					scroll_view.smoothScrollTo(0, transcriptScrollPoint(scroll_view, findExtraContainer()));
				}
			});
			scrollToEssay = false;
		}
	}

	private Artwork artwork;
	private String language;
}
