/*
 * Base class for versioned models whose text lives in an i18n map. byLanguage looks up by language
 * code or by Uri and falls back to emptyI18n() when the map is null or has no match.
 */
package com.brisalio.guggenheim.db;

import android.net.Uri;

import com.brisalio.autour.db.VersionedModel;

import java.util.Map;

public abstract class I18nModel<T> extends VersionedModel {
	public Map<String, T> i18n;
	public abstract T emptyI18n();

	public T byLanguage(String lang) {
		T val = i18n != null ? GuggenheimDatastore.byLanguage(i18n, lang) : null;
		return val == null ? this.emptyI18n() : val;
	}

	public T byLanguage(Uri url) {
		T val = i18n != null ? GuggenheimDatastore.byLanguage(i18n, url) : null;
		return val == null ? this.emptyI18n() : val;
	}
}
