/*
 * Models one event decoded from JSON by Jackson and presents it as a what's-on list item. Each
 * display getter first asks the shared WhatsOnOverride singleton for an entry keyed by this
 * event's slug. It falls back to the event's own decoded fields only when that entry gives no
 * value. Occurrence start and end times are turned into Joda DateTimes, and today's occurrences
 * set the sort time, the today flag and the time description. The static formatters build short
 * clock strings such as "7 pm" or "7:30—9 pm".
 */
package com.brisalio.guggenheim.db;

import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.brisalio.guggenheim.MessageManager;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormatter;

import static com.google.common.base.Strings.isNullOrEmpty;
import static org.joda.time.format.DateTimeFormat.forPattern;

public class WhatsOnEvent implements WhatsOnItem<WhatsOnEvent> {
    public static class Details {
        public static class Occurrence {
            @JsonIgnore
            public DateTime getTime() {
                // start holds seconds since the epoch, and multiplying by 1000 gives the
                // milliseconds DateTime expects, e.g. 3600 becomes 3,600,000.
                return new DateTime(start * 1000);
            }

            @JsonIgnore
            public DateTime getEndTime() {
                // An end of 0, which the primitive field also holds when the JSON omits it, means
                // there is no end time and yields null.
                return end == 0 ? null : new DateTime(end * 1000);
            }

            @JsonProperty
            long start;
            @JsonProperty
            long end;

            @JsonIgnore
            public boolean isToday() {
                // Compares calendar days by truncating both this start and MessageManager's
                // adminCurrentSystemTime to midnight, so any time on the same day counts.
                return getTime().withTimeAtStartOfDay().isEqual(MessageManager.get().adminCurrentSystemTime().withTimeAtStartOfDay());
            }

            @JsonIgnore
            public String getTimeDescription() {
                // A null end from getEndTime passes through, so a missing end prints only the
                // start.
                return formatTimeRange(new DateTime(start*1000), getEndTime());
            }
        }
        @JsonProperty
        List<Occurrence> occurrences;
    }
    /**
     * Wrapper for JSON objects whose text sits under "rendered"; both title and content use it.
     */
    static class Data {
        @JsonProperty
        String rendered;
    }
    static class Image {
        @JsonProperty
        String src;
    }

    @JsonProperty
    long id;
    @JsonProperty
    Data content;
    /**
     * Key used to look up this event's entry in WhatsOnOverride.events.
     */
    @JsonProperty
    String slug;
    @Override
    @JsonIgnore
    public long getID() { return id; }
    @JsonProperty
    Data title;
    @JsonProperty
    Details event_data;
    @JsonProperty
    Image featured_image;
    @JsonProperty
    String link;
    @Nullable
    @JsonIgnore
    public String getSlug() {
        return slug;
    }

    @Override
    @JsonIgnore
    @Nullable
    public String getImageURL() {
        // A non-null override thumbnail wins, then the featured image src; an empty string from
        // either source comes back as null.
        String ret = null;
        WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getEvent(this);
        if (o != null) ret = o.getImageURL();

        if (ret == null) {
            ret = featured_image != null && !isNullOrEmpty(featured_image.src) ? featured_image.src : null;
        }
        return isNullOrEmpty(ret) ? null : ret;
    }

    @Override
    @JsonIgnore
    @Nullable
    public String getTitle() {
        String ret = null;
        WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getEvent(this);
        if (o != null) ret = o.getTitle();

        if (ret == null) {
            // A non-null override title replaces the rendered title entirely, and whichever is
            // chosen is trimmed before return.
            ret = (title != null && !isNullOrEmpty(title.rendered)) ? title.rendered : null;
        }
        return isNullOrEmpty(ret) ? null : ret.trim();
    }

    @JsonIgnore
    @Nullable
    public Details.Occurrence getFirstOccurrence() {
        List<Details.Occurrence> occ = getTodayOccurrences();
        // Prefers the first of today's occurrences. If none fall today, it takes the first listed
        // occurrence. It gives null when event_data or its occurrence list is missing or empty.
        return !occ.isEmpty() ? occ.get(0) : event_data != null && event_data.occurrences != null && !event_data.occurrences.isEmpty() ? event_data.occurrences.get(0) : null;
    }

    @Nonnull
    @JsonIgnore
    public DateTime getSortTime() {
        // Sort by the first occurrence today, otherwise by the first listed occurrence.
        // Events without any occurrences sort at midnight today.
        Details.Occurrence occ = getFirstOccurrence();
        return occ == null ? DateTime.now().withTimeAtStartOfDay() : occ.getTime();
    }

    /**
     * Holds the joined occurrence text after the first computation and is never reset, so later
     * calls reuse it even after the day changes; transient keeps it out of serialization.
     */
    transient private String timeDescription;

