/*
 * Builds and holds in-memory lookup maps and full-text indexes over the content database, and
 * turns content records into display text, titles, image ids, captions and sorted lists. `start`
 * must run before any instance method or any static helper that calls `get()`. It creates the
 * singleton, then streams each model type from Datastore through groups of cache generators; each
 * generator writes one snapshot-stamped cache file and hands its loaded value to an instance field
 * through `onOpen`. The lookup methods read those maps and return 0 or an empty list when a key is
 * absent. Other methods lazily load JSON assets, keep a JSON cache of event and shop data fetched
 * over HTTP, and sort id lists by loading the matching models.
 */
package com.brisalio.guggenheim.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.autour.db.Artist;
import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.StopGroup;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.db.VideoStop;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.db.CacheFile;
import com.brisalio.db.CacheFileGenerator;
import com.brisalio.db.CacheGenerator;
import com.brisalio.db.FtsGenerator;
import com.brisalio.db.IDListCacheFile;
import com.brisalio.db.IDToIDCacheFile;
import com.brisalio.db.IDToIDListCacheFile;
import com.brisalio.guggenheim.HomeActivity;
import com.brisalio.guggenheim.MessageManager;
import com.brisalio.guggenheim.NearMeController;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.S;
import com.brisalio.util.Debug;
import com.brisalio.util.FileCache;
import com.brisalio.util.HTTP;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.UriUtil;
import com.brisalio.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTime;

public class GuggenheimDatastore {
	public static final SimpleDateFormat eventDateOutput = new SimpleDateFormat("EEEE, MMMM d @ h:mm a");
	/**
	 * Shared formatter used only by eventShareStringFromDate: it gives the full month name, the
	 * day, then 12-hour time with the AM/PM marker directly after the minutes, which that method
	 * lowercases.
	 */
	public static final SimpleDateFormat eventShareDateOutput = new SimpleDateFormat("MMMM d, h:mma");

	/**
	 * Shared parser for titleFromTour's tag checks; the generators in start and captionFromArtwork
	 * create their own TagParser instead.
	 */
	private static final TagParser tagParser = new TagParser();

	/**
	 * unique instance
	 */
	private static GuggenheimDatastore instance = null;
	/**
	 * Embedded in every cache and index file name, so changing it gives every cache a new path and
	 * deleteOldCacheFiles removes the files with the previous number on the next start.
	 */
	private static int FTS_FORMAT_VERSION = 21;
	/**
	 * titleFromTour treats twice this value (60 characters) as the length past which a combined
	 * title is replaced by its shorter form.
	 */
	private static int NAIVE_LINE_CHARACTER_LENGTH = 30;
	/**
	 * Must match the whole string, and the greedy leading .* makes group 1 capture the last run of
	 * four digits: for "1910-1915" the match backtracks until \d\d\d\d sits on "1915".
	 */
	private static Pattern reYear = Pattern.compile(".*(\\d\\d\\d\\d).*");

    /**
     * Maps content type names to this package's model classes so that Datastore can deserialize
     * records of those names. start and getExhibitions iterate several of these types, so the
     * overrides are in place before either one runs.
     */
    public static void onInit() {
		Datastore.registerTypeNameOverride("guggenheimexhibition", new TypeReference<Exhibition>(){});
		Datastore.registerTypeNameOverride("guggenheim_story", new TypeReference<Story>(){});
		Datastore.registerTypeNameOverride("guggenheim_series", new TypeReference<Series>(){});
		Datastore.registerTypeNameOverride("guggenheim_theme", new TypeReference<Theme>(){});
		Datastore.registerTypeNameOverride("guggenheim_timeline", new TypeReference<Timeline>(){});
		Datastore.registerTypeNameOverride("guggenheim_timeline_map", new TypeReference<TimelineMap>() {
		});

        AutourBeacon.register();
    }

	/***
	 * The cache file name is tied to the format version and the active snapshot ID, so files of
	 * older versions can be recognized and deleted.
	 * @return
	 */
	private static File getCacheFile(Context context, String type, String ext) {
		// Example: type "stop_to_tour" with ext "map" gives "stop_to_tour_21_<active snapshot
		// uid>.map", so a new snapshot or a new format number both produce a new file name.
		String filename = type + "_" + FTS_FORMAT_VERSION + "_" + Datastore.get_active_snapshot().uid + "." + ext;
		return FileCache.cacheFile(context, filename);
	}

	/**
	 * Returns this snapshot's path for the cache after deleting every other file in the cache
	 * directory that starts with type + "_" and ends with "." + ext. Type names that share an
	 * extension must not start with another such name followed by "_", or one cache's deletion
	 * would remove the other's file. Call it before wrapping the path in a CacheFile so that
	 * generation targets the current name.
	 */
	private static File deleteOldCacheFiles(Context context, String type, String ext) {
		File path = getCacheFile(context, type, ext);
		File dir = FileCache.cacheDir(context);
		for (File f : dir.listFiles()) {
			if (!f.equals(path) && f.getName().startsWith(type + "_") && f.getName().endsWith("." + ext)) {
				f.delete();
			}
		}
		return path;
	}

	private static File deleteOldFtsFiles(Context context, String part) {
		return deleteOldCacheFiles(context, part, "fts");
	}

	/**
	 * Hands one iterator over the records to every generator given, which lets start cover all
	 * caches built from the same model type in one call.
	 */
	private static <T> void generate(Iterable<T> R, CacheGenerator<T>... g) {
		CacheGenerator.generate(R.iterator(), g);
	}

	/**
	 * The id is whatever record should be found by this artist's words: the artist itself, an
	 * artwork by the artist, or a stop showing that artwork.
	 */
	private static void addArtist(Map<String, Collection<Long>> wordlist, Artist a, long stop_id) {
		FullTextSearch.addText(wordlist, a.keywords, stop_id);
		FullTextSearch.addText(wordlist, a.full_name, stop_id);
	}

	/**
	 * Only the keywords and the English title are indexed; artworks without an "en" record
	 * contribute keywords alone.
	 */
	private static void addArtwork(Map<String, Collection<Long>> wordlist, Artwork a, final long artwork_id) {
		FullTextSearch.addText(wordlist, a.keywords, artwork_id);
		Artwork.ArtworkByLanguage i18n = a.i18n.get("en");
		if (i18n != null) {
			FullTextSearch.addText(wordlist, i18n.title, artwork_id);
		}
	}

	/**
	 * Creates the list for a key on first use and skips values already present, so each list keeps
	 * insertion order without repeats. Example: putting (5,10), (5,10), (5,11) leaves 5 -> [10,
	 * 11]. The contains check is a linear scan of the list.
	 */
	public static <K, V> void putUnique(Map<K, List<V>> map, K key, V value) {
		List<V> ids = map.get(key);
		if (ids == null) {
			map.put(key, ids = new ArrayList<>());
		}
		if (!ids.contains(value)) {
			ids.add(value);
		}
	}

