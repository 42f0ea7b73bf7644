/*
 * Media item with per-language content, plus the Thumbnail summary used to show a chapter, a media
 * list or a timeline item. Each Thumbnail factory reduces its input to the first Media and the
 * item count. fromFirstMedia then picks a type icon, a title, a subtitle and an image id from that
 * media's entry for the requested language. A null or empty input returns the shared empty
 * Thumbnail.
 */
package com.brisalio.guggenheim.db;

import android.text.TextUtils;

import com.brisalio.guggenheim.R;

import java.util.List;

public class Media extends I18nModel<Media.ByLanguage> {
	public static class ByLanguage {
		public CharSequence title;
		public CharSequence text;
        public String subtitle;
        public CharSequence caption;
		public String transcript;
		public long media_id;
        public long thumbnail_id;
        public long video_thumbnail_id;
        public List<Image> images;
	}
	
	public static class Thumbnail {
        /**
         * Returned for every missing or empty input. All its fields are final, so callers can
         * share it.
         */
        public final static Thumbnail empty = new Thumbnail(0,false,0,null, null, false);

        /**
         * Drawable resource for the type icon, or 0 for no icon.
         */
        public final int typeResource;
        public final boolean isVideo;
        public final long imageId;
        public final CharSequence title;
        public final CharSequence subtitle;
        /**
         * True when the title came from an image expanded from an artwork rather than from the
         * media's own title.
         */
        public final boolean artworkTitle;

        public Thumbnail(int typeResource, boolean isVideo, long imageId, CharSequence title, CharSequence subtitle, boolean artworkTitle) {
			this.typeResource = typeResource;
			this.isVideo = isVideo;
            this.imageId = imageId;
            this.title = title;
            this.subtitle = subtitle;
            this.artworkTitle = artworkTitle;
		}

        public static Thumbnail fromChapter(List<MediaRef> chapter, String language) {
            // A null or empty chapter yields empty. Otherwise only the first ref is resolved, and
            // a ref that resolves to null also yields empty through fromFirstMedia.
            if (chapter == null || chapter.size() <= 0) {
                return empty;
            }

            Media firstMedia = chapter.get(0).toMedia();
            int size = chapter.size();

            return fromFirstMedia(firstMedia, size, language);
        }

		public static Thumbnail fromMediaList(List<Media> chapter, String language) {
            if (chapter == null || chapter.size() <= 0) {
                return empty;
            }

            Media firstMedia = chapter.get(0);
            int size = chapter.size();

            return fromFirstMedia(firstMedia, size, language);
        }

        public static Thumbnail fromItem(Timeline.Item item, String language) {
            // "basic" items supply their media through toMediaList; other items go through their
            // media_object_ids refs.
            if ("basic".equals(item.type)) {
                return fromMediaList(item.toMediaList(language, null), language);
            } else {
                return fromChapter(item.media_object_ids, language);
            }
        }

        private static Thumbnail fromFirstMedia(Media firstMedia, int length, String language) {

            if (firstMedia == null) {
                return empty;
            }

            int typeResource = 0;
            boolean isVideo = false;
            CharSequence title = null;
            CharSequence subtitle = null;
            long imageId = 0;
            boolean artworkTitle = false;

            // The count takes priority over the kind. For example, a chapter of three media shows
            // the multi-image icon, and isVideo stays false even if the first media is a video.
            if (length > 1) {
                typeResource = R.drawable.icon_multi_image;
            } else if ("audio".equals(firstMedia.kind)) {
                typeResource = R.drawable.icon_audio;
            } else if ("video".equals(firstMedia.kind)) {
                isVideo = true;
            }

            // With no entry for the language, the thumbnail keeps only the icon and the video
            // flag, with null texts and image id 0.
            Media.ByLanguage byLanguage = GuggenheimDatastore.byLanguage(firstMedia.i18n, language);

            if (byLanguage != null) {
                // A single media that is neither audio nor video but has more than one image also
                // gets the multi-image icon. images must be non-null here.
                if (typeResource == 0 && !isVideo && byLanguage.images.size() > 1) {
                    typeResource = R.drawable.icon_multi_image;
                }
                title = GuggenheimDatastore.html(byLanguage.title);

                // An empty title falls back to the first image with a non-empty title, searching
                // through expanded artwork images as well.
                if (TextUtils.isEmpty(title)) {
                    Image image = getFirstImageWithTitle(byLanguage.images, language);
                    if (image != null) {
                        artworkTitle = image.fromArtwork();
                        title = GuggenheimDatastore.html(image.title);
                    }
                }
                subtitle = GuggenheimDatastore.html(byLanguage.subtitle);

                // Image ids are tried in this order: thumbnail_id, then video_thumbnail_id (videos
                // only), then the first non-zero image id. For example, a video with thumbnail 0
                // and video thumbnail 9 gives 9.
                imageId = byLanguage.thumbnail_id;

                if(imageId == 0 && isVideo) {
                    imageId = byLanguage.video_thumbnail_id;
                }

                if(imageId == 0) {
                    imageId = Image.getFirstImageId(byLanguage.images, language);
                }
            }

            return new Thumbnail(typeResource, isVideo, imageId, title, subtitle, artworkTitle);
        }

        /**
         * Returns null when no image has a non-empty title after html conversion.
         */
        private static Image getFirstImageWithTitle(List<Image> images, String language) {
            Image ret = null;
            outer: for (Image item : images) {
                for (Image image : item.getImages(language)) {
                    CharSequence imageTitle = GuggenheimDatastore.html(image.title);
                    if (!TextUtils.isEmpty(imageTitle)) {
                        ret = image;
                        break outer;
                    }
                }
            }
            return ret;
        }
	}
	
	/**
	 * One shared instance serves as the fallback for every Media, so any change to it would appear
	 * in all fallback lookups.
	 */
	private static final ByLanguage emptyI18n = new ByLanguage();
	@Override
	public ByLanguage emptyI18n() { return emptyI18n; }
	
	/**
	 * Compared with "audio" and "video" when building thumbnails. MediaRef sets it to "image" for
	 * media built from an artwork.
	 */
	public String kind;
}
