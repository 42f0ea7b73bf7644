package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws a large image from asset tiles at several levels of detail, loading and recycling tile
 * bitmaps on a background thread as the pan and zoom change.
 */
public class TiledImageView extends View implements PanZoomDelegate {
    private String assetPrefix = null;
    private String assetExtension = "jpg";
    private int width = 0;
    private int height = 0;
    private int tileWidth = 0;
    private int tileHeight = 0;
    private int levelsOfDetail = 0;
    private int tint = 0;
    /**
     * One map per level of detail, from tile column and row to bitmap. A tile at level n covers
     * tileWidth * 2^n by tileHeight * 2^n content pixels. The loading thread and onDraw both lock
     * on this list whenever they use it.
     */
    private List<Map<Point,Bitmap>> pos_to_bitmap;
    private Bitmap bitmapBackground = null;

    private LoadingThread loadingThread = null;
    /**
     * This is replaced as a whole and never mutated. The loading thread reads it while holding the
     * lock on this view.
     */
    private PanZoomState panZoomState = new PanZoomState(0, 0, 1.0f);
    private boolean m_changed;

    public TiledImageView(Context context) {
        super(context);
        initView(context);
    }

    public TiledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        pos_to_bitmap = new ArrayList<Map<Point,Bitmap>>();
        setWillNotDraw(false);
    }

    /**
     * Call this method to let the TiledImageView know where to find the tile images. These must be
     * in the assets folder. This must be called very soon after this view is created and before any
     * other of this class's methods are called.
     *
     * @param assetPrefix The filename base name of the tile files, without a path or any extension.
     * @param width The width of the full-size image that we are tiling, in pixels
     * @param height The height of the full-size image that we are tiling, in pixels
     * @param tileWidth The width of each tile, in pixels
     * @param tileHeight The height of each tile, in pixels
     * @param levelsOfDetail The number of levels of detail.
     */
    public void setMap(String assetPrefix, int width, int height, int tileWidth, int tileHeight,
                       int levelsOfDetail) {
        this.assetPrefix = assetPrefix;
        this.width = width;
        this.height = height;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.levelsOfDetail = levelsOfDetail;

        // There is one empty map per level, so any level from levelOfDetailFromZoomScale indexes
        // the list.
        pos_to_bitmap.clear();
        for (int level = 0; level < levelsOfDetail; level++) {
            pos_to_bitmap.add(new HashMap<Point,Bitmap>());
        }

        // hasChanged reports this until the next layout clears it.
        m_changed = true;
    }

    /**
     * Set a background bitmap to be drawn underneath all tiles. This might be useful if the tiled
     * image does not take up the entire image.
     * @param bitmap A bitmap to draw
     */
    public void setMapBackground(Bitmap bitmap) {
        this.bitmapBackground = bitmap;
    }

    /**
     * Set a tint for this image to be drawn with. This color will be drawn over everything. This
     * is intended for use when an overlay should be grayed out
     * @param tint An argb color to be drawn on everything
     */
    public void setTint(int tint) {
        this.tint = tint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Attach and detach must alternate. Each attach starts one loading thread, and its first
        // pass runs without waiting for a pan.
        assert loadingThread == null;
        loadingThread = new LoadingThread();
        loadingThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // finish blocks until the thread exits, including any pass it is in the middle of.
        loadingThread.finish();
        loadingThread = null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public PointF getScreenSizeForMinZoom(float viewW, float viewH) {
        return PanZoomView.screenSizeForZoomMinFill(this, viewW, viewH);
    }

    @Override
    public PointF getScreenSizeForMaxZoom(float viewW, float viewH) {
        return getContentSize();
    }

    @Override
    public PointF getContentSize() {
        return new PointF(width, height);
    }

    @Override
    public PointF getAnnotationSize() {
        return getContentSize();
    }

    @Override
    public boolean hasChanged() {
        return m_changed;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        m_changed = false;
    }

    @Override
    public void onPanZoom(PanZoomView panZoomView) {
        synchronized (this) {
            // A fresh state is built under the lock on this, so the loading thread never sees x, y
            // and zoom from different updates.
            panZoomState = new PanZoomState(panZoomView.scrollPointContentX(),
                                            panZoomView.scrollPointContentY(),
                                            panZoomView.zoomScale());
        }

        if (loadingThread != null) { // need this check because the loading thread isn't created
                                     // before onAttachedToWindow is called. There shouldn't be any
                                     // problem with missing this update, however, because once the
                                     // loading thread is created, it loads the appropriate
                                     // positions.
            loadingThread.onPanZoom();
        }

        invalidate();
    }

    /**
     * Picks the level whose factor 2^level is the largest power of two not above 1/zoomScale,
     * clamped to 0..levelsOfDetail-1. For zoom 0.3, 1/0.3 truncates to 3, giving level 1. Zoom 0.2
     * gives 5 and level 2. Any zoom above 0.5 gives level 0.
     */
    private int levelOfDetailFromZoomScale(PanZoomState panZoomState) {
        int lod = (int)(1.0f / panZoomState.zoomScale);
        int maxlod = 1 << (levelsOfDetail - 1);
        if (lod >= maxlod) {
            return levelsOfDetail - 1;
        } else if (lod <= 0) {
            return 0;
        } else {
            int i = 1;
            while (i <= levelsOfDetail  && lod >= (1 << i)) {
                i = i + 1;
            }

            return i - 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float viewXStart = panZoomState.contentX * panZoomState.zoomScale;
        float viewYStart = panZoomState.contentY * panZoomState.zoomScale;
        float viewTileWidth = tileWidth * panZoomState.zoomScale;
        float viewTileHeight = tileHeight * panZoomState.zoomScale;
        int contentTileWidth = tileWidth;
        int contentTileHeight = tileHeight;

        if (bitmapBackground != null) {
            RectF dest = new RectF(-viewXStart,
                                   -viewYStart,
                                   width * panZoomState.zoomScale -viewXStart,
                                   height * panZoomState.zoomScale - viewYStart);
            canvas.drawBitmap(bitmapBackground, null, dest, null);
        }

        synchronized (pos_to_bitmap) {
            // Levels are painted from finest to coarsest, so a coarser tile still present is drawn
            // over finer ones in the same place. Tile sizes double after each level.
            for (Map<Point,Bitmap> point_to_bitmap : pos_to_bitmap) {
                for (Map.Entry<Point,Bitmap> point_bitmap : point_to_bitmap.entrySet()) {
                    Point point = point_bitmap.getKey();
                    float x = point.x * viewTileWidth - viewXStart;
                    float y = point.y * viewTileHeight - viewYStart;

                    // tiles on the right and bottom edge of the image are smaller than a full
                    // tile, so shrink their destination rectangle to the part inside the image.
                    float contentXTileEnd = (point.x + 1) * contentTileWidth;
                    float contentYTileEnd = (point.y + 1) * contentTileHeight;
                    float viewTileWidthCurrent = viewTileWidth;
                    float viewTileHeightCurrent = viewTileHeight;
                    // With width 1000 and tileWidth 256, tile column 3 ends at 1024, so only 232
                    // content pixels are drawn, scaled by the zoom.
                    if (contentXTileEnd > width) {
                        viewTileWidthCurrent = (contentTileWidth - (contentXTileEnd - width)) * panZoomState.zoomScale;
                    }
                    if (contentYTileEnd > height) {
                        viewTileHeightCurrent = (contentTileHeight - (contentYTileEnd - height)) * panZoomState.zoomScale;
                    }

                    RectF dest = new RectF(x, y, x + viewTileWidthCurrent, y + viewTileHeightCurrent);
                    canvas.drawBitmap(point_bitmap.getValue(), null, dest, null);
                }
                viewTileWidth *= 2;
                viewTileHeight *= 2;
                contentTileWidth *= 2;
                contentTileHeight *= 2;
            }
        }

        // A tint of 0 means no tint. Any other color is painted over the background and all tiles.
        if (tint != 0) {
            canvas.drawColor(tint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers; the image size plays no part in measuring.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Visits the tiles of one level that overlap the view, row by row, left to right, with
     * inclusive end indices. It returns itself as its iterator, so each instance can be walked
     * only once.
     */
    private class TileposIter
        implements Iterable<Point>, Iterator<Point> {
        TileposIter(int lod, PanZoomState panZoomState) {
            if (panZoomState.zoomScale <= 0) {
                // there is something wrong with the PanZoomState. The view is probably not currently
                // attached to the window or something. Anyways, make a TileposIter that won't
                // iterate over anything.
                tileRowStart = 0;
                tileColStart = 0;
                tileRowEnd = -1;
                tileColEnd = -1;
                tileRow = 2;
                tileCol = 2;
            } else {
                float viewWidth = TiledImageView.this.getWidth();
                float viewHeight = TiledImageView.this.getHeight();
                int contentTileWidth = tileWidth * (1 << lod);
                int contentTileHeight = tileHeight * (1 << lod);
                // Integer division truncates toward zero, so a scroll of -300 with 256-pixel tiles
                // gives -1 and a scroll of -100 gives 0. Negatives are clamped only after the end
                // has been computed from the unclamped start.
                tileColStart = panZoomState.contentX / contentTileWidth;
                tileRowStart = panZoomState.contentY / contentTileHeight;
                int contentXStart = tileColStart * contentTileWidth;
                int contentYStart = tileRowStart * contentTileHeight;
                float viewXStart = (contentXStart - panZoomState.contentX) * panZoomState.zoomScale;
                float viewYStart = (contentYStart - panZoomState.contentY) * panZoomState.zoomScale;
                float viewTileWidth = contentTileWidth * panZoomState.zoomScale;
                float viewTileHeight = contentTileHeight * panZoomState.zoomScale;
                // This is the count of tiles from the first tile's left edge to the view's right
                // edge. A view 1080 wide at zoom 0.5, with 512-pixel content tiles and contentX
                // 700, gives start 1, viewXStart -94 and an end of 1 + ceil(1174 / 256) = 6.
                tileColEnd = tileColStart + (int) Math.ceil((viewWidth - viewXStart) / viewTileWidth);
                tileRowEnd = tileRowStart + (int) Math.ceil((viewHeight - viewYStart) / viewTileHeight);

                if (tileColStart < 0) {
                    tileColStart = 0;
                }
                if (tileRowStart < 0) {
                    tileRowStart = 0;
                }
                // Clamps to the last tile that exists: an image 3000 wide with 512-pixel tiles has
                // tiles 0..5.
                if (tileColEnd * contentTileWidth >= width) {
                    tileColEnd = (int)Math.ceil((float)width / contentTileWidth) - 1;
                }
                if (tileRowEnd * contentTileHeight >= height) {
                    tileRowEnd = (int)Math.ceil((float)height / contentTileHeight) - 1;
                }

                tileCol = tileColStart;
                tileRow = tileRowStart;
            }
        }

        @Override
        public boolean hasNext() {
            // Rows advance only when the column wraps, so the row is the only end check needed.
            return tileRow <= tileRowEnd;
        }

        @Override
        public Point next() {
            Point ret = new Point(tileCol, tileRow);
            tileCol = tileCol + 1;
            if (tileCol > tileColEnd) {
                tileCol = tileColStart;
                tileRow = tileRow + 1;
            }
            return ret;
        }

        @Override
        public void remove() {
            // intentional noop
        }

        @Override
        public Iterator<Point> iterator() {
            return this;
        }

        int tileRowStart;
        int tileColStart;
        int tileRowEnd;
        int tileColEnd;

        int tileRow;
        int tileCol;
    }

    private class LoadingThread extends Thread {
        public LoadingThread() {
            super("TiledImageView loading thread");
        }

        /**
         * Checks and inserts under the list lock, but opens and decodes the asset outside it so
         * onDraw is not held up by file reads.
         */
        private void loadBitmap(Point point, int lod) {
            boolean done = false;
            Bitmap bitmap = null;
            synchronized (pos_to_bitmap)
            {
                Map<Point,Bitmap> point_to_bitmap = pos_to_bitmap.get(lod);
                if (point_to_bitmap.containsKey(point)) {
                    done = true;
                }
            }

            if (!done) {
                try
                {
                    // Names are prefix_scale_x_y.extension with scale 2^lod. With prefix "map",
                    // level 2 and tile (3, 1), this is "map_4_3_1.jpg".
                    String tileName = assetPrefix + "_" + (1 << lod) + "_" + point.x + "_" + point.y + "." + assetExtension;
                    InputStream in = getContext().getAssets().open(tileName);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }

                catch (IOException exception)
                {
                    // A tile that fails to open is only logged and not recorded, so every later
                    // pass that needs it tries again.
                    Log.e("TiledImageView", "error opening tile:" + exception);
                    done = true;
                }
            }

            if (!done) {
                synchronized (pos_to_bitmap) {
                    Map<Point, Bitmap> point_to_bitmap = pos_to_bitmap.get(lod);
                    point_to_bitmap.put(point, bitmap);

                    // Drops the four finer tiles that this tile now covers.
                    if (lod - 1 >= 0) {
                        destroyBitmap(new Point(point.x * 2, point.y * 2), lod - 1);
                        destroyBitmap(new Point(point.x * 2 + 1, point.y * 2), lod - 1);
                        destroyBitmap(new Point(point.x * 2, point.y * 2 + 1), lod - 1);
                        destroyBitmap(new Point(point.x * 2 + 1, point.y * 2 + 1), lod - 1);
                    }

                    // The coarser parent is dropped only once all four of its children at this
                    // level are loaded, so its area is never left blank. Tile (5, 3) has parent
                    // (2, 1), whose children start at (4, 2).
                    if (lod + 1 < pos_to_bitmap.size()) {
                        Point pointLarger = new Point(point.x / 2, point.y / 2);
                        Point pointTopLeft = new Point(pointLarger.x * 2, pointLarger.y * 2);
                        if (   point_to_bitmap.containsKey(pointTopLeft)
                            && point_to_bitmap.containsKey(new Point(pointTopLeft.x + 1, pointTopLeft.y))
                            && point_to_bitmap.containsKey(new Point(pointTopLeft.x, pointTopLeft.y + 1))
                            && point_to_bitmap.containsKey(new Point(pointTopLeft.x + 1, pointTopLeft.y + 1))) {
                            destroyBitmap(pointLarger, lod + 1);
                        }
                    }
                }
            }
        }

        /**
         * Removal and recycle happen under the same lock onDraw holds while drawing, so a bitmap
         * is never recycled in the middle of a draw.
         */
        private void destroyBitmap(Point point, int lod) {
            synchronized (pos_to_bitmap) {
                Map<Point,Bitmap> point_to_bitmap = pos_to_bitmap.get(lod);
                Bitmap bitmap = point_to_bitmap.remove(point);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * Polled between tiles so that a new pan or zoom abandons the current pass.
         */
        private boolean isPositionUpdated() {
            synchronized (newDataNotifier) {
                return newDataAvailable;
            }
        }

        /**
         * Only sets the flag and wakes the thread, so the caller never waits on loading.
         */
        public void onPanZoom() {
            synchronized (newDataNotifier) {
                newDataAvailable = true;
                newDataNotifier.notify();
            }
        }

        /**
         * stopped is checked only in waitForNewData, so join waits for any running pass to
         * complete.
         */
        public void finish() {
            synchronized (newDataNotifier) {
                stopped = true;
                newDataNotifier.notify();
            }
            try
            {
                join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        private boolean waitForNewData() {
            boolean hasNewData = false;
            synchronized (newDataNotifier)
            {
                // Loops because wait can return without a notify. Interrupts are ignored, so only
                // new data or stopped ends the wait.
                while (!newDataAvailable && !stopped) {
                    try
                    {
                        newDataNotifier.wait();
                    }
                    catch (InterruptedException e) {}
                }
                // Cleared before run reads the state, so a pan arriving during the pass sets it
                // again and causes another pass.
                newDataAvailable = false;

                // Once stopped, this returns false even when new data is pending, which ends run.
                if (!stopped) {
                    hasNewData = true;
                }
            }

            return hasNewData;
        }

        /**
         * A break here leaves newDataAvailable set, so run starts another pass with the newer
         * state.
         */
        private void loadBitmaps(PanZoomState panZoomState) {
            int lod = levelOfDetailFromZoomScale(panZoomState);
            for (Point point : new TileposIter(lod, panZoomState)) {
                loadBitmap(point, lod);
                if (isPositionUpdated()) {
                    break;
                }
            }
        }

        /**
         * Returns true only when every visible tile of this level is already loaded. An early
         * break for a new position can leave some unmatched, which gives false.
         */
        private boolean destroyInvisibleBitmapsForLod(int lod) {
            Set<Point> pointsVisible = new HashSet<Point>();
            for (Point point : new TileposIter(lod, panZoomState)) {
                pointsVisible.add(point);
            }

            Iterable<Point> pointsLod;
            synchronized (pos_to_bitmap) {
                Map<Point,Bitmap> point_to_bitmap = pos_to_bitmap.get(lod);
                // make shallow copy so that we don't modify point_to_bitmaps inside the loop over
                // the keys in it.
                pointsLod = new ArrayList<Point>(point_to_bitmap.keySet());
            }

            for (Point point : pointsLod) {
                if (pointsVisible.contains(point)) {
                    // its visible, don't destroy it
                    pointsVisible.remove(point);
                } else {
                    destroyBitmap(point, lod);
                }
                if (isPositionUpdated()) {
                    break;
                }
            }

            return pointsVisible.size() == 0;
        }

        private void destroyAllBitmapsForLod(int lod) {
            Iterable<Point> pointsLod;
            synchronized (pos_to_bitmap) {
                Map<Point,Bitmap> point_to_bitmap = pos_to_bitmap.get(lod);
                // make shallow copy so that we don't modify point_to_bitmaps inside the loop over
                // the keys in it.
                pointsLod = new ArrayList<Point>(point_to_bitmap.keySet());
            }

            for (Point point : pointsLod) {
                destroyBitmap(point, lod);
            }
        }

        /**
         * When the desired level already fills the view, other levels are dropped entirely.
         * Otherwise they keep their visible tiles to fill the view until the desired tiles load.
         */
        private void destroyBitmapsPreLoad(int lodDesired) {
            boolean destroyOtherLevels = destroyInvisibleBitmapsForLod(lodDesired);
            for (int lod = 0; lod < levelsOfDetail; lod++) {
                if (lod != lodDesired) {
                    if (destroyOtherLevels) {
                        destroyAllBitmapsForLod(lod);
                    } else {
                        destroyInvisibleBitmapsForLod(lod);
                    }
                }
            }
        }

        /**
         * If the position changes part way, this returns early and leaves the other levels on
         * screen until the next pass.
         */
        private void destroyBitmapsPostLoad(int loadDesired) {
            for (int lod = 0; lod < levelsOfDetail; lod++) {
                if (isPositionUpdated()) {
                    return;
                }

                if (lod != loadDesired) {
                    destroyAllBitmapsForLod(lod);
                }
            }
        }

        @Override
        public void run() {
            while (waitForNewData()) {
                PanZoomState panZoomState;
                // The state is read once, so the whole pass uses one position and zoom.
                synchronized (TiledImageView.this)
                {
                    panZoomState = TiledImageView.this.panZoomState;
                }
                int lodDesired = levelOfDetailFromZoomScale(panZoomState);

                // First remove invisible tiles, and other levels of detail when the desired level
                // already covers the view, in order to make room for the new bitmaps.
                destroyBitmapsPreLoad(lodDesired);

                // Load the visible tiles at the desired level of detail
                loadBitmaps(panZoomState);

                // Now destroy bitmaps with the wrong level of detail, for real. We just kept them
                // around before because we didn't have anything to replace them with.
                destroyBitmapsPostLoad(lodDesired);

                // invalidate is posted to the UI thread because this runs on the loading thread.
                // It is skipped when another pass is already due.
                if (!isPositionUpdated()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            }
        }

        /**
         * Guards newDataAvailable and stopped. newDataAvailable starts true, so the first pass
         * runs as soon as the thread starts.
         */
        private Object newDataNotifier = new Object();
        private boolean newDataAvailable = true;
        private boolean stopped = false;
    }

    /**
     * Immutable, so a reference read under the lock stays consistent after the lock is released.
     */
    private static class PanZoomState {
        public PanZoomState(int contentX, int contentY, float zoomScale) {
            this.contentX = contentX;
            this.contentY = contentY;
            this.zoomScale = zoomScale;
        }

        private final int contentX;
        private final int contentY;
        private final float zoomScale;
    }
}