    @Override
    @JsonIgnore
    @Nullable
    public String getTimeDescription() {
        String ret = null;
        WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getEvent(this);
        if (o != null) ret = o.getTime();

        // A non-empty override time wins; otherwise today's ranges are joined, e.g. "10—11 am, 2—3
        // pm". With no occurrences today, the join gives an empty string, which is cached and
        // returned, not null.
        if (isNullOrEmpty(ret)) {
            if (this.timeDescription != null) {
                ret = this.timeDescription;
            }
            else {
                ret = Joiner.on(", ").skipNulls().join(FluentIterable.from(getTodayOccurrences()).transform(new Function<Details.Occurrence, String>() {
                    @Override
                    public String apply(@Nullable Details.Occurrence input) {
                        return input.getTimeDescription();
                    }
                }));
                this.timeDescription = ret;
            }
        }
        return ret;
    }

    @Override
    @JsonIgnore
    @Nullable
    public String getDetails() {
        String ret = null;
        WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getEvent(this);
        if (o != null) ret = o.getContent();

        // The override content, when non-null, fully replaces the rendered content; the result is
        // trimmed.
        if (ret == null) {
            ret = ( content != null && !isNullOrEmpty(content.rendered)) ? content.rendered : null;
        }
        return isNullOrEmpty(ret) ? null : ret.trim();
    }

    @JsonIgnore
    public boolean isToday() {
        // getFirstOccurrence returns a today occurrence whenever one exists, so this is true
        // exactly when at least one occurrence falls on today.
        Details.Occurrence occ = getFirstOccurrence();
        return occ != null && occ.isToday();
    }

    @Override
    public int compareTo(@Nonnull WhatsOnEvent o) {
        // Events are ordered by sort time, earliest first.
        return getSortTime().compareTo(o.getSortTime());
    }

    @Nullable
    @Override
    @JsonIgnore
    public Uri getOpenURI() {
        WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getEvent(this);
        // A non-empty override href opens directly; otherwise the datastore builds this event's
        // URI.
        if (o != null) {
            String uri = o.getOpenURL();
            if (!isNullOrEmpty(uri)) return Uri.parse(uri);
        }
        return GuggenheimDatastore.WhatsOn.toUri(this);
    }

    @Nullable
    @Override
    @JsonIgnore
    public Uri getMoreURI() {
        return isNullOrEmpty(link) ? null : Uri.parse(link);
    }

    @Nullable
    @Override
    @JsonIgnore
    public String getMoreText() {
        // Only the override supplies this text, because the event JSON has no matching field.
        String moreText = null;
        WhatsOnOverride.Item o = WhatsOnOverride.getInstance().getEvent(this);
        if (o != null) {
            moreText = o.getOpenText();
        }
        return moreText;
    }

    @Nonnull
    @JsonIgnore
    public List<Details.Occurrence> getTodayOccurrences() {
        // Keeps today's occurrences, dropping later ones that share a start time with an earlier one.
        return event_data != null && event_data.occurrences != null ? FluentIterable.from(event_data.occurrences).filter(new Predicate<Details.Occurrence>() {
            @Override
            public boolean apply(@Nullable Details.Occurrence input) {
                // For a today occurrence, the list is scanned from the start. The occurrence is
                // kept only if reached by identity before any other entry with an equal start.
                // With today's starts 10, 10, 14, the first 10 and the 14 survive.
                if (input.isToday()) {
                    for (Details.Occurrence o : event_data.occurrences) {
                        if (o == input) return true;
                        else if (o.getTime().equals(input.getTime())) break;
                    }
                }
                return false;
            }
        }).toList() : ImmutableList.<Details.Occurrence>of();
    }

    public static String formatTime(DateTime time) {
        // The single-argument form always appends am/pm.
        return formatTime(time, true);
    }

    public static String formatTime(DateTime tStart, boolean formatAmPm) {
        // On-the-hour times drop the minutes, so 3:00 prints "3" and 3:15 prints "3:15".
        DateTimeFormatter e = tStart.get(DateTimeFieldType.minuteOfHour()) == 0 ? forPattern("h") : forPattern("h:mm");

        String ret = e.print(tStart);
        if (formatAmPm) {
            // Pattern " a" prints a space and the halfday marker, lowercased, e.g. " pm" in an
            // English locale.
            ret += forPattern(" a").print(tStart).toLowerCase();
        }
        return ret;
    }

    public static  String formatTimeRange(DateTime tStart, @Nullable DateTime tEnd) {
        if (tEnd == null) {
            return formatTime(tStart);
        }
        else {
            // The start time only needs am/pm when the range crosses noon or midnight.
            boolean showAMPM = tStart.get(DateTimeFieldType.halfdayOfDay()) != tEnd.get(DateTimeFieldType.halfdayOfDay());

            String ret = formatTime(tStart, showAMPM);

            // An em dash joins the two times, and the end always carries am/pm: 11 am to 1 pm
            // gives "11 am—1 pm".
            ret += "\u2014" + formatTime(tEnd);

            return ret;
        }
    }
}
