package com.brisalio.autour.db;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.brisalio.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A data model containing the information about a Stop (code, location,
 * translated text data, etc.), as represented within the Autour client
 * application.
 * 
 */
public class Stop extends VersionedModel implements Comparable<Stop> {
    /**
     * The text data of a Stop in one language.
     */
    public static class StopByLanguage {
        /**
         * A 'custom string' field (i.e. 'Artist' or 'Designer', etc.)
         */
        @JsonProperty(value = "string1")
        public String artist = "";

        /**
         * A 'custom credits' field (i.e. 'Courtesy of ...')
         */
        @JsonProperty(value = "text1")
        public String credits = "";

        /**
         * The description of an item or Stop.
         */
        public String description = "";

        /**
         * A 'custom strings' field (i.e. 'Date' or 'Period', etc.)
         */
        @JsonProperty(value = "string3")
        public String period = "";

        /**
         * A 'custom string' field (i.e. 'Provenance' or 'Origin', etc.)
         */
        @JsonProperty(value = "string2")
        public String provenance = "";

        /**
         * A short subtitle for an item or Stop.
         */
        public String subtitle = "";

        /**
         * The content area, or the body, of a particular item, section, or
         * Stop.
         */
        public List<StopSectionByLanguage> sections = new ArrayList<StopSectionByLanguage>();

        /**
         * A name, or title, of an item or Stop.
         */
        public String title = "";

        /* package */StopByLanguage() {
        }

        /**
         * Two entries are equal when all eight text and section fields match.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof StopByLanguage)) {
                return false;
            } else if (other != this) {
                StopByLanguage otherStop = (StopByLanguage) other;

                if (!ObjectUtils.isEqual(description, otherStop.description)
                        || !ObjectUtils.isEqual(subtitle, otherStop.subtitle)
                        || !ObjectUtils.isEqual(title, otherStop.title)
                        || !ObjectUtils.isEqual(artist, otherStop.artist)
                        || !ObjectUtils.isEqual(provenance,
                                otherStop.provenance)
                        || !ObjectUtils.isEqual(period, otherStop.period)
                        || !ObjectUtils.isEqual(credits, otherStop.credits)
                        || !ObjectUtils.isEqual(sections, otherStop.sections)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * A section of a Stop's text data in one language.
     */
    public static class StopSectionByLanguage {
        /**
         * The main image ID associated with a translated section of a Stop.
         */
        public long media = 0;

        /**
         * The secondary image ID associated with a translated section of a
         * Stop.
         */
        public long secondary_media;

        /**
         * The description text associated with a translated section of a Stop.
         */
        public String description = "";

        /**
         * The subtitle text associated with a translated section of a Stop.
         */
        public String subtitle = "";

        /**
         * The title text associated with a translated section of a Stop.
         */
        public String title = "";

        /**
         * The custom fields associated with a translated section of a Stop.
         */
        public CustomFields fields;

        /**
         * The various images associated with a translated section of a Stop.
         */
        public List<StopSectionByLanguage_Images> images = new ArrayList<StopSectionByLanguage_Images>();

        /**
         * The type (as expressed by the constants in {@link Stop}) of a
         * section.
         */
        public int type = 0;

        public List<StopSectionByLanguage_Reference> references;

        /* package */StopSectionByLanguage() {
        }

