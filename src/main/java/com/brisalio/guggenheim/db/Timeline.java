/*
 * Holds the data for a localized timeline: for each language, a list of years, each holding items.
 * An item is either "media", which refers to Media objects, or "basic", which has a title, caption
 * and image; toMediaList turns either kind into a list of Media for display. getThumbnailId
 * prefers thumbnail_id and otherwise uses the first item, across all years, whose Media.Thumbnail
 * has a nonzero image. introToItem wraps the intro text and thumbnail in a basic Item, or returns
 * null when both are absent.
 */
package com.brisalio.guggenheim.db;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brisalio.autour.db.VersionedModel;

import java.util.List;

public class Timeline extends I18nModel<Timeline.ByLanguage> implements ISummary {
	public static class Item {
		public String type;
		public String filter;
		public List<String> filters;
		public String title;
		public String caption;
		public long zoom_id;

		public long image_id;

		public List<MediaRef> media_object_ids;

		/**
		 * Returns the resolved references for "media", a single synthetic Media for "basic", and
		 * an empty list for any other type, including null.
		 */
		public List<Media> toMediaList(String language, VersionedModel container) {
			List<Media> media_result;
            if ("media".equals(type)) {
                media_result = MediaRef.refListToMediaList(this.media_object_ids);
			} else if ("basic".equals(type)) {
				// Convert this item into an anonymous Media object
                Media m = new Media();
                // The name joins the item title, the container's class name and the container
                // name; for example, title "Dawn" in a container of class Tour named "Main" gives
                // "Dawn__#Tour__Main". Without a container, uid and name stay unset.
                if (container != null) {
                    m.uid = container.uid;
                    m.name = this.title + "__#" + container.getClass().getSimpleName() + "__" + container.name;
                }

                m.kind = "image";

                Media.ByLanguage l = new Media.ByLanguage();
                l.title = this.title;
                l.text = this.caption;

				Image i = new Image();
				i.type = "basic_item";
				i.image_id = image_id;
				i.zoom_id = zoom_id;
				l.images = ImmutableList.of(i);

				// The synthetic Media has only the requested language as its i18n entry.
				m.i18n = ImmutableMap.of(language, l);
                media_result = ImmutableList.of(m);
            } else {
                media_result = ImmutableList.of();
            }
            return media_result;
        }

		/**
		 * A non-null filters list wins, even when it is empty; otherwise the single filter string
		 * becomes a one-element list, or an empty list if it is null or "".
		 */
		public List<String> getFilters() {
			if (filters == null) {
				return TextUtils.isEmpty(filter) ? ImmutableList.<String> of() : ImmutableList.of(filter);
			} else {
				return filters;
			}
		}
	}

	public static class Year {
		public String title;
		public List<Item> items;
	}

	public static class ByLanguage {
		public long page_id;
		public String title;
		public String text;
		public String share_description;
		public String share_url;
		public List<Year> years;
	}

	public List<Long> artwork_ids;
    public long thumbnail_id;

    public List<String> filters;

    private static final ByLanguage emptyI18n = new ByLanguage();
    @Override
    public ByLanguage emptyI18n() {
        return emptyI18n;
    }

    @Override
    public long getThumbnailId(String language) {
        // Use the chosen nav image
        long image_id = thumbnail_id;
        if (image_id == 0) {
            // Otherwise take the first item that provides an image
            ByLanguage lang = byLanguage(language);
            // Null years and null items lists are skipped. The method returns at the first nonzero
            // thumbnail and otherwise falls through to return 0.
            if (lang.years != null) {
                for (Year y : lang.years) {
	                if (y.items != null) {
		                for (Item a: y.items) {
			                Media.Thumbnail thumb = Media.Thumbnail.fromItem(a, language);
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

	public Item introToItem(String language) {
		Item item = null;
		Timeline.ByLanguage lang = GuggenheimDatastore.byLanguage(this.i18n, language);
		// An intro item is made only when there is a thumbnail or some text. With thumbnail_id 0
		// and empty text the method returns null. The empty filter makes getFilters on the item
		// return an empty list.
		if (this.thumbnail_id != 0 || !TextUtils.isEmpty(lang.text)) {
			item = new Item();
			item.type = "basic";
			item.caption = lang.text;
			item.image_id = this.thumbnail_id;
			item.filter = "";
		}
		return item;
    }
}
