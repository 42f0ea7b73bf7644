/*
 * Image entry that is either a concrete image or a pointer to an artwork whose images are expanded
 * on demand. getImages turns one entry into concrete images, imagesFromArtwork builds them from an
 * artwork's per-language data, and getFirstImageId scans a list for the first usable image id.
 */
package com.brisalio.guggenheim.db;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;

import java.util.ArrayList;
import java.util.List;

public class Image {
    public String type;
    public long artwork_id;
    public long image_id;
    public long zoom_id;
    public CharSequence title;
    public CharSequence caption;
    public CharSequence subtitle;

    public boolean fromArtwork() {
        // Both the "artwork" pointer and the images expanded from an artwork count as coming from
        // an artwork.
        return "artwork".equals(type) || "basic_artwork_item".equals(type);
    }

    public static List<Image> imagesFromArtwork(Artwork artwork, String lang) {
        List<Image> images = new ArrayList<>();
        if (artwork != null) {
            // Returns an empty list when the artwork is null or has no entry for lang. Every image
            // shares one summary title, while the caption is taken per index j.
            final Artwork.ArtworkByLanguage art_lang = GuggenheimDatastore.byLanguage(artwork.i18n, lang);
            if (art_lang != null) {
                for (int j = 0; j < art_lang.images.size(); j++) {
                    Artwork.ArtworkImage artworkImage = art_lang.images.get(j);
                    Image image = new Image();
                    image.type = "basic_artwork_item";
                    image.image_id = artworkImage.image_id;
                    image.zoom_id = artworkImage.secondary_image_id; // magnified
                    image.title = GuggenheimDatastore.get().summaryTextFromArtwork(artwork, lang, true);
                    image.caption = GuggenheimDatastore.get().captionFromArtwork(artwork, lang, j);
                    images.add(image);
                }
            }
        }
        return images;
    }

    public List<Image> getImages(String language) {
        List<Image> ret;
        // "basic_item" and "basic_artwork_item" entries are already concrete. An "artwork" entry
        // with id 0, or any other type, expands to nothing.
        if ("basic_item".equals(type) || "basic_artwork_item".equals(type)) {
            ret =  ImmutableList.of(this);

        } else if ("artwork".equals(type) && (artwork_id != 0)) {
            Artwork artwork = Datastore.getArtworkById(artwork_id);
            ret = imagesFromArtwork(artwork, language);

        } else {
            ret =  ImmutableList.of();
        }
        return ret;
    }

    public static long getFirstImageId(List<Image> imageList, String language) {
        long ret = 0;
        // Example: entries that expand to image ids [0, 42, 7] return 42. A result of 0 means no
        // image was found.
        outer: for (Image item : imageList) {
            for (Image image : item.getImages(language)) {
                if (image.image_id != 0) {
                    ret = image.image_id;
                    break outer;
                }
            }
        }
        return ret;
    }
}
