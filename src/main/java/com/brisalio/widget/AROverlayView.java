/*
 * Overlays one ImageView per point of interest and places each image on screen from an ARTracker
 * projection of its latitude, longitude and altitude. Callers register points with addPOI and
 * remove them with clearPOIs. Each tracker update calls updateLayout, and createUpdatedLayout adds
 * a rectangle for every image to the parent's layout map. After layout, onLayout reports each
 * image's actual bounds to an optional delegate. The host should forward its lifecycle to onPause
 * and onResume so the tracker starts and stops with it.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.component.ARTracker;
import com.brisalio.component.GeoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AROverlayView extends ThreadedLayout implements ARTracker.Delegate {
	public AROverlayView(Context context) {
		super(context);
		initView();
	}

	public AROverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public static interface IPointOfInterest {
		public Bitmap getImage();
		public double getLatitude();
		public double getLongitude();
		public double getAltitude();
		public double getHeight();
		public boolean useHeightAsFixedSize();
	}

	public static interface Delegate {
		/**Callback to update the proposed position for the poi within the AROverlayView.
		 */
		public void updatePOIPosition(AROverlayView aroView, IPointOfInterest poi, RectF position);
	}

	/**
	 * Reads the bitmap size once at construction, so later changes to the point's image do not
	 * change the size used for layout.
	 */
	private static class POIView {
		private IPointOfInterest poi;
		private ImageView imageView;
		private int w;
		private int h;

		public POIView(IPointOfInterest poi, Context context) {
			this.poi = poi;
			imageView = new ImageView(context);
			Bitmap bitmap = poi.getImage();
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			imageView.setImageBitmap(bitmap);
		}

		public IPointOfInterest getPOI() { return poi; }
		public ImageView getImageView() { return imageView; }
		public int getImageWidth() { return w; }
		public int getImageHeight() { return h; }
	}

	List<POIView> poiViews;
	private ARTracker tracker;
	private Delegate delegate = null;

	private void initView() {
		poiViews = new ArrayList<POIView>();
		tracker = new ARTracker(getContext(), false);
		tracker.setDelegate(this);
	}

	public void onPause() {
		tracker.onPause();		
	}

	public void onResume() {
		tracker.onResume();
	}

	/**
	 * Removes each image from the view group before emptying the list, so no orphaned ImageView
	 * stays on screen.
	 */
	public void clearPOIs() {
		// Clear off any prior POIs as well.
		for (POIView poiView : poiViews) {
			removeView(poiView.getImageView());
		}
		poiViews.clear();
	}

	public void addPOI(IPointOfInterest poi) {
		POIView poiView = new POIView(poi, getContext());
		poiViews.add(poiView);
		addView(poiView.getImageView());
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected Map<View, Viewpos> createUpdatedLayout() {
		Map<View, Viewpos> child_to_rect = super.createUpdatedLayout();

		for (POIView poiView : poiViews) {
			GeoUtil.Coordinate coordinate = new GeoUtil.Coordinate(poiView.getPOI().getLatitude(), poiView.getPOI().getLongitude());
			// Scale image to overlay height
			float scale;
			if (poiView.getPOI().useHeightAsFixedSize()) {
				scale = (float) poiView.getPOI().getHeight() / getHeight();
			} else {
				scale = (float) tracker.screenImageScale(coordinate, poiView.getPOI().getAltitude(), poiView.getPOI().getHeight(), poiView.getImageHeight(), getHeight());
			}
			// Example: a fixed height of 100 in an 800-pixel view gives scale 0.125 and h of 100;
			// a 50x40 bitmap then gets scaleImage 2.5 and w of 125.
			float h = getHeight() * scale;
			float scaleImage = h / poiView.getImageHeight();
			float w = poiView.getImageWidth() * scaleImage;
			// Center the POI on its screen position.
			float x = (float)(tracker.screenX(coordinate, getWidth()) - w/2);
			float y = (float)(tracker.screenY(coordinate, poiView.getPOI().getAltitude(), getHeight()) - h/2);
			// Round off to pixel
			Viewpos viewpos = new Viewpos((int)x, (int)y, (int)(x+w), (int)(y+h));
			child_to_rect.put(poiView.getImageView(), viewpos);
		}

		return child_to_rect;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The parent positions the children first, so getLeft, getTop, getRight and getBottom
		// below reflect this pass.
		super.onLayout(changed, l, t, r, b);
		if (delegate != null) {
			for (POIView poiView : poiViews) {
				View view = poiView.getImageView();
				RectF rect  = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				delegate.updatePOIPosition(this, poiView.getPOI(), rect);
			}
		}
	}

	@Override
	public void onARUpdate(ARTracker tracker) {
		updateLayout();
	}
}
