package com.brisalio.guggenheim;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.brisalio.autour.db.Artist;
import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.ArtworkView;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanScrollView;

import java.util.List;
import java.util.Map;

public class ArtworkListController extends ContentController
	implements View.OnClickListener
{
	/**
	 * An ordered list of artwork ids with a display title and the URI it was resolved from.
	 */
	static public class ArtworkList
	{
		public ArtworkList(String title, List<Long> artwork_ids, Uri uri)
		{
			this.title = title;
			this.ids = artwork_ids;
			this.uri = uri;
		}

		/**
		 * Returns null when the URI doesn't start with uri_prefix, the JSON map can't be loaded,
		 * or the id has no entry. The title defaults to the id itself unless a language entry
		 * supplies a name. A non-numeric sortorder makes parseInt throw out of this method.
		 */
		static public ArtworkList load(String json_path, String uri_prefix, Uri uri)
		{
			ArtworkList artwork_list = null;
			String id = idFromUri(uri, uri_prefix);
			if (id != null)
			{
				Map<String, GuggenheimDatastore.JSONBrowseItem> id_to_item = GuggenheimDatastore.get().loadArtworkMapFromJSON(json_path);
				if (id_to_item != null)
				{
					GuggenheimDatastore.JSONBrowseItem items = id_to_item.get(id);
					if (items != null)
					{
						String title = id;
						if (items.i18n != null)
						{
							GuggenheimDatastore.JSONBrowseItem.I18n i18n = GuggenheimDatastore.byLanguage(items.i18n, uri);
							if (i18n != null)
								title = i18n.name;
						}
						String sort_order = uri.getQueryParameter("sortorder");
						if (sort_order != null)
						{
							items.sort(Integer.parseInt(sort_order));
						}
						artwork_list = new ArtworkList(title, items.artworks, uri);
					}
				}
			}
			return artwork_list;
		}

		public String title;
		public List<Long> ids;
		public Uri uri;
	}

	private View view;
	private Uri uri;
	private ArtworkList artworkList;

	public ArtworkListController(HomeActivity activity)
	{
		super(activity);
		// The inflated root must be a TristanScrollView containing an IrregularGridView with id
		// stops_grid; the grid is registered for the scroll view's scroll events.
		view = activity.getLayoutInflater().inflate(R.layout.layout_artwork_list, null);
		((TristanScrollView)view).addOnScrollListener((IrregularGridView)view.findViewById(R.id.stops_grid));

		headerUri = null;
		uri = null;
	}

	@Override
	public View getView()
	{
		return view;
	}

	private static String idFromUri(Uri uri, String uriPrefix)
	{
		return uri.toString().startsWith(uriPrefix)
			? Uri.decode(UriUtil.stripQuery(uri).toString().substring(uriPrefix.length()))
			: null;
	}

	@Override
	public void onPrepareToShow(Uri uriIn)
	{
		uri = uriIn;

		// For the on-view list the header is shown. collectionOnly=true is added to uri, so the
		// artwork URIs built from it in onClick copy that flag.
		if (UriUtil.uriPathsEqual(uri, "collection://onview"))
		{
			((TextView)view.findViewById(R.id.list_header_title)).setText(S.BROWSE_BY_ON_VIEW().toUpperCase());
			view.findViewById(R.id.list_header).setVisibility(View.VISIBLE);
			uri = UriUtil.ensureQueryParameter(uri, "collectionOnly", "true");
		}
		else
		{
			view.findViewById(R.id.list_header).setVisibility(View.GONE);
		}

		// The lookup can read JSON assets, so it runs on a background thread; onPostExecute runs
		// back on the UI thread.
		AsyncTask<Uri, Void, ArtworkList> load_task = new AsyncTask<Uri, Void, ArtworkList>()
		{
			@Override
			protected ArtworkList doInBackground(Uri... params)
			{
				return artworkListFromUri(params[0]);
			}

			@Override
			protected void onPostExecute(ArtworkList artwork_list)
			{
				artworkList = artwork_list;

				BasicEvent event = BasicEvent.noEvent();
				// A null list leaves the grid untouched and logs no event, but the controller
				// still reports itself ready below.
				if (artworkList != null)
				{
					if (artworkList.title != null)
						headerUri = BackHeaderController.makeUri(uri, activity, R.color.browse_result_color, artworkList.title);
					IrregularGridView grid_view = (IrregularGridView)view.findViewById(R.id.stops_grid);
					grid_view.removeAllGridViews();
					ArtworkView.fillIrregularGridView(grid_view, artworkList.ids, GuggenheimDatastore.language(uri), ArtworkListController.this);
					event = BasicEvent.instant("Visit_ArtworkList", getAnalyticsScreenParameters());
				}
				TristanLogger.logEvent(event);

				// let the parent know we are ready
				activity.contentControllerReady(ArtworkListController.this);
			}
		};
		load_task.execute(uri);
	}

	@Override
	public String getAnalyticsScreenName()
	{
		return "ArtworkList";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters()
	{
		// Called only after a non-null list has loaded. It falls back to the list URI string when
		// the list has no title.
		return TristanLogger.map(
			"1.ArtworkList_Name", ObjectUtils.ifNotNullElse(artworkList.title, artworkList.uri.toString()),
			"5.OriginBeacon_Names", NearMeController.originBeaconNames()
		);
	}

	static public ArtworkList artworkListFromUri(Uri uri)
	{
		List<String> path = UriUtil.splitUriPath(uri);
		ArtworkList artwork_list = null;
		// Sources are tried in order, and each later one runs only while the list is still null.
		if (UriUtil.uriPathsEqual(uri, "collection://onview") || UriUtil.uriPathsEqual(uri, "artworklist://onview"))
		{
			// All artworks that are on view
			List<Long> artwork_ids = GuggenheimDatastore.get().getOnViewArtworkIDs();
			artwork_list = new ArtworkList(null, artwork_ids, uri);
		}
		else if (path.size() >= 2 && uri.getScheme().equals("artworklist") && path.get(0).equals("artist"))
		{
			// artworklist://artist/<artistid>: Show all artworks by a specific artist
			try
			{
				long id = Long.parseLong(path.get(1));
				Artist artist = Datastore.getArtistById(id);
				// Only the exact value "true" restricts the list to collection artworks.
				boolean collection_only = "true".equals(uri.getQueryParameter("collectionOnly"));
				artwork_list = new ArtworkList(artist.full_name.toUpperCase(), GuggenheimDatastore.get().artworkIdsFromArtistId(id, collection_only), uri);
			}
			catch (Exception e)
			{
				// A bad id or a failed artist lookup leaves the list null, so the JSON sources
				// below are tried next.
				Debug.throwIfDebug(e, "invalid url: " + uri);
			}
		}
		if (artwork_list == null)
			artwork_list = ArtworkList.load("assets/tms/json/dates.json", "artworklist://date/", uri);

		if (artwork_list == null)
			artwork_list = ArtworkList.load("assets/tms/json/types.json", "artworklist://type/", uri);

		if (artwork_list == null)
			artwork_list = ArtworkList.load("assets/tms/json/exhibitions.json", "artworklist://exhibition/", uri);

		if (artwork_list != null)
		{
			String title_param = uri.getQueryParameter("title");
			if (title_param != null)
				artwork_list.title = title_param;
		}

		return artwork_list;
	}

	static public BackHeaderController.ListHeaderInfo listInfo(Uri uri)
	{
		BackHeaderController.ListHeaderInfo result = null;
		ArtworkList artwork_list = artworkListFromUri(uri);
		if (artwork_list != null)
		{
			int index;
			try
			{
				// A missing index makes parseInt(null) throw, so listInfo returns null rather than
				// header info.
				index = Integer.parseInt(uri.getQueryParameter("index"));
			}
			catch (Exception e)
			{
				Debug.throwIfDebug(e);
				return null;
			}
			// The neighbours are null at the ends. Example: index 0 in a three-item list gives
			// prev null and next pointing at index 1.
			Uri prev_uri = uriForArtworkAtIndex(uri, artwork_list, index - 1);
			Uri next_uri = uriForArtworkAtIndex(uri, artwork_list, index + 1);

			result = new BackHeaderController.ListHeaderInfo(index, artwork_list.ids.size(), prev_uri, next_uri);
		}
		return result;
	}

	static public Uri uriForArtworkAtIndex(Uri list_uri, ArtworkList artwork_list, int index)
	{
		return
			index < 0 || index >= artwork_list.ids.size()
			? null
			: uriForArtworkAtIndex(list_uri, artwork_list.ids.get(index), index);
	}

	static public Uri uriForArtworkAtIndex(Uri list_uri, long artwork_id, int index)
	{
		// The list URI is rewritten with this index and embedded as the "list" parameter. The
		// artwork screen uses it for its header, and listInfo later reads the index back.
		Uri artwork_list_uri = UriUtil.replaceQueryParameter(list_uri, "index", "" + index).build();
		Uri uri = HomeActivity.buildFromUri(list_uri, "artwork://", artwork_id, new UriUtil.Qp("list", artwork_list_uri));
		uri = UriUtil.ensureQueryParameter(uri, "preferLongDescription", list_uri);
		uri = UriUtil.ensureQueryParameter(uri, "collectionOnly", list_uri);
		return uri;
	}

	@Override
	public void onClick(View view)
	{
		// Ids that aren't positive are ignored. The view's tag is cast to Integer and used as the
		// artwork's index in the list.
		long artwork_id = ((ArtworkView)view).getArtworkId();
		if (artwork_id > 0)
			activity.goToUri(uriForArtworkAtIndex(uri, artwork_id, (Integer)view.getTag()));
	}
}
