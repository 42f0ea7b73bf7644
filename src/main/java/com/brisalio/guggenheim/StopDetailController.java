package com.brisalio.guggenheim;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.RichTextUtil;
import com.brisalio.guggenheim.db.Exhibition;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.Sharing;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StopDetailController extends DetailWithToolbarController<BaseDetailWithToolbarController.IDetailLoader> {
	private Uri uri;
	private Stop stop;
	private int sectionIndex;
	private String language;
	private int color;

	// virtual stop type to describe audio section with related artworks
	public static final int STOP_TYPE_AUDIO_WITH_ARTWORKS = 1000;

	public StopDetailController(HomeActivity activity) {
		super(activity);
	}

	/**
	 * Finds the stop's position in its tour's stop list and links its neighbours for header
	 * paging, returning null when no tour is found. Example: list [7, 9, 12] and stop 9 give index
	 * 1 of 3, a previous link to 7 and a next link to 12.
	 */
	public static BackHeaderController.ListHeaderInfo listInfo(Uri uri) {
		List<String> uri_path = UriUtil.splitUriPath(uri);
		long stop_id = Long.parseLong(uri_path.get(0));
		Tour tags = Datastore.getTour(GuggenheimDatastore.get().tourIdFromStopId(stop_id, uri));
		if (tags != null) {
			List<Long> list = GuggenheimDatastore.get().stopIdsFromTour(tags, uri);
			int idx = 0;
			// If the stop id is not in the list, idx ends equal to the list size, so only a
			// previous link to the last stop is built.
			for(long id : list) {
				if (id == stop_id) {
					break;
				}
				++idx;
			}
			Uri upsell_prev = null;
			if (idx > 0) {
				upsell_prev = makeUri(list.get(idx - 1), uri);
			}
			Uri upsell_next = null;
			if (idx < list.size() - 1) {
				upsell_next = makeUri(list.get(idx + 1), uri);
			}
			return new BackHeaderController.ListHeaderInfo(idx, list.size(), upsell_prev, upsell_next);
		}
		return null;
	}

	/**
	 * Rebuilds the URI for the current stop and section, carrying tourId and headerTitle over from
	 * the loaded URI.
	 */
	public Uri getUri() {
		return makeUri(uri, stop.uid, sectionIndex);
	}

	@Override
	public Uri getHeaderUri() {
		// An explicit headerTitle query parameter takes priority over both the list header and the
		// section-type titles.
		String title = uri.getQueryParameter("headerTitle");
		if (!TextUtils.isEmpty(title)) {
			return BackHeaderController.makeUri(getUri(), color, title);
		}
		// Section 0 is the stop itself, so its header links back to a list URI instead of showing
		// a related-content title.
		if (sectionIndex == 0) {
			Uri list_uri = makeUri(getUri(), stop.uid);
			return BackHeaderController.makeUri(getUri(), color, list_uri);
		}
		Stop.StopSectionByLanguage section = getSection();
		// The title follows the section type: 1 and the audio-with-artworks type read as related
		// audio, 0 and 4 as related image or images depending on the image count, 2 as video, 5 as
		// text, and anything else as generic related content.
		switch(section.type) {
			case 1:
			case STOP_TYPE_AUDIO_WITH_ARTWORKS:
				title = S.RELATED_AUDIO();
				break;
			case 0:
			case 4:
				title = (section.images.size() > 1) ? S.RELATED_IMAGES() : S.RELATED_IMAGE();
				break;
			case 2:
				title = S.RELATED_VIDEO();
				break;
			case 5:
				title = S.RELATED_TEXT();
				break;
			default:
				title = S.RELATED_CONTENT();
				break;
		}
		return BackHeaderController.makeUri(getUri(), color, title);
	}

	@Override
	public Uri getAudioPopupUri() {
		// Same stop and section URI, with nav set to popup.
		return UriUtil.replaceQueryParameter(getUri(), "nav", "popup").build();
	}

	public Stop getStop() {
		return stop;
	}
	public String getLanguage() {
		return language;
	}
	public int getSectionIndex() {
		return sectionIndex;
	}

	private Stop.StopSectionByLanguage getSection() {
		// Resolves the stop's content for the current language and picks the section by index; an
		// index outside the section list makes get throw.
		return GuggenheimDatastore.byLanguage(stop.i18n, language).sections.get(sectionIndex);
	}

	@Override
	protected IDetailLoader onLoadUri(final Uri uri) {
		this.uri = uri;
		// Path segment 0 is the stop id, and the optional segment 1 is the section index, which
		// defaults to 0 (the stop itself).
		List<String> uri_path = UriUtil.splitUriPath(uri);
		int defaultColor = R.color.stop_color;

		// A non-numeric id or index, or an unknown stop, makes the load return null; stop is
		// assigned before its null check, so the field is left null in that case.
		try {
			long stopID = Long.parseLong(uri_path.get(0));
			language = uri.getQueryParameter("lang");
			sectionIndex = (uri_path.size() > 1) ? Integer.parseInt(uri_path.get(1)) : 0;
			stop = Datastore.getStopById(stopID);
			if (stop == null) return null;
		} catch (NumberFormatException e) {
			Debug.throwIfDebug(e);
			return null;
		}

		long tourId = GuggenheimDatastore.get().tourIdFromStopId(stop.uid, uri);
		long exhibitionId = GuggenheimDatastore.get().exhibitionIdFromTourId(tourId);
		Uri adjustedUri = uri;

		// Every '0' character is removed, so a color parameter made only of zeros, such as "0",
		// counts as absent, just like a missing one.
		String colorStr = ObjectUtils.ifNotNullElse(uri.getQueryParameter("color"), "");
		colorStr = colorStr.replace("0", "");

		// Only stops whose tour belongs to an exhibition take that exhibition's color, ORed with
		// 0xFF000000 to force full alpha in the ARGB int.
		if (exhibitionId > 0 && TextUtils.isEmpty(colorStr)) {
			adjustedUri = UriUtil.replaceQueryParameter(uri, "color", Integer.toString(Datastore.getVersionById(exhibitionId, Exhibition.class).color | 0xFF000000)).build();
		}

		color = activity.colorFromUri(adjustedUri, defaultColor);

		// The stop's artwork is only used for section 0; for other sections this stays null and
		// their own media are used.
		final Artwork artwork = (sectionIndex == 0 && stop.getArtworkID() > 0) ? Datastore.getArtworkById(stop.getArtworkID()) : null;
		return new IDetailLoader() {
			@Override
			public long getID() {
				return stop.uid;
			}
			@Override
			public Boolean isZT() {
				// True only when the language code starts with "zt"; a null language gives false.
				return language != null && language.startsWith("zt");
			}

			@Override
			public boolean hasFixedFocalHeight() {
				Stop.StopSectionByLanguage section = getSection();
				if(section != null) {
					// videos and type 0 sections with a description are not fixed height
					if((section.type == 0 && !TextUtils.isEmpty(section.description)) || section.type == 2) {
						return false;
					}
					return true;
				}
				return true;

			}
			@Override
			public CharSequence getTopText() {
				// On the stop itself the stop title is used, falling back to the artwork summary
				// when the stop has no title.
				if (sectionIndex == 0) {
					CharSequence title = GuggenheimDatastore.get().titleFromStop(stop, language);
					if (title == null && artwork != null) {
						title = GuggenheimDatastore.get().summaryTextFromArtwork(artwork, language, true);
					}
					return title;
				}
				return GuggenheimDatastore.html(getSection().title);
			}
			@Override
			public CharSequence getCaptionText() {
				// special case for audio with related artworks section
				// we want to find correct artwork section from multiple
				Artwork artworkForCaption = artwork;
				// Copies the image index so the audio-with-artworks loop below can consume it
				// artwork by artwork.
				int imageIndexForCaption = imageIndex;
				Stop.StopSectionByLanguage section = getSection();
				if(section.type == STOP_TYPE_AUDIO_WITH_ARTWORKS) {

					// Walks the referenced artworks, subtracting each one's image count until the
					// index falls inside one. Example: artworks with 2 and 3 images and image
					// index 3: 3 is not below 2, so it becomes 1, which is below 3, giving image 1
					// of the second artwork. Unknown artworks are skipped without consuming the
					// index.
					for(int i = 0; i < section.references.size(); ++i) {
						artworkForCaption = Datastore.getArtworkById(section.references.get(i).ref_id);
						if(artworkForCaption != null) {
							int count = GuggenheimDatastore.byLanguage(artworkForCaption.i18n, language).images.size();
							if(imageIndexForCaption < count) {
								// found correct artwork
								break;
							}
							imageIndexForCaption -= count;
						}
					}
				}
				if (artworkForCaption != null) {
					CharSequence caption = GuggenheimDatastore.get().captionFromArtwork(artworkForCaption, language, imageIndexForCaption);
					// When the stop has a title, that title heads the screen instead of the
					// artwork summary, so the summary is prepended to the caption after a blank
					// line.
					if (GuggenheimDatastore.get().titleFromStop(stop, language) != null) {
						caption = RichTextUtil.join(null, "\n\n", null,
								GuggenheimDatastore.get().summaryTextFromArtwork(artworkForCaption, language, true),
								caption);
					}
					return caption;
				}
				// With no artwork, the caption comes from the section's own images at the
				// unadjusted index.
				return GuggenheimDatastore.get().captionFromSection(section, imageIndex);
			}

			@Override
			public void onToolbarButtonSelected(int index) {
				// The index is a button position, translated to a fixed id because the set of
				// visible buttons varies.
				switch (toolbarIdFromIndex(index)) {
				case 0:
					activity.toggleFontSize(null);
					break;
				case 1:
					// The event is logged only when the transcript is being opened, checked before
					// the toggle flips the state; refreshToolbar then updates the show/hide label.
					if (!isTranscriptShowing()) {
						TristanLogger.logEvent(BasicEvent.instant("Content_Transcript",
								"1.Content_Transcript_Name", stop.name,
								"2.Content_Transcript_Section_ID", "" + sectionIndex,
								"3.Content_Transcript_Stop_ID", "" + stop.uid));
					}
					toggleTranscript();
					refreshToolbar();
					break;
				case 2:
					activity.goToUri(HomeActivity.buildUri(color, language, "map://stop/", stop.uid));
					break;
				case 3:
					// Stops flagged for photo sharing open the photo-sharing screen; others go to
					// Sharing.share with the artwork, which is null outside section 0.
					if (Sharing.usePhotoSharing(stop)) {
						activity.goToUri(HomeActivity.URI_PHOTO_SHARING);
					} else {
						Sharing.share(activity, artwork, stop, language);
					}
					break;
				}
			}
			@Override
			public void onScreenLoaded() {
				if (sectionIndex > 0) {
					TristanLogger.logEvent(
						BasicEvent.instant("Visit_StopSection", getAnalyticsScreenParameters()));
				} else {
					TristanLogger.logEvent(
						BasicEvent.instant("Visit_Stop", getAnalyticsScreenParameters()));
				}
			}

			// 0 = font size, 1 = transcript, 2 = map, 3 = share; index -1 gives the button count
			private int toolbarIdFromIndex(int index) {
				// Buttons are counted in display order: font size, transcript, share, map, and
				// each present button takes one position. Example: no transcript, sharing enabled
				// and no map give index 0 -> font size, index 1 -> share, and index -1 -> 2.
				int idx = 0;
				if (index == idx++) return 0;
				// The transcript button appears only when an audio player exists and the
				// transcript text is non-empty.
				if (player != null && !TextUtils.isEmpty(transcript)) {
					if (index == idx++) return 1;
				}
				Device device = Datastore.get_active_device();
				// Sharing is offered when there is no active device or the active device allows
				// sharing.
				if (device == null || device.enabled_sharing()) {
					if (index == idx++) return 3;
				}
				// The map button appears only on the stop itself, and only when its location
				// resolves to a map annotation.
				if (sectionIndex == 0 && stop.location != null &&
						GuggenheimDatastore.get().annotationFromLocation(stop.location) != null) {
					if (index == idx++) return 2;
				}
				return (index == -1) ? idx : -1;
			}

			@Override
			public int getToolbarButtonResource(int index) {
				switch (toolbarIdFromIndex(index)) {
				case 0: return R.drawable.font_size_icon;
				case 1: return R.drawable.audio_transcript_icon;
				case 3:
					TagParser tagParser = new TagParser();
					// The stop's photo_sharing tag decides between the photo-share icon and the
					// plain share icon.
					boolean canTakePhoto = tagParser.boolValueForTag(stop.tags, "photo_sharing");
					return canTakePhoto ? R.drawable.share_photo_icon : R.drawable.share_icon;
				case 2: return R.drawable.location_icon;
				default: return 0;
				}
			}
			@Override
			public CharSequence getToolbarButtonText(int index) {
				switch (toolbarIdFromIndex(index)) {
				case 0: return S.BUTTON_FONT_SIZE();
				case 1: return isTranscriptShowing() ? S.BUTTON_HIDE_TRANSCRIPT() : S.BUTTON_SHOW_TRANSCRIPT();
				case 3: return S.BUTTON_SHARE();
				case 2: return S.BUTTON_SHOW_ON_MAP();
				default: return null;
				}
			}
			@Override
			public int getToolbarButtonCount() {
				return toolbarIdFromIndex(-1);
			}
			@Override
			public Uri getMoreUri() {
				// A related-sections link appears only on the stop itself and only when it has
				// more than one section; the link keeps tourId from the current URI.
				if (sectionIndex == 0 && GuggenheimDatastore.byLanguage(stop.i18n, language).sections.size() > 1) {
					Uri moreUri = HomeActivity.buildUri(color, language, "related://stop/", stop.uid, new UriUtil.Qp("nav", "slide_right"));
					return UriUtil.copyQueryParameters(moreUri, getUri(), "tourId");
				}
				return null;
			}
			@Override
			public View getFocalView() {
				Stop.StopSectionByLanguage section = getSection();
				// Focal media are chosen in this order: video for video sections, then images of
				// referenced artworks, then the stop's artwork, then the section's own images.
				if (section.type == 2) {
					return createVideoFocalView(section.secondary_media, section.media);
				}

				if( section.type == STOP_TYPE_AUDIO_WITH_ARTWORKS) {
					// Collects (image, secondary image) pairs from every referenced artwork in
					// reference order, matching the order the caption lookup counts through; if
					// none are found, control falls through to the later sources.
					ArrayList<Pair<Long, Long>> image_ids = new ArrayList<Pair<Long, Long>>();
					// loading related artworks
					for(Stop.StopSectionByLanguage_Reference reference : section.references) {
						Artwork artwork = Datastore.getArtworkById(reference.ref_id);
						if(artwork != null) {
							Artwork.ArtworkByLanguage artwork_language = GuggenheimDatastore.get().artworkByLanguage(artwork, language);
							if (artwork_language != null) {
								for(Artwork.ArtworkImage image :  artwork_language.images) {
									image_ids.add(new Pair<Long, Long>(image.image_id, image.secondary_image_id));
								}
							}
						}
					}
					if(image_ids.size() > 0) {
						return createFocalViewFromImageIds(image_ids, S.IMAGE());
					}
				}

				if (artwork != null) {
					Artwork.ArtworkByLanguage artwork_language = GuggenheimDatastore.get().artworkByLanguage(artwork, language);
					if (artwork_language != null) {
						return createFocalViewFromArtwork(artwork_language, S.IMAGE());
					}
				}
				// Section images are paired with their thumbnails; an empty list is still passed
				// on.
				ArrayList<Pair<Long, Long>> image_ids = new ArrayList<Pair<Long, Long>>();
				for(Stop.StopSectionByLanguage_Images image : section.images) {
					image_ids.add(new Pair<Long, Long>(image.image_id, image.thumbnail_id));
				}
				return createFocalViewFromImageIds(image_ids, S.IMAGE());
			}

			@Override
			public View getExtraView() {
				Stop.StopSectionByLanguage section = getSection();
				// Audio sections with media get a player titled by the top text, or an empty title
				// when there is none; without media, only a non-empty description is shown, as
				// text.
				if(section.type == 1 || section.type == STOP_TYPE_AUDIO_WITH_ARTWORKS) {
					// audio
					if(section.media != 0) {
						CharSequence caption = getTopText();
						return createAudioExtraView(section.media, section.description, (caption == null) ? "" : caption.toString(), GuggenheimDatastore.get().thumbnailIdFromSection(section, language));
					} else if(!TextUtils.isEmpty(section.description)) {
						return  createTextExtraView(section.description);
					}
				} else {
					// Non-audio sections show their description, except video sections, which show
					// fields.text1 instead when it is set.
					if (section.description != null && section.description.length() > 0 && section.type != 2) {
						return createTextExtraView(section.description);
					}
					if(section.type == 2 && section.fields != null && section.fields.text1 != null && section.fields.text1.length() > 0) {
						return createTextExtraView(section.fields.text1);
					}
				}
				return null;
			}
			@Override
			public int getColor() {
				return color;
			}
		};
	}

	@Override
	public String getAnalyticsScreenName() {
		return sectionIndex > 0 ? "StopSection" : "Stop";
	}

	@Override
	public Map<String, String> getAnalyticsScreenParameters() {
		// Section screens report the section title, index and stop id; the stop screen reports
		// name, id and language, with en as the default.
		return sectionIndex > 0 ? TristanLogger.map(
			"1.StopSection_Name", getSection().title,
			"2.StopSection_Index", sectionIndex,
			"3.StopSection_StopID", stop.uid,
			"5.OriginBeacon_Names", NearMeController.originBeaconNames()
		) : TristanLogger.map(
			"1.Stop_Name", stop.name,
			"3.Stop_ID", stop.uid + "",
			"4.Tour_Language", language == null ? "en" : language,
			"5.OriginBeacon_Names", NearMeController.originBeaconNames()
		);
	}

	public static Uri makeUri(Uri uri, Object ... parts) {
		Uri stopUri = HomeActivity.buildFromUri(uri, "stop://", parts);
		return UriUtil.copyQueryParameters(stopUri, uri, "tourId", "headerTitle");
	}

	public static Uri makeUri(long id, String language) {
		return UriUtil.build("stop://", id, new UriUtil.Qp("lang", language));
	}

	public static Uri makeUri(long stop_id, String language, int color) {
		return HomeActivity.buildUri(color, language, "stop://", stop_id);
	}

	public static Uri makeUri(long stop_id, int section_index, String language) {
		return UriUtil.build("stop://", stop_id, section_index, new UriUtil.Qp("lang", language));
	}

	public static Uri makeUri(long stop_id, int section_index, Uri related_uri) {
		return makeUri(related_uri, stop_id, section_index);
	}

	public static Uri makeUri(long stop_id, Uri related_uri) {
		return makeUri(related_uri, stop_id);
	}

	public static Uri makeUri(long stop_id, long tour_id, Uri related_uri) {
		// tourId is replaced after the copy, so the given tour overrides any tourId in
		// related_uri.
		Uri uri = makeUri(stop_id, related_uri);
		uri = UriUtil.replaceQueryParameter(uri, "tourId", tour_id + "").build();
		return uri;
	}

	public static Uri makeUri(long id, String language, int color, String uri_title) {
		return UriUtil.build("stop://", id, new UriUtil.Qp("lang", language), new UriUtil.Qp("color", color), new UriUtil.Qp("headerTitle", uri_title));
	}
}