        /**
         * references is not compared, so sections that differ only in their references are equal.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof StopSectionByLanguage)) {
                return false;
            } else if (other != this) {
                StopSectionByLanguage otherSection = (StopSectionByLanguage) other;

                if (this.media != otherSection.media
                        || this.secondary_media != otherSection.secondary_media
                        || this.type != otherSection.type
                        || !ObjectUtils.isEqual(this.description,
                                otherSection.description)
                        || !ObjectUtils.isEqual(this.subtitle,
                                otherSection.subtitle)
                        || !ObjectUtils.isEqual(this.title, otherSection.title)
                        || !ObjectUtils.isEqual(this.fields, otherSection.fields)
                        || !ObjectUtils.isEqual(this.images, otherSection.images)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }

        /**
         * Checks if this {@link StopSectionByLanguage} is configured as a
         * "Slide Show" - where multiple pictures are shown at different
         * times.
         * 
         * @return true if more than one image is set and not all of them have
         *         a zero time.
         */
        public boolean hasTimedSlideshow() {
            boolean allZero = true;
            int imageCount = 0;
            for (StopSectionByLanguage_Images im : images) {
                // Images with id 0 are ignored. The result is true only with at least two
                // remaining images, at least one of them with a non-zero time. Times "" and
                // "00:10" give true, while "" and "" give false.
                if (im.image_id != 0) {

                    // Only images with an ID count towards the slideshow
                    allZero = (allZero && (im.getTime() == 0));
                    imageCount += 1;
                }
            }

            return !allZero && (imageCount > 1);
        }

        /**
         * Finds the index of the image with the latest 'time' that is not
         * after the passed in 'secondsLoaded'. For example, if there are three
         * images whose 'time' are ''(None), '00:10', and '00:20', an argument
         * of '15' will return an index of 1 (which points to the second item)
         * 
         * @param secondsLoaded
         *            - int: The elapsed time (generally from a videoView)
         * @return the image index, or -1 if no image matches
         */
        public int imageIndexAtTime(int secondsLoaded) {
            // Find the highest value that is not greater than the seconds
            StopSectionByLanguage_Images highest = null;
            // The strict "<" keeps the earliest index when several images share the winning time.
            int highestIndex = -1;
            for (int ix = 0; ix < images.size(); ix++) {
                StopSectionByLanguage_Images img = images.get(ix);
                // Unlike hasTimedSlideshow, images with id 0 are considered here. An empty or
                // unparseable time counts as 0. The result is -1 only when every time is above
                // secondsLoaded.
                if (img.getTime() <= secondsLoaded
                        && (highest == null || highest.getTime() < img
                                .getTime())) {
                    highestIndex = ix;
                    highest = img;
                }
            }

            return highestIndex;
        }
    }

    /**
     * An object that is actually just a provider of a single ID.
     */
    public static class StopSectionByLanguage_Reference {
        public long ref_id;
    }

    /**
     * An image and its textual meta data in a section of a Stop.
     */
    public static class StopSectionByLanguage_Images {
        /**
         * The primary database ID associated with the image.
         */
        @JsonProperty(value = "id")
        public long image_id = 0;

        /**
         * The secondary database ID associated with the image.
         */
        @JsonProperty(value = "secondary_id")
        public long thumbnail_id = 0;

        /**
         * The description text associated with the image.
         */
        public String description = "";

        /**
         * The subtitle text associated with the image.
         */
        public String subtitle = "";

        /**
         * The time tag, if available, of the image that is formatted like a
         * timestamp.
         */
        public String time = "";

        /**
         * The title text associated with the image.
         */
        public String title = "";

        /**
         * Parses the 'time' member of this image into an integer.
         * 
         * @return The time of this image as a number of seconds, or 0 if it
         *         is empty or cannot be parsed.
         */
        public int getTime() {
            // "90" gives 90, "2:30" gives 150 and "1:02:03" gives 3723. Any field that is not an
            // integer makes the whole result 0.
            if (!TextUtils.isEmpty(time)) {
                int secs = 0;
                String[] ret = time.split(":");
                try {
                    // Fields are taken from the right as seconds, minutes and hours. Anything
                    // beyond three is ignored, so "1:2:3:4" gives 7384.
                    if (ret.length > 2) {
                        secs += 60 * 60
                                * Integer.parseInt(ret[ret.length - 3], 10);
                    }
                    if (ret.length > 1) {
                        secs += 60 * Integer.parseInt(ret[ret.length - 2], 10);
                    }
                    if (ret.length > 0) {
                        secs += Integer.parseInt(ret[ret.length - 1], 10);
                    }
                    return secs;
                } catch (Exception exc) {
                }
            }
            return 0;
        }

        /* package */StopSectionByLanguage_Images() {
        }

