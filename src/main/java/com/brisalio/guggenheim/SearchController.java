/*
 * Runs the search screen: every edit or tab tap calls updateSearch, which cancels any pending
 * BackgroundQuery and starts a full-text query on each of the three result handlers. When every
 * handler has reported, each handler stores its result, the tab count bubbles are set, and only
 * the selected handler renders its views. Handlers search their full-text indexes group by group,
 * sort each list and merge the lists without duplicates. Unless the active device has the
 * "past_ex" tag, they also keep only ids tied to exhibitions active today. The controller shares
 * searchTerm, selectedResultHandler and backgroundQuery with the handlers and with
 * showSearchCategory, which picks the page the ViewAnimator shows.
 */
package com.brisalio.guggenheim;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.autour.db.Artist;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.ui.ArtworkView;
import com.brisalio.guggenheim.ui.ExpandedStopButton;
import com.brisalio.guggenheim.ui.IdListAdapter;
import com.brisalio.guggenheim.ui.ItemCard;
import com.brisalio.guggenheim.ui.UiUtil;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.threading.ThreadUtil;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.CancellableFutureTask;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;
import com.brisalio.widget.IrregularGridView;
import com.brisalio.widget.TristanEditText;
import com.brisalio.widget.TristanScrollView;
import com.brisalio.widget.TristanTextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * object for searching
 */
public class SearchController extends ContentController implements TextWatcher, IGuggStateController {
	/**
	 * Child 0 is the text page (setText reads getChildAt(0)) and child 1 is the waiting page.
	 * Handler views follow from child 2, in the same order as searchHandlers.
	 */
	private ViewAnimator searchResultContainer;
	/**
	 * Last query with accents removed; tab taps run it again against the chosen handler.
	 */
	private String searchTerm;
	/**
	 * Non-null while a round of queries is still pending; showSearchCategory then forces the
	 * WAITING page whatever the handler's own state is.
	 */
	private BackgroundQuery backgroundQuery = null;
	/**
	 * Array order fixes each handler's tab position, its count bubble and its result view index
	 * (array index plus 2).
	 */
	private ISearchResultHandler[] searchHandlers;
	private ISearchResultHandler defaultSearchHandler;
	/**
	 * Only this handler's results are rendered and shown; it is null until the constructor's first
	 * updateSearch call.
	 */
	private ISearchResultHandler selectedResultHandler;
	private View searchContainer;
	private View cancelButton;
	/**
	 * Day for which _activeExhibitionIDs was built; getActiveExhibitionIDs compares it with
	 * today's start of day.
	 */
	private DateTime activeExhibitionDate;
    private Set<Long> _activeExhibitionIDs;
	
