/*
 * Models one shop's opening hours, read from JSON by Jackson, and turns them into listing text, an
 * open or closed state and a sort key. Today's hours come first from dated special-hours posts
 * matched by location_type, and otherwise from the weekday field for the current day. The Day.Time
 * strings are parsed into DateTimes placed on today's date. The open and close times feed
 * isOpenAt, which drives isOpen, isClosingSoon, the time description and the ordering used by
 * compareTo. Title, image, details and links come from the shared WhatsOnOverride instance, looked
 * up per shop, and the title falls back to location_type.
 */
package com.brisalio.guggenheim.db;

import android.net.Uri;

import com.google.common.base.Strings;
import com.brisalio.guggenheim.MessageManager;
import com.brisalio.guggenheim.S;
import com.brisalio.util.Debug;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.StringUtils;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Represents a shop hours object that may be deserialized via Jackson.
 */
public class WhatsOnShop implements WhatsOnItem<WhatsOnShop> {
    /**
     * Prints the hour without AM/PM, so a 17:30 closing time reads as 5:30.
     */
    private static final DateTimeFormatter timeFormatterNoAmPm = DateTimeFormat.forPattern("h:mm");

    /**
     * Used as the ID source, the fallback title, the key that special hours are matched on, and
     * the "general" marker.
     */
    @JsonProperty String location_type;

    /**
     * Weekly hours, one per weekday; a day absent from the JSON stays null and is treated as
     * closed.
     */
    @JsonProperty Day monday, tuesday, wednesday, thursday, friday, saturday, sunday;

    @JsonIgnore
    @Override
    public long getID() {
        // Generate a fake ID from the location. They'll just have to be unique with respect to each other.
        return location_type.hashCode();
    }

    @JsonIgnore
    @Override
    public String getTitle() {
        // An empty override title is not replaced by location_type; it ends up as null at the last
        // step.
        String result = null;
        WhatsOnOverride.Item override = WhatsOnOverride.getInstance().getShop(this);
        if( override != null ) {
            result = override.getTitle();
        }
        if( result == null ) {
            // If override or title is not set, use the location type instead.
            result = location_type;
        }

        // Null or empty titles become null, and others are trimmed, so "  Store " becomes "Store".
        return Strings.isNullOrEmpty(result) ? null : result.trim();
    }

    @JsonIgnore
    @Override
    public String getImageURL() {
        WhatsOnOverride.Item override = WhatsOnOverride.getInstance().getShop(this);
        return override == null ? null : override.getImageURL();
    }

    @JsonIgnore
    @Override
    public Uri getOpenURI() {
        return GuggenheimDatastore.WhatsOn.toUri(this);
    }

    @JsonIgnore
    @Override
    public String getMoreText() {
        WhatsOnOverride.Item override = WhatsOnOverride.getInstance().getShop(this);
        return override == null ? null : override.getOpenText();
    }

    @JsonIgnore
    @Override
    public Uri getMoreURI() {
        WhatsOnOverride.Item override = WhatsOnOverride.getInstance().getShop(this);
        if( override == null ) {
            return null;
        }

        String directLink = override.getOpenURL();
        // Without an open URL in the override there is no link to parse.
        return directLink == null ? null : Uri.parse(override.getOpenURL());
    }

