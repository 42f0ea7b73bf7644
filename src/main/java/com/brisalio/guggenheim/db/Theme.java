/*
 * A Story whose getStoryType reports THEME instead of STORY.
 */
package com.brisalio.guggenheim.db;

public class Theme extends Story {
    @Override
    public StoryType getStoryType() {
        return StoryType.THEME;
    }
}
