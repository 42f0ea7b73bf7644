/*
 * Story subtype whose only difference is that it reports StoryType.SERIES.
 */
package com.brisalio.guggenheim.db;

public class Series extends Story {
    public Series() { super(); }
    public StoryType getStoryType() {
        return StoryType.SERIES;
    }
}