        @Override
        public boolean equals(Object other) {
            if (other == null
                    || !(other instanceof StopSectionByLanguage_Images)) {
                return false;
            } else if (other != this) {
                StopSectionByLanguage_Images otherImage = (StopSectionByLanguage_Images) other;

                if (this.image_id != otherImage.image_id
                        || this.thumbnail_id != otherImage.thumbnail_id
                        || !ObjectUtils.isEqual(this.description,
                                otherImage.description)
                        || !ObjectUtils.isEqual(this.subtitle,
                                otherImage.subtitle)
                        || !ObjectUtils
                                .isEqual(this.title, otherImage.title)
                        || !ObjectUtils.isEqual(this.time, otherImage.time)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * The custom fields used in some sections.
     */
    public static class CustomFields {
        public String string1;
        public String string2;
        public String text1;
        public String text2;
        public int int1;
        public int int2;

        /**
         * All six fields must match, and null strings compare equal to each other.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof CustomFields)) {
                return false;
            } else if (other != this) {
                CustomFields otherFields = (CustomFields) other;

                if (this.int1 != otherFields.int1
                        || this.int2 != otherFields.int2
                        || !ObjectUtils.isEqual(this.string1,
                                otherFields.string1)
                        || !ObjectUtils.isEqual(this.string2,
                                otherFields.string2)
                        || !ObjectUtils.isEqual(this.text1, otherFields.text1)
                        || !ObjectUtils.isEqual(this.text2, otherFields.text2)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Media types of a section.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_ANIMATION = 3;
    public static final int TYPE_ANNOTATED_IMAGE = 4;
    public static final int TYPE_TEXT = 5;

    /**
     * The global artwork ID associated with the Stop, as represented on the
     * server.
     */
    @JsonProperty
    private long artwork_id;

    /**
     * Either this list or artwork_id may hold the artwork. The getters below choose between them.
     */
    @JsonProperty
    private List<Long> artwork_ids;

    /**
     * The Stop code, as known within the Autour application, found on the
     * server.
     */
    public String code = "";

    /**
     * The global image ID associated with the Stop, as represented on the
     * server.
     */
    @JsonProperty(value = "image")
    public long stopUid = 0;

    /**
     * A map of possible translations associated with the Stop, as represented
     * on the server.
     */
    public Map<String, StopByLanguage> i18n = new HashMap<String, StopByLanguage>();

    /** The Stop location */
    public String location = "";

    /**
     * Compares code, image, translations, location and the artwork_id field. artwork_ids is not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Stop)) {
            return false;
        } else if (o != this) {
            Stop other = (Stop) o;

            if (!ObjectUtils.isEqual(this.code, other.code)
                    || this.stopUid != other.stopUid
                    || !ObjectUtils.isEqual(this.i18n, other.i18n)
                    || !ObjectUtils.isEqual(this.location, other.location)
                    || this.artwork_id != other.artwork_id) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Stop another) {
        // Sorts by code, then by name. The comparison is case-sensitive and character by
        // character, so "10" sorts before "9". code must not be null.
        int codeCompare = this.code.compareTo(another.code);
        if (codeCompare == 0) {
            return this.name.compareTo(another.name);
        } else
            return codeCompare;
    }

    /**
     * Falls back to the first entry of artwork_ids only when artwork_id is 0.
     */
    public long getArtworkID() {
        if (artwork_id == 0 && artwork_ids != null && !artwork_ids.isEmpty()) {
            return artwork_ids.get(0);
        } else {
            return artwork_id;
        }
    }

    /**
     * Prefers artwork_ids. Otherwise it returns a one-element list for a non-zero artwork_id, or
     * an empty immutable list.
     */
    public List<Long> getArtworkIDs() {
        if (artwork_ids != null && !artwork_ids.isEmpty()) {
            // Returns the field itself, so changes made through the returned list change this
            // Stop.
            return artwork_ids;
        } else if (artwork_id == 0) {
            return ImmutableList.of();
        } else {
            return ImmutableList.of(artwork_id);
        }
    }
}
