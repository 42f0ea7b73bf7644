/*
 * Holds the data for a localized timeline map: for each language, years that each carry a map id
 * and annotations placed at "x,y" locations. Each annotation holds timeline items and filter tags.
 * Filters pair a tag with a hex color. getThumbnailId prefers thumbnail_id and otherwise uses the
 * first annotation item that yields a nonzero image.
 */
package com.brisalio.guggenheim.db;

import android.graphics.PointF;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.brisalio.util.Debug;
import com.brisalio.util.Util;

import java.util.List;

public class TimelineMap extends I18nModel<TimelineMap.ByLanguage> implements ISummary {
	public static class Annotation {
		public String location;
		public String filter;
		public List<String> filters;
		public List<Timeline.Item> items;

		/**
		 * Same rule as Timeline.Item.getFilters: a non-null filters list wins, even when empty,
		 * and otherwise the single filter string is used.
		 */
		public List<String> getFilters() {
			if (filters == null) {
				return TextUtils.isEmpty(filter) ? ImmutableList.<String> of() : ImmutableList.of(filter);
			} else {
				return filters;
			}
		}

		/**
		 * "12.5,40" parses to PointF(12.5, 40). A null string, a wrong number of parts such as
		 * "1,2,3", or a part that is not a number is logged and returns the sentinel point (-1000,
		 * -1000).
		 */
		public PointF getLocation() {
			if (location != null) {
				String[] values = location.split(",");
				if (values.length == 2) {
					try {
						float x = Float.parseFloat(values[0]);
						float y = Float.parseFloat(values[1]);
						return new PointF(x, y);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

			Debug.print("Invalid timeline map location: " + location);
			return new PointF(-1000, -1000);
		}
	}

	public static class Year {
		public String title;
		public long map;
		public List<Annotation> annotations;

		public boolean anyAnnotationsMatchingFilter(String filter) {
			// A null filter means no filtering, so every year counts as matching.
			if (filter == null) {
				return true;
			}

			for (Annotation a : annotations) {
				if (a.getFilters().contains(filter)) {
					return true;
				}
			}
			return false;
		}
	}

	public static class ByLanguage {
		public String title;
		public String text;
		public String share_description;
		public String share_url;
		public List<Year> years;
	}

	private static final ByLanguage emptyI18n = new ByLanguage();

	public static class Filter {
		public String filter;
		public String color;

		public int getColor() {
			if (color != null) {
				try {
					// The OR sets the top byte to 0xff, so the color is fully opaque whatever
					// alpha the parsed value had.
					return 0xff000000 | Util.hextoi(color);
				} catch (NumberFormatException e) {
					Debug.throwIfDebug(e);
				}
			}

			Debug.print("Invalid timeline map color: " + color + " for filter: " + filter);
			// White is the fallback for a missing or unparsable color.
			return 0xffffffff;
		}
	}

	public List<Long> artwork_ids;
	public long thumbnail_id;

	public List<Filter> filters;

	@Override
	public ByLanguage emptyI18n() {
		return emptyI18n;
	}

	@Override
	public long getThumbnailId(String language) {
		// Use the chosen nav image
		long image_id = thumbnail_id;
		// The search goes year by year, then annotation by annotation, then item by item, and
		// returns the first nonzero image id. If none is found, it returns 0.
		if (image_id == 0) {
			// Otherwise take the first annotation item that provides an image
			ByLanguage lang = byLanguage(language);
			if (lang.years != null) {
				for (Year y : lang.years) {
					for (Annotation a : y.annotations) {
						for (Timeline.Item item : a.items) {
							Media.Thumbnail thumb = Media.Thumbnail.fromItem(item, language);
							if (thumb.imageId != 0) {
								return thumb.imageId;
							}
						}
					}
				}
			}
		}

		return image_id;
	}

	@Override
	public String getTitle(String language) {
		return byLanguage(language).title;
	}
}
