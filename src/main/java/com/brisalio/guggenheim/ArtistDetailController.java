package com.brisalio.guggenheim;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.autour.db.Artist;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.InfiniteSpinner;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ArtistDetailController extends ContentController
{
	private Artist artist;
	private View view;

	public ArtistDetailController(HomeActivity activity)
	{
		super(activity);

		// No header is set until onPrepareToShow builds one from the incoming URI.
		headerUri = null;

		view = activity.getLayoutInflater().inflate(R.layout.layout_artist_detail, null);
	}

	@Override
	public View getView()
	{
		return view;
	}

	@Override
	public void onPrepareToShow(Uri uri)
	{
		// R.color.artwork_color is the fallback when the URI carries no colour.
		int titleColor = activity.colorFromUri(uri, R.color.artwork_color);

		// Back button header.
		headerUri = BackHeaderController.makeUri(uri, titleColor, S.TITLE_ARTIST());

		// A first path segment that is not a number throws NumberFormatException.
		long artistId = Long.parseLong(UriUtil.splitUriPath(uri).get(0));
		// Fields of the artist are read below without a null check, so the id must resolve to a
		// stored artist.
		artist = Datastore.getArtistById(artistId);

		Artist.ArtistByLanguage artistByLanguage = GuggenheimDatastore.byLanguage(artist.i18n, uri);

		CharSequence name = RichTextUtil.spanned(artist.full_name.toUpperCase(), GuggenheimDatastore.get().getFontStyler().spanBold());
		((TextView)view.findViewById(R.id.artist_name)).setText(name);

		// Artworks for this artist.
		Uri uriArtworkList = HomeActivity.buildFromUri(uri, "artworklist://artist/", artistId);
		// Copies collectionOnly from the incoming URI so the spinner and the full list filter
		// alike. Any value other than the exact string "true" counts as false.
		uriArtworkList = UriUtil.ensureQueryParameter(uriArtworkList, "collectionOnly", uri);
		boolean collectionOnly = "true".equals(uriArtworkList.getQueryParameter("collectionOnly"));
		List<Long> artworkIds = GuggenheimDatastore.get().artworkIdsFromArtistId(artistId, collectionOnly);

		InfiniteSpinner spinner = (InfiniteSpinner)view.findViewById(R.id.artwork_spinner);

		// With no artworks the spinner is left unconfigured and its background is hidden by the
		// next line.
		if (artworkIds.size() > 0)
		{
			SpinnerDelegate delegate = new SpinnerDelegate(artworkIds, uriArtworkList);
			spinner.setConfig(delegate);
			spinner.setDelegate(delegate);
		}
		view.findViewById(R.id.artwork_spinner_background).setVisibility(artworkIds.size() > 0 ? View.VISIBLE : View.GONE);

		// see all artworks button
		if (artworkIds.size() < 6)
		{
			view.findViewById(R.id.artist_more_artwork_container).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.artist_more_artwork_container).setVisibility(View.VISIBLE);
			View moreArtworkButton = view.findViewById(R.id.artist_more_artwork_button);
			moreArtworkButton.setBackgroundColor(titleColor);
			moreArtworkButton.setOnClickListener(activity.uriClickListener(uriArtworkList));
			((TextView)view.findViewById(R.id.artist_more_artwork_text)).setTextColor(titleColor);
		}

		((TextView)view.findViewById(R.id.artist_description)).setText(GuggenheimDatastore.html(artistByLanguage.biography));

		// Logged after artist is assigned, because the event parameters read its fields.
		TristanLogger.logEvent(BasicEvent.instant("Visit_Artist", getAnalyticsScreenParameters()));

		// The superclass is called last, after headerUri and the view are filled in.
		super.onPrepareToShow(uri);
	}

	@Override
	public String getAnalyticsScreenName()
	{
		return "Artist";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters()
	{
		// The parameter keys are given in pairs with their values, and the numeric prefixes are
		// part of the logged key names.
		return TristanLogger.map(
				"1.Artist_Name", artist.full_name,
				"3.Artist_ID", artist.uid,
				"5.OriginBeacon_Names", NearMeController.originBeaconNames()
				);
	}

	public static Uri makeUri(long artistId, Uri baseUri)
	{
		Uri uri = HomeActivity.buildFromUri(baseUri, "artist://", artistId);
		uri = UriUtil.ensureQueryParameter(uri, "collectionOnly", baseUri);
		return uri;
	}

	/**
	 * One object serves as both the spinner's configuration and its delegate, and both roles read
	 * the same id list.
	 */
	private class SpinnerDelegate extends InfiniteSpinner.Config implements InfiniteSpinner.Delegate
	{
		private List<Long> artworkIds;
		private Uri uriArtworkList;

		public SpinnerDelegate(List<Long> artworkIds, Uri uriArtworkList)
		{
			this.artworkIds = artworkIds;
			this.uriArtworkList = uriArtworkList;
		}

		@Override
		public void onSpinnerItemDeselected(InfiniteSpinner spinner, int itemIndex, View view)
		{
		}

		@Override
		public void onSpinnerItemSelected(InfiniteSpinner spinner, int itemIndex, View view)
		{
		}

		@Override
		public int getSpinnerItemCount(InfiniteSpinner spinner)
		{
			// Capped at eight, so an artist with 20 artworks shows only the first eight ids.
			return Math.min(8, artworkIds.size());
		}

		@Override
		public View getSpinnerItemView(InfiniteSpinner spinner, int itemIndex)
		{
			ImageView artworkImageView = new ImageView(activity);

			int padding = Platform.pxFromDp(10.0F, activity);
			artworkImageView.setPadding(padding, 0, padding, 0);

			Artwork artwork = Datastore.getArtworkById(artworkIds.get(itemIndex));
			Artwork.ArtworkByLanguage artworkByLanguage = GuggenheimDatastore.byLanguage(artwork.i18n, uriArtworkList);

			// Stays 0 when there is no localised entry or it has no images.
			long image_id = 0;
			if (artworkByLanguage != null && artworkByLanguage.images.size() > 0)
				image_id = artworkByLanguage.images.get(0).image_id;

			File imageFile = Datastore.getFile(image_id);
			// A file already on disk is decoded now at 256x256. A file that is known but absent is
			// downloaded in the background. A null file leaves the view empty.
			if (imageFile != null && imageFile.exists())
			{
				artworkImageView.setImageBitmap(GraphicsUtil.getScaledBitmap(activity, imageFile, GraphicsUtil.Scale.SCALE_256x256));
			}
			else if (imageFile != null)
			{
				startTask(new ImageDownloadTask(artworkImageView, image_id)
				{
					@Override
					protected void onFileDownloaded(File file)
					{
						super.onFileDownloaded(file);

						// Only reload the spinner if all of the artworks fit on it without scrolling.
						if (willAllArtworksFit(spinner))
							spinner.reloadData();
					}
				}.setScale(GraphicsUtil.Scale.SCALE_256x256));
			}

			artworkImageView.setAdjustViewBounds(true);

			// on click, navigate to the appropriate full image.
			Uri uri = ArtworkListController.uriForArtworkAtIndex(uriArtworkList, artwork.uid, itemIndex);
			artworkImageView.setOnClickListener(activity.uriClickListener(uri));

			return artworkImageView;
		}

		@Override
		public boolean shouldInitiallySelectMiddleItem(InfiniteSpinner spinner)
		{
			return true;
		}

		@Override
		public boolean shouldRepeatItems(InfiniteSpinner spinner)
		{
			// Repeat items if all artworks won't fit.
			return !willAllArtworksFit(spinner);
		}

		@Override
		public boolean shouldScroll(InfiniteSpinner spinner)
		{
			// Allow the spinner to scroll if all artworks won't fit onscreen.
			return !willAllArtworksFit(spinner);
		}

		private boolean willAllArtworksFit(InfiniteSpinner spinner)
		{
			// Three matches the width cap below, since three items at most a third of the
			// spinner's width each fit side by side. With four items the spinner scrolls and
			// repeats.
			return getSpinnerItemCount(spinner) <= 3;
		}

		@Override
		public boolean shouldAllowTouchesOnAllItems(InfiniteSpinner spinner)
		{
			return true;
		}

		@Override
		public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int itemIndex, View view)
		{
			// Keep the images no wider than 1/3 of the spinner's width.
			return View.MeasureSpec.makeMeasureSpec(spinnerWidth / 3, View.MeasureSpec.AT_MOST);
		}
	}
}
