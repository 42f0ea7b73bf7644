/*
 * Builds share posts, each made of text and a link, for artworks, stops, video stops, stories,
 * timelines and timeline maps. Each post goes to ShareCentre after a "Share" event is logged.
 * Every public share starts from defaults loaded once from assets/json/sharing.json. It then
 * overrides them through tryOrFallback with localized fields of an exhibition and of the item
 * itself, so an empty localized value keeps the earlier one. The "${title}" placeholder in the
 * text is replaced by the item's title. The stop overload first tries the private artwork overload
 * with force false, and builds its own post only when that overload returns false.
 */
package com.brisalio.util;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.guggenheim.ArtworkListController;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.guggenheim.db.Story;
import com.brisalio.guggenheim.db.Timeline;
import com.brisalio.guggenheim.db.TimelineMap;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareCentre;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class Sharing {
	public static boolean usePhotoSharing(Stop autourStop) {
		return tagParser.boolValueForTag(autourStop.tags, "photo_sharing");
	}
	
	public static boolean isInCollection(Artwork artwork) {
		return tagParser.boolValueForTag(artwork.tags, "collection");
	}
	
	/**
	 * Reads metadata.external_id from the artwork's stored JSON. Any failure, such as unparsable
	 * JSON or a missing node making the get chain throw, is printed and returns 0.
	 */
	public static long tmsID(Artwork artwork) {
		String json_version = Datastore.get_version(artwork.uid);
		long tms_id = 0;
		
		try {
			tms_id = Model.objectmapper.readTree(json_version).get("metadata").get("external_id").getLongValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tms_id;
	}
	
	/**
	 * Reads the top-level sharing_url from the same stored JSON. On any failure it returns "",
	 * which the artwork share path treats as having no URL.
	 */
	public static String sharingURL(Artwork autourArtwork) {
		String json_version = Datastore.get_version(autourArtwork.uid);
		String share_url = "";
		
		try {
			share_url = Model.objectmapper.readTree(json_version).get("sharing_url").getValueAsText();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return share_url;
	}
	
	/**
	 * Filled lazily by getDefaultShareText. It stays null when the file is missing or unreadable,
	 * so each later call tries to load it again.
	 */
	private static Map<String, String> shareDefaults;
	
	private static String getDefaultShareText(String key) {
		if (shareDefaults == null)
			try {
				File f = Datastore.getFile("assets/json/sharing.json");
				if (f != null)
					shareDefaults = Model.objectmapper.readValue(f, new TypeReference<Map<String, String>>() {});
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		
		// Returns "" when the defaults could not be loaded or the key is absent, so callers can
		// always call replace on the result.
		return shareDefaults == null
			? ""
			: shareDefaults.get(key) != null
				? shareDefaults.get(key)
				: "";
	}
	
	/**
	 * Returns primary if it is not empty, otherwise fallback.
	 */
	private static String tryOrFallback(String primary, String fallback) {
		return !TextUtils.isEmpty(primary)
			? primary
			: fallback;
	}
	
	private static TagParser tagParser = new TagParser();
    
	/**
	 * Every post goes through this method, so each share logs exactly one "Share" event before the
	 * share activity is selected.
	 */
	private static void share(Activity activity, Post post) {
        TristanLogger.logEvent(BasicEvent.instant("Share"));
        ShareCentre.selectShareActivity(activity, post);
    }

    public static void share(Activity activity, final Artwork autourArtwork, final String language) {
        // Calling with force true means an artwork found neither in the collection nor in an
        // exhibition is still shared, using the default text and URL and an empty title.
        share(activity, autourArtwork, language, true);
    }
    
    /**
     * Shares the artwork if it belongs to the collection or to an exhibition; otherwise only when force is set.
     * Returns whether something was shared.
     */
    private static boolean share(Activity activity, final Artwork animationArtwork, String language_code, boolean force) {
    	String share_text = tryOrFallback(getDefaultShareText("text"), "");
        String share_url = tryOrFallback(getDefaultShareText("url"), "");
        String share_title = "";
        
        if (
        	!Sharing.isInCollection(animationArtwork)
        ) {
        	Iterator<Exhibition> it = Datastore.iterate(new TypeReference<Exhibition>() {}).iterator();
        	
        	while (it.hasNext()) {
        		Exhibition exhibition = it.next();
        		ArtworkListController.ArtworkList artworkList = ArtworkListController.artworkListFromUri(Uri.parse("artworklist://exhibition/" + exhibition.tms_id));
        		
        		if (artworkList != null)
        			if (artworkList.ids.contains(animationArtwork.uid))
                    {
        				share_title = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, language_code).title, share_title);
        				share_text = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, language_code).share_description, share_text);
        	        	share_url = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, language_code).share_url, share_url);
        	        	force = true;
        	        	break;
                    }
        	}
        } else {
            // For a collection artwork, its own sharing_url is used when non-empty. Otherwise the
            // "collection_uri" default is used with ${tms_id} replaced, so "x/${tms_id}" with
            // tmsID 123 gives "x/123", or "x/0" when the lookup failed. The share text stays the
            // default and only the title comes from the artwork.
            String sharingURL = sharingURL(animationArtwork);
            
            if (sharingURL.length() > 0)
            	share_url = sharingURL;
            else
                share_url = getDefaultShareText("collection_uri").replace("${tms_id}", String.valueOf(tmsID(animationArtwork)));
            
            share_title = tryOrFallback(GuggenheimDatastore.byLanguage(animationArtwork.i18n, language_code).title, share_title);
            force = true;
        }
        
        // If force is true but no exhibition title was found, title is still "", so "${title}" is
        // replaced by an empty string.
        if (force)
        	share(activity, new Post(
                	share_text.replace("${title}", share_title),
                	share_url
                ));
        
        // The stop overload uses this result to decide whether it must build its own freeform
        // post.
        return force;
    }

    
    /**
     * Shares a stop. If no artwork is given, it is looked up from the stop.
     */
    public static void share(Activity activity, Artwork animationArtwork, final Stop autourStop, String language_code) {
    	// Build the share parameters
    	String share_text = tryOrFallback(getDefaultShareText("text"), "");
        String share_url = tryOrFallback(getDefaultShareText("url"), "");
        
        // The exhibition is found from the stop's id. Its localized description and URL replace
        // the defaults only when they are non-empty, and nothing changes if the lookup returns
        // null.
        GuggenheimDatastore datastore = GuggenheimDatastore.get();
        Exhibition exhibition = Datastore.getVersionById(datastore.exhibitionIdFromStopId(autourStop.uid), Exhibition.class);
        
        if (exhibition != null) {
            share_text = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, language_code).share_description, share_text);
            share_url = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, language_code).share_url, share_url);
        }
        
        // Without a given artwork model, look one up from the stop.
        
        if (animationArtwork == null)
        	animationArtwork = Datastore.getVersionById(autourStop.getArtworkID(), Artwork.class);
        
        if (animationArtwork == null) {
        	// The last fallback takes the stop's first localized section, so the localized stop
        	// must have at least one section. Only that section's first reference is tried.
        	Stop.StopSectionByLanguage stopSection = GuggenheimDatastore.byLanguage(autourStop.i18n, language_code).sections.get(0);
        	
        	// Only the first reference of the first section is used.
            if (stopSection.references != null && stopSection.references.size() > 0)
            	animationArtwork = Datastore.getArtworkById(stopSection.references.get(0).ref_id);
        }
        
        // The || short-circuits, so a null artwork skips the artwork overload. With force false,
        // that overload shares only a collection or exhibition artwork. When it returns false, the
        // stop's own text, URL and titleFromStop title are used instead.
        if (
        	animationArtwork == null ||
        	!Sharing.share(activity, animationArtwork, language_code, false) // If we got an artwork model, it might be good for sharing. Check first!
        ) {
        	// No artwork was shared, so build freeform sharing.
        	share(activity, new Post(
            	share_text.replace("${title}", datastore.titleFromStop(autourStop, language_code)),
            	share_url
            ));
        }
    }
    
    public static void share(Activity activity, VideoStop autourStop, String preferredLanguage) {
    	// Build the share parameters
    	String share_text = tryOrFallback(getDefaultShareText("text"), "");
        String share_url = tryOrFallback(getDefaultShareText("url"), "");
        
        GuggenheimDatastore datastore = GuggenheimDatastore.get();
        // The exhibition is found from the video stop's id. The title comes from the video stop's
        // localized title, not from the exhibition.
        Exhibition exhibition = Datastore.getVersionById(datastore.exhibitionIdFromVideoStopId(autourStop.uid), Exhibition.class);
        
        if (exhibition != null) {
            share_text = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_description, share_text);
            share_url = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_url, share_url);
        }
    	
    	share(activity, new Post(
        	share_text.replace("${title}", GuggenheimDatastore.byLanguage(autourStop.i18n, preferredLanguage).title),
        	share_url
        ));
    }
    
    /**
     * Precedence is the item's localized field, then the exhibition's, then the defaults. For
     * example, a story with an empty share_url under an exhibition whose URL is "E" shares "E". An
     * unknown preferredExhibitionID skips the middle level.
     */
    public static void share(Activity activity, Story story, long preferredExhibitionID, String preferredLanguage) {
    	// Build the share parameters
    	String share_text = tryOrFallback(getDefaultShareText("text"), "");
        String share_url = tryOrFallback(getDefaultShareText("url"), "");
        Exhibition exhibition = Datastore.getVersionById(preferredExhibitionID, Exhibition.class);
        
        if (exhibition != null) {
        	share_text = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_description, share_text);
            share_url = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_url, share_url);
        }
        
        share_text = tryOrFallback(GuggenheimDatastore.byLanguage(story.i18n, preferredLanguage).share_description, share_text);
        share_url = tryOrFallback(GuggenheimDatastore.byLanguage(story.i18n, preferredLanguage).share_url, share_url);
    	
    	share(activity, new Post(
        	share_text.replace("${title}", GuggenheimDatastore.byLanguage(story.i18n, preferredLanguage).title),
        	share_url
        ));
    }
    
    /**
     * Uses the same three-level precedence as the story overload, with the timeline's localized
     * fields applied last.
     */
    public static void share(Activity activity, Timeline timeline, long preferredExhibitionID, String preferredLanguage) {
    	// Build the share parameters
    	String share_text = tryOrFallback(getDefaultShareText("text"), "");
        String share_url = tryOrFallback(getDefaultShareText("url"), "");
        Exhibition exhibition = Datastore.getVersionById(preferredExhibitionID, Exhibition.class);
        
        if (exhibition != null) {
        	share_text = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_description, share_text);
            share_url = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_url, share_url);
        }
        
        share_text = tryOrFallback(GuggenheimDatastore.byLanguage(timeline.i18n, preferredLanguage).share_description, share_text);
        share_url = tryOrFallback(GuggenheimDatastore.byLanguage(timeline.i18n, preferredLanguage).share_url, share_url);
    	
    	share(activity, new Post(
        	share_text.replace("${title}", GuggenheimDatastore.byLanguage(timeline.i18n, preferredLanguage).title),
        	share_url
        ));
    }
    
    /**
     * Uses the same precedence again, with the timeline map's fields applied last and its
     * localized title used for ${title}.
     */
    public static void share(Activity activity, TimelineMap map, long preferredExhibitionID, String preferredLanguage) {
    	// Build the share parameters
    	String share_text = tryOrFallback(getDefaultShareText("text"), "");
        String share_url = tryOrFallback(getDefaultShareText("url"), "");
        Exhibition exhibition = Datastore.getVersionById(preferredExhibitionID, Exhibition.class);
        
        if (exhibition != null) {
        	share_text = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_description, share_text);
            share_url = tryOrFallback(GuggenheimDatastore.byLanguage(exhibition.i18n, preferredLanguage).share_url, share_url);
        }
        
        share_text = tryOrFallback(GuggenheimDatastore.byLanguage(map.i18n, preferredLanguage).share_description, share_text);
        share_url = tryOrFallback(GuggenheimDatastore.byLanguage(map.i18n, preferredLanguage).share_url, share_url);
    	
    	share(activity, new Post(
        	share_text.replace("${title}", GuggenheimDatastore.byLanguage(map.i18n, preferredLanguage).title),
        	share_url
        ));
    }

    /**
     * Holds the text and link handed to the share providers. The same link is returned for every
     * provider alias.
     */
    private static class Post extends IShareProvider.Post {
        private final String text;
        private final Uri    link;
        
        public Post(
    		String text,
    		String link
    	) {
        	// The text is passed through the font styler's fromHTML and flattened with toString,
        	// so providers receive plain text rather than markup. The link is parsed once here.
        	this.text = GuggenheimDatastore.get().getFontStyler().fromHTML(text).toString();
            this.link	= Uri.parse(link);
        }

        @Override
        public String getPostText(String providerIconAlias) {
            // For one specific provider alias this returns null, so that provider gets only the
            // link. Every other alias gets the text.
            return providerIconAlias.equals("Facebook")
                ? null
                :  text;
        }

        @Override
        public Uri getPostLink(String providerIconAlias) {
            return link;
        }
    }
}