	/**
	 * Recomputes the search and lookup cache files
	 */
	public static void start(Context context) {
		// Assigned before any cache is generated because the endWrite overrides below call
		// get().sortArtworks during generation. Until start returns, get() yields an instance
		// whose maps and indexes are still partly null.
		instance = new GuggenheimDatastore();
		instance.externalCacheDir = FileCache.cacheDir(context);
		// getFontStyler and the html helpers use fontStyler; htmlBold and htmlBlack use the two
		// variants, which pass null as the first argument and a typeface as the second.
		instance.fontStyler = new RichTextUtil.FontStyler(AssetTypeface.getTypeface(context, R.string.font_verlag_bold), null);
		instance.fontStylerBold = new RichTextUtil.FontStyler(null, AssetTypeface.getTypeface(context, R.string.font_verlag_bold_italic));
		instance.fontStylerBlack = new RichTextUtil.FontStyler(null, AssetTypeface.getTypeface(context, R.string.font_verlag_black_italic));
		// Exposed through userConfig().
		instance.userConfigPrefs = Preferences.create(NearMeController.Prefs.class, context);


		Log.i("data", "Tours");
		// Each cache follows the same steps: deleteOldCacheFiles yields this snapshot's path and
		// clears stale files, a CacheFile wraps the path, and a CacheFileGenerator fills its value
		// in addItem and hands the result to an instance field in onOpen.
		File stopToTourFile = deleteOldCacheFiles(context, "stop_to_tour", "map");
		IDToIDCacheFile stopToTour = new IDToIDCacheFile(stopToTourFile);

		CacheFileGenerator<Tour, Map<Long, Long>> stopToTourGen = new CacheFileGenerator<Tour, Map<Long, Long>>(stopToTour) {
			@Override
			public void addItem(Tour i) {
				// Maps every stop to its tour; a stop listed in several tours ends up mapped to
				// the last tour iterated, because put overwrites.
				for (long stop : i.stops) {
					value.put(stop, i.uid);
				}
			}

			@Override
			protected void onOpen(Map<Long, Long> value) {
				instance.stopId_to_tourId = value;
			}
		};

		File stopToIndexFile = deleteOldCacheFiles(context, "stop_to_index", "map");
		IDToIDCacheFile stopToIndex = new IDToIDCacheFile(stopToIndexFile);
		CacheFileGenerator<Tour, Map<Long, Long>> stopToIndexGen = new CacheFileGenerator<Tour, Map<Long, Long>>(stopToIndex) {
			@Override
			public void addItem(Tour i) {
				// Records each stop's zero-based position in its tour: stops [40, 41, 42] give
				// 40->0, 41->1, 42->2. As with stop_to_tour, the last tour iterated wins for a
				// shared stop.
				int count = i.stops.size();
				for (int j = 0; j < count; j++) {
					value.put(i.stops.get(j), (long)j);
				}
			}

			@Override
			protected void onOpen(Map<Long, Long> value) {
				instance.stopId_to_stopIndex = value;
			}
		};

		// A single pass over all tours fills both the stop-to-tour map and the stop-to-index map.
		GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<Tour>() {
		}), stopToTourGen, stopToIndexGen);


		Log.i("data", "building tour-to-exhibition, videogroup-to-exhibition lists");
		File tourToExhibitionFile = deleteOldCacheFiles(context, "tour_to_exhibition", "map");
		IDToIDCacheFile tourToExhibition = new IDToIDCacheFile(tourToExhibitionFile);
		CacheFileGenerator<Exhibition, Map<Long, Long>> tourToExhibitionGen = new CacheFileGenerator<Exhibition, Map<Long, Long>>(tourToExhibition) {
			@Override
			public void addItem(Exhibition i) {
				// Tour to owning exhibition; if two exhibitions list the same tour, the one
				// iterated last wins.
				for (long tourId : i.tours) {
					value.put(tourId, i.uid);
				}
			}

			@Override
			protected void onOpen(Map<Long, Long> value) {
				instance.tourId_to_exhibitionId = value;
			}
		};

		File videogroupToExhibitionFile = deleteOldCacheFiles(context, "videoGroup_to_exhibition", "map");
		IDToIDCacheFile videogroupToExhibition = new IDToIDCacheFile(videogroupToExhibitionFile);
		CacheFileGenerator<Exhibition, Map<Long, Long>> videogroupToExhibitionGen = new CacheFileGenerator<Exhibition, Map<Long, Long>>(videogroupToExhibition) {
			@Override
			public void addItem(Exhibition i) {
				// Video stop group to exhibition, consumed by exhibitionIdFromVideoGroupId and the
				// video stop chain.
				for (long groupId : i.videostop_groups) {
					value.put(groupId, i.uid);
				}
			}

			@Override
			protected void onOpen(Map<Long, Long> value) {
				instance.videoGroupId_to_exhibitionId = value;
			}
		};

		File tmsToExhibitionFile = deleteOldCacheFiles(context, "tms_to_exhibition", "map");
		IDToIDCacheFile tmsToExhibition = new IDToIDCacheFile(tmsToExhibitionFile);
		CacheFileGenerator<Exhibition, Map<Long, Long>> tmsToExhibitionGen = new CacheFileGenerator<Exhibition, Map<Long, Long>>(tmsToExhibition) {
			@Override
			public void addItem(Exhibition i) {
				// One entry per exhibition keyed by its tms_id, read back by
				// exhibitionIdFromTmsId.
				value.put(i.tms_id, i.uid);
			}

			@Override
			protected void onOpen(Map<Long, Long> value) {
				instance.tmsId_to_exhibitionId = value;
			}
		};

		File multimediaToExhibitionFile = deleteOldCacheFiles(context, "multimedia_to_exhibition", "map");
		IDToIDCacheFile multimediaToExhibition = new IDToIDCacheFile(multimediaToExhibitionFile);
		CacheFileGenerator<Exhibition, Map<Long, Long>> multimediaToExhibitionGen = new CacheFileGenerator<Exhibition, Map<Long, Long>>(multimediaToExhibition) {
			@Override
			public void addItem(Exhibition i) {
				// The five multimedia kinds share one key space here, so their ids must not
				// collide. Each of the five lists must be non-null, because ImmutableList.of
				// rejects null elements.
				for (List<Long> multimediaById : ImmutableList.of(i.stories, i.series, i.themes, i.timelines, i.timeline_maps)) {
					for (long id : multimediaById) {
						value.put(id, i.uid);
					}
				}
			}

			@Override
			protected void onOpen(Map<Long, Long> value) {
				instance.multimediaId_to_exhibitionId = value;
			}
		};


		Log.i("data", "video_stops");

		File videoStop_to_videoGroupFile = deleteOldCacheFiles(context, "videoStop_to_videoGroup", "map");
		IDToIDCacheFile videoStop_to_videoGroup = new IDToIDCacheFile(videoStop_to_videoGroupFile);
		CacheFileGenerator<StopGroup, Map<Long, Long>> videoStop_to_videoGroupGen = new CacheFileGenerator<StopGroup, Map<Long, Long>>(videoStop_to_videoGroup) {
			@Override
			public void addItem(StopGroup i) {
				// Video stop to its group; together with videoGroupId_to_exhibitionId this
				// resolves a video stop's exhibition.
				for (long stopId : i.stops) {
					value.put(stopId, i.uid);
				}
			}

			@Override
			protected void onOpen(Map<Long, Long> value) {
				instance.videoStopId_to_videoGroupId = value;
			}
		};

		// Pass over stop groups; it fills only the video stop to group map.
		GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<StopGroup>() {
		}), videoStop_to_videoGroupGen);


		Log.i("data", "stops");
		FtsGenerator<Stop> code = new FtsGenerator<Stop>(deleteOldFtsFiles(context, "code")) {
			@Override
			public void addItem(Stop i) {
				// Indexes each stop's trimmed code under its uid; findStopsByCode queries this
				// index.
				addId(i.code.trim(), i.uid);
			}

			@Override
			protected void onOpen(FullTextSearch f) {
				instance.ftsCode = f;
			}
		};

        File artworkToStopFile = deleteOldCacheFiles(context, "artwork_to_stop", "map");
		IDToIDListCacheFile artworkToStop = new IDToIDListCacheFile(artworkToStopFile);
        CacheFileGenerator<Stop, Map<Long, List<Long>>> artworkToStopGen = new CacheFileGenerator<Stop, Map<Long, List<Long>>>(artworkToStop) {
            @Override
            public void addItem(Stop stop) {
                // An artwork id of 0 means the stop has no artwork of its own. Unlike the stop
                // index below, references are gathered from every language's sections, not only
                // English.
                if (stop.getArtworkID() != 0) {
                    putUnique(value, stop.getArtworkID(), stop.uid);
                }
                for (Stop.StopByLanguage i18n : stop.i18n.values()) {
                    for (Stop.StopSectionByLanguage section : i18n.sections) {
                        // section referencing artworks
                        if (section.type == 1000) {
                            for (Stop.StopSectionByLanguage_Reference ref : section.references) {
                                putUnique(value, ref.ref_id, stop.uid);
                            }
                        }
                    }
                }
            }

            @Override
            protected void onOpen(Map<Long, List<Long>> value) {
                instance.artworkId_to_stopIds = value;
            }
        };

		File stopToLanguagesFile = deleteOldCacheFiles(context, "stop_to_languages", "map");
		IDToStringSetCacheFile stopToLanguages = new IDToStringSetCacheFile(stopToLanguagesFile);
		CacheFileGenerator<Stop, Map<Long, Set<String>>> stopToLanguagesGen = new CacheFileGenerator<Stop, Map<Long, Set<String>>>(stopToLanguages) {
			@Override
			public void addItem(Stop i) {
				// The language codes a stop has content in; stopIdsFromTour uses this set to
				// filter a tour's stops by the requested language.
				value.put(i.uid, new HashSet<>(i.i18n.keySet()));
			}

			@Override
			protected void onOpen(Map<Long, Set<String>> value) {
				instance.stopId_to_languages = value;
			}
		};

		// First pass over stops: code index, artwork to stop map and stop languages. The stop text
		// index is built in its own pass below.
		GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<Stop>() {
		}), code, artworkToStopGen, stopToLanguagesGen);

		FtsGenerator<Stop> stop = new FtsGenerator<Stop>(deleteOldFtsFiles(context, "stop")) {
			// Indexes a referenced artwork's title and keywords, and the names of its artists,
			// under the stop id, so that searching for an artwork or artist finds the stops that
			// show it. Artworks or artists that cannot be loaded are skipped.
			protected void addStopArtwork(long artwork_id, long stopid) {
				Artwork a = Datastore.getArtworkById(artwork_id);
				if (a != null) {
					addArtwork(wordlist, a, stopid);
					if (a.artists != null) {
						for (long artist_id : a.artists) {
							Artist A = Datastore.getArtistById(artist_id);
							if (A != null) {
								addArtist(wordlist, A, stopid);
							}
						}
					}
				}
			}

			@Override
			public void addItem(Stop i) {
				// Only English content is indexed: keywords, the stop title, each section's title
				// and subtitle, image titles and subtitles, and referenced artworks, with HTML
				// stripped from the text fields. Stops without an "en" record contribute keywords
				// and their primary artwork only.
				long stopid = i.uid;
				addText(i.keywords, stopid);
				Stop.StopByLanguage i18n = i.i18n.get("en");
				if (i18n != null) {
					addText(FullTextSearch.stripHTML(i18n.title), stopid);
					for (Stop.StopSectionByLanguage section : i18n.sections) {
						// section referencing artworks
						if (section.type == 1000) {
							for (Stop.StopSectionByLanguage_Reference ref : section.references) {
								addStopArtwork(ref.ref_id, stopid);
							}
						}
						addText(FullTextSearch.stripHTML(section.title), stopid);
						addText(FullTextSearch.stripHTML(section.subtitle), stopid);
						for (Stop.StopSectionByLanguage_Images img : section.images) {
							addText(FullTextSearch.stripHTML(img.title), stopid);
							addText(FullTextSearch.stripHTML(img.subtitle), stopid);
						}
					}
				}
				// The stop's own artwork is added after the sections, and only when its id is
				// positive.
				if (i.getArtworkID() > 0) {
					addStopArtwork(i.getArtworkID(), stopid);
				}
			}

			@Override
			protected void onOpen(FullTextSearch f) {
				instance.ftsStop = f;
			}
		};

		GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<Stop>() {
		}), stop);


		Log.i("data", "artworks");
		FtsGenerator<Artwork> artwork_pri = new FtsGenerator<Artwork>(deleteOldFtsFiles(context, "artwork_pri")) {
			@Override
			public void addItem(Artwork i) {
				// Primary artwork index: the artwork's own keywords and English title.
				// getFtsArtwork(true) returns it.
				addArtwork(wordlist, i, i.uid);
			}

			@Override
			protected void onOpen(FullTextSearch f) {
				instance.ftsArtworkPrimary = f;
			}
		};

		FtsGenerator<Artwork> artwork_sec = new FtsGenerator<Artwork>(deleteOldFtsFiles(context, "artwork_sec")) {
			@Override
			public void addItem(Artwork i) {
				// Secondary artwork index: the names and keywords of the artwork's artists, under
				// the artwork id. getFtsArtwork(false) returns it.
				for (long artist_id : i.artists) {
					Artist A = Datastore.getArtistById(artist_id);
					if (A != null) {
						addArtist(wordlist, A, i.uid);
					}
				}
			}

			@Override
			protected void onOpen(FullTextSearch f) {
				instance.ftsArtworkSecondary = f;
			}
		};
			
		File onviewFile = deleteOldCacheFiles(context, "onview", "ids");
		IDListCacheFile onviewIds = new IDListCacheFile(onviewFile);
		CacheFileGenerator<Artwork, List<Long>> onviewIdsGen = new CacheFileGenerator<Artwork, List<Long>>(onviewIds) {
			@Override
			public void addItem(Artwork i) {
				// Keeps artworks that are on view and also tagged "collection".
				if (i.on_view && new TagParser().boolValueForTag(i.tags, "collection")) {
					value.add(i.uid);
				}
			}

            @Override
            public void endWrite() {
                // Sorts before super.endWrite so that the file holds the alphabetical order; this
                // relies on the instance assigned at the top of start.
                GuggenheimDatastore.get().sortArtworks(value, GuggenheimDatastore.SORT_ARTWORK_ALPHABETICALLY);
                super.endWrite();
            }

            @Override
			protected void onOpen(List<Long> value) {
				instance.onview_ids = value;
			}
		};

		File artistToArtworkFile = deleteOldCacheFiles(context, "artist_to_artworks", "map");
		IDToIDListCacheFile artistToArtwork = new IDToIDListCacheFile(artistToArtworkFile);
		CacheFileGenerator<Artwork, Map<Long, List<Long>>> artistToArtworkGen = new CacheFileGenerator<Artwork, Map<Long, List<Long>>>(artistToArtwork) {
			@Override
			public void addItem(Artwork i) {
				// Every artwork per artist, without duplicates, sorted chronologically before the
				// write below.
				for (long artistId : i.artists) {
					putUnique(value, artistId, i.uid);
				}
			}

            @Override
            public void endWrite() {
                for (List<Long> list : value.values()) {
                    GuggenheimDatastore.get().sortArtworks(list, GuggenheimDatastore.SORT_ARTWORK_CHRONOLOGICALLY);
                }
                super.endWrite();
            }

            @Override
			protected void onOpen(Map<Long, List<Long>> value) {
				instance.artistId_to_artworkIds = value;
			}
		};

		File artistToCollectionArtworkFile = deleteOldCacheFiles(context, "artist_to_collection_artworks", "map");
		IDToIDListCacheFile artistToCollectionArtwork = new IDToIDListCacheFile(artistToCollectionArtworkFile);
		CacheFileGenerator<Artwork, Map<Long, List<Long>>> artistToCollectionArtworkGen = new CacheFileGenerator<Artwork, Map<Long, List<Long>>>(artistToCollectionArtwork) {
			@Override
			public void addItem(Artwork i) {
				for (long artistId : i.artists) {
					// Same as the map above, but limited to artworks tagged "collection"; the tag
					// is checked once per artist, with the same result each time.
					if (new TagParser().boolValueForTag(i.tags, "collection")) {
						putUnique(value, artistId, i.uid);
					}
				}
			}

            @Override
            public void endWrite() {
                for (List<Long> list : value.values()) {
                    GuggenheimDatastore.get().sortArtworks(list, GuggenheimDatastore.SORT_ARTWORK_CHRONOLOGICALLY);
                }
                super.endWrite();
            }

            @Override
			protected void onOpen(Map<Long, List<Long>> value) {
				instance.artistId_to_collectionArtworkIds = value;
			}
		};

		GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<Artwork>() {
		}), artwork_pri, artwork_sec, onviewIdsGen, artistToArtworkGen, artistToCollectionArtworkGen);


        File artworkToExhibitionFile = deleteOldCacheFiles(context, "artwork_to_exhibitions", "map");
        IDToIDListCacheFile artworkToExhibition = new IDToIDListCacheFile(artworkToExhibitionFile);
        CacheFileGenerator<Exhibition, Map<Long, List<Long>>> artworkToExhibitionGen = new CacheFileGenerator<Exhibition, Map<Long, List<Long>>>(artworkToExhibition) {
            private Map<String, JSONBrowseItem> id_to_item = null;

            @Override
            public void addItem(Exhibition exhibition) {
                // Loaded on the first exhibition. A missing or unparsable exhibitions JSON file
                // leaves an empty map, so every exhibition is then skipped and the map stays
                // empty.
                if (id_to_item == null) {
                    id_to_item = GuggenheimDatastore.get().loadArtworkMapFromJSON("assets/tms/json/exhibitions.json");
                    if (id_to_item == null) {
                        id_to_item = new HashMap<>();
                    }
                }
                // The JSON file is keyed by tms_id written as a decimal string, e.g. 1234 ->
                // "1234".
                JSONBrowseItem exhibitionItem = id_to_item.get("" + exhibition.tms_id);
                if (exhibitionItem == null || exhibitionItem.artworks == null) {
                    // This isn't a record we can do anything with: either there was no JSON record
                    // for this exhibition, or it was a JSON record which has no list of included
                    // artworks.
                    return;
                }
                for (Long artworkId : exhibitionItem.artworks) {
                    putUnique(value, artworkId, exhibition.uid);
                }
            }

            @Override
            protected void onOpen(Map<Long, List<Long>> value) {
                instance.artworkId_to_exhibitionIds = value;
            }
        };

        // One pass over exhibitions feeds all five exhibition-based generators, including the four
        // defined earlier.
        GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<Exhibition>() {
        }), tourToExhibitionGen, videogroupToExhibitionGen, tmsToExhibitionGen, multimediaToExhibitionGen, artworkToExhibitionGen);


		Log.i("data", "artists");
		FtsGenerator<Artist> artist = new FtsGenerator<Artist>(deleteOldFtsFiles(context, "artist")) {
			@Override
			public void addItem(Artist i) {
				// Artist index: each artist's keywords and full name under its own uid.
				addArtist(wordlist, i, i.uid);
			}

			@Override
			protected void onOpen(FullTextSearch f) {
				instance.ftsArtist = f;
			}
		};

		GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<Artist>() {
		}), artist);


		Log.i("data", "building artwork-to-video-stop list");
		File artworkToVideostopFile = deleteOldCacheFiles(context, "artwork_to_videostop", "map");
		IDToIDListCacheFile artworkToVideostop = new IDToIDListCacheFile(artworkToVideostopFile);
		CacheFileGenerator<VideoStop, Map<Long, List<Long>>> artworkToVideostopGen = new CacheFileGenerator<VideoStop, Map<Long, List<Long>>>(artworkToVideostop) {
			@Override
			public void addItem(VideoStop i) {
				// Video stops with artwork id 0 have no artwork and are left out.
				if (i.getArtworkID() != 0) {
					putUnique(value, i.getArtworkID(), i.uid);
				}
			}

			@Override
			protected void onOpen(Map<Long, List<Long>> value) {
				instance.artworkId_to_videoStopIds = value;
			}
		};

		GuggenheimDatastore.generate(Datastore.iterate(new TypeReference<VideoStop>() {
		}), artworkToVideostopGen);


		FtsGenerator<ModelWithTitle> multimedia = new FtsGenerator<ModelWithTitle>(deleteOldFtsFiles(context, "multimedia")) {
			@Override
			protected void onOpen(FullTextSearch f) {
				instance.ftsMultimedia = f;
			}

			@Override
			public void addItem(ModelWithTitle model) {
				// Keywords and title are added as HTML, unlike the stop index, which strips HTML
				// explicitly.
				addHtml(model.keywords, model.uid);
				// With "en" as the requested language the fallback is "en" again, so this returns
				// the English record or null.
				ModelWithTitle.ByLanguage i18n = GuggenheimDatastore.byLanguage(model.i18n, "en");
				if (i18n != null) {
					addHtml(i18n.title, model.uid);
				}
			}
		};
		// Reads six model types as ModelWithTitle, so only the uid, keywords and titles are
		// mapped. All six share this index, so their ids need to be distinct. Video stops appear
		// here but not in multimediaId_to_exhibitionId, which is why exhibitionIdFromMultimediaId
		// falls back to the video stop chain.
		GuggenheimDatastore.generate(Iterables.concat(
				ModelWithTitle.getIterable(new TypeReference<VideoStop>() {}),
				ModelWithTitle.getIterable(new TypeReference<Story>() {}),
				ModelWithTitle.getIterable(new TypeReference<Series>() {}),
				ModelWithTitle.getIterable(new TypeReference<Theme>() {}),
				ModelWithTitle.getIterable(new TypeReference<Timeline>() {}),
				ModelWithTitle.getIterable(new TypeReference<TimelineMap>() {})
		), multimedia);


		Log.i("data", "building tourDownloader");
		// Built last, once the maps it may query exist; getTourDownloader returns it.
		instance.tourDownloader = new TourDownloader();
		instance.tourDownloader.prime();
		Log.i("data", "datastore ready");
	}

	/**
	 * After this call get() returns null until start runs again, and static helpers that call
	 * get(), such as html(String) and getTourDownloader, need a started datastore.
	 */
	public static void stop() {
		instance = null;
	}

	/**
	 * Singleton accessor
	 * @return singleton instance
	 */
	public static GuggenheimDatastore get() {
		return instance;
	}

	/**
	 * Full-text indexes set by the onOpen callbacks in start; each stays null until start has run.
	 */
	private FullTextSearch ftsCode;
	private FullTextSearch ftsArtist;
	private FullTextSearch ftsStop;
	private FullTextSearch ftsArtworkPrimary;
	private FullTextSearch ftsArtworkSecondary;

	private FullTextSearch ftsMultimedia;

	private TourDownloader tourDownloader;
	/**
	 * Lookup maps filled by start. Each name reads key_to_value, and single-id maps hold one value
	 * per key.
	 */
	private Map<Long, Long> stopId_to_tourId;
	private Map<Long, Long> stopId_to_stopIndex;

	/**
	 * On-view collection artwork ids, sorted alphabetically by sortArtworks during generation.
	 */
	private List<Long> onview_ids;
	private Map<Long, List<Long>> artistId_to_collectionArtworkIds;
	private Map<Long, List<Long>> artistId_to_artworkIds;
    private Map<Long, List<Long>> artworkId_to_stopIds;
	private Map<Long, List<Long>> artworkId_to_videoStopIds;
    private Map<Long, List<Long>> artworkId_to_exhibitionIds;

	private Map<Long, Long> videoStopId_to_videoGroupId;

	private Map<Long, Long> tourId_to_exhibitionId;
	private Map<Long, Long> tmsId_to_exhibitionId;
	private Map<Long, Long> multimediaId_to_exhibitionId;
	private Map<Long, Long> videoGroupId_to_exhibitionId;

	/**
	 * Per stop, the language codes present in its i18n map; read by stopIdsFromTour.
	 */
	private Map<Long, Set<String>> stopId_to_languages;

	private File externalCacheDir;
	private RichTextUtil.FontStyler fontStyler;
	private RichTextUtil.FontStyler fontStylerBold;
	private RichTextUtil.FontStyler fontStylerBlack;

	/**
	 * Loaded on first use by getAnnotations, annotationFromLocation and getGeneralConfig
	 * respectively.
	 */
	private List<GuggenheimAnnotation> annotations = null;
	private Map<String, GuggenheimAnnotation> location_to_annotation = null;
	private GeneralConfig generalConfig = null;

	private NearMeController.Prefs userConfigPrefs;


	public RichTextUtil.FontStyler getFontStyler() {
		return fontStyler;
	}


	public NearMeController.Prefs userConfig() {
		return userConfigPrefs;
	}

	/**
	 * The bold style maps to the font styler's own bold span; every other Typeface style falls
	 * back to a plain StyleSpan.
	 */
	public Object getSpan(int style) {
		if (style == Typeface.BOLD) {
			return fontStyler.spanBold();
		} else {
			return new StyleSpan(style);
		}
	}

	public FullTextSearch getFtsCode() {
		return ftsCode;
	}

	public FullTextSearch getFtsArtist() {
		return ftsArtist;
	}

	public FullTextSearch getFtsArtwork(boolean primary) {
		return primary ? ftsArtworkPrimary : ftsArtworkSecondary;
	}

	public FullTextSearch getFtsStop() {
		return ftsStop;
	}

	public FullTextSearch getFtsMultimedia() {
		return ftsMultimedia;
	}

	/**
	 * Returns 0 for an unknown key, so 0 means "none" across every lookup, and chained lookups
	 * pass that 0 on to the next map.
	 */
	private static <K> long idFromMap(K key, Map<K, Long> map) {
		Long returnValue = map.get(key);
		return returnValue == null ? 0 : returnValue;
	}

	/**
	 * Returns the stored list itself when the key is present, so callers that modify the result
	 * change the cache map. An unknown key gets a new empty list.
	 */
	private static <K> List<Long> idsFromMap(K key, Map<K, List<Long>> map) {
		List<Long> ids = map.get(key);
		return ids == null ? new ArrayList<Long>(0) : ids;
	}

	/**
	 * A tourId query parameter wins when it parses to a positive value, e.g. "?tourId=17" gives
	 * 17; otherwise, or when it is absent, the stop-to-tour map decides.
	 */
	public long tourIdFromStopId(long stop_id, Uri link) {
		String tourId = link.getQueryParameter("tourId");
		long theValue = 0;
		if (tourId != null) {
			theValue = Util.parseInt64(tourId);
		}
		return theValue > 0 ? theValue : tourIdFromStopId(stop_id);
	}

	public long tourIdFromStopId(long stop_id) {
		return idFromMap(stop_id, stopId_to_tourId);
	}

    public long exhibitionIdFromTourId(long tour_id) {
        return idFromMap(tour_id, tourId_to_exhibitionId);
    }

    /**
     * An unknown stop also yields 0, which cannot be told apart from the first position in a tour.
     */
    public int stopIndexFromStopId(long stop_id) {
        return (int)idFromMap(stop_id, stopId_to_stopIndex);
    }

    /**
     * Chains stop -> tour -> exhibition; a 0 at the first step makes the second step look up tour
     * 0.
     */
    public long exhibitionIdFromStopId(long stop_id) {
        return exhibitionIdFromTourId(tourIdFromStopId(stop_id));
    }

    public long exhibitionIdFromVideoStopId(long videostop_id) {
        return exhibitionIdFromVideoGroupId(videoGroupIdFromVideoStopId(videostop_id));
    }

    public long videoGroupIdFromVideoStopId(long videostop_id) {
        return idFromMap(videostop_id, videoStopId_to_videoGroupId);
    }

    public long exhibitionIdFromVideoGroupId(long videogroup_id) {
        return idFromMap(videogroup_id, videoGroupId_to_exhibitionId);
    }

    public long exhibitionIdFromTmsId(long tms_id) {
        return idFromMap(tms_id, tmsId_to_exhibitionId);
    }

    /**
     * Multimedia ids cover stories, series, themes, timelines and timeline maps; video stops are
     * reached only through their group, so that route is tried when the first map has no entry.
     */
    public long exhibitionIdFromMultimediaId(long multimedia_id) {
		long exhibition_id = idFromMap(multimedia_id, multimediaId_to_exhibitionId);
		if (exhibition_id == 0) {
			exhibition_id = exhibitionIdFromVideoStopId(multimedia_id);
		}
		return exhibition_id;
	}

    public List<Long> stopIdsFromArtworkId(long artwork_id) {
        return idsFromMap(artwork_id, artworkId_to_stopIds);
    }
    public List<Long> videoStopIdsFromArtworkId(long artwork_id) {
		return idsFromMap(artwork_id, artworkId_to_videoStopIds);
	}

	public List<Long> artworkIdsFromArtistId(long artist_id, boolean collection_only) {
		return idsFromMap(artist_id, collection_only ? artistId_to_collectionArtworkIds : artistId_to_artworkIds);
	}

	public List<Long> exhibitionIdsFromArtworkId(long artwork_id) {
		return idsFromMap(artwork_id, artworkId_to_exhibitionIds);
	}

	/**
	 * extracts the stop ids for a particular tour, filters out stops by the given language as well.
	 * @param T tour to extract stop ids from
	 * @return
	 */
	public List<Long> stopIdsFromTour(Tour T, Uri linkWithLanguageFilter) {
		// Keeps tour order and drops stops with no content in the link's language (English when
		// the link has no lang parameter) or with no entry in the languages map.
		final String theLanguage = language(linkWithLanguageFilter);
		ArrayList<Long> idList = new ArrayList<>(T.stops.size());
		for (long stopId : T.stops) {
			Set<String> languages = stopId_to_languages.get(stopId);
			if (languages != null && languages.contains(theLanguage)) {
				idList.add(stopId);
			}
		}
		return idList;
	}

	/**
	 * A non-empty artists_display string is returned as is and skips the lookup. Otherwise names
	 * are joined: with two artists, "X" + " " + S.ARTIST_AND() + " " + "Y"; with three, "X, Y, " +
	 * S.ARTIST_AND() + " Z". cnt counts only artists that load with a name, while the separators
	 * test the size of the full id list, so a missing artist changes which separators appear. A
	 * null artwork gives "".
	 */
	public String artistNames(Artwork a, boolean force_caps) {
		StringBuilder sb = new StringBuilder();
		if (a != null) {
            if (!TextUtils.isEmpty(a.artists_display)) {
                return force_caps ? a.artists_display.toUpperCase() : a.artists_display;
            }
			int cnt = 0;
			for (long artist_id : a.artists) {
				Artist A = Datastore.getArtistById(artist_id);
				if (A != null && A.full_name != null) {
					if (cnt > 0 && a.artists.size() > 2) {
						sb.append(", ");
					}
					if (cnt > 0 && cnt == a.artists.size() - 1) {
                        if (cnt == 1) {
                            sb.append(" " + S.ARTIST_AND() + " ");
                        } else {
                            sb.append(S.ARTIST_AND() + " ");
                        }
					}
					sb.append(force_caps ? A.full_name.toUpperCase() : A.full_name);
					cnt++;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Falls back to the English entry when the requested language is missing, and returns null
	 * when neither exists.
	 */
	public static <T> T byLanguage(Map<String, T> i18n, String lang) {
		T I18n = i18n.get(lang);
		if (I18n == null) {
			I18n = i18n.get("en");
		}
		return I18n;
	}

	public static <T> T byLanguage(Map<String, T> i18n, Uri link) {
		return byLanguage(i18n, language(link));
	}

	/**
	 * Defaults to "en" when the link carries no lang parameter.
	 */
	public static String language(Uri link) {
		String lang = link.getQueryParameter("lang");
		if (lang == null) {
			lang = "en";
		}
		return lang;
	}

	/**
	 * Codes known to LanguageManager.Language come first in that enum's order; unknown codes
	 * follow, sorted alphabetically among themselves.
	 */
	public static <T> List<String> languages(Map<String, T> i18n) {
		List<String> langs = new ArrayList<>(i18n.keySet());

		Collections.sort(langs, new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				LanguageManager.Language lang1 = LanguageManager.Language.fromCodeOrNull(object1);
				LanguageManager.Language lang2 = LanguageManager.Language.fromCodeOrNull(object2);
				if (lang1 != null && lang2 != null) {
					return lang1.compareTo(lang2);
				} else if (lang1 == lang2) {
					return object1.compareTo(object2);
				} else {
					// Exactly one side is known here, and the known code sorts first.
					return lang1 == null ? 1 : -1;
				}
			}
		});

		return langs;
	}

	/**
	 * gets the artwork for the given language
	 * @param A artwork to extract from
	 * @param lang plaintext language code
	 * @return
	 */
	public Artwork.ArtworkByLanguage artworkByLanguage(Artwork A, String lang) {
		return byLanguage(A.i18n, lang);
	}


	/**
	 * creates the title, year output from an Artwork record, in the given language
	 * @param A
	 * @param lang
	 * @return
	 */
	public CharSequence titleYearFromArtwork(Artwork A, String lang, boolean altTitle) {
		return titleYearFromArtwork(A, lang, altTitle, STYLE_ARTWORK_TITLE_DEFAULT);
	}
	/**
	 * Returns null when the artwork has neither the requested language nor English. The title
	 * comes first in the given style; when altTitle is set the alt title is wrapped in "(" and ")"
	 * and appended after a space if something precedes it; datetext then follows ", " when
	 * anything precedes it.
	 */
	public CharSequence titleYearFromArtwork(Artwork A, String lang, boolean altTitle, int titleStyle) {
		Artwork.ArtworkByLanguage i18n = artworkByLanguage(A, lang);
		SpannableStringBuilder sb = null;
		if (i18n != null) {
			sb = new SpannableStringBuilder();
			if (i18n.title != null) {
				CharSequence spanned = RichTextUtil.spanned(html(i18n.title), getSpan(titleStyle));
				sb.append(spanned);
			}
			if (altTitle) {
				CharSequence altTitleText = html(i18n.alt_title);
				CharSequence spanned = RichTextUtil.spanned(RichTextUtil.join("(", "", ")", altTitleText), getSpan(titleStyle));
				CharSequence separator = sb.length() > 0 ? " " : "";
				RichTextUtil.appendJoined(sb, separator, null, null, spanned);
			}
			CharSequence separator = sb.length() > 0 ? ", " : "";
			RichTextUtil.appendJoined(sb, separator, "", "", html(i18n.datetext));
		}

		return sb;
	}

	/**
	 * returns the image id from the stop, artwork and language
	 * @param stop stop to check, or tour-stop
	 * @param artwork associated artwork, retreives one if null
	 * @param lang language to extract the image by
	 * @return
	 */
	public long imageIdFromStop(Stop stop, Artwork artwork, String lang) {
		// Only the first section of the stop's language record is considered. An artwork-reference
		// section swaps in its first referenced artwork, a video section returns its
		// secondary_media when positive, and otherwise that section's first image wins. If none of
		// these return, the image comes from the resolved artwork, falling back to the stop's own
		// artwork. A null stop gives 0.
		long image_id = 0;
		if (stop != null) {
			Stop.StopByLanguage i18n = byLanguage(stop.i18n, lang);

			if (i18n != null) {
				if (i18n.sections != null && i18n.sections.size() > 0) {
					Stop.StopSectionByLanguage sec = i18n.sections.get(0);
					// 1000: section referencing artworks, 2: video section
					if (sec.type == 1000 && sec.references.size() > 0) {
						artwork = Datastore.getArtworkById(sec.references.get(0).ref_id);
					} else if (sec.type == 2 && sec.secondary_media > 0) {
						return sec.secondary_media;
					} else if (sec.images != null && sec.images.size() > 0) {
						return sec.images.get(0).image_id;
					}
				}
			}
			// Also reached when the first referenced artwork could not be loaded, so the stop's
			// own artwork is tried next.
			if (artwork == null) {
				artwork = Datastore.getArtworkById(stop.getArtworkID());
			}
			image_id = imageIdFromArtwork(artwork, lang);
		}

		return image_id;
	}

	/**
	 * gets the thumbnail id from a stop section
	 * @param sec
	 * @param lang
	 * @return
	 */
	public long thumbnailIdFromSection(Stop.StopSectionByLanguage sec, String lang) {
		// Priority: the section's secondary_media, then the first image with a non-zero
		// thumbnail_id or, failing that, image_id, then the first non-zero image of any referenced
		// artwork in the given language. 0 when nothing is found.
		long image_id = sec.secondary_media;

		if (image_id == 0) {
			for (Stop.StopSectionByLanguage_Images image : sec.images) {
				image_id = image.thumbnail_id;
				if (image_id == 0) {
					image_id = image.image_id;
				}
				if (image_id != 0) {
					break;
				}
			}
		}

		if (image_id == 0) {
			for (Stop.StopSectionByLanguage_Reference ref : sec.references) {
				Artwork a = Datastore.getArtworkById(ref.ref_id);
				if (a != null) {
					Artwork.ArtworkByLanguage aByLang = byLanguage(a.i18n, lang);
					if (aByLang.images != null) {
						for (Artwork.ArtworkImage image : aByLang.images) {
							image_id = image.image_id;
							if (image_id != 0) {
								return image_id;
							}
						}
					}
				}
			}
		}

		return image_id;
	}

	/**
	 * get image id from video stop
	 * @param vs
	 * @param A
	 * @param lang
	 * @return
	 */

	public long imageIdFromVideoStop(VideoStop vs, Artwork A, String lang) {
		// Uses the video stop's own image in the given language first; when it is 0, the passed
		// artwork, or else the video stop's artwork, supplies the image.
		long image_id = 0;
		if (vs != null) {
			VideoStop.VideoStopByLanguage i18n = byLanguage(vs.i18n, lang);
			image_id = i18n.image_id;
			if (image_id == 0) {
				if (A == null) {
					A = Datastore.getArtworkById(vs.getArtworkID());
				}
				image_id = imageIdFromArtwork(A, lang);
			}
		}
		return image_id;
	}

	/**
	 * get image ID from artwork
	 * @param A
	 * @param lang
	 * @return
	 */
	public long imageIdFromArtwork(Artwork A, String lang) {
		// First image of the artwork's language record, with English fallback; 0 for a null
		// artwork or when no images exist.
		long image_id = 0;
		if (A != null) {
			Artwork.ArtworkByLanguage i18n = byLanguage(A.i18n, lang);
			if (i18n != null && i18n.images != null && i18n.images.size() > 0) {
				image_id = i18n.images.get(0).image_id;
			}
		}
		return image_id;
	}


	/**
	 * title for a stop in a specific language
	 * @param stop
	 * @param lang
	 * @return
	 */
	public CharSequence titleFromStop(Stop stop, String lang) {
		// The first section's non-blank title is preferred over the stop's own title; both go
		// through html(), and the method returns null when neither has text.
		Stop.StopByLanguage i18n = byLanguage(stop.i18n, lang);
		CharSequence output = null;
		if (i18n != null) {
			if (i18n.sections.size() > 0) {
				String title = i18n.sections.get(0).title;
				if (title != null && title.trim().length() > 0) {
					return html(title);
				}
			}
			if (i18n.title != null && i18n.title.trim().length() > 0) {
				return html(i18n.title);
			}
		}
		return output;
	}


	/**
	 * title for tour with language version, built from the exhibition title and the tour,
	 * verbal description or kids title
	 * @param tour
	 * @param lang
	 * @return
	 */
	public CharSequence titleFromTour(@Nullable Tour tour, String lang) {
		// The title is assembled as plain text from the exhibition's titles and the tour's tags,
		// then returned without HTML parsing. With the default tag branch, short title
		// "Abstraction" and tour title "Highlights" give "Abstraction: Highlights"; once the
		// combined text exceeds 60 characters, the tour title stands alone. A missing exhibition
		// or language record contributes "".
		CharSequence tourTitle = null;
		if (tour != null) {
			long exhibitionId = GuggenheimDatastore.get().exhibitionIdFromTourId(tour.uid);
			Exhibition exhibition = Datastore.getVersionById(exhibitionId, Exhibition.class);
			Exhibition.ExhibitionByLanguage exhibition_i18n = exhibition == null ? null : byLanguage(exhibition.i18n, lang);
			String exhibitionTitle = ObjectUtils.ifNotNullElse(exhibition_i18n == null ? null : exhibition_i18n.title, "");
			String exhibitionShortTitle = ObjectUtils.ifNotNullElse(exhibition_i18n == null ? null : exhibition_i18n.short_title, "");

			Tour.TourByLanguage tour_i18n = byLanguage(tour.i18n, lang);
			String tourByLanguageTitle = ObjectUtils.ifNotNullElse(tour_i18n == null ? null : tour_i18n.title, "");

			StringBuilder title = new StringBuilder();
			// Tags are checked in the order adult, verbal, kids, so a tour carrying several of
			// them takes the first matching form. The adult form uses the full exhibition title
			// and drops to the short title past 60 characters.
			if (tagParser.boolValueForTag(tour.tags, "adult")) {
				title.append(exhibitionTitle);
				if (title.length() > NAIVE_LINE_CHARACTER_LENGTH * 2) {
					title.delete(0, title.length()).append(exhibitionShortTitle);
				}
			} else if (tagParser.boolValueForTag(tour.tags, "verbal")) {
				if (!TextUtils.isEmpty(exhibitionShortTitle)) {
					title.append(exhibitionShortTitle).append(": ");
				}
				title.append(S.VERBAL_DESCRIPTION());
				if (title.length() > NAIVE_LINE_CHARACTER_LENGTH * 2) {
					title.delete(0, title.length()).append(S.VERBAL_DESCRIPTION());
				}
			} else if (tagParser.boolValueForTag(tour.tags, "kids")) {
				if (!TextUtils.isEmpty(exhibitionShortTitle)) {
					title.append(exhibitionShortTitle).append(": ");
				}
				title.append(S.FOR_KIDS());
				if (title.length() > NAIVE_LINE_CHARACTER_LENGTH * 2) {
					title.delete(0, title.length()).append(S.FOR_KIDS());
				}
			} else {
				if (!TextUtils.isEmpty(exhibitionShortTitle)) {
					title.append(exhibitionShortTitle).append(": ");
				}
				title.append(tourByLanguageTitle);
				if (title.length() > NAIVE_LINE_CHARACTER_LENGTH * 2) {
					title.delete(0, title.length()).append(tourByLanguageTitle);
				}
			}

			tourTitle = title;
		}

		return tourTitle;
	}

	/**
	 * generates the summary text from a stop's contents, and artwork
	 */
	public CharSequence summaryTextFromStop(Stop stop, Artwork artwork, String lang) {
		// Prefers the stop's title. Otherwise, when the artwork has a record in the language or
		// English, the artwork title in bold is followed by S.ARTWORK_X_BY_ARTIST_Y() formatted
		// with two empty strings and then the artist names. Returns null when neither applies.
		CharSequence output = null;

		output = titleFromStop(stop, lang);

		if (output == null && artwork != null && byLanguage(artwork.i18n, lang) != null) {
			Artwork.ArtworkByLanguage i18n = byLanguage(artwork.i18n, lang);
			SpannableStringBuilder sb = new SpannableStringBuilder(RichTextUtil.spanned(i18n.title, fontStyler.spanBold()));
			CharSequence name = artistNames(artwork, false);
			if (name != null && name.length() > 0) {
				sb.append(String.format(S.ARTWORK_X_BY_ARTIST_Y(), "", ""));
				sb.append(artistNames(artwork, false));
			}
			output = sb;
		}

		return output;
	}

	/**
	 * Upper-cased artist names on the first line, then the title and year line.
	 */
	public CharSequence summaryTextFromArtwork(Artwork artwork, String lang, boolean altTitle) {
		return RichTextUtil.join(null, "\n", null, artistNames(artwork, true), titleYearFromArtwork(artwork, lang, altTitle));
	}

	/**
	 * returns spanned text as-is, turns html strings into spanned text
	 * @param input input, pass HTML char sequence or spanned text
	 * @return
	 */
	public static CharSequence html(CharSequence input) {
		// Spanned input is returned unchanged so that already-styled text keeps its spans; other
		// text is parsed as HTML, and null stays null.
		if (!(input instanceof Spanned) && input != null) {
			input = html(input.toString());
		}
		return input;
	}

	/**
	 * converts a string to an html formatted string
	 * @param title string to turn into an html encoded string
	 * @return spanned text
	 */
	public static CharSequence html(String title) {
		// Uses the singleton's default styler, so start must have run.
		return html(title, GuggenheimDatastore.get().getFontStyler());
	}

	/**
	 * converts a string to an html formatted string, strips all links
	 * @param title string to turn into an html encoded string
	 * @return spanned text
	 */
	public static CharSequence htmlWithoutLinks(String title) {
		// Parses as html() does, then removes every URLSpan so that links show as plain text while
		// the other styling stays.
		CharSequence orig = html(title, GuggenheimDatastore.get().getFontStyler());
		SpannableString link = new SpannableString(orig);
		for (URLSpan span : link.getSpans(0, orig.length(), URLSpan.class)) {
			link.removeSpan(span);
		}
		return link;
	}

	/**
	 * converts a string to an html formatted string
	 * @param title string to turn into an html encoded string
	 * @return spanned text
	 */
	public static CharSequence htmlBold(String title) {
		return html(title, GuggenheimDatastore.get().fontStylerBold);
	}

	/**
	 * converts a string to an html formatted string
	 * @param title string to turn into an html encoded string
	 * @return spanned text
	 */
	public static CharSequence htmlBlack(String title) {
		return html(title, GuggenheimDatastore.get().fontStylerBlack);
	}

	/**
	 * converts an html string to spanned text using the given styler
	 * @param title
	 * @param styler
	 * @return
	 */
	public static CharSequence html(String title, RichTextUtil.FontStyler styler) {
		// Newlines are converted before parsing, and the given styler decides the fonts applied to
		// the result.
		return title == null ? null : styler.fromHTML(RichTextUtil.convertHtmlNewlines(title));
	}

	public static CharSequence boldHtml(CharSequence title) {
		return title == null ? null : RichTextUtil.spanned(html(title), GuggenheimDatastore.get().getFontStyler().spanBold());
	}

	/**
	 * Default for titleYearFromArtwork; getSpan turns it into the font styler's bold span.
	 */
	private static final int STYLE_ARTWORK_TITLE_DEFAULT = Typeface.BOLD;






	/**
	 * generates the caption for an artwork
	 * @param a
	 * @param lang
	 * @return
	 */
	public CharSequence captionFromArtwork(Artwork a, String lang, int image_index) {
		SpannableStringBuilder sb = null;
		Artwork.ArtworkByLanguage i18n = artworkByLanguage(a, lang);
		if (i18n != null) {
			boolean isCollectionArtwork = new TagParser().boolValueForTag(a.tags, "collection");
			CharSequence accession = isCollectionArtwork ? html(a.accession) : null;

			String origin = i18n.origin;
			if (origin != null) {
				// Line breaks become ", " and a trailing ", digits" is dropped: "Gift\n42" becomes
				// "Gift, 42" and then "Gift". Because the digits are optional, a bare trailing
				// comma is removed too.
				origin = origin.trim().replaceAll("\r?\n", ", ").trim();
				origin = origin.replaceAll(", *[0-9]*$", "");
			}

			sb = RichTextUtil.join("", ", ", ".", html(i18n.medium), html(i18n.size), html(i18n.edition));

			RichTextUtil.appendJoined(sb, sb.length() > 0 ? " " : "", " ", "", html(origin), accession);

			String copyright = i18n.copyright;
			String description = null;
			// An image_index past the end leaves the description null.
			if (i18n.images != null && i18n.images.size() > image_index) {
				description = i18n.images.get(image_index).description;
			}
			RichTextUtil.appendJoined(sb, sb.length() > 0 ? " " : "", ". ", "", html(copyright), html(description));
		}
		return sb;
	}

	/**
	 * Video sections (type 2) use only the section description. Other sections use the title and
	 * description of the image at image_index joined by a newline, and give null when the section
	 * has no images.
	 */
	public CharSequence captionFromSection(Stop.StopSectionByLanguage sec, int image_index) {
		CharSequence output = null;
		// video section
		if (sec.type == 2) {
			CharSequence description = sec.description;
			output = html(description);
		} else {
			if (sec.images.size() > 0) {
				Stop.StopSectionByLanguage_Images image = sec.images.get(image_index);
				output = RichTextUtil.join(null, "\n", null, html(image.title), html(image.description));
			}
		}
		return output;
	}

	/**
	 * A null date gives an empty string; otherwise the AM and PM markers are lowercased.
	 */
	public static String eventShareStringFromDate(Date date) {
		String output = "";
		if (date != null) {
			output = eventShareDateOutput.format(date).replace("PM", "pm").replace("AM", "am");
		}
		return output;
	}

	/**
	 * Returns null when the asset file is missing or when parsing fails, in which case the
	 * exception goes to Debug.throwIfDebug first.
	 */
	public Map<String, JSONBrowseItem> loadArtworkMapFromJSON(String filename) {
		File resultFile = Datastore.getFile(filename);
		if (resultFile == null) {
			return null;
		}
		Map<String, JSONBrowseItem> key_to_item = null;
		try {
			key_to_item = Model.objectmapper.readValue(resultFile, new TypeReference<Map<String, JSONBrowseItem>>() { });
		} catch (Exception e) {
			Debug.throwIfDebug(e);
		}
		return key_to_item;
	}

	/**
	 * With mergeKeyAsName, each key replaces the item's names with a single English name. The
	 * target combines the link, the prefix and the key, and the list is sorted case-insensitively
	 * by sort name through BrowseItemBase.compareTo.
	 */
	public List<IBrowseItem> loadArtworkListFromJSON(String filename, String targetPrefix, Uri link, boolean mergeKeyAsName) {
		Map<String, JSONBrowseItem> key_to_item = loadArtworkMapFromJSON(filename);
		if (key_to_item == null) {
			return null;
		}
		List<IBrowseItem> itemList = new ArrayList<>(key_to_item.size());
		for (Map.Entry<String, JSONBrowseItem> kv : key_to_item.entrySet()) {
			String key = kv.getKey();
			JSONBrowseItem item = kv.getValue();
			if (mergeKeyAsName) {
				item.setName(key);
			}
			item.target = HomeActivity.buildFromUri(link, targetPrefix, key);
			itemList.add(item);
		}
		Collections.sort(itemList);
		return itemList;
	}

	public List<IBrowseItem> sortedArtistList = null;
	/**
	 * Built on the first call only. The targets carry the link passed at that time, and later
	 * calls return the same list whatever link they pass.
	 */
	public List<IBrowseItem> getSortedArtistList(Uri link) {
		if (sortedArtistList == null) {
			sortedArtistList = new ArrayList<>();
			Iterable<Artist> it = Datastore.iterate(new TypeReference<Artist>() {
			});
			for (Artist A : it) {
				// Lists only artists with at least one collection artwork, using the collection
				// map built in start.
				if (artworkIdsFromArtistId(A.uid, true).size() > 0) {
					ArtistBrowseItem item = new ArtistBrowseItem();
					item.target = HomeActivity.buildFromUri(link, "artist://", A.uid);
					item.name = A.full_name;
					item.sortname = A.sort_name;
					sortedArtistList.add(item);
				}
			}
			Collections.sort(sortedArtistList);
		}

		return sortedArtistList;
	}

	public List<Long> getOnViewArtworkIDs() {
		return onview_ids;
	}

	/**
	 * Tour ids that do not resolve are skipped. Tours are sorted by English title, ignoring case;
	 * when either side lacks English, any language both tours share is used, and with no shared
	 * language the uids decide.
	 */
	public List<Tour> getSortedTours(Collection<Long> tour_ids) {
		ArrayList<Tour> list = new ArrayList<>(tour_ids.size());
		for (long id : tour_ids) {
			Tour tour = Datastore.getTour(id);
			if (tour != null) {
				list.add(tour);
			}
		}

		Collections.sort(list, new Comparator<Tour>() {
			@Override
			public int compare(Tour lhs, Tour rhs) {
				String lang = "en";
				Tour.TourByLanguage i18n1 = lhs.i18n.get(lang);
				Tour.TourByLanguage i18n2 = rhs.i18n.get(lang);
				if (i18n1 == null || i18n2 == null) {
                    Set<String> matchingLanguages = new HashSet<>(lhs.i18n.keySet());
					matchingLanguages.retainAll(rhs.i18n.keySet());
                    if (matchingLanguages.size() > 0) {
                        // The shared language is taken from a HashSet, so which one is chosen when
                        // several are shared is not fixed.
                        lang = (String)matchingLanguages.toArray()[0];
                        i18n1 = lhs.i18n.get(lang);
                        i18n2 = rhs.i18n.get(lang);
                    }
				}
				// Long.signum reduces the uid difference to -1, 0 or 1 so that it fits the int
				// result.
				return i18n1 != null && i18n2 != null ? i18n1.title.compareToIgnoreCase(i18n2.title) : Long.signum(lhs.uid - rhs.uid);
			}
		});

		return list;
	}

	/**
	 * Loaded once and sorted by ascending coordinate y. A load failure caches an empty list, so
	 * later calls do not retry.
	 */
	public List<GuggenheimAnnotation> getAnnotations() {
		if (annotations == null) {
			File key_file = Datastore.getFile("assets/json/annotations.json");

			try {
				annotations = Model.objectmapper.readValue(key_file, new TypeReference<List<GuggenheimAnnotation>>() {
				});
			}
			catch (Exception e) {
				Debug.throwIfDebug(e);
				annotations = new ArrayList<>(0);
			}
			Collections.sort(annotations, new Comparator<GuggenheimAnnotation>() {
				@Override
				public int compare(GuggenheimAnnotation lhs, GuggenheimAnnotation rhs) {
					return Double.compare(lhs.coordinate.y, rhs.coordinate.y);
				}
			});
		}
		return annotations;
	}

	/**
	 * Keys are lowercased on load and the query is lowercased too, so lookups ignore case. As with
	 * annotations, a load failure caches an empty map and every lookup then returns null.
	 */
	public GuggenheimAnnotation annotationFromLocation(String location) {
		if (location_to_annotation == null) {
			File key_file = Datastore.getFile("assets/json/locations.json");

			try {
				Map<String, GuggenheimAnnotation> location_to_annotation_tmp = Model.objectmapper.readValue(key_file, new TypeReference<Map<String, GuggenheimAnnotation>>() {});
				location_to_annotation = new HashMap<>(location_to_annotation_tmp.size());
				for (Map.Entry<String, GuggenheimAnnotation> kv : location_to_annotation_tmp.entrySet()) {
					location_to_annotation.put(kv.getKey().toLowerCase(), kv.getValue());
				}
			}
			catch (Exception e) {
				Debug.throwIfDebug(e);
				location_to_annotation = new HashMap<>(0);
			}
		}
		return location_to_annotation.get(location.toLowerCase());
	}

	/**
	 * On a read failure the field stays null, so the next call tries again.
	 */
	public GeneralConfig getGeneralConfig() {
		if (generalConfig == null) {
			File key_file = Datastore.getFile("config/general.json");
			try {
				generalConfig = Model.objectmapper.readValue(key_file, GeneralConfig.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return generalConfig;
	}

	/**
	 * Static, but reads the singleton, so it requires start to have run.
	 */
	public static TourDownloader getTourDownloader() {
		return instance.tourDownloader;
	}

	/**
	 * Reads a JSON file directly under the cache directory set in start; a missing or unreadable
	 * file gives null.
	 */
	public <T> T loadFromCache(String filename, TypeReference<T> typeref) {
		File cf = new File(externalCacheDir.getAbsolutePath() + "/" + filename);
		if (cf.exists()) {
			try {
				return Model.objectmapper.readValue(cf, typeref);
			}
			catch (Exception e) {
				Debug.throwIfDebug(e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns false instead of throwing when the write fails, unless Debug.throwIfDebug rethrows.
	 */
	public boolean saveToCache(String filename, Object obj) {
		File cf = new File(externalCacheDir.getAbsolutePath() + "/" + filename);
		try {
			Model.objectmapper.writeValue(cf, obj);
			return true;
		}
		catch (Exception e) {
			Debug.throwIfDebug(e);
			return false;
		}
	}

	/**
	 * Queries shorter than three characters return null, not an empty list. Stops whose tour
	 * cannot be resolved are dropped, and the rest are ordered by StopResult.compareTo.
	 */
	public List<StopResult> findStopsByCode(String search) {
		List<StopResult> stopResults = null;

		if (search.length() >= 3) {
			stopResults = new ArrayList<>();

			ArrayList<Long> stopIds = new ArrayList<>();
			Datastore.getIdsByQuery(stopIds, search, ftsCode, true);

			for (long stopId : stopIds) {
				Tour tour = Datastore.getTour(tourIdFromStopId(stopId));
				if (tour != null) {
					stopResults.add(new StopResult(tour, Datastore.getStopById(stopId)));
				}
			}

			Collections.sort(stopResults);
		}

		return stopResults;
	}

	/**
	 * Pairs a stop with its tour and with the exhibition reached through the stop -> tour ->
	 * exhibition maps, or null when that chain gives no exhibition.
	 */
	public static class StopResult implements Comparable<StopResult> {
		public StopResult(Tour tour, Stop stop) {
			this.tour = tour;
			this.stop = stop;
			this.exhibition = stop != null ? Datastore.getVersionById(GuggenheimDatastore.get().exhibitionIdFromStopId(stop.uid), Exhibition.class) : null;
		}
		public Tour tour;
		public Stop stop;
		public Exhibition exhibition;

		/**
		 * Order: results with an exhibition come before those without, and exhibitions are
		 * compared by ordinal. Within one exhibition, or among results without one, null tours
		 * sort last, then the exhibition's own tour order applies, then tour uid. Different
		 * exhibitions with equal ordinals fall back to exhibition uid.
		 */
		@Override
		public int compareTo(StopResult another) {
			if (this.exhibition != another.exhibition) {
				if (this.exhibition == null) {
					return 1;
				} else if (another.exhibition == null) {
					return -1;
				} else {
					int order = this.exhibition.ordinal - another.exhibition.ordinal;
					if (order != 0) {
						return order;
					}
				}
			}

            // Results without an exhibition fall down to the tour comparison.
			if (this.exhibition == null || this.exhibition.uid == another.exhibition.uid) {
				if (this.tour != another.tour) {
					if (this.tour == null) {
						return 1;
					} else if (another.tour == null) {
						return -1;
					} else {
						if (this.exhibition == null || this.tour.uid == another.tour.uid) {
							// no exhibition tour order to apply
						} else {
							// Whichever tour appears first in the exhibition's tour list wins:
							// with tours [7, 3], a result on tour 7 sorts before one on tour 3.
							for (long tourId : this.exhibition.tours) {
								if (this.tour.uid == tourId) {
									return -1;
								} else if (another.tour.uid == tourId) {
									return 1;
								}
							}
						}
						if (this.tour.uid == another.tour.uid) {
							return 0;
						} else {
							return this.tour.uid < another.tour.uid ? -1 : 1;
						}
					}
				} else {
					return 0;
				}
			} else {
				return this.exhibition.uid < another.exhibition.uid ? -1 : 1;
			}
		}
	}

	/**
	 * Keeps exhibitions that have a card image; current=true keeps those not archived and false
	 * keeps the archived ones. An ordinal of 0 means unset and sorts after every set ordinal.
	 */
	public List<Exhibition> getExhibitions(boolean current) {
		List<Exhibition> AR = new ArrayList<>();
		Iterable<Exhibition> R = Datastore.iterate(new TypeReference<Exhibition>() {
		});
		for (Exhibition E : R) {
			if (E.card_image_id != 0 && (current != E.isArchived())) {
				AR.add(E);
			}
		}

		Collections.sort(AR, new Comparator<Exhibition>() {
			@Override
			public int compare(Exhibition object1, Exhibition object2) {
				int t1 = object1.ordinal;
				int t2 = object2.ordinal;

				// Example: ordinals 0 and 5 make t1 = 6, and 6 - 5 = 1 puts the unset one after.
				// Two unset ordinals compare equal.
				if (t1 == 0 && t2 == 0) {
					return 0;
				}
				if (t1 == 0) {
					t1 = t2 + 1;
				}
				if (t2 == 0) {
					t2 = t1 + 1;
				}
				return t1 - t2;
			}
		});

		return AR;
	}

	// Null-safe comparison; null values sort last.
	public static <T> int compare(T object1, T object2, Comparator<T> c) {
		int result = 0;
		if (object1 != object2) {
			if (object1 == null && object2 != null) {
				result = 1;
			} else if (object2 == null) {
				result = -1;
			} else if (c != null) {
				result = c.compare(object1, object2);
			}
		}
		return result;
	}
	/**
	 * Natural-order version of compare, used for the Integer years and String titles in
	 * sortArtworks.
	 */
	private static <T extends Comparable<T>> int compare(T object1, T object2) {
		return compare(object1, object2, new Comparator<T>() {
			@Override
			public int compare(T lhs, T rhs) {
				return lhs.compareTo(rhs);
			}
		});
	}
	/**
	 * Compares element by element; when one list is a prefix of the other, the shorter sorts
	 * first: ["a"] vs ["a", "b"] gives -1.
	 */
	private static <T extends Comparable<T>> int compareLists(List<T> list1, List<T> list2) {

		for (int i = 0; i < Math.min(list1.size(), list2.size()); i++) {
			T o1 = list1.get(i);
			T o2 = list2.get(i);
			int result = o1.compareTo(o2);
			if (result != 0) {
				return result;
			}
		}
		return list1.size() - list2.size();
	}

	/**
	 * Sorts ids in place by the models they load. Each id's model is fetched once and kept in
	 * modelCache for the rest of the sort; ids whose model cannot be loaded compare as null and go
	 * last, and failed loads are not cached, so they are retried on each comparison.
	 */
	public<T extends VersionedModel> void sortIds(List<Long> ids, final Class<T> klass, final Comparator<T> comparator) {
		final TreeMap<Long, T> modelCache = new TreeMap<>();
		Collections.sort(ids, new Comparator<Long>() {

				public T getModel(Long id) {
					T model = modelCache.get(id);
					if (model == null) {
						try {
							model = Datastore.getVersionById(id, klass);
						} catch (Exception e) {
							e.printStackTrace();
							model = null;
						}

						if (model != null) {
							modelCache.put(id, model);
						}
					}
					return model;
				}

				@Override
				public int compare(Long lhs, Long rhs) {
					return GuggenheimDatastore.compare(getModel(lhs), getModel(rhs), comparator);
				}
			});
	}

    /**
     * Any sort_order other than SORT_ARTWORK_CHRONOLOGICALLY falls to the alphabetical default in
     * compare.
     */
    private static final int SORT_ARTWORK_ALPHABETICALLY = 0;
    private static final int SORT_ARTWORK_CHRONOLOGICALLY = 1;
	public void sortArtworks(List<Long> artwork_ids, final int sort_order) {
		// Per-call cache of lowercased artist sort names, filled by getSortname.
		final HashMap<Long, String> artist_to_sortname = new HashMap<>();

		sortIds(artwork_ids, Artwork.class, new Comparator<Artwork>() {

			public String getSortname(long artistId) {
				String sortname = artist_to_sortname.get(artistId);
				if (sortname == null) {
					Artist artist = Datastore.getArtistById(artistId);
					if (artist != null && artist.sort_name != null) {
						sortname = artist.sort_name.toLowerCase();
						artist_to_sortname.put(artistId, sortname);
					}
				}
				return sortname;
			}

			// A non-empty artists_sort is used exactly as stored; otherwise the artists'
			// lowercased sort names are sorted and compared as a list.
			public List<String> sortnamesFromArtwork(Artwork artwork) {
				ArrayList<String> sortnames = new ArrayList<>(artwork.artists.size());
				if (!TextUtils.isEmpty(artwork.artists_sort)) {
					sortnames.add(artwork.artists_sort);
				} else {
					for (long artistId : artwork.artists) {
						String sortname = getSortname(artistId);
						if (sortname != null) {
							sortnames.add(sortname);
						}
					}
					Collections.sort(sortnames);
				}
				return sortnames;
			}

			// Null when datetext has no four-digit run or is null, in which case the exception is
			// caught and printed; null years sort last.
			public Integer yearFromArtwork(Artwork.ArtworkByLanguage i18n) {
				Integer year = null;
				try {
					Matcher parsedYear = GuggenheimDatastore.reYear.matcher(i18n.datetext);
					if (parsedYear.matches()) {
						year = Integer.parseInt(parsedYear.group(1));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return year;
			}


			@Override
			public int compare(Artwork lhs, Artwork rhs) {
				switch (sort_order) {
				case SORT_ARTWORK_CHRONOLOGICALLY:
					return compareChronological(lhs, rhs);
				default:
					return compareAlphabetical(lhs, rhs);
				}
			}

			// Alphabetical order compares artists first, then year, then English title
			// (case-sensitive), then uid. Artworks lacking English sort after those that have it.
			public int compareAlphabetical(Artwork lhs, Artwork rhs) {
				int result = 0;

				// compare authors
				result = compareLists(sortnamesFromArtwork(lhs), sortnamesFromArtwork(rhs));
				if (result != 0) {
					return result;
				}

				// compare years, then titles
				Artwork.ArtworkByLanguage lhsi18n = lhs.i18n.get("en");
				Artwork.ArtworkByLanguage rhsi18n = rhs.i18n.get("en");
				if (lhsi18n == null && rhsi18n == null) {
					// both null, neither gets higher weight
				} else if (lhsi18n == null) {
					return 1;
				} else if (rhsi18n == null) {
					return -1;
				} else {
					// year
					result = GuggenheimDatastore.compare(yearFromArtwork(lhsi18n), yearFromArtwork(rhsi18n));
					if (result != 0)
						return result;

					// alphabetical by title
					result = GuggenheimDatastore.compare(lhsi18n.title, rhsi18n.title);
					if (result != 0) {
						return result;
					}
				}

				// compare uid
				result = Long.signum(lhs.uid - rhs.uid);
				return result;

			}

			// Chronological order compares year first, then artists, then title, then uid, with
			// artworks lacking English sorting last.
			public int compareChronological(Artwork lhs, Artwork rhs) {
				int result = 0;

				// compare years
				Artwork.ArtworkByLanguage lhsi18n = lhs.i18n.get("en");
				Artwork.ArtworkByLanguage rhsi18n = rhs.i18n.get("en");

				if (lhsi18n == null && rhsi18n == null) {
					// both null, neither gets higher weight
				} else if (lhsi18n == null) {
					return 1;
				} else if (rhsi18n == null) {
					return -1;
				} else {
					// year
					result = GuggenheimDatastore.compare(yearFromArtwork(lhsi18n), yearFromArtwork(rhsi18n));
					if (result != 0)
						return result;
				}

				// compare authors
				result = compareLists(sortnamesFromArtwork(lhs), sortnamesFromArtwork(rhs));
				if (result != 0) {
					return result;
				}

				// alphabetical by title
				result = lhsi18n == null ? 0 : GuggenheimDatastore.compare(lhsi18n.title, rhsi18n.title);
				if (result != 0) {
					return result;
				}

				// compare uid
				result = Long.signum(lhs.uid - rhs.uid);
				return result;

			}
		});
	}

	/**
	 * The most recently loaded or saved event and shop data.
	 */
	WhatsOn whatsOnData;

	/**
	 * Re-reads the cache file on every call and never returns null: a missing or unreadable file
	 * yields an empty WhatsOn.
	 */
	public WhatsOn getWhatsOn() {
		try {
			whatsOnData = get().loadFromCache("whats_on_cache.json", new TypeReference<WhatsOn>() {
			});
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (whatsOnData == null) {
			whatsOnData = new WhatsOn();
		}
		return whatsOnData;
	}

	/**
	 * Updates the in-memory copy first; the write result from saveToCache is not checked.
	 */
	public void saveWhatsOn(WhatsOn wo) {
		GuggenheimDatastore datastore = get();
		whatsOnData = wo;
		datastore.saveToCache("whats_on_cache.json", wo);
	}

	/**
	 * JSON-serialized event and shop data plus the fetch timestamp; exhibitions is excluded from
	 * JSON and starts empty on every load.
	 */
	public static class WhatsOn {
		@JsonProperty
		public List<WhatsOnEvent> events;

		@JsonProperty
		public Map<String, String> range;

		@JsonProperty
		public List<WhatsOnShop> shops;

		@JsonProperty
		public WhatsOnShop.SpecialHours shops_specialHours;

		@JsonProperty
		public WhatsOnShop general;

		/**
		 * Start-of-day milliseconds, on the admin clock, of the last fetch.
		 */
		@JsonProperty
		long lastFetch;

		@JsonIgnore
		public final WhatsOnExhibitions exhibitions = new WhatsOnExhibitions();

		public WhatsOn() {
		}

		/**
		 * True unless lastFetch equals the start of the current admin-clock day, so the data
		 * counts as fresh for the rest of the day it was fetched.
		 */
		@JsonIgnore
		public boolean isOutdated() {
			return !new DateTime(lastFetch).isEqual(MessageManager.get().adminCurrentSystemTime().withTimeAtStartOfDay());
		}

		@JsonIgnore
		public void setUpToDate() {
			lastFetch = MessageManager.get().adminCurrentSystemTime().withTimeAtStartOfDay().getMillis();
		}

		public WhatsOnItem<?> get(Uri link) {
			WhatsOnItem<?> item = null;

			if (link.getScheme().equals("whatsonpopup")) {
				final String type = link.getHost();
				final String id = link.getPathSegments().get(0);

				if (type.equals("event") && events != null) {
					item = FluentIterable.from(events).firstMatch(new Predicate<WhatsOnEvent>() {
						@Override
						public boolean apply(WhatsOnEvent event) {
							return id.equals(String.valueOf(event.getID()));
						}
					}).orNull();
				} else if (type.equals("shop") && shops != null) {
					item = FluentIterable.from(shops).firstMatch(new Predicate<WhatsOnShop>() {
						@Override
						public boolean apply(WhatsOnShop shop) {
							return id.equals(String.valueOf(shop.getID()));
						}
					}).orNull();
				}
			} else if (link.getScheme().equals("events") && events != null) {
				final String slug = link.getHost();
				item = FluentIterable.from(events).firstMatch(new Predicate<WhatsOnEvent>() {
					@Override
					public boolean apply(WhatsOnEvent event) {
						return slug.equals(String.valueOf(event.getSlug()));
					}
				}).orNull();
			} else if (link.getScheme().equals("shops") && shops != null) {
				final String location_type = link.getHost();
				item = FluentIterable.from(shops).firstMatch(new Predicate<WhatsOnShop>() {
					@Override
					public boolean apply(WhatsOnShop shop) {
						return location_type.equals(String.valueOf(shop.location_type));
					}
				}).orNull();
			}

			return item;
		}

		/**
		 * Exhibition items link to their exhibition; events and shops get the whatsonpopup scheme
		 * with the type and id that get reads back, both with nav=popup. Any other item type gets
		 * an empty type.
		 */
		public static Uri toUri(WhatsOnItem<?> item) {
			String type = "";
			Uri target;
			if (item instanceof WhatsOnExhibitions.ExhibitionItem) {
				Exhibition exhibition = ((WhatsOnExhibitions.ExhibitionItem)item).getExhibition();
				target = UriUtil.build("exhibition://", exhibition.uid, new UriUtil.Qp("nav", "popup"));
			} else {
				if (item instanceof WhatsOnEvent) { type = "event"; }
				else if (item instanceof WhatsOnShop) {  type = "shop"; }

				target = UriUtil.build("whatsonpopup://", type, item.getID(), new UriUtil.Qp("nav", "popup"));
			}

			return target;
		}
	}

	/**
	 * Fetches only when forced or when the cached data is from an earlier day. Each response
	 * replaces its part only on success, so failed sections keep their cached values, yet the
	 * whole record is still marked up to date. An IOException makes the method return null instead
	 * of the cached data.
	 */
	public WhatsOn downloadWhatsOn(boolean force) {
		WhatsOn whatsOn = getWhatsOn();
		if (force || whatsOn.isOutdated()) {
			try {
				WhatsOnOverride.updateInstance();

				DateTime currentTime = MessageManager.get().adminCurrentSystemTime();

				// Events are filtered by the current admin-clock date formatted as yyyy-MM-dd.
				HTTP.Response response_whatson = HTTP.to("https://www.museum.example/wp-json/wp/v2/event?filter[event_date]=%s", currentTime.toString("yyyy-MM-dd")).get();

				if (response_whatson.isSuccess()) {
					whatsOn.events = Model.objectmapper.reader(new TypeReference<List<WhatsOnEvent>>() {
					}).readValue(response_whatson.getContent().openStream());
				}

				HTTP.Response response_whatson_shops = HTTP.to("https://www.museum.example/wp-json/guggenheim/v1/hours").get();
				HTTP.Response response_whatson_shops_specialHours = HTTP.to("https://www.museum.example/wp-json/guggenheim/v1/special_hours/all").get();

				if (response_whatson_shops_specialHours.isSuccess()) {
					whatsOn.shops_specialHours = Model.objectmapper.reader(new TypeReference<WhatsOnShop.SpecialHours>(){}).readValue(response_whatson_shops_specialHours.getContent().openStream());
				}

				if (response_whatson_shops.isSuccess()) {
					whatsOn.shops = Model.objectmapper.reader(new TypeReference<List<WhatsOnShop>>() {
					}).readValue(response_whatson_shops.getContent().openStream());

					// Removes general shops from the list through the iterator; if several are
					// general, the last one becomes general.
					Iterator<WhatsOnShop> iter = whatsOn.shops.iterator();
					while (iter.hasNext()) {
						WhatsOnShop shop = iter.next();
						if (shop.isGeneral()) {
							whatsOn.general = shop;
							iter.remove();
						}
					}
				}

				whatsOn.setUpToDate();
				saveWhatsOn(whatsOn);
			}
			catch (IOException e) {
				Debug.throwIfDebug(e);
				whatsOn = null;
			}
		}
		return whatsOn;
	}


	/***
	 * Interface for Browse items.
	 */
	public interface IBrowseItem extends Comparable<IBrowseItem> {
		/**
		 * Sort target, display name and sort name for browse lists, which are sorted through the
		 * Comparable bound.
		 */
		Uri getTarget();
		String getName();
		String getSortName();
	}
	/**
	 * Sorts case-insensitively by sort name, which defaults to the display name unless a subclass
	 * overrides it.
	 */
	public static abstract class BrowseItemBase implements IBrowseItem {
		public Uri target;
		@Override
		public Uri getTarget() {
			return target;
		}

		@Override
		public String getSortName() {
			return getName();
		}

		@Override
		public int compareTo(IBrowseItem another) {
			return getSortName().compareToIgnoreCase(another.getSortName());
		}

	}

	/***
	 * Browse item for an artist, with a separate sort name.
	 */
	public static class ArtistBrowseItem extends BrowseItemBase {
		/**
		 * Separate display and sort names, so that an artist can be listed by sort_name while
		 * showing full_name.
		 */
		public String name;
		public String sortname;

		public String getName() {
			return name;
		}

		public String getSortName() {
			return sortname;
		}
	}

	/***
	 * Browse item loaded from a static JSON file.
	 */
	public static class JSONBrowseItem extends BrowseItemBase {
		/**
		 * -1 means never sorted. sort() re-sorts artworks in place only when the requested order
		 * differs from the last one applied.
		 */
		public int sort_order = -1;
		public List<Long> artworks;
		public Map<String, I18n> i18n;
		public static class I18n {
			public String name;
		}

		/**
		 * Reads only the English entry.
		 */
		public String getName() {
			return i18n.get("en").name;
		}

		/**
		 * Replaces the whole i18n map with a single English entry.
		 */
		public void setName(String name) {
			I18n i18n = new I18n();
			i18n.name = name;
			this.i18n = new HashMap<>();
			this.i18n.put("en", i18n);
		}

		public void sort(int sort_order) {
			if (sort_order != this.sort_order) {
				this.sort_order = sort_order;
				get().sortArtworks(this.artworks, this.sort_order);
			}
		}
	}

	/**
	 * Binary layout: an int entry count, then per entry a long stop id, an int set size and that
	 * many UTF strings. Example: {5: {"en", "es"}} writes 1, 5, 2, "en", "es" (set order may
	 * vary). doRead rebuilds the map as a TreeMap.
	 */
	private static class IDToStringSetCacheFile extends CacheFile<Map<Long, Set<String>>> {

		public IDToStringSetCacheFile(File cacheFile) {
			super(cacheFile);
		}

		@Override
		protected void doWrite(DataOutputStream output, Map<Long, Set<String>> output_stop_to_languages) throws Exception {
			output.writeInt(output_stop_to_languages.size());
			for (Map.Entry<Long, Set<String>> kv : output_stop_to_languages.entrySet()) {
				output.writeLong(kv.getKey());
				output.writeInt(kv.getValue().size());
				for (String lang : kv.getValue()) {
					output.writeUTF(lang);
				}
			}
		}

		@Override
		protected Map<Long, Set<String>> doRead(DataInputStream input) throws Exception {
			int count = input.readInt();
			Map<Long, Set<String>> output_stop_to_languages = new TreeMap<>();
			for (int i = 0; i < count; i++) {
				long stopID = input.readLong();
				int languages = input.readInt();
				Set<String> language_list = new HashSet<>(languages);
				for (int j = 0; j < languages; j++) {
					language_list.add(input.readUTF());
				}
				output_stop_to_languages.put(stopID, language_list);
			}
			return output_stop_to_languages;
		}

		@Override
		public Map<Long, Set<String>> emptyValue() {
			return new TreeMap<>();
		}
	}

	/**
	 * Reads rows of any versioned model type but maps only the uid, keywords and per-language
	 * titles, which is all the multimedia index needs.
	 */
	private static class ModelWithTitle extends VersionedModel {
		public Map<String, ByLanguage> i18n;

		public static class ByLanguage {
			public String title;
		}
		public static <T extends VersionedModel> Iterable<ModelWithTitle> getIterable(final TypeReference<T> typeref) {
			return new Iterable<ModelWithTitle>() {

				@Override
				public Iterator<ModelWithTitle> iterator() {
					// A new cursor is opened each time iterator() is called, and it is closed once
					// moveToNext reports no further rows.
					final Cursor cursor = Datastore.cursor(typeref);
					return new AbstractIterator<ModelWithTitle>() {

						@Override
						protected ModelWithTitle computeNext() {
							if (cursor.moveToNext()) {
								return Datastore.getObject(new TypeReference<ModelWithTitle>() {}, cursor);
							} else if (!cursor.isClosed()) {
								cursor.close();
							}
							return endOfData();
						}
					};
				}
			};
		}
	}
}