    @Nullable
    @JsonIgnore
    Day getToday() {
        // Uses the device clock, while isOpen and isClosingSoon use MessageManager's admin time.
        DateTime sysTime = DateTime.now();

        // A special-hours entry dated today for this location takes precedence over the weekly
        // schedule.
        SpecialHours specialHours = GuggenheimDatastore.get().getWhatsOn().shops_specialHours;
        if( specialHours != null ) {
            Day day = specialHours.getSpecialDay(this, sysTime);
            if( day != null ) {
                return day;
            }
        }

        final Day day;
        // Maps the Joda day of week (MONDAY=1 through SUNDAY=7) to the matching field; the final
        // branch covers any value outside that range.
        if (sysTime.dayOfWeek().get() == DateTimeConstants.MONDAY) {
            day = monday;
        }
        else if(sysTime.dayOfWeek().get() == DateTimeConstants.TUESDAY) {
            day = tuesday;
        }
        else if(sysTime.dayOfWeek().get() == DateTimeConstants.WEDNESDAY) {
            day = wednesday;
        }
        else if(sysTime.dayOfWeek().get() == DateTimeConstants.THURSDAY) {
            day = thursday;
        }
        else if(sysTime.dayOfWeek().get() == DateTimeConstants.FRIDAY) {
            day = friday;
        }
        else if(sysTime.dayOfWeek().get() == DateTimeConstants.SATURDAY) {
            day = saturday;
        }
        else if(sysTime.dayOfWeek().get() == DateTimeConstants.SUNDAY) {
            day = sunday;
        }
        else {
            day = null;
        }


        return day;
    }

    @Nullable
    private static DateTime parseTimeOfDay(Day.Time time) {
        DateTime result = null;
        // Time and suffix are joined before parsing, so "10:30" with "PM" becomes "10:30PM" for
        // "hh:mma", and "10" with "PM" fails that pattern and is parsed by "hha" instead.
        if(time != null && !Strings.isNullOrEmpty(time.time)) {
            DateTime timeOfDay = null;  //stays null if neither format can be parsed
            //try both with and without minutes
            try {
                timeOfDay = DateTimeFormat.forPattern("hh:mma").parseDateTime(time.time + time.am_pm);
            }
            catch(IllegalArgumentException ex1) {
                try {
                    timeOfDay = DateTimeFormat.forPattern("hha").parseDateTime(time.time + time.am_pm);
                }
                catch(IllegalArgumentException ex2) {
                    // After the failure is passed to Debug.throwIfDebug, timeOfDay stays null and
                    // the method returns null.
                    Debug.throwIfDebug(ex2);
                }
            }

            if(timeOfDay != null) {
                DateTime today = DateTime.now();
                // The parsed value carries only a time of day, so it is moved onto today's date
                // before it is compared with the current instant.
                result = timeOfDay.withDate(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth());
            }
        }

        return result;
    }

    /**
     * Gets today's opening time based on the hour values and AM/PM value.
     */
    @Nullable
    @JsonIgnore
    public DateTime getOpenTime() {
        Day day = getToday();
        // A day that is closed all day has no opening time.
        return day == null || day.isClosedAllDay() ? null : parseTimeOfDay(day.open);
    }

    @Nullable
    @JsonIgnore
    public DateTime getCloseTime() {
        Day today = getToday();
        if(today == null) {
            return null;
        }
        else if(today.isClosedAllDay()) {
            // Closed-all-day yields midnight at the start of today, so getSortTime can still order
            // the shop, while isOpenAt stays false because there is no open time.
            return DateTime.now().withTimeAtStartOfDay();
        }
        else {
            return parseTimeOfDay(today.closed);
        }
    }

    @JsonIgnore
    public @Nonnull DateTime getSortTime() {
        // Sorts by opening time, then by closing time, and shops with neither go last.
        DateTime time = getOpenTime();
        if(time != null) {
            return time;
        }
        else if((time = getCloseTime()) != null) {
            return time;
        }
        else {
            //closed all day and everything missed, invent very large time to avoid NPE in sort/comparator.
            return new DateTime(9999, DateTimeConstants.JANUARY, 1, 0,0);
        }
    }

    @Override
    @JsonIgnore
    public String getTimeDescription() {
        String timeDescription;

        // General hours show only "open until" with the closing time printed as h:mm, or the
        // closed text.
        if( isGeneral() ) {
            // Don't format general hours via the regular method.
            if( isOpen() ) {
                timeDescription = StringUtils.strf(
                        S.WHATS_ON_OPEN_UNTIL_X(),
                        timeFormatterNoAmPm.print(getCloseTime()));
            } else {
                timeDescription = S.WHATS_ON_CLOSED();
            }
        } else {

            Day today = getToday();
            if (today == null || today.isClosedAllDay() || (isGeneral() && !isOpen())) {
                timeDescription = S.WHATS_ON_CLOSED();
            } else {
                // Only reached when today has hours and is not closed all day.
                timeDescription = WhatsOnEvent.formatTimeRange(getOpenTime(), getCloseTime());
            }
        }

        return timeDescription;
    }

