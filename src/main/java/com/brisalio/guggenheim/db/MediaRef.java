/*
 * Reference to a media object by id and type. toMedia either loads the object from the datastore
 * or, for "artworkv2" refs, builds a Media from the artwork's images in each of the artwork's
 * languages.
 */
package com.brisalio.guggenheim.db;

import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaRef {
    public long object_id;
    public String type;

    public Media toMedia() {
        if ("artworkv2".equals(type)) {
            Artwork artwork = Datastore.getArtworkById(object_id);
            // A missing artwork yields null. The built Media reuses the artwork id as its uid and
            // has kind "image".
            if (artwork == null) return null;
            Media pseudoMedia = new Media();
            pseudoMedia.uid = object_id;
            pseudoMedia.name = artwork.name + "__##fake_media_object";
            pseudoMedia.kind = "image";
            pseudoMedia.i18n = new HashMap<String, Media.ByLanguage>();
            for (String language: artwork.i18n.keySet()) {
                Media.ByLanguage byLanguage = new Media.ByLanguage();
                byLanguage.images = Image.imagesFromArtwork(artwork, language);
                pseudoMedia.i18n.put(language, byLanguage);
            }
            return pseudoMedia;
        } else {
            return Datastore.getVersionById(object_id, Media.class);
        }
    }

    public static List<Media> refListToMediaList(List<MediaRef> refs) {
        // The output has one entry per ref in the same order, including nulls for refs that fail
        // to resolve. refs must be non-null.
        List<Media> ret = new ArrayList<Media>(refs.size());
        for (MediaRef ref : refs) {
            Media media = ref.toMedia();
            ret.add(media);
        }
        return ret;
    }
}
