/*
 * An image view for exhibition cards: it fits the whole image inside its bounds with
 * list_side_padding on the left and top, and setImageId loads the Datastore file with that ID
 * through ImageDownloadTask.
 */
package com.brisalio.guggenheim;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.widget.FileImageView;

public class ExhibitionCardView extends FileImageView {
    public ExhibitionCardView(Context context) {
        this(context, null);
    }

    public ExhibitionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = getContext().getResources().getDimensionPixelOffset(R.dimen.list_side_padding);
        setPadding(pad, pad, 0, 0);
    }

    public void setImageId(long id) {
        ImageDownloadTask.loadImage(this, Datastore.get_file(id));
    }
}