    @Nullable
    @Override
    public String getDetails() {
        WhatsOnOverride.Item override = WhatsOnOverride.getInstance().getShop(this);
        String contents = override == null ? null : override.getContent();
        // Empty or missing content becomes null, and anything else is trimmed.
        return Strings.isNullOrEmpty(contents) ? null : contents.trim();
    }

    private boolean isOpenAt(ReadableInstant instant) {
        DateTime openTime = getOpenTime();
        if(openTime == null) {
            return false;
        }

        DateTime closeTime = getCloseTime();
        if(closeTime == null) {
            return false;
        }

        //if today's data is closed, closing time will be midnight today
        //need something cleaner that handles rollover into multiple days
        return openTime.isBefore(instant) && closeTime.isAfter(instant);
    }

    /**
     * Returns true if this shop is currently open, and false if the shop is either closed or its hours are not known right now.
     */
    @JsonIgnore
    public boolean isOpen() {
        DateTime now = MessageManager.get().adminCurrentSystemTime();
        return isOpenAt(now);
    }

    @JsonIgnore
    public boolean isClosingSoon() {
        DateTime now = MessageManager.get().adminCurrentSystemTime();
        // True when the shop will not be open once the warning threshold has passed, e.g. a
        // 30-minute threshold at 16:45 with a 17:00 close checks 17:15. It is also true whenever
        // the shop is closed at that later instant.
        return !isOpenAt(now.plus(WhatsOnOverride.getInstance().getWarningThreshold()));
    }

    @JsonIgnore
    public boolean isGeneral() {
        // Matches "general" in any letter case.
        return "general".equalsIgnoreCase(location_type);
    }

    @Override
    public int compareTo(@Nonnull WhatsOnShop another) {
        // Each comparison recomputes both sort times from the current clock and special hours.
        return getSortTime().compareTo(another.getSortTime());
    }

    static class Day {
        @JsonProperty Time open, closed;
        @JsonProperty String location;
        /**
         * Kept as Object so a JSON boolean, number or string all deserialize here.
         */
        @JsonProperty Object closed_all_day;

        @JsonIgnore
        boolean isClosedAllDay() {
            // Any non-null value whose string form is neither "0" nor "false" counts as closed, so
            // true and 1 both close the day.
            return closed_all_day != null && !"0".equals(closed_all_day.toString()) && !"false".equals(closed_all_day.toString());
        }

        static class Time {
            @JsonProperty String time;
            @JsonProperty String am_pm;
        }
    }

    /**
     * Holds dated posts that list per-location hours overriding the weekly schedule.
     */
    public static class SpecialHours {
        @JsonProperty private List<Post> posts;

        @Nullable
        public Day getSpecialDay(final WhatsOnShop shop, final ReadableInstant instant) {
            if( posts != null ) {
                for( Post post : posts ) {
                    if( post.location_info != null && post.isOfDay(instant) ) {
                        for( Day day : post.location_info ) {
                            if( ObjectUtils.isEqual(shop.location_type, day.location) ) {
                                return day;
                            }
                        }
                    }
                }
            }

            return null;
        }

        static class Post {
            /**
             * Full weekday and month names come from the formatter's default locale, so the post's
             * date string must match that rendering exactly.
             */
            private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEEE, MMMM dd, yyyy");
            @JsonProperty String date;
            @JsonProperty List<Day> location_info;

            boolean isOfDay(final ReadableInstant instant) {
                // A post without a date never matches.
                return date != null && date.equals(dateFormat.print(instant));
            }

        }
    }
}
