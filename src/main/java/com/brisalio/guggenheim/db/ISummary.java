package com.brisalio.guggenheim.db;

/**
 * An interface for all objects that can be summarized - that is a one-liner
 * related to a result in a search/nearme.
 */
public interface ISummary {
	/**
	 * Both methods take the language code used to pick localized content.
	 */
	public String getTitle(String language);
	public long getThumbnailId(String language);
}