	public SearchController(HomeActivity activity) {
		super(activity);
		// The assignment inside the initializer makes the multimedia handler, at index 1, the
		// default.
		this.searchHandlers = new ISearchResultHandler[] {
				new ArtworkResultHandler(),
				this.defaultSearchHandler = new MultimediaResultHandler(),
				new ArtistResultHandler()
			};
		
		this.searchContainer = activity.getLayoutInflater().inflate(R.layout.layout_search, null);
		
		this.searchResultContainer = (ViewAnimator)this.searchContainer.findViewById(R.id.search_result);
		
		ViewGroup tabbar = (ViewGroup)this.searchContainer.findViewById(R.id.search_tab_bar);
		
		// The tab bar's children are taken to line up one to one with searchHandlers. The listener
		// indexes the array with the tab position, and checkFinished looks up tabs by handler
		// index.
		for (int itab = 0; itab < tabbar.getChildCount(); ++itab) {
			// A final copy of the loop index lets the anonymous listener capture it.
			final int index = itab;
			View tab = tabbar.getChildAt(itab);
			tab.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.hideKeyboard();
					SearchController.this.updateSelectedSearchTabUI(index);
					// Tapping a tab starts a new round for the current term on every handler.
					// Handlers whose stored query matches resolve at once from currentQuery, so
					// only the selection and display change.
					SearchController.this.updateSearch(SearchController.this.searchTerm, SearchController.this.searchHandlers[index]);
				}
			});
		}
		
		for (ISearchResultHandler handler : this.searchHandlers) {
			// Appended after the layout's own children, so handler i ends up at child i + 2, as
			// showResultView expects.
			this.searchResultContainer.addView(handler.createInitialView());
		}
		
		final TristanEditText searchText = (TristanEditText)this.searchContainer.findViewById(R.id.search_text);
		// The controller is its own TextWatcher, so each change to the text calls onTextChanged
		// and restarts the search.
		searchText.addTextChangedListener(this);
		
		this.cancelButton = this.searchContainer.findViewById(R.id.search_cancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the field fires onTextChanged, which already starts an empty search.
				// The explicit call starts a further round with the selected handler, cancelling
				// the one just begun.
				searchText.setText("");
				updateSearch("", selectedResultHandler);
			}
		});
		
		// Starts with an empty query, which sets selectedResultHandler. Every handler resolves to
		// a null result, so the selected one ends in NO_QUERY and shows the blank text page.
		updateSearch("", this.defaultSearchHandler);
	}

	@Override
	public View getView() {
		return this.searchContainer;
	}

	@Override
	public void onPrepareToShow(Uri uri) {
		// Falls back to the current term when the URI has none; if that is also null, nothing is
		// searched or shown anew.
		String searchTerm = uri.getQueryParameter("searchTerm");
		if (searchTerm == null) {
			searchTerm = this.searchTerm;
		}
		int searchCategory;
		String category = uri.getQueryParameter("searchCategory");
		if (category != null) {
			searchCategory = Util.parseInt32(uri.getQueryParameter("searchCategory"));
		}
		else {
			searchCategory = getHandlerIndex(this.selectedResultHandler);
		}
		// Clamps the category: with three handlers, 7 becomes the default index 1 and -3 becomes
		// 0. getHandlerIndex also returns 0 for an unset selection.
		if (searchCategory >= this.searchHandlers.length) {
			searchCategory = getHandlerIndex(this.defaultSearchHandler);
		}
		if (searchCategory < 0) {
			searchCategory = 0;
		}
		if (searchTerm != null) {
			updateSelectedSearchTabUI(searchCategory);
			((TristanEditText)this.searchContainer.findViewById(R.id.search_text)).setText(searchTerm);
			// Setting the text fires onTextChanged with the previously selected handler. This call
			// runs after it, so the URI's category wins and the earlier round is cancelled.
			updateSearch(searchTerm, this.searchHandlers[searchCategory]);
		}

        TristanLogger.logEvent(BasicEvent.instant("Search", getAnalyticsScreenParameters()));
		super.onPrepareToShow(uri);
	}

    @Override
    public String getAnalyticsScreenName() {
        return "Search_Screen";
    }

    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
        return TristanLogger.map();
    }

    @Override
	public synchronized void onHide() {
		for (ISearchResultHandler handler : this.searchHandlers) {
			handler.updateQuery(null);
			handler.displayResults();
		}

		super.onHide();
	}

	@Override
	public Uri getCurrentUri(Uri uriPrev) {
		// Stores the raw field text, not the accent-stripped term, plus the selected tab index, so
		// onPrepareToShow can restore both.
		String query = ((TristanEditText)this.searchContainer.findViewById(R.id.search_text)).getText().toString();
		Uri result = UriUtil.replaceQueryParameter(uriPrev, "searchTerm", query).build();
		result = UriUtil.replaceQueryParameter(result, "searchCategory", "" + getHandlerIndex(this.selectedResultHandler)).build();
		return result;
	}

	/**
	 * The tab at index gets teal, bold text and a selected count bubble; every other tab goes
	 * black and regular. An index outside the tab range leaves no tab highlighted.
	 */
	public void updateSelectedSearchTabUI(int index) {
		ViewGroup tabBar = (ViewGroup)this.searchContainer.findViewById(R.id.search_tab_bar);
		
		for (int ichild = 0; ichild < tabBar.getChildCount(); ++ichild) {
			View child = tabBar.getChildAt(ichild);
			
			TextView text = (TextView)child.findViewById(R.id.search_label);
			text.setTextColor(this.activity.getResources().getColor(ichild == index ? R.color.teal : R.color.black));
			text.setTypeface(AssetTypeface.getTypeface(this.activity, ichild == index ? R.string.font_verlag_bold : R.string.font_verlag));
			
			child.findViewById(R.id.search_count).setSelected(ichild == index);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every keystroke restarts a full round for all handlers while keeping the selected tab.
		updateSearch(s.toString(), this.selectedResultHandler);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * Call order: runQuery on a worker gives a future, updateQuery stores its result, and
	 * displayResults renders it and updates the visible page.
	 */
	private interface ISearchResultHandler {
		View createInitialView();
		void updateQuery(QueryResult newQueryResult);
		ListenableFuture<QueryResult> runQuery(String query);
		void displayResults();
		String getResultTypeName();
		int getBackgroundColorId();
		SearchState getSearchState();
	}
	
	/**
	 * Selects the page: NO_QUERY shows the blank text page, WAITING the waiting page, NO_RESULTS a
	 * message naming the category, and FINISHED the handler's own view.
	 */
	private enum SearchState {
		NO_QUERY,
		WAITING,
		NO_RESULTS,
		FINISHED,
	}

	/**
	 * One round of queries across all handlers. Results are keyed by each handler's type name, so
	 * the names must differ or the round never counts as complete.
	 */
	private class BackgroundQuery {
		private TreeMap<String,QueryResult> results = new TreeMap<String,QueryResult>();
		private List<ListenableFuture<QueryResult>> futures = new ArrayList<ListenableFuture<QueryResult>>();
		private boolean isCancelled = false;

		public void startQuery(final ISearchResultHandler handler, final String searchTerm) {
			ListenableFuture<QueryResult> future = handler.runQuery(searchTerm);
			futures.add(future);
			
			ThreadUtil.addFutureListener(future, new ThreadUtil.IFutureListener<QueryResult>() {
				@Override
				public void onFutureComplete(QueryResult result) {
					BackgroundQuery.this.results.put(handler.getResultTypeName(), result);
					checkFinished();
				}
				@Override
				public void onFutureError(Exception e) {
					// A failed query is stored as null so the round can still finish.
					// checkFinished treats a null result as a count of 0 and as no query for that
					// handler.
					BackgroundQuery.this.results.put(handler.getResultTypeName(), null);
					checkFinished();
				}
			});
		}
		
		/**
		 * cancel the current query 
		 */
		public void cancel() {
			// Cancelling stops unfinished work and sets a flag. Any result that still arrives is
			// stored, but checkFinished then ignores the round.
			for (ListenableFuture<QueryResult> future : futures) {
				future.cancel(true);
			}
			this.isCancelled = true;
		}
		
		protected void checkFinished() {
			// The round completes only once each handler has stored an entry, success or failure.
			// The flag keeps a superseded round from overwriting the handlers.
			if (!this.isCancelled && this.results.size() == SearchController.this.searchHandlers.length) {
				// Clearing this first lets showSearchCategory use each handler's own state rather
				// than forcing WAITING.
				SearchController.this.backgroundQuery = null;
				ViewGroup tabbar = (ViewGroup)SearchController.this.searchContainer.findViewById(R.id.search_tab_bar);
				for (int ihandler = 0; ihandler < SearchController.this.searchHandlers.length; ++ihandler) {
					ISearchResultHandler handler = SearchController.this.searchHandlers[ihandler];
					QueryResult result = this.results.get(handler.getResultTypeName());
					handler.updateQuery(result);
					int count = result == null ? 0 : result.count;
					TextView countBubble = ((TextView)tabbar.getChildAt(ihandler).findViewById(R.id.search_count));
					// A count of 150 shows "99+", 42 shows "42", and 0 hides the bubble while
					// keeping its space (INVISIBLE).
					countBubble.setText(count < 100 ? count + "" : "99+");
					countBubble.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
				}

				// Only the selected handler renders. The others keep their stored result, which a
				// later tab tap reuses without searching again.
				SearchController.this.selectedResultHandler.displayResults();
			}
		}
	}
	
	/**
	 * Base handler with hooks: getFtsGroupCount and getFtses choose the indexes per group, sortIds
	 * orders hits, filterActiveIds limits them to active exhibitions, and resultCount sizes the
	 * tab bubble. onSearchBackground builds a value of type T from the id lists, and onSearchUI
	 * installs it and returns the resulting state.
	 */
	private abstract class SearchResultHandler<T> implements ISearchResultHandler {
		private SearchState state = SearchState.NO_QUERY;
		/**
		 * Result of the last completed round, or null for an empty query or a failure.
		 */
		protected QueryResult currentQuery = null;
		/**
		 * Id lists currently rendered; displayResults rebuilds views only when the stored result
		 * differs from these.
		 */
		protected List<List<Long>> visibleResults = null;
		protected BackgroundTask<List<List<Long>>, T> task = null;
		
		@Override
		public ListenableFuture<QueryResult> runQuery(String query) {
			ListenableFuture<QueryResult> result;
			// An unchanged query reuses the stored result, so tab switches and repeated text do
			// not search again.
			if (currentQuery != null && ObjectUtils.isEqual(query, currentQuery.query)) {
				result = Futures.immediateFuture(currentQuery);
			}
			else if (TextUtils.isEmpty(query)) {
				result = Futures.immediateFuture(null);
			}
			else {
				// Each group's hits drop ids already found by earlier groups, so an id appears
				// only under the first group that matched. For example, group 0 [5,9] and group 1
				// [9,12] give [[5,9],[12]].
				QueryTaskCallable callable = new QueryTaskCallable() {
					@Override
					public QueryResult call() throws Exception {
						QueryResult result = null;
						List<List<Long>> results = new ArrayList<List<Long>>(SearchResultHandler.this.getFtsGroupCount());
						for (int iFtsGroup = 0; iFtsGroup < SearchResultHandler.this.getFtsGroupCount(); ++iFtsGroup) {
							// Cancellation is checked between groups; a cancelled run yields a
							// null result.
							if (this.task.isCancelled()) {
								return result;
							}
							List<Long> nextResults;
							nextResults = sortedIdsForQuery(query, iFtsGroup, task);
							for (List<Long> previousResults : results) {
								for (Long result1 : previousResults) {
									nextResults.remove(result1);
								}
							}
							results.add(nextResults);
						}
						if (!this.task.isCancelled()) {
							// The count comes from the resultCount hooks, so it can differ from
							// the total number of ids.
							result = new QueryResult(query, results, resultCount(results));
						}
						return result;
					}
				};
				CancellableFutureTask<QueryResult> cancellableTask = new CancellableFutureTask<QueryResult>(callable);
				// The callable needs the future that wraps it to poll for cancellation. The future
				// is attached here, before execute, so call() always sees it.
				callable.task = cancellableTask;
				result = cancellableTask;
				
				ThreadUtil.threadExecutor.execute(cancellableTask);
			}
			return result;
		}
		
		@Override
		public void updateQuery(QueryResult results) {
			this.currentQuery = results;
		}
		
		@Override
		public void displayResults() {
			// A null stored query compares as a null list, which clears the view and sets
			// NO_QUERY. An equal list only refreshes the visible page.
			final List<List<Long>> results = this.currentQuery != null ? this.currentQuery.results : null;
			if (!ObjectUtils.isEqual(results, this.visibleResults)) {
				this.visibleResults = results;
				// Any render still running for older results is cancelled so it cannot overwrite
				// the new one.
				if (this.task != null) {
					this.task.cancel();
					this.task = null;
				}
				if (this.visibleResults != null) {
					if (!searchInBackground()) {
						// The synchronous path builds and installs the result on the calling
						// thread in one step.
						setState(onSearchUI(onSearchBackground(this.visibleResults)));
					}
					else {
						// doInBackground runs on the thread pool. doInForeground receives its
						// value through the activity's handler and installs it.
						this.task = new BackgroundTask<List<List<Long>>,T>(activity.getHandler(), ThreadUtil.threadpool, this.visibleResults) {
							@Override
							public T doInBackground(List<List<Long>> param) {
								return SearchResultHandler.this.onSearchBackground(param);
							}
							@Override
							public void doInForeground(T result) {
								SearchResultHandler.this.setState(SearchResultHandler.this.onSearchUI(result));
							}
						};
						// WAITING is set before the task starts so the waiting page shows until
						// doInForeground sets the final state.
						setState(SearchState.WAITING);
						this.task.start();
					}
				}
				else {
					setState(SearchState.NO_QUERY);
				}
			}
			else {
				showSearchCategory(this);
			}
		}
		
		@Override
		public int getBackgroundColorId() {
			return R.color.search_background;
		}
		
		@Override
		public synchronized SearchState getSearchState() {
			return this.state;
		}
		
		protected boolean searchInBackground() {
			return false;
		}

		/**
		 * Runs the group's indexes, giving one list for each index with hits, and sorts each list.
		 * It then merges them, keeping the first occurrence of each id, and filters to active
		 * exhibitions unless the active device is tagged "past_ex". It returns null if the task is
		 * cancelled.
		 */
		protected List<Long> sortedIdsForQuery(String query, int iFtsGroup, CancellableFutureTask<QueryResult> task) {
			List<Long> result = null;
			List<List<Long>> idsList = new ArrayList<List<Long>>(); 
			doSearch(idsList, query, getFtses(iFtsGroup));
			for (List<Long> ids : idsList) {
				if (task.isCancelled()) {
					return result;
				}
				sortIds(ids, iFtsGroup);
			}
			if (!task.isCancelled()) {
				result = filterDupIds(idsList);
				Device activeDevice = Datastore.get_active_device();
				if (activeDevice == null || !activeDevice.tags.contains("past_ex")) {
					result = filterActiveIds(result);
				}
			}
			return result;
		}
		
		/**
		 * By default the order from the datastore is kept.
		 */
		protected void sortIds(List<Long> ids, int iFtsGroup) {
		}
		
		protected List<Long> filterActiveIds(List<Long> ids) {
			return ids;
		}

		/**
		 * Defaults to one group with no indexes, which yields an empty id list.
		 */
		public int getFtsGroupCount() {
			return 1;
		}
		
		public Iterable<FullTextSearch> getFtses(int iFtsGroup) {
			return ImmutableList.of();
		}
		
		protected abstract T onSearchBackground(List<List<Long>> params);
		protected abstract SearchState onSearchUI(T results);

		/**
		 * Only the write is under the lock; the page update runs outside it.
		 */
		private void setState(SearchState state) {
			synchronized (this) {
				this.state = state;
			}
			SearchController.this.showSearchCategory(this);
		}
		
		/**
		 * Sums the per-group counts through the overridable per-group hook below.
		 */
		public int resultCount(List<List<Long>> results) {
			int result = 0;
			for (int iset = 0; iset < results.size(); ++iset) {
				result += resultCount(results.get(iset), iset);
			}
			return result;
		}
		
		public int resultCount(List<Long> results, int iset) {
			return results.size();
		}
		
		/**
		 * Used only for the search-term field of the analytics events.
		 */
		protected String getCurrentQueryString() {
			return this.currentQuery != null ? this.currentQuery.query : null;
		}
	}
	
	/**
	 * Carries the future that wraps it, so call() can poll isCancelled on its own task.
	 */
	private abstract class QueryTaskCallable implements Callable<QueryResult> {
		public CancellableFutureTask<QueryResult> task;
	}

	/**
	 * Immutable holder for one handler's round: the query it answers, one id list per group, and
	 * the bubble count.
	 */
	private static class QueryResult {
		public final String query;
		public final List<List<Long>> results;
		public final int count;

		public QueryResult(String query, List<List<Long>> results, int count) {
			this.query = query;
			this.results = results;
			this.count = count;
		}
	}
	
	/**
	 * The caller's list is cleared, then gets one list per index that has hits, using the
	 * lowercased query. Indexes without hits add nothing, so the list can be shorter than the
	 * number of indexes.
	 */
	protected static void doSearch(List<List<Long>> results, String query, Iterable<FullTextSearch> ftses) {
		results.clear();
		for (FullTextSearch fts : ftses) {
			ArrayList<Long> ids = new ArrayList<Long>();
			Datastore.getIdsByQuery(ids, query.toLowerCase(), fts, true);
			if (ids.size() > 0) {
				results.add(ids);
			}
		}
	}
	
	/**
	 * Flattens in order, keeping the first occurrence of each id; [[3,7],[7,2]] gives [3,7,2]. The
	 * TreeSet only tracks which ids have been seen.
	 */
	private List<Long> filterDupIds(List<List<Long>> results) {
		List<Long> ids = new ArrayList<Long>();
		TreeSet<Long> idsSet = new TreeSet<Long>();
		for (Iterable<Long> collection : results) {
			for (long id : collection) {
				if (idsSet.add(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}
	
	/**
	 * The old round is cancelled before it is replaced, so its late results cannot touch the
	 * handlers. The waiting page stays up until the new round's checkFinished clears
	 * backgroundQuery.
	 */
	private void updateSearch(String query, ISearchResultHandler handler) {
		this.selectedResultHandler = handler;
		this.searchTerm = Util.removeAccents(query);
		// query must not be null. The cancel button follows the raw text length, not the
		// accent-stripped term.
		this.cancelButton.setVisibility(query.length() == 0 ? View.INVISIBLE : View.VISIBLE);
		if (this.backgroundQuery != null) {
			this.backgroundQuery.cancel();
		}
		showResultView(1);
		this.backgroundQuery = new BackgroundQuery();
		
		for (int ihandler = 0; ihandler < this.searchHandlers.length; ++ihandler) {
			ISearchResultHandler currentHandler = this.searchHandlers[ihandler];
			this.backgroundQuery.startQuery(currentHandler, searchTerm);
		}
	}
	
	/**
	 * Updates are ignored for any handler but the selected one. While a round is pending, WAITING
	 * wins over the handler's own state.
	 */
	protected void showSearchCategory(ISearchResultHandler handler) {
		if (handler == this.selectedResultHandler) {
			SearchState state = this.backgroundQuery != null ? SearchState.WAITING : handler.getSearchState();
			switch (state) {
			case NO_RESULTS:
				// The "no results" message is formatted with the handler's type name using the US
				// locale.
				setText(String.format(Locale.US, S.SEARCH_SORRY_NO_RESULTS_IN(), handler.getResultTypeName()), S.SEARCH_DIFFERENT_SEARCH_OR_CATEGORY());
				break;
			case NO_QUERY:
				setText("", "");
				break;
			case WAITING:
				showResultView(1);
				break;
			case FINISHED:
				showResultView(getHandlerIndex(handler) + 2);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Compares by identity. An unknown or null handler returns 0, the same value as the first
	 * handler.
	 */
	public int getHandlerIndex(ISearchResultHandler handlerToFind) {
		int result = 0;
		for (ISearchResultHandler handler : this.searchHandlers) {
			if (handler == handlerToFind) {
				return result;
			}
			++result;
		}
		return 0;
	}
	
	/**
	 * Three groups, in order: the code index, the stop index and the multimedia index. Groups 0
	 * and 1 hold stop ids, grouped for display and counting by ExpandedStopButton.sortStopIds.
	 * Rendering runs on the thread pool.
	 */
	private class MultimediaResultHandler extends SearchResultHandler<List<View>> {
		IrregularGridView grid;
		
		@Override
		public View createInitialView() {
			TristanScrollView scroll = new TristanScrollView(SearchController.this.activity);
			this.grid = new IrregularGridView(SearchController.this.activity);
			int padding = SearchController.this.activity.getResources().getDimensionPixelOffset(R.dimen.search_result_list_padding);
			// Padding goes only on the right and bottom of the grid.
			this.grid.setPadding(0, 0, padding, padding);
			scroll.addOnScrollListener(this.grid);
			scroll.addView(this.grid);
			return scroll;
		}
		
		@Override
		public String getResultTypeName() {
			return S.SEARCH_MULTIMEDIA();
		}
		
		@Override
		protected boolean searchInBackground() {
			return true;
		}
		
		@Override
		public int getFtsGroupCount() {
			return 3;
		}
		
		@Override
		public Iterable<FullTextSearch> getFtses(int iFtsGroup) {
			ImmutableList<FullTextSearch> result;
			switch (iFtsGroup) {
			case 0: result = ImmutableList.of(GuggenheimDatastore.get().getFtsCode()); break;
			case 1: result = ImmutableList.of(GuggenheimDatastore.get().getFtsStop()); break;
			case 2: result = ImmutableList.of(GuggenheimDatastore.get().getFtsMultimedia()); break;
			default: result = ImmutableList.of();
			}
			return result;
		}
		
		@Override
		protected List<View> onSearchBackground(final List<List<Long>> params) {
			final ArrayList<View> result = new ArrayList<View>();
			for (int iset = 0; iset < params.size(); ++iset) {
				List<Long> ids = params.get(iset);
				List<? extends VersionedModel> models;
				// Results always hold one list per group, even an empty one, so iset matches the
				// group: 0 and 1 are stop groups, 2 is multimedia.
				if (iset < 2) {
					models = Lists.transform(ExpandedStopButton.sortStopIds(ids), new Function<List<Stop>, VersionedModel>() {
						@Override
						public VersionedModel apply(@Nullable List<Stop> stops) {
							// Each stop group is shown by its first stop.
							return stops.size() > 0 ? stops.get(0) : null;
						}
					});
				}
				else {
					models = Lists.transform(ids, new Function<Long, VersionedModel>() {
						@Override
						public VersionedModel apply(@Nullable Long uid) {
							return Datastore.getVersionById(uid);
						}
					});
				}
				
				for (VersionedModel model : models) {
					ItemCard card;
					if (model instanceof Stop) {
						// The flag is true only for cards from the code group.
						card = new ItemCard.StopItemCard((Stop)model, null, iset == 0);
					}
					else {
						card = ItemCard.fromModel(model, null);
					}
					View cardView = card.createCard(activity);
					// Copied to a final local so the click listener can capture it.
					final ItemCard finalCard = card;
					cardView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finalCard.showContent(activity);
						}
					});
					result.add(cardView);
				}
			}

            // Logged once per render, with the number of cards built.
            TristanLogger.logEvent(BasicEvent.instant("Search_Executed",
                    "1.Search_Terms", getCurrentQueryString(),
                    "2.Search_Results", result.size()));
			return result;
		}
		
		@Override
		protected SearchState onSearchUI(List<View> result) {
			// Replaces the grid's contents; any card at all counts as FINISHED.
			this.grid.removeAllGridViews();
			for (View view: result) {
				this.grid.addGridView(view);
			}
			return result.size() > 0 ? SearchState.FINISHED : SearchState.NO_RESULTS;
		}
		
		@Override
		protected void sortIds(List<Long> ids, int iFtsGroup) {
			
			for (Iterator<Long> iter = ids.iterator(); iter.hasNext();) {
				Long id = iter.next();
				// In the two stop groups, ids for which tourIdFromStopId returns 0 are dropped
				// before the base sort.
				if (iFtsGroup < 2 && GuggenheimDatastore.get().tourIdFromStopId(id) == 0) {
					iter.remove();
				}
			}

			super.sortIds(ids, iFtsGroup);
		}
		
		@Override
		protected List<Long> filterActiveIds(List<Long> ids) {
			List<Long> result = new ArrayList<Long>();

			for (long id : ids) {
				Long exhibitionID = GuggenheimDatastore.get().exhibitionIdFromStopId(id);
				if (exhibitionID == 0)
					exhibitionID = GuggenheimDatastore.get().exhibitionIdFromMultimediaId(id);
				
				if (exhibitionID == 0 || getActiveExhibitionIDs().contains(exhibitionID))
					result.add(id);
			}
			
			return result;
		}
		
		@Override
		public int resultCount(List<Long> ids, int iFtsGroup) {
			// stop ids are counted in groups, as they are shown
			return iFtsGroup < 2 ? ExpandedStopButton.sortStopIds(ids).size() : ids.size();
		}
	}

	/**
	 * Searches one group made of two artwork indexes, sorts each index's hits with sortArtworks
	 * and builds artwork views on the thread pool. Only artworks linked to an active exhibition
	 * survive filtering.
	 */
	private class ArtworkResultHandler extends SearchResultHandler<List<View>> {
		IrregularGridView grid;
		
		@Override
		public View createInitialView() {
			TristanScrollView scroll = new TristanScrollView(SearchController.this.activity);
			this.grid = new IrregularGridView(SearchController.this.activity);
			// The grid fills the width, wraps its height and leaves a right margin.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = SearchController.this.activity.getResources().getDimensionPixelOffset(R.dimen.search_result_list_padding);
			scroll.addView(this.grid, lp);
			scroll.addOnScrollListener(this.grid);
			return scroll;
		}
		
		@Override
		public String getResultTypeName() {
			return S.SEARCH_ARTWORKS();
		}
		
		@Override
		protected boolean searchInBackground() {
			return true;
		}
		
		@Override
		protected void sortIds(List<Long> ids, int iFtsGroup) {
			// Applied to each index's list separately before the merge, so merged order is by
			// index, then sorted within each list.
			GuggenheimDatastore.get().sortArtworks(ids, 0);
		}
		
		@Override
		protected List<Long> filterActiveIds(List<Long> ids) {
			List<Long> result = new ArrayList<Long>();
			
			for (long curArtworkID : ids) {
				boolean found;
				
				found = false;
				List<Long> artworkExhibitionIDs = GuggenheimDatastore.get().exhibitionIdsFromArtworkId(curArtworkID);
				// An artwork with no exhibition list is dropped, unlike multimedia ids with no
				// exhibition, which are kept.
				if (artworkExhibitionIDs != null) {
					for (long curExhibitionID : artworkExhibitionIDs) {
						if (getActiveExhibitionIDs().contains(curExhibitionID)) {
							found = true;
							break;
						}
					}
				}
				
				if (found)
					result.add(curArtworkID);
			}
			
			return result;
		}
		
		@Override
		public Iterable<FullTextSearch> getFtses(int iFtsGroup) {
			return ImmutableList.of(GuggenheimDatastore.get().getFtsArtwork(false), GuggenheimDatastore.get().getFtsArtwork(true));
		}
		
		
		@Override
		protected List<View> onSearchBackground(List<List<Long>> params) {
			// This handler has a single group, so only list 0 exists.
			List<Long> ids = params.get(0);
			ArrayList<View> result = new ArrayList<View>(ids.size());
			View.OnClickListener clickListener = onArtworkClickListener();
			for (long id : ids) {
				ArtworkView view = new ArtworkView(this.grid.getContext());
				view.setArtwork(id, getLanguage());
				view.setOnClickListener(clickListener);
				result.add(view);
			}

            TristanLogger.logEvent(BasicEvent.instant("Search_Executed",
                    "1.Search_Terms", getCurrentQueryString(),
                    "2.Search_Results", result.size()));
			return result;
		}
		
		@Override
		protected SearchState onSearchUI(List<View> result) {
			this.grid.removeAllGridViews();
			for (View view : result) {
				this.grid.addGridView(view);
			}
			return result.size() > 0 ? SearchState.FINISHED : SearchState.NO_RESULTS;
		}
	}
	
	/**
	 * Two groups: artist ids, then artwork ids from the unflagged artwork index. It renders
	 * synchronously, since searchInBackground keeps the base false. Artists fill a list; matching
	 * artworks go into a grid shown as the list footer.
	 */
	private class ArtistResultHandler extends SearchResultHandler<ArtistResultsController> {
		private ListView list;
		
		@Override
		public View createInitialView() {
			this.list = UiUtil.createListView(SearchController.this.activity, null, null);
			return this.list;
		}
		
		@Override
		public String getResultTypeName() {
			return S.SEARCH_ARTISTS();
		}

		@Override
		protected void sortIds(List<Long> ids, int index) {
			// Artists are ordered by sort_name. When compareNulls gives no answer, the two names
			// are compared directly.
			if (index == 0) {
				GuggenheimDatastore.get().sortIds(ids, Artist.class, new Comparator<Artist>() {
					@Override
					public int compare(Artist lhs, Artist rhs) {
						Integer result = Util.compareNulls(lhs.sort_name, rhs.sort_name);
						if (result == null) {
							result = lhs.sort_name.compareTo(rhs.sort_name);
						}
						return result;
					}
				});
			}
			else {
				GuggenheimDatastore.get().sortArtworks(ids, 0);
			}
		}
		
		@Override
		protected List<Long> filterActiveIds(List<Long> ids) {
			List<Long> result = new ArrayList<Long>();
			
			// Both groups pass through this filter. An id is kept if any artwork listed for it as
			// an artist is in an active exhibition.
			for (long curArtistID : ids) {
				boolean found;
				
				found = false;
				List<Long> artistArtworkIDs = GuggenheimDatastore.get().artworkIdsFromArtistId(curArtistID, false);
				if (artistArtworkIDs != null && artistArtworkIDs.size() > 0) {
					for (long curArtworkID : artistArtworkIDs) {
						List<Long> artworkExhibitionIDs = GuggenheimDatastore.get().exhibitionIdsFromArtworkId(curArtworkID);
						if (artworkExhibitionIDs != null) {
							for (long curExhibitionID : artworkExhibitionIDs) {
								if (getActiveExhibitionIDs().contains(curExhibitionID)) {
									found = true;
									break;
								}
							}
						}
						// Stops scanning this id's artworks once one active exhibition is found.
						if (found)
							break;
					}
				}
				else {
					// When the id lists no artworks as an artist, it is looked up as an artwork id
					// instead. This is the path by which ids from the artwork group are checked.
					List<Long> artworkExhibitionIDs = GuggenheimDatastore.get().exhibitionIdsFromArtworkId(curArtistID);
					if (artworkExhibitionIDs != null) {
						for (long curExhibitionID : artworkExhibitionIDs) {
							if (getActiveExhibitionIDs().contains(curExhibitionID)) {
								found = true;
								break;
							}
						}
					}
				}

				if (found)
					result.add(curArtistID);
			}

			return result;
		}

		@Override
		public int getFtsGroupCount() {
			return 2;
		}

		@Override
		public Iterable<FullTextSearch> getFtses(int iFtsGroup) {
			return ImmutableList.of(iFtsGroup == 0 ? GuggenheimDatastore.get().getFtsArtist() : GuggenheimDatastore.get().getFtsArtwork(false));
		}

		@Override
		protected ArtistResultsController onSearchBackground(List<List<Long>> params) {
			// List 0 holds artist ids and list 1 artwork ids; both always exist because the
			// handler has two groups.
			List<Long> ids = params.get(0);
			List<Long> artworkIds = params.get(1);
			// Built while displayResults runs, because this handler does not render in the
			// background.
			IrregularGridView gridView = new IrregularGridView(SearchController.this.activity);
			if (artworkIds.size() > 0) {
				View.OnClickListener clickListener = onArtworkClickListener();
				for (long id : artworkIds) {
					ArtworkView view = new ArtworkView(SearchController.this.activity);
					view.setArtwork(id, getLanguage());
					view.setOnClickListener(clickListener);
					gridView.addGridView(view);
				}
			}

            TristanLogger.logEvent(BasicEvent.instant("Search_Executed",
                    "1.Search_Terms", getCurrentQueryString(),
                    "2.Search_Results", ids.size() + artworkIds.size()));
			return new ArtistResultsController(ids, gridView);
		}

		@Override
		public int resultCount(List<Long> ids, int iFtsGroup) {
			// The artwork group counts 0; for example, 3 artists and 10 artworks show a bubble of
			// 3.
			return iFtsGroup == 0 ? super.resultCount(ids, iFtsGroup) : 0;
		}

		@Override
		protected SearchState onSearchUI(ArtistResultsController result) {
			// The same object serves as adapter and click listener. Whether the state is FINISHED
			// depends on the adapter's isEmpty.
			this.list.setAdapter(result);
			this.list.setOnItemClickListener(result);
			return !result.isEmpty() ? SearchState.FINISHED : SearchState.NO_RESULTS;
		}
	}
	
	/**
	 * List adapter over artist ids, with the artwork grid as its footer view.
	 */
	private class ArtistResultsController extends IdListController {
		private IrregularGridView gridView;

		public ArtistResultsController(List<Long> params, IrregularGridView gridView) {
			super(params);
			this.gridView = gridView;
		}
		
		@Override
		protected View getFooterView() {
			return this.gridView;
		}

		@Override
		public View getItemView(long id, View convertView, ViewGroup parent) {
			// A row is inflated only when none is recycled, and its chevron is tinted teal with
			// MULTIPLY.
			if (convertView == null) {
				convertView = SearchController.this.activity.getLayoutInflater().inflate(R.layout.layout_search_result_text_item, parent, false);
				((ImageView)convertView.findViewById(R.id.search_result_item_chevron)).setColorFilter(SearchController.this.activity.getResources().getColor(R.color.teal), PorterDuff.Mode.MULTIPLY);
			}
			
			Artist artist = Datastore.getArtistById(id);
			// The bio marker uses the English entry; it is shown only when that biography is
			// non-empty, and otherwise hidden while keeping its space.
			Artist.ArtistByLanguage i18n = GuggenheimDatastore.byLanguage(artist.i18n, "en"); 
			((TristanTextView)convertView.findViewById(R.id.search_result_item_title)).setText(artist.full_name);
			convertView.findViewById(R.id.search_result_item_bio).setVisibility(TextUtils.isEmpty(i18n.biography) ? View.INVISIBLE : View.VISIBLE);
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only positive ids navigate. An artist without a biography opens the artwork list
				// for that artist; one with a biography opens the artist page.
				if (id > 0) {
					String biography = GuggenheimDatastore.byLanguage(Datastore.getArtistById(id).i18n, getLanguage()).biography;
					
					Uri uri;
					if (biography == null || biography.isEmpty())
						uri = HomeActivity.buildUri(SearchController.this.activity.getResources().getColor(R.color.search_colour), getLanguage(), "artworklist://", "artist", id);
					else
						uri = HomeActivity.buildUri(SearchController.this.activity.getResources().getColor(R.color.search_colour), getLanguage(), "artist://", id);
					SearchController.this.activity.goToUri(uri);
				}
		}
	}

	/**
	 * Combines the id-list adapter with item-click handling, so one object can be passed to both
	 * setAdapter and setOnItemClickListener.
	 */
	private abstract class IdListController extends IdListAdapter implements AdapterView.OnItemClickListener {
		public IdListController(List<Long> ids) {
			super(ids);
		}
	}
	
	private void showResultView(int index) {
		this.searchResultContainer.setDisplayedChild(index);
		int backgroundId = R.color.search_background;
		// Pages 0 and 1 keep the search background. Index 3 maps to handler 1, and the subtraction
		// runs only once index >= 2 has held.
		if (index >= 2 && (index -= 2) < this.searchHandlers.length) {
			backgroundId = this.searchHandlers[index].getBackgroundColorId();
		}
		this.searchResultContainer.setBackgroundResource(backgroundId);
	}
	
	private void setText(String top, String bottom) {
		// Fills the text page at child 0, then shows it.
		View textContainer = this.searchResultContainer.getChildAt(0);
		((TristanTextView)textContainer.findViewById(R.id.search_result_text_top)).setText(top);
		((TristanTextView)textContainer.findViewById(R.id.search_result_text_bottom)).setText(bottom);
		showResultView(0);
	}
	
	/**
	 * The language is fixed to English for item views and navigation.
	 */
	private String getLanguage() {
		return "en";
	}

    @Override
    public boolean showSponsorshipBanner() {
        return true;
    }

    /**
     * One listener shared by all artwork views; the clicked view must be an ArtworkView, since its
     * artwork id builds the target URI.
     */
    protected View.OnClickListener onArtworkClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArtworkView artworkView = (ArtworkView)view;
				Uri uri = HomeActivity.buildUri(SearchController.this.activity.getResources().getColor(R.color.search_colour), getLanguage(), "artwork://", artworkView.getArtworkId());
				SearchController.this.activity.goToUri(uri);
			}
		};
	}

    protected Set<Long> getActiveExhibitionIDs() {
        // Takes the admin-controlled system time, truncated to the start of the day.
        final DateTime today = MessageManager.get().adminCurrentSystemTime().withTimeAtStartOfDay();

        // the cached set is rebuilt when the day changes
        if (_activeExhibitionIDs == null || activeExhibitionDate == null || !activeExhibitionDate.isEqual(today)){
            // Rebuilt from the exhibitions returned by getExhibitions(true), keyed by uid.
            _activeExhibitionIDs = new TreeSet<Long>();

            for (Exhibition curExhibition : GuggenheimDatastore.get().getExhibitions(true))
                _activeExhibitionIDs.add(curExhibition.uid);

            activeExhibitionDate = today;
        }

        return _activeExhibitionIDs;
    }
}
