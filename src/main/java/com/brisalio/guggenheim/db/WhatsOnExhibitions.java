/*
 * Builds the list of exhibitions shown in the what's-on view and adapts each Exhibition to the
 * WhatsOnItem interface. The constructor pulls exhibitions from the GuggenheimDatastore singleton,
 * skips those tagged hide-in-whats-on and wraps the rest. Each wrapper getter consults the
 * WhatsOnOverride entry keyed by the exhibition's uid. It then falls back to the English i18n
 * record or to stored file records.
 */
package com.brisalio.guggenheim.db;

import android.net.Uri;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.DateTime;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.brisalio.guggenheim.db.GuggenheimDatastore.byLanguage;
import static com.brisalio.guggenheim.db.GuggenheimDatastore.html;

public class WhatsOnExhibitions {
    /**
     * getExhibitions returns this list itself, so callers share it with this instance.
     */
    private List<ExhibitionItem> exhibitions = new ArrayList<>();

    public List<ExhibitionItem> getExhibitions() {
        return exhibitions;
    }

    public WhatsOnExhibitions() {
        // Filled only once at construction, so the list reflects the datastore at that moment; a
        // new instance picks up later changes.
        for (Exhibition e : GuggenheimDatastore.get().getExhibitions(true)) {
            // A new TagParser reads each exhibition's tags, and only a true value for the tag
            // hides it.
            if (!new TagParser().boolValueForTag(e.tags, "hide-in-whats-on")) {
                exhibitions.add(new ExhibitionItem(e));
            }
         }
    }
    public static class ExhibitionItem implements WhatsOnItem<ExhibitionItem> {


        private Exhibition exhibition;

        public ExhibitionItem(Exhibition p_exhibition) {
            this.exhibition = p_exhibition;
        }
        @Override
        public long getID() {
            // The uid, as a decimal string, also keys this item's override lookup.
            return exhibition.uid;
        }

        @Override
        @Nullable
        @JsonIgnore
        public String getTitle() {
            String ret = null;
            WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getExhibition(this);
            if (o != null) {
                ret = o.getTitle();
            }

            // If no override title exists, the English i18n title is passed through html() and
            // turned into a string; the result is trimmed, and empty becomes null.
            Exhibition.ExhibitionByLanguage byLocale = byLanguage(exhibition.i18n, "en");
            if (ret == null && byLocale != null && byLocale.title != null) {
                ret = html(byLocale.title).toString();
            }
            return isNullOrEmpty(ret) ? null : ret.trim();
        }

        @Override
        @Nullable
        @JsonIgnore
        public String getImageURL() {
            String ret = null;
            WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getExhibition(this);
            // Any override entry suppresses the fallback: an override with no thumbnail yields
            // null here rather than a stored image.
            if (o != null) {
                ret = o.getImageURL();
            }
            else {
                Exhibition exh = getExhibition();
                if (exh != null) {
                    FileVersion f = Datastore.get_file(exhibition.thumbnail_image_id);
                    if (f == null) f = Datastore.get_file(exhibition.card_image_id);
                    if (f != null) {
                        ret = "internal://" + f.name;
                    }
                }
            }
            return ret;
        }

        @Nullable
        @Override
        @JsonIgnore
        public Uri getMoreURI() {
            WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getExhibition(this);
            // Only the override can supply this link, and getOpenURL already maps empty to null.
            if (o != null && o.getOpenURL() != null) {
                return Uri.parse(o.getOpenURL());
            }
            return null;
        }

        @Nullable
        @Override
        @JsonIgnore
        public String getMoreText() {
            String moreText = null;
            WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getExhibition(this);
            if (o != null) {
                moreText = o.getOpenText();
            }
            return moreText;
        }

        @Nullable
        @Override
        @JsonIgnore
        public Uri getOpenURI() {
            return GuggenheimDatastore.WhatsOn.toUri(this);
        }

        @Nonnull
        @JsonIgnore
        public DateTime getSortTime() {
            // Uses the archived date when it parses, else epoch zero; compareTo orders by ordinal
            // and does not use this value.
            DateTime ret = getArchivedDate();
            if (ret == null) ret = new DateTime(0);
            return ret;
        }

        @JsonIgnore
        protected DateTime getArchivedDate() {
            // A null date_archived skips parsing, and a null parse result also yields null.
            Date d = exhibition.date_archived != null ? Platform.stringToDateOrNull(exhibition.date_archived) : null;
            return d == null ? null : new DateTime(d);
        }

        @Override
        @Nullable
        @JsonIgnore
        public String getTimeDescription() {
            String ret = null;
            WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getExhibition(this);
            if (o != null) {
                ret = o.getTime();
                // A non-empty override time returns at once; otherwise the English datetext,
                // through html(), is used, or null when absent.
                if (!isNullOrEmpty(ret)) return ret;
            }
            Exhibition.ExhibitionByLanguage byLocale = byLanguage(exhibition.i18n, "en");
            if (byLocale != null && byLocale.datetext != null) {
                ret = html(byLocale.datetext).toString();
            }
            return ret;
        }

        @Override
        @Nullable
        public String getDetails() {
            String ret = null;
            WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getExhibition(this);
            if (o != null) {
                ret = o.getContent();
            }
            // Details come only from override content, passed through html() and trimmed; without
            // it the result is null.
            return isNullOrEmpty(ret) ? null : html(ret).toString().trim();
        }

        @JsonIgnore
        public Exhibition getExhibition() {
            return exhibition;
        }

        @JsonIgnore
        public boolean isNow() {
            // An exhibition counts as current exactly when it is not archived.
            return !exhibition.isArchived();
        }

        @Override
        public int compareTo(@Nonnull ExhibitionItem o) {
            // Orders by ascending ordinal through subtraction, e.g. ordinals 3 and 7 give -4.
            return this.exhibition.ordinal - o.exhibition.ordinal;
        }
    }
}
