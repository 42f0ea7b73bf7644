/*
 * Shows one chapter as a grid tile: a color-tinted type icon, an image, a title, a subtitle and a
 * video marker, all taken from the thumbnail derived from the chapter's media in one language. The
 * tile has two looks, chosen by setTimelineStyle. setChapter reads the current look from the
 * visibility of the horizontal icon, so the style must be set before setChapter for the font and
 * subtitle to match it.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AssetTypeface;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.db.Media;
import com.brisalio.guggenheim.db.MediaRef;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;

import java.util.List;

public class ChapterGridItem extends FrameLayout {

    List<MediaRef> chapter;
    String language;

    public ChapterGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public ChapterGridItem(Context context, final List<MediaRef> chapter, String language, int color) {
        super(context);
        init(context);
        setChapter(chapter, language, color);
    }
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.chapter_grid_item, this);
        // Starts in the vertical look. The constructor that takes a chapter calls setChapter right
        // after this, so those tiles are built with the regular font and no subtitle.
        setTimelineStyle(false);
    }

    public void setChapter(List<MediaRef> chapter, String language, int color) {
        this.chapter = chapter;
        this.language = language;

        // set the type to tint with a color
        ((ImageView) findViewById(R.id.chapter_type)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ((ImageView) findViewById(R.id.chapter_type_horiz)).setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        Media.Thumbnail thumb = Media.Thumbnail.fromChapter(chapter, language);

        // set the type using a drawable
        ((ImageView) findViewById(R.id.chapter_type)).setImageResource(thumb.typeResource);
        ((ImageView) findViewById(R.id.chapter_type_horiz)).setImageResource(thumb.typeResource);

        // set the image
        ImageDownloadTask.loadImage(
                (FileImageView)findViewById(R.id.chapter_image),
                Datastore.get_file(thumb.imageId));

        // Apply a different font, depending on the text style
        boolean timelineStyle = isTimelineStyle();
        // The bold font is used only in the timeline look and only when the title is not an
        // artwork title; every other combination gets the regular font.
        int font = (!thumb.artworkTitle && timelineStyle) ? R.string.font_verlag_bold : R.string.font_verlag;
        ((TextView) ViewUtils.viewop(this, R.id.chapter_title).setText(thumb.title).get())
                .setTypeface(AssetTypeface.getTypeface(getContext(), font));

        // and the subtitle
        ViewUtils.viewop(this, R.id.chapter_subtitle).setText(timelineStyle ? thumb.subtitle : null);

        findViewById(R.id.chapter_video).setVisibility(thumb.isVideo ? VISIBLE : GONE);
    }

    /** Toggle between the vertical style used to have the icons on top of the title and the horizontal
     * stack used for a chapter timeline display
     * @param timelineStyle boolean is for timeline version
     */
    public void setTimelineStyle(boolean timelineStyle) {
        // Both icons are tinted and filled in setChapter, so switching the look later only changes
        // which icon is visible. The title font and subtitle text stay as they are until
        // setChapter runs again.
        findViewById(R.id.chapter_type).setVisibility(timelineStyle ? GONE : VISIBLE);
        findViewById(R.id.chapter_type_horiz).setVisibility(timelineStyle ? VISIBLE : GONE);
        findViewById(R.id.chapter_subtitle).setVisibility(timelineStyle ? VISIBLE : GONE);
    }
    private boolean isTimelineStyle() { return findViewById(R.id.chapter_type_horiz).getVisibility() == VISIBLE; }
}
