/*
 * Exhibition record holding per-language text, image ids, and id lists for linked stories, series,
 * themes, timelines, timeline maps, tours and video stop groups. isArchived compares the archive
 * date with the admin system time from MessageManager. getStoryIdList picks the id list for a
 * story type. hasLinkedContent tells whether any of the linked lists leads to content.
 */
package com.brisalio.guggenheim.db;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.StopGroup;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.guggenheim.MessageManager;
import com.brisalio.util.Platform;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class Exhibition extends VersionedModel {
	public static class ExhibitionByLanguage {
		public String title;
		public String short_title;
		public String description;
		public String short_description;
		public String datetext;
		public String share_description;
		public String share_url;
		public long page_id;
		public long audio_id;
	}
	
	public Map<String, ExhibitionByLanguage> i18n;	
	public int ordinal;
	public int color;
	public long card_image_id; /* link to image object */
	public long thumbnail_image_id;
	public long logo_image_id;
	public long tms_id; /* id used in TMS system */
	public String date_archived;
	public List<Long> stories;
	public List<Long> series;
	public List<Long> themes;
	public List<Long> timelines;
	public List<Long> timeline_maps;
	public List<Long> tours;
	public List<Long> videostop_groups;
	public int sort_order;
	
	public static final int ORDER_ALPHABETICAL  = 0;
	public static final int ORDER_CHRONOLOGICAL = 1;
	
	public Exhibition() {}

	public boolean isArchived() {
		// A null or unparseable date_archived means not archived. Otherwise the exhibition is
		// archived only when the archive date is strictly before the current admin time.
		Date archiveDate = date_archived != null ? Platform.stringToDateOrNull(date_archived) : null;
		if (archiveDate == null)
			return false;

		// returns if exhibition is currently archived.
		DateTime currentDate = MessageManager.get()
				.adminCurrentSystemTime();
		// if archive date is before the current date
		return archiveDate.before(currentDate.toDate());
	}

	/**
	 * Returns the ID list of a specific type of Story.
	 */
	public List<Long> getStoryIdList(Story.StoryType type) {
		// Only STORY, SERIES and THEME map to lists; any other type yields null. The returned list
		// may itself be null.
		switch (type) {
		case STORY:
			return stories;
		case SERIES:
			return series;
		case THEME:
			return themes;
		default:
			return null;
		}
	}

	public boolean hasLinkedContent() {
		// Returns true if any plain id list is non-empty. Video stop groups count only when at
		// least one id resolves to a StopGroup that has stops. For example, with every other list
		// empty and videostop_groups [7] whose group has no stops, the result is false.
		return !((tours == null || tours.isEmpty())
				&& (stories == null || stories.isEmpty())
				&& (series == null || series.isEmpty())
				&& (themes == null || themes.isEmpty())
				&& (timelines == null || timelines.isEmpty())
				&& (timeline_maps == null || timeline_maps.isEmpty())
				&& (videostop_groups == null || videostop_groups.isEmpty() ||
					!(FluentIterable.from(videostop_groups).transform(new Function<Long, StopGroup>() {
						@Nullable @Override
						public StopGroup apply(Long uid) { return Datastore.getVersionById(uid.longValue(), StopGroup.class); }
					}).anyMatch(new Predicate<StopGroup>() {
						@Override
						public boolean apply(StopGroup group) { return group != null && !group.stops.isEmpty(); }
					})))
		);
	}
}
