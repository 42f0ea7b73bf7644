/*
 * Holds the app's active language and the enum of supported languages with their string resources.
 * The constructor resolves the initial language code through Language.of, and setActiveLanguage
 * records a change event. getButtonTextFor builds the HTML label for a language button. It adds a
 * with-English note when the injected predicate reports that the language is missing for some
 * stops.
 */
package com.brisalio.guggenheim.db;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Predicate;
import com.brisalio.guggenheim.R;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LanguageManager {
    private final Context context;
    /**
     * Decides whether a language lacks content for some stops. When it returns true, that
     * language's button gets its with-English subtext.
     */
    private final Predicate<Language> languageUnsupportedForSomeStopsPredicate;

    private Language activeLanguage;

    public enum Language {
        /**
         * A resource id of 0 means the text does not exist. EN has no caveat or with-English text,
         * so for EN getCaveat returns an empty string and getWithEnglish returns null.
         */
        EN("en", R.string.NML_MORE_EN, R.string.LABEL_LANGUAGE_EN, R.string.MISSING_NEAR_ME_EN, 0, 0),
        FR("fr", R.string.NML_MORE_FR, R.string.LABEL_LANGUAGE_FR, R.string.MISSING_NEAR_ME_FR, R.string.INFO_LANGUAGE_CAVEAT_FR, R.string.NML_WITH_ENGLISH_FR),
        ES("es", R.string.NML_MORE_ES, R.string.LABEL_LANGUAGE_ES, R.string.MISSING_NEAR_ME_ES, R.string.INFO_LANGUAGE_CAVEAT_ES, R.string.NML_WITH_ENGLISH_ES),
        DE("de", R.string.NML_MORE_DE, R.string.LABEL_LANGUAGE_DE, R.string.MISSING_NEAR_ME_DE, R.string.INFO_LANGUAGE_CAVEAT_DE, R.string.NML_WITH_ENGLISH_DE),
        IT("it", R.string.NML_MORE_IT, R.string.LABEL_LANGUAGE_IT, R.string.MISSING_NEAR_ME_IT, R.string.INFO_LANGUAGE_CAVEAT_IT, R.string.NML_WITH_ENGLISH_IT),
        ZT("zt", R.string.NML_MORE_ZT, R.string.LABEL_LANGUAGE_ZT, R.string.MISSING_NEAR_ME_ZT, R.string.INFO_LANGUAGE_CAVEAT_ZT, R.string.NML_WITH_ENGLISH_ZT);

        private final String code;
        private final int more;
        private final int name;
        private final int missingNearMe;
        private final int caveat;
        private final int withEnglishText;

        Language(String code, int more, int name, int missingNearMe, int caveat, int withEnglishText) {
            this.code = code;
            this.more = more;
            this.name = name;
            this.missingNearMe = missingNearMe;
            this.caveat = caveat;
            this.withEnglishText = withEnglishText;
        }

        public boolean hasCode(String lang) {
            // The match ignores case, so "FR" and "fr" both match FR. A null lang never matches.
            return this.code.equalsIgnoreCase(lang);
        }

        public String getCode() {
            return this.code;
        }

        public String getName(Context context) {
            return this.name == 0 ? "" : context.getString(this.name);
        }

        @Nullable
        public String getWithEnglish(Context context) {
            // Returns null rather than empty text, so getButtonTextFor can leave out the subtext
            // entirely.
            return this.withEnglishText == 0 ? null : context.getString(this.withEnglishText);
        }

        public String getCaveat(Context context) {
            return this.caveat == 0 ? "" : context.getString(this.caveat);
        }

        public String getMore(Context context) {
            return this.more == 0 ? "" : context.getString(this.more);
        }

        public String getMissingNearMe(Context context, CharSequence guide) {
            // The resource string is used as a format pattern, with guide as its argument.
            return this.missingNearMe == 0 ? "" : StringUtils.strf(context.getString(this.missingNearMe), guide);
        }

        @Nullable
        public static Language fromCodeOrNull(String lang) {
            // Scans all six constants in declaration order, and the first match wins.
            for (Language candidate : values()) {
                if (candidate.hasCode(lang)) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * Finds a {@link Language} with the given {@code code}. If none is
         * found, logs an error and return {@link #EN} as a degenerate case.
         */
        @Nonnull
        public static Language of(String lang) {
            Language matching = fromCodeOrNull(lang);
            // Unknown or null codes fall back to EN, so the constructor never leaves
            // activeLanguage null.
            if (matching == null) {
                Log.e("LanguageManager", "Unsupported language: " + lang);
                return EN;
            } else {
                return matching;
            }
        }
    }

    public LanguageManager(
            Context context,
            String activeLanguage,
            Predicate<Language> languageUnsupportedForSomeStopsPredicate) {
        this.context = context;
        this.languageUnsupportedForSomeStopsPredicate = languageUnsupportedForSomeStopsPredicate;
        this.activeLanguage = Language.of(activeLanguage);
    }

    public void setActiveLanguage(Language language) {
        // language must be non-null because its code is logged. The new language is not compared
        // with the current one, so the event is logged even when nothing changes.
        this.activeLanguage = language;
        TristanLogger.logEvent(BasicEvent.instant("Language_Changed", "1.Language", language.getCode()));
    }

    public Language getActiveLanguage() {
        return activeLanguage;
    }

    @Nullable
    public String getSubtextFor(Language language) {
        // Example: if the predicate is true for FR, this returns the FR with-English string. If it
        // is true for EN, this still returns null, because EN has no such resource.
        return languageUnsupportedForSomeStopsPredicate.apply(language) ?
                language.getWithEnglish(context) : null;
    }

    public boolean isActive(Language language) {
        return activeLanguage == language;
    }

    public CharSequence getButtonTextFor(Language language, boolean showSubtext) {
        StringBuilder sb = new StringBuilder(language.getName(context));
        String subtext = showSubtext ? getSubtextFor(language) : null;
        // Example: a name N with subtext S becomes N<br><small>S</small> before it is passed to
        // GuggenheimDatastore.html. Without subtext, only the name is passed.
        if (subtext != null) {
            sb = new StringBuilder(sb).append("<br><small>").append(subtext).append("</small>");
        }
        return GuggenheimDatastore.html(sb);
    }
}
