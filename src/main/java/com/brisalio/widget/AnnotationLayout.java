/*
 * Overlays delegate-supplied annotation views on some content, placing each view at a delegate
 * point that is mapped from annotation space to content size and then shifted by the scroll offset
 * and zoom. setDelegate and setConfig reload through performReloadData, which clears everything
 * and then runs performUpdateData. performUpdateData asks the delegate for types, counts and
 * views, adds each view as a child in a per-type layer and wraps it in an Annotation. Geometry
 * comes from onPanZoom, or from the StandaloneConfig in onMeasure until a pan-zoom view reports.
 * onMeasure refreshes placements and onLayout positions each type. Requests from other threads are
 * merged under the object lock and posted to the main loop.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

import com.brisalio.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AnnotationLayout extends ViewGroup {
	/**
	 * Per type, the child index where its next view is inserted, which is the end of that type's
	 * layer. Example: the first two type-0 views give [2]; a type-1 view then adds 2, is inserted
	 * at 2, and the list becomes [2,3].
	 */
	private ArrayList<Integer> typesViewIndex = new ArrayList<Integer>();
	/**
	 * Indexed by type, then by annotation index, matching the indices the delegate uses.
	 */
	private List<List<Annotation>> annotations_by_type = new ArrayList<List<Annotation>>();
	private AnnotationDelegate delegate = null;
	private AnnotationConfig config = new AnnotationConfig();
	private int contentX = 0;
	private int contentY = 0;
	private float annotationW = 0;
	private float annotationH = 0;
	private float contentW = 0;
	private float contentH = 0;
	/**
	 * Interpolates each annotation between its min and max scale: 0 gives minScale, 1 gives
	 * maxScale.
	 */
	private float pctScale = 1.0f;
	private float zoomScale = 1.0f;
	private ReloadListener m_listener;
	private boolean reload_needed = false;
	private boolean update_needed = false;
	
	/**
	 * Per-type pending flags for setAnnotationViewNeedsUpdate, sized to the type count at the last
	 * update. It is null while there is no delegate.
	 */
	private boolean[] updateNeeded = null;
	
	/**
	 * Supplies the scroll, scale and annotation-space size that onMeasure uses when no PanZoomView
	 * has reported.
	 */
	public interface StandaloneConfig {
		public int getContentX();
		public int getContentY();
		public float getPctScale();
		public float getZoomScale();
		public float getAnnotationWidth();
		public float getAnnotationHeight();
	}
	
	/**
	 * Defaults to no scroll offset and unit scales; subclasses still supply the annotation width
	 * and height.
	 */
	public static abstract class StandaloneConfigAdaptor implements StandaloneConfig {
		@Override
		public int getContentX() {
			return 0;
		}

		@Override
		public int getContentY() {
			return 0;
		}

		@Override
		public float getPctScale() {
			return 1.0f;
		}

		@Override
		public float getZoomScale() {
			return 1.0f;
		}
	}
	
	public void setStandaloneConfig(StandaloneConfig config) {
		this.standaloneConfig = config;
	}
	
	private StandaloneConfig standaloneConfig;
	/**
	 * Set only by onPanZoom and never cleared here, so once a pan-zoom view reports, the
	 * standalone config is no longer read.
	 */
	private boolean hasPanZoomView;

	public AnnotationLayout(Context c) {
		super(c);
		init();
	}
	public AnnotationLayout(Context c, AttributeSet as) {
		super(c,as);
		init();
	}
	public AnnotationLayout(Context c, AttributeSet as, int i) {
		super(c,as,i);
		init();
	}
	
	/**
	 * The default reports the content size as the annotation size, so the scaling factor in
	 * annotationRect is 1. onMeasure sets contentW and contentH before reading these, so they
	 * return fresh values.
	 */
	private void init() {
		setStandaloneConfig(new StandaloneConfigAdaptor() {
			
			@Override
			public float getAnnotationWidth() {
				return contentW;
			}

			@Override
			public float getAnnotationHeight() {
				return contentH;
			}
		});
	}
	
	public void setDelegate(AnnotationDelegate del) {
		delegate = del;
		reloadData();
	}
	
	public void setConfig(AnnotationConfig config) {
		assert(config!=null);
		this.config = config;
		reloadData();
	}
	
	/** getAnnotationView
	 * return the main UI component of an annotation.
	 * @param type the annotation type index
	 * @param index the annotation index for specified type
	 * @return the main view component of the annotation
	 */
	public View getAnnotationView(int type, int index) {
		return annotations_by_type.get(type).get(index).view;
	}
	
	/**
	 * Returns null for a type or index past the end. Unlike annotationRect, this applies the
	 * interpolated scale to the placement. Example: minScale 0.5, maxScale 1.5 and pctScale 0.5
	 * give a scale of 1.0.
	 */
	public Rect getAnnotationRect(int type, int index) {
		Rect r = null;
		if (type < annotations_by_type.size() && index < annotations_by_type.get(type).size()) {
			Point p = delegate.getAnnotationPosition(type, index);
			Annotation annotation = annotations_by_type.get(type).get(index);
			double scale = annotation.minScale+(annotation.maxScale-annotation.minScale)*pctScale;
			// The delegate position is scaled from the annotation size to the content size, as
			// annotationRect does.
			Point scaledPt = new Point(
					(int)(p.x*contentW/annotationW),
					(int)(p.y*contentH/annotationH));
			// Example: point x 100, zoom 2, xCenter 10, scale 1 and contentX 30 give 200 - 10 - 60
			// = 130.
			double l = scaledPt.x * (zoomScale) - annotation.placement.xCenter*scale - (contentX*zoomScale);
			double t = scaledPt.y * (zoomScale) - annotation.placement.yCenter*scale - (contentY*zoomScale);
			double w = annotation.placement.width*scale;
			double h = annotation.placement.height*scale;
			
			r = new Rect((int)l,(int)t,(int)(l+w),(int)(t+h));
		}
		return r;
	}
	
	public interface ReloadListener {
		public void onReloadFinished();
	}
	
	public void setReloadListener(ReloadListener l) {
		m_listener = l;
	}
	
	public void reloadData() {
		// This method can be called from multiple threads. On the main UI thread (or in edit mode) the reload
		// happens immediately. Otherwise a reload is posted to the main UI message loop, and any further request
		// made before it runs is simply dropped.
		if(isInEditMode() || Thread.currentThread() == Looper.getMainLooper().getThread()) {
			synchronized(this) {
				reload_needed = false;
			}
			performReloadData();
		} else {
			synchronized(this) {
				// The flag, checked under the lock, means a burst of off-thread calls posts only
				// one Runnable.
				if(!reload_needed) {
					reload_needed = true;
					ViewUtils.postOrCleanup(this, new Runnable() {
						@Override
						public void run() {
							synchronized(AnnotationLayout.this) {
								// A main-thread reload that ran in between has already cleared the
								// flag, so this posted run does nothing.
								if(!reload_needed) return;
								reload_needed = false;
							}
							performReloadData();
						}
					});
				}
			}
		}
	}

	
	/**
	 * Same merging pattern as reloadData, without the edit-mode shortcut. It only adds annotations
	 * that are missing and keeps the existing ones.
	 */
	public void updateData() {
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
			synchronized(this) {
				update_needed = false;
			}
			performUpdateData();
		} else {
			synchronized(this) {
				if(!update_needed) {
					update_needed = true;
					ViewUtils.postOrCleanup(this, new Runnable() {
						@Override
						public void run() {
							synchronized(AnnotationLayout.this) {
								if(!update_needed) return;
								update_needed = false;								
							}
							performUpdateData();
						}
					});
				}
			}
		}
	}

	/** updateAnnotations
	 * requests a new layout so that the annotation views get updated.
	 * 
	 * @param type the annotation type index.
	 */
	public void updateAnnotations(int type) {
		// The type is ignored; the whole layout is requested, so every type is laid out again.
		ViewUtils.postRequestLayout(this);
	}
	
	/** private perform reload data
	 * call on the main UI thread when it's safe to do so. Removes all annotation views
	 * and their per-type view indices, then asks the delegate again for what is to be displayed.
	 */
	private void performReloadData() {
		reload_needed = false;
		removeAllViews();
		typesViewIndex.clear();
		annotations_by_type.clear();
		this.performUpdateData();
	}

	/**
	 * Works incrementally: for each type only indices at or beyond the current list size get new
	 * views. Replacing updateNeeded with a fresh array makes pending per-type Runnables return
	 * early. The listener is notified even when there is no delegate.
	 */
	private void performUpdateData() {
		update_needed = false;
		if (delegate == null) { 
			synchronized(this) {
				updateNeeded = null;
			}
		} else {
			int numberOfTypes = delegate.getNumberOfAnnotationTypes();
			synchronized(this) {
				updateNeeded = new boolean[numberOfTypes];
			}
			for (int type = 0; type < numberOfTypes; type++) {
				int numberOfAnnotations = delegate.getNumberOfAnnotations(type);
				List<Annotation> annotations;
				if (type < annotations_by_type.size()) {
					annotations = annotations_by_type.get(type);
				} else { 
					annotations = new ArrayList<Annotation>(numberOfAnnotations);
					annotations_by_type.add(annotations);
				}
				for (int index = 0; index < numberOfAnnotations; index++) {
					// Relies on counts only growing; if the delegate reports fewer, the extra
					// views stay.
					if (index < annotations.size()) continue; // skip if already installed
					
					View annotationView = delegate.getAnnotationView(type, index);
					// A type seen for the first time starts its layer at the current end of the
					// children.
					while (type >= typesViewIndex.size()) {
						typesViewIndex.add(getChildCount());
					}
					int typeViewIndex = typesViewIndex.get(type);
					addView(annotationView, typeViewIndex);
					// This type's layer boundary and those of later types move up by one, so the
					// next view of this type goes after this one.
					for (int vindex = type; vindex < typesViewIndex.size(); vindex++) {
						Integer i = typesViewIndex.get(vindex);
						if (i >= typeViewIndex) {
							typesViewIndex.set(vindex, i+1);
						}
					}
					// Measured unconstrained so the config can base its placement on the view's
					// natural size.
					annotationView.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
					Annotation a = new Annotation(annotationView,config,type,index);
			 
					annotations.add(a);

					// The config picks which view receives clicks, or null for none.
					View v = config.annotationViewForClickListener(type, index, a.view);
					if (v != null) {
						v.setOnClickListener(a);
					}
				}
			}
		}
		
		if(m_listener != null) {
			m_listener.onReloadFinished();
		}
	}
	
	/**
	 * Copies the pan-zoom geometry; from now on onMeasure stops taking values from the standalone
	 * config.
	 */
	public void onPanZoom(PanZoomView view) {
		hasPanZoomView = true;
		contentX = view.scrollPointContentX();
		contentY = view.scrollPointContentY();
		pctScale = view.pctScale();
		zoomScale = view.zoomScale();
		annotationW = view.annotationWidth();
		annotationH = view.annotationHeight();
		contentW = view.contentWidth();
		contentH = view.contentHeight();
		requestLayout();
	}
	
	/**
	 * 
	 * @param type the page / type of annotations whose views should be laid out again on the main UI thread
	 */
	public void setAnnotationViewNeedsUpdate(final int type) {
		// Merged per type. Calls are ignored with no delegate or a type out of range, and the
		// Runnable checks again because performUpdateData may have replaced the array.
		synchronized(this) {
			if(updateNeeded != null && type < updateNeeded.length && !updateNeeded[type]) {
				updateNeeded[type] = true;
				ViewUtils.postOrCleanup(this, new Runnable() {
					@Override
					public void run() {
						synchronized(AnnotationLayout.this) {
							if(updateNeeded == null || type >= updateNeeded.length || !updateNeeded[type]) return;
							updateNeeded[type] = false;
						}
						layoutAnnotationViews(type);
					}
				});
			}
		}
	}

	/**
	 * Holds one annotation's view, placement and scale range, and reports clicks as (type, index)
	 * to the delegate.
	 */
	private class Annotation implements View.OnClickListener {
		public View view;
		public AnnotationConfig.AnnotationPlacement placement;
		public int type;
		public int index;
		public float maxScale;
		public float minScale;
		
		public Annotation(View view, AnnotationConfig mapViewConfig, int type, int index) {
			this.view = view;
			this.type = type;
			this.index = index;
			updatePlacement(mapViewConfig);
		}
		/**
		 * Called again from onMeasure after each measure, so the placement follows the view's
		 * current size.
		 */
		public void updatePlacement(AnnotationConfig mapViewConfig) {
			this.placement = mapViewConfig.annotationPlacement(type, index, view);
			maxScale = mapViewConfig.maxAnnotationScale(type, index);
			minScale = mapViewConfig.minAnnotationScale(type, index);
		}
		@Override
		public void onClick(View v) {
			if (delegate != null) {
				delegate.onAnnotationActivated(type, index, v);
			}
		}
	}

	/**
	 * Uses the unscaled placement; the ScaleAnimation in layoutAnnotationViews applies the scale
	 * about the placement centre, so the anchor point stays fixed.
	 */
	private Rect annotationRect(Annotation ann, AnnotationConfig.AnnotationPlacement place) {
		Point pt = delegate.getAnnotationPosition(ann.type, ann.index);
		// Scale coordinates from the annotation size to the actual content size
		Point scaledPt = new Point(
				(int)(pt.x*contentW/annotationW),
				(int)(pt.y*contentH/annotationH));
		
		double l = scaledPt.x * (zoomScale) - place.xCenter - (contentX*zoomScale);
		double t = scaledPt.y * (zoomScale) - place.yCenter - (contentY*zoomScale);
		double r = l + place.width;
		double b = t + place.height;
		return new Rect((int)l,(int)t,(int)r,(int)b);
	}

	/**
	 * Annotations that are GONE, or any annotation while the content has zero size, are collapsed
	 * to an empty rect instead of positioned.
	 */
	private void layoutAnnotationViews(int type) {
		if (delegate != null) {
			int index = -1;
			for (Annotation ann : annotations_by_type.get(type)) {
				index++;
				if (ann.view.getVisibility() != View.GONE && contentW != 0 && contentH != 0) {
					Rect r = annotationRect(ann, ann.placement);
					// Determine how far the annotation lies outside the visible/content area
					int l = Math.min(0, (int)(-contentX*zoomScale));
					int rt = Math.max(getWidth(), (int)((contentW - contentX)*zoomScale));
					int t = Math.min(0, (int)(-contentY*zoomScale));
					int b = Math.max(getHeight(), (int)((contentH - contentY)*zoomScale));
					int dx = 0;
					int dy = 0;
					// dx is negative past the left edge and positive past the right edge; the
					// config uses dx and dy to produce a replacement placement.
					if (r.left < l) {
						dx = r.left - l;
					} else if (r.right > rt) {
						dx = r.right - rt;
					}
					if (r.top < t) {
						dy = r.top - t;
					} else if (r.bottom > b) {
						dy = r.bottom - b;
					}
					if (dx != 0 || dy != 0) {
						// update to new position offscreen
						r = annotationRect(ann,config.annotationUpdateOffscreenPlacement(type, index, ann.view, ann.placement, dx, dy));
					}
	
					ann.view.layout(r.left,r.top,r.right,r.bottom);
					
					// setFillAfter keeps the scaled look after the animation ends. A new animation
					// is started on every layout pass.
					float scale = ann.minScale+(ann.maxScale-ann.minScale)*pctScale;
					// TODO do we want to cancel any currently running animation?
					ScaleAnimation animater = new ScaleAnimation(scale, scale, scale, scale, ann.placement.xCenter, ann.placement.yCenter);
					animater.setFillAfter(true);
					ann.view.startAnimation(animater);
				} else {
					ann.view.layout(0, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Runs before layout. The standalone geometry is read here, and every annotation view is
	 * re-measured.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!hasPanZoomView) {
			contentW = this.getMeasuredWidth();
			contentH = this.getMeasuredHeight();
			annotationW = standaloneConfig.getAnnotationWidth();
			annotationH = standaloneConfig.getAnnotationHeight();
			contentX = standaloneConfig.getContentX();
			contentY = standaloneConfig.getContentY();
			pctScale = standaloneConfig.getPctScale();
			zoomScale = standaloneConfig.getZoomScale();
		}
		for (int type = 0; type < annotations_by_type.size(); type++) {
			List<Annotation> annotations = annotations_by_type.get(type);
			for (int index = 0; index < annotations.size(); index++) {
				Annotation ann = annotations.get(index);
				// Called for each annotation, including GONE ones, so the delegate can change
				// visibility before the check below.
				delegate.updateAnnotationView(type, index, ann.view);
				if (ann.view.getVisibility() != View.GONE) {
					ann.view.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
					ann.updatePlacement(config);
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Adds any annotations that are still missing without clearing the existing ones.
		performUpdateData();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int type = 0; type < annotations_by_type.size(); type++) {
			layoutAnnotationViews(type);
		}
	}
	@Override
	public void bringChildToFront(View child) {
		int index = indexOfChild(child);
		if (index >= 0) {
			// find the top of the layer of the child's type
			int layerTop = getChildCount();
			for (Integer i : typesViewIndex) {
				if (index < i && i < layerTop) {
					layerTop = i;
				}
			}
			removeViewAt(index);
			addViewInLayout(child, layerTop-1, child.getLayoutParams(), true);
		}
	}
}
