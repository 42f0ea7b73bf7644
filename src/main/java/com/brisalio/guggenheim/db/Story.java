/*
 * Holds the data for one localized story: per-language title, text, share details and images, plus
 * a linked artwork id, a thumbnail id and chapters of media references. getThumbnailId picks an
 * image in three steps: the explicit thumbnail, then the first nonzero image of the linked Artwork
 * in the requested language, then the first image from this story's own images for that language.
 * StoryType gives display names, and subclasses override getStoryType to report their kind.
 */
package com.brisalio.guggenheim.db;

import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.guggenheim.S;

import java.util.List;

/**
 * Guggenheim Story datamodel
 */
public class Story extends I18nModel<Story.ByLanguage> implements ISummary {
	public enum StoryType {
		STORY, SERIES, THEME;

		/**
		 * SERIES gives S.SERIES() whether or not plural is asked for; the other two choose between
		 * a singular and a plural string.
		 */
		public String getName(boolean plural) {
			String name = "";
			switch (this) {
			case STORY:
				name = plural ? S.STORIES() : S.STORY();
				break;
			case SERIES:
				name = S.SERIES();
				break;
			case THEME:
				name = plural ? S.THEMES() : S.THEME();
				break;
			}

			return name;
		}
	}

	public static class ByLanguage {
		public String title;
		public String text;
		public String share_description;
		public String share_url;
		public List<Image> images;
	}

	/**
	 * One shared instance that emptyI18n() hands out to every Story.
	 */
	private static final ByLanguage emptyI18n = new ByLanguage();

	public long artwork_id;
	public long thumbnail_id;
	public List<List<MediaRef>> chapters;

	@Override
	public ByLanguage emptyI18n() {
		return emptyI18n;
	}

	@Override
	public long getThumbnailId(String language) {
		long image_id = thumbnail_id;

		// Without an explicit thumbnail, use the first image of the linked Artwork
		if (image_id == 0 && artwork_id != 0) {
			Artwork artwork = Datastore.getArtworkById(artwork_id);
			if (artwork != null) {
				Artwork.ArtworkByLanguage lang = GuggenheimDatastore.byLanguage(artwork.i18n, language);
				if (lang != null) {
					for (Artwork.ArtworkImage artImg : lang.images) {
						if (artImg.image_id != 0) {
							image_id = artImg.image_id;
							break;
						}
					}
				}
			}
		}

		// If we don't have anything yet fall back to the first image of this Story
		if (image_id == 0) {
			// Reads i18n directly and checks for null, so a missing language leaves the result at
			// 0 instead of failing.
			ByLanguage lang = this.i18n.get(language);
			if (lang != null) {
				image_id = Image.getFirstImageId(lang.images, language);
			}
		}

		return image_id;
	}

	@Override
	public String getTitle(String language) {
		return byLanguage(language).title;
	}

	public StoryType getStoryType(){
		return StoryType.STORY;
	}
}
