/*
 * Shows one artwork as an image with a summary text, with an optional delete button.
 * fillIrregularGridView builds one such view per id, loads each one through setArtwork and tags it
 * with its position. setDeletable decides whether the delete button is shown and which listener
 * the constructor's click handler forwards to.
 */
package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.autour.db.Artwork;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.guggenheim.R;
import com.brisalio.guggenheim.db.GuggenheimDatastore;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.IrregularGridView;

import java.util.List;

public class ArtworkView extends FrameLayout {
    private Artwork artwork = null;
    private long artworkid = 0;
    private boolean deletable;
    private OnDeleteListener deleteListener;

    public ArtworkView(Context context) {
        this(context, null);
    }

    public ArtworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the item layout into this view, so the image, text and delete button ids are
        // found as children of this FrameLayout.
        inflater.inflate(R.layout.layout_search_result_artwork_item, this);

        findViewById(R.id.artwork_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks reach the listener only after setDeletable(true, listener). The artwork
                // passed is whatever the last setArtwork loaded, which may be null.
                if(deletable && deleteListener != null) {
                    deleteListener.onDelete(artwork, ArtworkView.this);
                }
            }
        });
    }

    public static void fillIrregularGridView(final IrregularGridView grid, final List<Long> ids, final String language, final OnClickListener listener) {
        int i = 0;
        for (long id: ids) {
            ArtworkView artwork = new ArtworkView(grid.getContext());
            artwork.setArtwork(id, language);
            artwork.setOnClickListener(listener);
            // The tag holds the position in ids, so one shared listener can tell the items apart;
            // for example, the third id gets Integer 2.
            artwork.setTag(Integer.valueOf(i));
            grid.addGridView(artwork);
            i+=1;
        }
    }
    public void setArtwork(long artworkid, final String language) {
        // When the id is unknown, artwork is null, so no image file is looked up and the text is
        // cleared. loadImage is still called, with a null file.
        artwork = Datastore.getArtworkById(artworkid);

        Log.i("artwork", "updating " + artworkid);

        /* Look up the image file of this artwork */
        FileVersion fileVersion = (artwork == null) ? null : Datastore.get_file(GuggenheimDatastore.get().imageIdFromArtwork(artwork, language));

        /* Update display */
        ImageDownloadTask.loadImage((FileImageView)findViewById(R.id.search_result_item_image), fileVersion);
        ((TextView) this.findViewById(R.id.search_result_item_text)).setText((artwork == null) ? null : GuggenheimDatastore.get().summaryTextFromArtwork(artwork, language, false));
    }

    public long getArtworkId() {
        return (artwork == null) ? artworkid : artwork.uid;
    }

    public void setDeletable(boolean deletable, final OnDeleteListener listener) {
        this.deletable = deletable;
        this.deleteListener = listener;
        // GONE rather than INVISIBLE, so an item that cannot be deleted keeps no space for the
        // button.
        findViewById(R.id.artwork_delete).setVisibility(deletable ? VISIBLE : GONE);
    }

    public interface OnDeleteListener {
        public void onDelete(Artwork artwork, ArtworkView artworkView);
    }
}
