/*
 * Shows one year at a time of a timeline's map, with tappable markers, a year spinner and a filter
 * list. onPrepareToShow loads the timeline from the first URI path segment, takes its localized
 * data and wires an annotation delegate, a spinner delegate and filter callbacks. All three read
 * and write the shared fields selectedYear, selectedFilter and years. Picking a filter narrows
 * years to those with matching markers and reloads the spinner. Picking a year swaps in that
 * year's map, downloading the file first if it is not on disk, then reloads the markers. Tapping a
 * marker opens a popup URI.
 */
package com.brisalio.guggenheim;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Objects;
import com.google.common.base.Suppliers;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.threading.FileDownloadTask;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;
import com.brisalio.widget.AnnotationConfig;
import com.brisalio.widget.AnnotationDelegate;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomableImageView;
import com.brisalio.widget.VectorView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimelineMapController extends ContentController {

	private TimelineMap timeline;
	/**
	 * Read from the "exhibition" query parameter and passed on unchanged in the popup URI.
	 */
	long exhibitionId;

	public TimelineMapController(HomeActivity activity) {
		super(activity);
		view = LayoutInflater.from(activity).inflate(R.layout.layout_timeline_map, null);
	}

	/**
	 * Null means no filter: every marker is shown and colored by its own filter.
	 */
	String selectedFilter = null;
	/**
	 * The years the spinner offers. It starts as all localized years and is narrowed by the
	 * selected filter, so spinner indices point into this list, not the full one.
	 */
	List<TimelineMap.Year> years = null;
	TimelineMap.Year selectedYear;
	View view;
	/**
	 * The pending download of the current year's map. It is cancelled when another year is picked,
	 * so a late download can't load an older map over a newer one.
	 */
	FileDownloadTask mapDownloadTask = null;
	/**
	 * True when the map file's content type lacks "image/", which selects the vector path in
	 * loadMap. selectYear sets it before loadMap reads it.
	 */
	boolean svgLoaded;

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void onPrepareToShow(Uri uri) {
		List<String> ids = UriUtil.splitUriPath(uri);
		// The first path segment is the timeline id; a non-numeric segment makes parseLong throw.
		long timeline_id = Long.parseLong(ids.get(0));
		timeline = Datastore.getVersionById(timeline_id, TimelineMap.class);
		TimelineMap.ByLanguage i18n = GuggenheimDatastore.byLanguage(timeline.i18n, uri);

		// This color is used for the header, the spinner, and as the fallback color for markers
		// and the no-filter entry.
		int color = activity.colorFromUri(uri, 0);
		exhibitionId = Util.parseInt64(uri.getQueryParameter("exhibition"));

		MapView map = (MapView) view.findViewById(R.id.map);

		headerUri = BackHeaderController.makeUri(uri, color, i18n.title);

		years = i18n.years;

		final AnnotationDelegate mapDelegate = new AnnotationDelegate() {
			@Override
			public int getNumberOfAnnotationTypes() {
				return 1;
			}

			@Override
			public int getNumberOfAnnotations(int iannotationType) {
				// With no selected year there are no markers, so the other callbacks, which index
				// selectedYear, are only reached for counted items.
				return selectedYear != null ? selectedYear.annotations.size() : 0;
			}

			@Override
			public View getAnnotationView(int iannotationType, int iitem) {
				ImageView button = new ImageView(activity);
				button.setImageResource(R.drawable.map_annotation);

				TimelineMap.Annotation annotation = selectedYear.annotations.get(iitem);
				// When a filter is selected, every marker takes that filter's color. Otherwise
				// each marker uses the color of its own filter, or the screen color if no filter
				// matches.
				int annotationColor = colorForAnnotation(selectedFilter == null ? annotation.filter : selectedFilter,
						timeline, color);
				button.setColorFilter(annotationColor, PorterDuff.Mode.MULTIPLY);
				// Visibility is applied at once, so a freshly made marker obeys the current
				// filter.
				updateAnnotationView(iannotationType, iitem, button);
				return button;
			}

			@Override
			public Point getAnnotationPosition(int iannotationType, int iitem) {
				TimelineMap.Annotation annotation;
				annotation = selectedYear.annotations.get(iitem);
				PointF loc = annotation.getLocation();
				// The location is a fraction of the content size, for example (0.25, 0.5) on
				// 2000x1000 content gives the point (500, 500).
				return new Point((int) (loc.x * map.contentWidth()), (int) (loc.y * map.contentHeight()));
			}

			@Override
			public void onAnnotationActivated(int iannotationType, int iitem, View v) {
				showPopup(uri, timeline, iitem);
			}

			@Override
			public void updateAnnotationView(int iannotationType, int iitem, View annotationView) {
				TimelineMap.Annotation annotation;
				annotation = selectedYear.annotations.get(iitem);

				// A marker is hidden with GONE unless no filter is set or the selected filter is
				// among its filters.
				boolean show = selectedFilter == null || annotation.getFilters().contains(selectedFilter);
				annotationView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		};
		map.getAnnotationLayout().setDelegate(mapDelegate);
		map.getAnnotationLayout().setConfig(new AnnotationConfig() {
			@Override
			public PointF annotationCenterPoint(int i, int j, View view) {
				// Anchors each marker at the centre of its measured size.
				return new PointF(view.getMeasuredWidth()/2f, view.getMeasuredHeight()/2f);
			}

			@Override
			public AnnotationPlacement annotationUpdateOffscreenPlacement(int iannotationType, int iitem, View view, AnnotationPlacement current, int dxOffscreen, int dyOffscreen) {
				// Markers that fall offscreen keep their current placement.
				return current;
			}
		});

		final MapYearSpinnerDelegate mapSpinnerDelegate = new MapYearSpinnerDelegate(color, map);

		// Controls
		// Disable the year spinner if we only have one year.
		if(years.size() <= 1) {
			// With at most one year, the spinner and its arrow are hidden and the first year is
			// loaded directly, since no spinner selection will load it.
			view.findViewById(R.id.year_spinner).setVisibility(View.GONE);
			view.findViewById(R.id.year_spinner_arrow).setVisibility(View.GONE);
			mapSpinnerDelegate.selectYear(0);
		}
		final InfiniteSpinner mapYearSpinner = (InfiniteSpinner) view.findViewById(R.id.year_spinner);
		mapYearSpinner.setDelegate(mapSpinnerDelegate);
		mapYearSpinner.setConfig(new TimelineController.YearSpinnerConfig() {
			@Override
			public boolean shouldScroll(InfiniteSpinner spinner) {
				// Scrolling is off unless more than one year is listed, matching the hidden
				// spinner.
				return years != null && years.size() > 1;
			}
		});

		TimelineController.configureFilterList(R.id.map, new TimelineController.FilterClickListener(view) {
			@Override
			public String getSelectedFilter() {
				return selectedFilter;
			}

			@Override
			public void setSelectedFilter(int ifilter) {
				super.setSelectedFilter(ifilter);
				// A negative index becomes a null name, meaning no filter.
				selectedFilter = getFilterName(ifilter);

				// Synchronize the years list with what has annotations for this filter.
				// Keep track of what year was selected when filtering so we can return to it if possible
				List<TimelineMap.Year> yearsNew = new ArrayList<TimelineMap.Year>();
				TimelineMap.ByLanguage i18n = GuggenheimDatastore.byLanguage(timeline.i18n, uri);
				int iyearNew = 0;
				boolean foundSelectedYear = false;
				// Walks the full localized list, not the narrowed years, so years dropped by an
				// earlier filter can come back.
				for(TimelineMap.Year year : i18n.years) {
					boolean showYear = year.anyAnnotationsMatchingFilter(selectedFilter);
					if(showYear) {
						yearsNew.add(year);
						if(!foundSelectedYear) {
							// iyearNew follows the last matching year up to and including the
							// selected one. For years A, B, C with B selected and only A and C
							// matching, A gives index 0, B sets found, and C does not move it, so
							// A is chosen. If B matches, index 1 (B) is chosen.
							iyearNew = yearsNew.size() - 1;
						}
					}
					// Checked after the add, so the selected year itself can still become
					// iyearNew.
					if(selectedYear == year) foundSelectedYear = true;
				}
				years = yearsNew;
				// Reloaded before selecting, so the index refers to the new list.
				mapYearSpinner.reloadData();
				// If the selected year is still available, select it. Otherwise, let the old year spinner be selected.
				if(iyearNew < yearsNew.size()) {
					mapYearSpinner.selectIndex(iyearNew);
				}
			}

			@Override
			public int getFilterCount() {
				return timeline.filters.size();
			}

			@Override
			public String getFilterName(int i) {
				// A negative index stands for no filter: a null name and the screen color.
				return i < 0 ? null : timeline.filters.get(i).filter;
			}

			@Override
			public int getFilterColor(int i) {
				return i < 0 ? color : timeline.filters.get(i).getColor();
			}
		});

		TristanLogger.logEvent(BasicEvent.instant("Visit_TimelineMap", getAnalyticsScreenParameters()));

		super.onPrepareToShow(uri);
	}

	@Override
	public String getAnalyticsScreenName() {
		return "TimelineMap";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		return TristanLogger.map(
				"1.TimelineMap_Name", timeline.name,
				"3.TimelineMap_ID", timeline.uid,
				"5.OriginBeacon_Names", NearMeController.originBeaconNames());
	}

	/**
	 * Returns the color of the first filter whose name equals annotationFilter, compared
	 * null-safely by Objects.equal. If none matches, the color passed in is returned.
	 */
	public static int colorForAnnotation(String annotationFilter, TimelineMap timeline, int color) {
		for(TimelineMap.Filter filter : timeline.filters) {
			if(Objects.equal(filter.filter, annotationFilter)) {
				color = filter.getColor();
				break;
			}
		}
		return color;
	}
	
	protected void showPopup(Uri uri, TimelineMap timeline, int iannotation) {
		TimelineMap.ByLanguage i18n = GuggenheimDatastore.byLanguage(timeline.i18n, uri);
		
		// Check to make sure the selected year is set and available. If not, return
		int iyear;
		// Finds selectedYear by identity in the full localized list, so the popup's year index
		// ignores the filter narrowing.
		for(iyear = 0; iyear < i18n.years.size(); iyear++) {
			if(i18n.years.get(iyear) == selectedYear) break;
		}
		// If the selected year is unset or not found, no popup is opened.
		if(iyear >= i18n.years.size()) return;
		// The popup URI carries the timeline uid, the year index and the marker index, plus the
		// nav, exhibition and filter query parameters.
		Uri uriPopup = HomeActivity.buildFromUri(uri, "timelinemapannotation://", timeline.uid, iyear, iannotation,
				new UriUtil.Qp("nav", "popup"),
				new UriUtil.Qp("exhibition", exhibitionId),
				new UriUtil.Qp("filter", selectedFilter));
		activity.goToUri(uriPopup);
	}

	/**
	 * Connects the year spinner to the map: each selection replaces the map content and reloads
	 * the markers.
	 */
	private class MapYearSpinnerDelegate extends TimelineController.YearSpinnerDelegate {
		private final MapView map;

		public MapYearSpinnerDelegate(int color, MapView map) {
			super(TimelineMapController.this.activity, color);
			this.map = map;
		}

		@Override
		public int getSpinnerItemCount(InfiniteSpinner spinner) {
			return years != null ? years.size() : 0;
		}

		@Override
		public CharSequence getYearTitle(int index) {
			// index points into the filtered years list.
			return GuggenheimDatastore.html(years.get(index).title);
		}

		@Override
		public void onSpinnerItemSelected(InfiniteSpinner spinner, int ichild, View view) {
			super.onSpinnerItemSelected(spinner, ichild, view);
			selectYear(ichild);
		}

		public void selectYear(int ichild) {
			// Synch the selected year and the image view
			selectedYear = years.get(ichild);
			// The year's map file is looked up, then its local path is checked on disk below.
			FileVersion mapFileVersion = Datastore.get_file(selectedYear.map);
			final File mapFile = Platform.getFile(mapFileVersion.get_path());
			svgLoaded = !mapFileVersion.content_type.contains("image/");
			if(mapDownloadTask != null) {
				mapDownloadTask.cancel();
				mapDownloadTask = null;
			}
			if(!mapFile.exists()) {
				// On completion it loads the mapFile captured here rather than the file argument.
				mapDownloadTask = new FileDownloadTask(activity.getHandler(), mapFileVersion.uid) {
					@Override
					protected void onFileDownloaded(File file) {
						loadMap(mapFile);
					}
				};
				mapDownloadTask.start();
				// Shows an empty pan-zoom view while the file downloads.
				map.setDelegate(new PanZoomableImageView(activity));
			} else {
				loadMap(mapFile);
			}
			// Markers for the new year reload at once, even while the map is still downloading.
			map.getAnnotationLayout().reloadData();
		}

		private void loadMap(final File mapFile) {
			if(svgLoaded) {
				VectorView vectorMap = new VectorView(activity);
				try {
					vectorMap.loadMap(mapFile);
					vectorMap.setDelegate(new VectorView.VectorViewDelegate() {
						@Override
						public int getInitialPadding() {
							return 0;
						}

						@Override
						public int getDynamicPadding() {
							return 0;
						}

						@Override
						public float getZoomMultiplier() {
							// Zoom 4, the same as the raster path's zoom factor.
							return 4;
						}
					});
					map.setDelegate(vectorMap);
				} catch (IOException ex) {
					Debug.throwIfDebug(ex);
					// A failed load clears the map delegate so the previous year's map is not left
					// showing.
					map.setDelegate(null);
				}
			} else {
				final PanZoomableImageView pzMap = new PanZoomableImageView(activity);
				pzMap.setFile(Suppliers.<File>ofInstance(mapFile));
				pzMap.setZoomFactor(4f);
				map.setDelegate(new PanZoomDelegateWrapper(pzMap) {
					@Override
					public PointF getScreenSizeForMaxZoom(float screenWidth, float screenHeight) {
						PointF sizeForMaxZoom = super.getScreenSizeForMaxZoom(screenWidth, screenHeight);
						PointF contentSize = getContentSize();
						// Caps max zoom at the map's own size only when both dimensions exceed it.
						// For example, 4000x3000 against 2000x1500 content becomes 2000x1500,
						// while 4000x1000 stays as is.
						if(sizeForMaxZoom.x > contentSize.x && sizeForMaxZoom.y > contentSize.y) {
							// Show only the full size of the map
							sizeForMaxZoom = contentSize;
						}
						return sizeForMaxZoom;
					}
				});
			}
		}
	}
}
