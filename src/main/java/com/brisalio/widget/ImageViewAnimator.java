/*
 * Hosts a flipping set of image pages, each of which scales its bitmap to fit the animator's
 * current size while keeping the bitmap's aspect ratio. The animator stores its size from
 * onSizeChanged and passes it to every page's setSize, both on each resize and when a page is
 * added after a size is known. Each page turns that size into the image's layout params and
 * centering margins, which its onLayout then applies.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

/**
 * A ViewAnimator whose children are {@link ImageAnimationView}s, each sized to fit
 * the animator while keeping the image's aspect ratio.
 */
public class ImageViewAnimator extends ViewAnimator {
	/**
	 * Width and height from the last onSizeChanged; both stay 0 until the first one, and addView
	 * reads 0 as "size not known yet".
	 */
	private int m_width;
	private int m_height;
	
	public static class ImageAnimationView extends RelativeLayout {
		protected ImageView m_imageView;
		protected int m_horizontalMargin;
		protected int m_verticalMargin;
		private int m_padding;
		
		public ImageAnimationView(Context context, Bitmap image, int shadowResID, int padding) {
			super(context);
			
			init(context, image, shadowResID, padding);
		}

		private void init(Context context, Bitmap image, int shadowResID, int padding) {
			m_imageView = new ImageView(context);
			m_imageView.setImageBitmap(image);
			// FIT_XY stretches the bitmap to whatever box setSize picks, so the aspect ratio is
			// kept only by setSize's own arithmetic.
			m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			m_imageView.setBackgroundResource(shadowResID);
			m_imageView.setId(1);
			
			addView(m_imageView);
			
			m_padding = padding;
		}
		
		/**
		 * Only a shrink is applied: the smaller of the two scale ratios is used, and an image that
		 * already fits keeps its intrinsic size and no padding. E.g. 400x200 into 200x200 with
		 * padding 10 gives factor 0.5, so 200x100, then width 180 and height 180/2 = 90.
		 */
		protected void setSize(int width, int height) {
			int originalWidth = m_imageView.getDrawable().getIntrinsicWidth(); 
			int originalHeight = m_imageView.getDrawable().getIntrinsicHeight();
			
			int adjustedWidth = originalWidth;
			int adjustedHeight = originalHeight;
			
			float scaleWidth = (float)width / (float)originalWidth;
			float scaleHeight = (float)height / (float)originalHeight;
			float scaleFactor = (scaleWidth <= scaleHeight) ? scaleWidth : scaleHeight;
			
			if (scaleFactor < 1) {
				adjustedWidth = (int)(originalWidth * scaleFactor);
				adjustedHeight = (int)(originalHeight * scaleFactor);
				
				float widthHeightRatio = (float)originalWidth / (float)originalHeight;
				
				if (scaleWidth <= scaleHeight) {
					//use m_padding to shrink the image
					adjustedWidth -= (m_padding * 2);
					adjustedHeight = (int)(adjustedWidth / widthHeightRatio);
				}
				else {
					adjustedHeight -= (m_padding * 2);
					adjustedWidth = (int)(adjustedHeight * widthHeightRatio);						
				}
			}
			
			// Margins center the image; for the example above they are (200-180)/2 = 10 and
			// (200-90)/2 = 55.
			m_horizontalMargin = (width - adjustedWidth) / 2;
			m_verticalMargin = (height - adjustedHeight) / 2;
			
			//resize the image
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adjustedWidth, adjustedHeight);
			m_imageView.setLayoutParams(params);
		}
		
		// Centers the image, extending it by its padding on each side.
		@Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// RelativeLayout places the image first, then this call overrides its bounds with the
			// stored margins.
			super.onLayout(changed, l, t, r, b);
			
			m_imageView.layout(m_horizontalMargin - m_imageView.getPaddingLeft(), 
							   m_verticalMargin - m_imageView.getPaddingTop(), 
							   (r - l) - m_horizontalMargin + m_imageView.getPaddingRight(), 
							   (b - t) - m_verticalMargin + m_imageView.getPaddingBottom());
		}
	}
	
	public ImageViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageViewAnimator(Context context) {
		super(context);
	}
	
	/**
	 * The casts rely on the addView overrides, which admit only ImageAnimationView children.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		m_width = w;
		m_height = h;
		
		//resize all child views
		for (int i = 0; i < getChildCount(); i++) {
			((ImageAnimationView)getChildAt(i)).setSize(w, h);
		}
	}
	
	/**
	 * Pages added before the first size change are sized later by onSizeChanged instead.
	 */
	@Override
	public void addView(View child, int index) {
		if (!(child instanceof ImageAnimationView))
			throw(new IllegalArgumentException("View must be of type AnimationView"));
		
		super.addView(child, index);
		
		//resize the new child
		if (m_width != 0 && m_height != 0)
			((ImageAnimationView)child).setSize(m_width, m_height);
	}
	
	@Override
	public void addView(View child) {
		if (!(child instanceof ImageAnimationView))
			throw(new IllegalArgumentException("View must be of type ImageAnimationView."));
		
		super.addView(child);
		
		//resize the new child
		if (m_width != 0 && m_height != 0)
			((ImageAnimationView)child).setSize(m_width, m_height);
	}
}
