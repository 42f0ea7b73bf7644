/*
 * Versioned stop record whose artwork may arrive as a single artwork_id, a list artwork_ids, or
 * both; the two getters reconcile them. Per-language text lives in i18n.
 */
package com.brisalio.autour.db;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class VideoStop extends VersionedModel {

	@JsonProperty private long artwork_id;
	@JsonProperty private List<Long> artwork_ids;

	public Map<String,VideoStopByLanguage> i18n;

	public long getArtworkID() {
		// An artwork_id of 0 counts as unset, so the first list entry is used; with no list, 0 is
		// returned.
		if (artwork_id == 0 && artwork_ids != null && !artwork_ids.isEmpty()) {
			return artwork_ids.get(0);
		}
		else {
			return artwork_id;
		}
	}

	public List<Long> getArtworkIDs() {
		// A non-empty list wins; with artwork_id 5 and no list, the result is [5].
		if (artwork_ids != null && !artwork_ids.isEmpty()) {
			return artwork_ids;
		}
		else if (artwork_id == 0) {
			return ImmutableList.of();
		}
		else {
			return ImmutableList.of(artwork_id);
		}
	}

	public static class VideoStopByLanguage {
		public long video_id;
		public String title;
		public String description;
		public long image_id;
		public String long_description;
	}
}
