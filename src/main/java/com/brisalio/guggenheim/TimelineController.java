/*
 * Shows a timeline as two linked scrolling strips: a year strip and a strip of item cards, plus a
 * slide-out filter menu. onPrepareToShow reads the timeline id, language, color and any saved
 * itemIndex and selectedFilter from the URI. It flattens the years into the shared items and years
 * lists with rebuildItems and binds delegates that read those lists. Selecting a card moves the
 * year strip, and a year the user picks moves the card strip. Choosing a filter refills both lists
 * in place and reloads both strips, and getCurrentUri writes the position and filter back into the
 * URI.
 */
package com.brisalio.guggenheim;

import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.ui.ChapterGridItem;
import com.brisalio.guggenheim.ui.ListenableInfiniteSpinner;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.Animations;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimelineController extends ContentController implements IGuggStateController {

	/**
	 * Base delegate for the year strip. It builds a centered single-line label for each year,
	 * colors the selected label with selectedColor and turns it back to black on deselect.
	 * Subclasses supply the titles and the item count.
	 */
	public static abstract class YearSpinnerDelegate implements InfiniteSpinner.Delegate {
		protected HomeActivity activity;

		protected int selectedColor;

		public YearSpinnerDelegate(HomeActivity activity, int selectedColor) {
			this.activity = activity;
			this.selectedColor = selectedColor;
		}

		public abstract CharSequence getYearTitle(int iyear);

		@Override
		public View getSpinnerItemView(InfiniteSpinner spinner, int iyear) {
			TristanTextView view = new TristanTextView(activity);
			view.setText(GuggenheimDatastore.html(getYearTitle(iyear)));
			view.setTextColor(Color.BLACK);
			view.setTypeface(AssetTypeface.getTypeface(activity, R.string.font_verlag));
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			view.setSingleLine();
			int margin = Platform.pxFromDp(10, activity);
			view.setPadding(margin, margin, margin, margin);
			view.setGravity(Gravity.CENTER);
			return view;
		}

		@Override
		public void onSpinnerItemSelected(InfiniteSpinner spinner, int iyear, View view) {
			((TextView) view).setTextColor(selectedColor);
		}

		@Override
		public void onSpinnerItemDeselected(InfiniteSpinner spinner, int iyear, View view) {
			((TextView) view).setTextColor(Color.BLACK);
		}
	}

	public static class YearSpinnerConfig extends InfiniteSpinner.Config {

		/**
		 * A spec of 0 is MeasureSpec UNSPECIFIED with size 0, so each year label is measured at
		 * its natural width.
		 */
		@Override
		public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int iposition, View view) {
			return 0;
		}

		@Override
		public boolean shouldRepeatItems(InfiniteSpinner spinner) {
			return false;
		}
	}

	/**
	 * Drives a filter menu whose buttons are added as siblings after the header view in the
	 * header's parent. Index FILTER_ALL (-1) means no filter. FILTER_NO_CHANGE (-2) only opens or
	 * closes the menu.
	 */
	public static abstract class FilterClickListener implements OnClickListener {
		public static final int FILTER_ALL = -1;
		public static final int FILTER_NO_CHANGE = -2;

		protected View view;
		public FilterClickListener(View view) {
			this.view = view;
		}

		public abstract int getFilterCount();
		public abstract String getFilterName(int ifilter);
		public abstract int getFilterColor(int ifilter);
		public abstract String getSelectedFilter();
		public void setSelectedFilter(int ifilter) {
			updateColorsForFilterIndex(ifilter);
		}
		/**
		 * A color of 0 means the filter has no color of its own, so the footer and chevron fall
		 * back to the FILTER_ALL color.
		 */
		public void updateColorsForFilterIndex(int ifilter) {
			int color = getFilterColor(ifilter);
			if (0 == color) {
				color = getFilterColor(FILTER_ALL);
			}
			view.findViewById(R.id.footer_color).setBackgroundColor(color);
			ViewUtils.viewop(view, R.id.filter_chevron).colorImage(color);
		}

		@Override
		public void onClick(View v) {
			expandCollapseFilterList(v, FILTER_NO_CHANGE);
		}

		/**
		 * The chevron's checked state records whether the menu is open. It is flipped only at the
		 * end, so both branches read the state from before this click.
		 */
		protected void expandCollapseFilterList(final View v, int ifilterToSelect) {
			final Checkable chevron = ((Checkable) v.findViewById(R.id.filter_chevron));
			final ViewGroup parent = (ViewGroup) v.getParent();

			SlideoutLayout slider = (SlideoutLayout) view.findViewById(R.id.filter_slider);

			// The fade takes the opposite of the current open state, so it follows the state the
			// menu is moving to.
			Animations.fade(!chevron.isChecked()).start(view.findViewById(R.id.filter_selection_background));

			if (chevron.isChecked()) {
				// A filter is applied only when a real index was passed and it differs from the
				// current one, so tapping the active filter does not rebuild anything.
				if (ifilterToSelect != FILTER_NO_CHANGE) {
					String filterToSelect = getFilterName(ifilterToSelect);
					String selectedFilter = getSelectedFilter();
					if (!Objects.equal(selectedFilter, filterToSelect)) {
						setSelectedFilter(ifilterToSelect);
					}
				}

				// Animate menu retraction, and remove everything past header after slideout is complete.
				String selectedFilter = getSelectedFilter();
				ViewUtils.viewop(v, R.id.top_filter_title).setText(selectedFilter != null ? selectedFilter : S.VIEW_ALL());
				slider.triggerRetract(new Runnable() {
					@Override
					public void run() {
						// The index is never advanced. Each removal shifts the next sibling down
						// into ichild, so this clears everything after the header. Running it in
						// the retract callback keeps the buttons visible while the menu slides
						// shut.
						for (int ichild = parent.indexOfChild(v) + 1; ichild < parent.getChildCount(); ) {
							parent.removeViewAt(ichild);
						}
					}
				});
			}
			else {
				// Add a button for "all" (when a filter is selected) and for every other filter
				String selectedFilter = getSelectedFilter();
				// The "view all" button appears only while a filter is active, and the loop skips
				// the active filter. Example: filters A, B and C with B selected give the buttons
				// View all, A and C.
				if (selectedFilter != null) {
					addFilterButton(v, FILTER_ALL, S.VIEW_ALL(), 0);
				}
				for (int ifilter = 0; ifilter < getFilterCount(); ++ifilter) {
					String filter = getFilterName(ifilter);
					if (!Objects.equal(selectedFilter, filter)) {
						int filterColor = getFilterColor(ifilter);
						addFilterButton(v, ifilter, filter, filterColor);
					}
				}
				slider.triggerExpand();
			}

			chevron.setChecked(!chevron.isChecked());
		}

		/**
		 * Each button is inflated into the header's parent. Its click passes the header view v
		 * rather than the button, so the chevron lookup and child removal still start from the
		 * header.
		 */
		private void addFilterButton(final View v, final int ifilter, String filter, int filterColor) {
			ViewGroup parent = (ViewGroup) v.getParent();

			LayoutInflater layoutInflater = LayoutInflater.from(view.getContext());
			View filterButton = layoutInflater.inflate(R.layout.filter_button, parent, false);
			ViewUtils.viewop(filterButton, R.id.filter_title)
				.setText(filter)
				.colorText(filter.equals(getSelectedFilter()) ? Color.BLACK : getFilterColor(FILTER_ALL));
			// A color of 0 hides the swatch, and the "view all" button always passes 0.
			if (0 == filterColor) {
				ViewUtils.viewop(filterButton, R.id.filter_color).setVisible(false);
			}
			else {
				ViewUtils.viewop(filterButton, R.id.filter_color).get().setBackgroundColor(filterColor);
			}
			filterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View vButton) {
					expandCollapseFilterList(v, ifilter);
				}
			});
			parent.addView(filterButton);
		}
	}


	/**
	 * With no filters, the filter buttons and footer are hidden and no click handlers are
	 * attached. Otherwise, once the slider has laid out, the content view's bottom margin is set
	 * to the slider's height. Both the header button and the selection background open and close
	 * the menu. The colors start at the FILTER_ALL state.
	 */
	public static void configureFilterList(int contentViewId, final FilterClickListener listener) {
		final View view = listener.view;
		final SlideoutLayout slider = (SlideoutLayout) view.findViewById(R.id.filter_slider);

		if (0 == listener.getFilterCount()) {
			ViewUtils.viewop(view, R.id.filter_buttons).setVisible(false);
			ViewUtils.viewop(view, R.id.footer_color).setVisible(false);
		}
		else {
			final View contentView = view.findViewById(contentViewId);
			slider.queueOnLayout(new Runnable() {
				@Override
				public void run() {
					MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
					lp.bottomMargin = slider.getHeight();
					contentView.setLayoutParams(lp);
				}
			});

			// Configure filter list expand/collapse operation
			final View filterExpandButton = view.findViewById(R.id.filter_view_all);
			filterExpandButton.setOnClickListener(listener);

			// The background handler passes the header button, not itself, because
			// expandCollapseFilterList finds the chevron and the menu's parent through the view it
			// is given.
			view.findViewById(R.id.filter_selection_background).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.expandCollapseFilterList(filterExpandButton, FilterClickListener.FILTER_NO_CHANGE);
				}
			});

			// Select the default filter state.
			listener.updateColorsForFilterIndex(FilterClickListener.FILTER_ALL);
		}
	}


	/**
	 * Position of one entry in the flattened list. iyear and iitem index the unfiltered language
	 * years and are -1 for the introduction. iyearFiltered indexes the rebuilt years list shown in
	 * the year strip. firstInYear marks the first kept item of its year.
	 */
	private static class ItemLoc {
		public Timeline.Item item;
		public int iyear;
		public int iyearFiltered;
		public int iitem;
		public boolean firstInYear;
		public ItemLoc(Timeline.Item item, int iyear, int iyearFiltered, int iitem, boolean firstInYear) {
			this.item = item;
			this.iyear = iyear;
			this.iyearFiltered = iyearFiltered;
			this.iitem = iitem;
			this.firstInYear = firstInYear;
		}
		/**
		 * The link carries the unfiltered iyear and iitem, not iyearFiltered.
		 */
		public Uri toUri(Uri uriBase, long timelineId, long exhibitionId) {
			return HomeActivity.buildFromUri(uriBase, "timelineitem://", "timeline", timelineId, iyear, iitem, new UriUtil.Qp("exhibition", exhibitionId));
		}
	}

	protected View view;

	private Timeline timeline;
	private long exhibitionId;
	/**
	 * Null means no filter. It is shared by the filter listener, onPrepareToShow and
	 * getCurrentUri.
	 */
	private String selectedFilter;

	public TimelineController(final HomeActivity activity) {
		super(activity);
		view = LayoutInflater.from(activity).inflate(R.layout.layout_timeline, null);
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void onPrepareToShow(Uri uri) {
		List<String> params = UriUtil.splitUriPath(uri);
		// The first path segment is the timeline id, and parseLong throws if it is not numeric.
		long timelineId = Long.parseLong(params.get(0));
		timeline = Datastore.getVersionById(timelineId, Timeline.class);

		final Timeline.ByLanguage i18n = GuggenheimDatastore.byLanguage(timeline.i18n, uri);
		final int color = activity.colorFromUri(uri, 0);
		final String language = GuggenheimDatastore.language(uri);

		exhibitionId = Util.parseInt64(uri.getQueryParameter("exhibition"));

		final InfiniteSpinner yearSpinner = (InfiniteSpinner)view.findViewById(R.id.year_spinner);
		final InfiniteSpinner contentSpinner = (InfiniteSpinner)view.findViewById(R.id.content_spinner);

		headerUri = BackHeaderController.makeUri(uri, color, i18n.title);

		// Both lists are created once and captured by every delegate below. rebuildItems clears
		// and refills them in place, so the delegates always read the current contents. Assigning
		// new lists here would leave the delegates reading the old ones.
		final List<ItemLoc> items = new ArrayList<ItemLoc>();
		final List<Timeline.Year> years = new ArrayList<Timeline.Year>(i18n.years.size());

		selectedFilter = uri.getQueryParameter("selectedFilter");
		rebuildItems(timeline, language, items, years, selectedFilter, 0);

		ViewUtils.viewop(view, R.id.top_filter_title).setText(selectedFilter == null ? S.VIEW_ALL() : selectedFilter);

		configureFilterList(R.id.content_spinner, new FilterClickListener(view) {
			@Override
			public String getSelectedFilter() {
				return selectedFilter;
			}
			@Override
			public void setSelectedFilter(int ifilterToSelect) {
				super.setSelectedFilter(ifilterToSelect);
				selectedFilter = getFilterName(ifilterToSelect);
				int indexFirst = rebuildItems(timeline, language, items, years, selectedFilter, contentSpinner.getSelectedIndex());
				contentSpinner.reloadData();
				yearSpinner.reloadData();
				if (indexFirst >= 0) {
					contentSpinner.selectIndex(indexFirst);
				}
			}
			@Override
			public int getFilterCount() {
				return timeline.filters.size();
			}
			@Override
			public String getFilterName(int ifilter) {
				// Negative indices map to null, which rebuildItems treats as no filter.
				return ifilter < 0 ? null : timeline.filters.get(ifilter);
			}
			@Override
			public int getFilterColor(int ifilter) {
				// Only FILTER_ALL gets the timeline color. Real filters return 0, so the footer
				// falls back to the timeline color and filter buttons show no swatch.
				return ifilter < 0 ? color : 0;
			}
		});

		InfiniteSpinner.Delegate yearDelegate = new YearSpinnerDelegate(activity, color) {
			@Override
			public CharSequence getYearTitle(int iyear) {
				return GuggenheimDatastore.html(years.get(iyear).title);
			}
			@Override
			public int getSpinnerItemCount(InfiniteSpinner spinner) {
				return years.size();
			}
			@Override
			public void onSpinnerItemSelected(InfiniteSpinner spinner, int iyear, View view) {
				super.onSpinnerItemSelected(spinner, iyear, view);
				ListenableInfiniteSpinner listenableSpinner = (ListenableInfiniteSpinner) spinner;
				// Only move the content list for selections made by the user
				if (!listenableSpinner.selectedByUser()) {
					return;
				}
				// The loop finds the first card whose filtered year matches the tapped year.
				// Posting to the handler runs the card-strip jump later, outside this selection
				// callback.
				for (int iitem = 0; iitem < items.size(); ++iitem) {
					if (items.get(iitem).iyearFiltered == iyear) {
						final int selectedItemIndex = iitem;
						activity.getHandler().post(new Runnable() {
							@Override
							public void run() {
								contentSpinner.selectIndex(selectedItemIndex);
							}
						});
						break;
					}
				}
			}
		};

		InfiniteSpinner.Delegate contentDelegate = new InfiniteSpinner.Delegate() {
			@Override
			public int getSpinnerItemCount(InfiniteSpinner spinner) {
				return items.size();
			}
			@Override
			public View getSpinnerItemView(InfiniteSpinner spinner, int iitem) {
				ItemLoc itemloc = items.get(iitem);
				Timeline.Item item = itemloc.item;
				final OnClickListener moreClickListener = TimelineController.this.activity.uriClickListener(itemloc.toUri(uri, timelineId, exhibitionId));

				String yearName;
				// An iyear of -1 marks the introduction entry, which is titled with the
				// introduction string instead of a year.
				if (itemloc.iyear >= 0) {
					yearName = i18n.years.get(itemloc.iyear).title;
				}
				else {
					yearName = S.TIMELINE_INTRODUCTION();
				}

				View view;
				// Items of type "basic" get the image-and-caption card. Every other type is shown
				// as a media item.
				if ("basic".equals(item.type)) {
					view = LayoutInflater.from(TimelineController.this.activity).inflate(R.layout.timeline_item, null);
					ViewUtils.viewop(view, R.id.title).setText(GuggenheimDatastore.html(item.title));
					ViewUtils.viewop(view, R.id.caption).setText(GuggenheimDatastore.html(item.caption));
					if (item.image_id != 0) {
						ImageView imageView = (ImageView) view.findViewById(R.id.image);
						ImageDownloadTask.loadImage(imageView, Datastore.get_file(item.image_id));
						imageView.setOnClickListener(moreClickListener);
					}
					else {
						ViewUtils.viewop(view, R.id.image).setVisible(false);
					}
					view.findViewById(R.id.more_button_background).setBackgroundColor(color);
					view.findViewById(R.id.more).setOnClickListener(moreClickListener);
					((TextView) view.findViewById(R.id.more_label)).setTextColor(color);
				}
				else {
					view = LayoutInflater.from(TimelineController.this.activity).inflate(R.layout.timeline_media_item, null);
					ChapterGridItem itemView = (ChapterGridItem) view.findViewById(R.id.media_item);
					// A null media list is replaced by an empty one before it is passed to
					// setChapter.
					itemView.setChapter(item.media_object_ids == null ? ImmutableList.<com.brisalio.guggenheim.db.MediaRef>of() : item.media_object_ids, language, color);
					itemView.setTimelineStyle(true);
					itemView.setOnClickListener(moreClickListener);
				}

				// Only the first kept item of a real year shows the year heading. The other cards
				// hide it and set their top padding to their left padding value.
				if (itemloc.iyear >= 0 && itemloc.firstInYear) {
					ViewUtils.viewop(view, R.id.year_title).setText(GuggenheimDatastore.htmlBlack(yearName)).colorText(color);
				}
				else {
					ViewUtils.viewop(view, R.id.year_title).setVisible(false);
					view.setPadding(view.getPaddingLeft(), view.getPaddingLeft(), view.getPaddingRight(), view.getPaddingBottom());
					if (itemloc.iyear < 0) {
						view.findViewById(R.id.image).setBackgroundDrawable(null);
						view.setBackgroundColor(Color.WHITE);
					}
				}

				return view;
			}
			@Override
			public void onSpinnerItemSelected(InfiniteSpinner spinner, int iitem, View view) {
				// Card selection moves the year strip to the card's filtered-year slot, and the
				// introduction entry maps to slot 0. The year delegate ignores selections the user
				// did not make, so this does not bounce back.
				int iyear = items.get(iitem).iyearFiltered;
				if (iyear >= 0) {
					yearSpinner.selectIndex(iyear);
				}
			}
			@Override
			public void onSpinnerItemDeselected(InfiniteSpinner spinner, int iitem, View view) {
			}
		};

		final int itemIndex;

		yearSpinner.setDelegate(yearDelegate);
		yearSpinner.setConfig(new YearSpinnerConfig() {
			@Override
			public boolean shouldScroll(InfiniteSpinner spinner) {
				// The year strip scrolls only when it has more than one entry.
				return years.size() > 1;
			}
		});

		String stItemIndex = uri.getQueryParameter("itemIndex");
		// A missing itemIndex means the first card. The config below also maps out-of-range values
		// to 0: an itemIndex of 12 with 5 cards selects card 0.
		itemIndex = stItemIndex == null ? 0 : Util.parseInt32(stItemIndex);

		contentSpinner.setDelegate(contentDelegate);
		final int itemIndexFinal = itemIndex;
		contentSpinner.setConfig(new InfiniteSpinner.Config() {
			@Override
			public int initiallySelectedItem(InfiniteSpinner spinner) {
				return itemIndexFinal >= 0 && itemIndexFinal < items.size() ? itemIndexFinal : 0;
			}

			@Override
			public boolean shouldRepeatItems(InfiniteSpinner spinner) {
				return false;
			}

			@Override
			public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int iposition, View view) {
				// Each card is exactly 80% of the strip width: a 1000 px strip gives 800 px cards.
				return MeasureSpec.makeMeasureSpec((int)(spinnerWidth * 0.8), MeasureSpec.EXACTLY);
			}
		});

		TristanLogger.logEvent(BasicEvent.instant("Visit_Timeline", this.getAnalyticsScreenParameters()));
		super.onPrepareToShow(uri);
	}

	@Override
	public String getAnalyticsScreenName() {
		return "Timeline";
	}

	@Override
	public Map<String,String> getAnalyticsScreenParameters() {
		return TristanLogger.map(
			"1.Timeline_Name", timeline.name,
			"3.Timeline_ID", timeline.uid,
			"5.OriginBeacon_Names", NearMeController.originBeaconNames()
		);
	}

	@Override
	public Uri getCurrentUri(Uri uri_prev) {
		InfiniteSpinner spinner = (InfiniteSpinner)view.findViewById(R.id.content_spinner);
		Uri uri = UriUtil.replaceQueryParameter(uri_prev, "itemIndex", ""+spinner.getSelectedIndex()).build();
		if (selectedFilter != null) {
			uri = UriUtil.replaceQueryParameter(uri, "selectedFilter", selectedFilter).build();
		}
		else {
			uri = UriUtil.removeQueryParameter(uri, "selectedFilter").build();
		}
		return uri;
	}

	/**
	 * Clears both lists, then refills them from the given language's years. An introduction item,
	 * if present, takes index 0 with a made-up year titled with the introduction string, so real
	 * years start at 1. Years with no matching item are dropped, which keeps iyearFiltered aligned
	 * with the years list. It returns the years-list index of the first year with a match, or 0 if
	 * no year matches. Example: with an introduction and years X (no match) and Y (match), years
	 * becomes [introduction, Y] and the method returns 1.
	 */
	protected int rebuildItems(Timeline timeline, String language, List<ItemLoc> filtered_items, List<Timeline.Year> years, String filter, int iofLastLiveItemBeforeRebuild) {
		filtered_items.clear();
		years.clear();

		int firstYearItem = -1;
		Timeline.Item introItem = timeline.introToItem(language);
		if (introItem != null) {
			filtered_items.add(new ItemLoc(introItem, -1, 0, -1, false));
			Timeline.Year introYear = new Timeline.Year();
			introYear.title = S.TIMELINE_INTRODUCTION();
			years.add(introYear);
		}

		Timeline.ByLanguage i18n = GuggenheimDatastore.byLanguage(timeline.i18n, language);
		for (int iyear = 0; iyear < i18n.years.size(); ++iyear) {
			Timeline.Year year = i18n.years.get(iyear);
			boolean anyAddedInYear = false;
			for (int iitem = 0; iitem < year.items.size(); ++iitem) {
				Timeline.Item item = year.items.get(iitem);
				if (filter == null || item.getFilters().contains(filter)) {
					// years.size() before the year is added is the index that year gets if it is
					// kept.
					filtered_items.add(new ItemLoc(item, iyear, years.size(), iitem, !anyAddedInYear));
					anyAddedInYear = true;
				}
			}
			if (!anyAddedInYear) {
				continue;
			}
			if (firstYearItem < 0) {
				firstYearItem = years.size();
			}
			years.add(year);
		}

		if (firstYearItem < 0) {
			// No year has any matching items.
			firstYearItem = 0;
		}

		return firstYearItem;
	}

}
