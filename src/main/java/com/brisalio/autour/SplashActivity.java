/*
 * Activity that shows a full-screen splash image and a loading spinner stacked in one frame
 * layout, on top of the base activity's behaviour. onCreate applies a configured orientation,
 * inflates the layout and caches the frame, splash and spinner views; every other method works on
 * those cached views, so none of them may run before onCreate. showSplash chooses a density and an
 * image list from the screen's size and shape, decodes the image through a helper that falls back
 * to normal resource loading, and hides the splash when no image can be produced.
 */
package com.brisalio.autour;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalio.util.Debug;

/**
 * A derivative of {@link AutourActivityBase} that also displays a splash screen.
 * To show/hide the spinner, use {@link #setLoadingDialogVisible(boolean)} and {@link #isLoadingDialogVisible()}.
 * To show/hide the splash screen, use {@link #showSplash(int)} and {@link #hideSplash()}.
 * 
 */

public class SplashActivity extends AutourActivityBase
{
	private ImageView splashView;
	private View loadingView;
	private FrameLayout frame;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// A value other than SCREEN_ORIENTATION_UNSPECIFIED is requested before super.onCreate and
		// before the layout is set; unspecified leaves the orientation alone.
		int orientation = getConfig().getSplashOrientation(this);
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			setRequestedOrientation(orientation);
		
		super.onCreate(savedInstanceState);
		
		// The layout must be set before findViewById, so the three cached views stay null until
		// this point.
		setContentView(R.layout.loading_layout);
		
		frame = (FrameLayout)findViewById(R.id.content_frame);
		splashView = (ImageView)findViewById(R.id.splash);
		loadingView = findViewById(R.id.loading_spinner);
	}
	
	protected FrameLayout getFrame() 
	{
		return frame;
	}
	
	@Override
	public void setLoadingDialogVisible(boolean visible) 
	{
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	
	public boolean isLoadingDialogVisible() 
	{
		return (loadingView.getVisibility() == View.VISIBLE);
	}
	
	
	public boolean isSplashVisible()
	{
		return (splashView.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Decodes the resource with inDensity set to the requested density and inScaled false, so the
	 * bitmap keeps its stored pixel size. If decoding returns null, or throws and
	 * Debug.throwIfDebug returns, it falls back to getResources().getDrawable. The result is null
	 * only when both attempts fail.
	 */
	private Drawable getDrawableForDensitySafe(int resId, int density)
	{
		Drawable toReturn = null;
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = density;
			options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			options.inScaled = false;
			
			Bitmap fileBitmap = BitmapFactory.decodeResource(
					getResources(),
					resId,
					options);
			
			if (fileBitmap != null)
			{
				toReturn = new BitmapDrawable(getResources(), fileBitmap);
			}
		}
		catch (Exception ex)
		{
			
			Debug.throwIfDebug(ex);
		}
		
		// fall back to the regular resource lookup
		if (toReturn == null)
		{
			try
			{
				toReturn = getResources().getDrawable(resId);
			}
			catch (Resources.NotFoundException nfex)
			{
				Debug.throwIfDebug(nfex);
			}
		}
		
		return toReturn;
	}
	
	
	/**
	 * For example, 1080x1920 gives width over 320, so XHIGH, and a ratio of 1.78, so the tall list
	 * is tried first. 768x1024 gives XHIGH and a ratio of 1.33, so only the regular list is used.
	 * An index past the end of the list leaves no drawable, and the splash is hidden.
	 */
	public void showSplash(int splashIndex)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int density = DisplayMetrics.DENSITY_MEDIUM;
		
		if (dm.widthPixels > 320)
		{
			density = DisplayMetrics.DENSITY_XHIGH;
		}
		
		float aspectRatio = (float)dm.heightPixels / (float)dm.widthPixels;
		Drawable splashDrawable = null;
		
		if (aspectRatio > 1.5f)
		{
			int[] splashResourcesTall = getConfig().getSplashResourcesTall();
			// The tall list may be null, and when it yields nothing the code drops through to the
			// regular list below.
			if (splashResourcesTall != null && splashIndex < splashResourcesTall.length)
			{
				splashDrawable = getDrawableForDensitySafe(splashResourcesTall[splashIndex], density);
			}
		}
		
		if (splashDrawable == null)
		{
			int[] splashResources = getConfig().getSplashResources();
			if (splashIndex < splashResources.length)
			{
				splashDrawable = getDrawableForDensitySafe(splashResources[splashIndex], density);
			}
		}
		
		if (splashDrawable == null)
		{
			// When no image is found, the splash is hidden instead of keeping an old image on
			// screen.
			hideSplash();
		}
		else
		{
			splashView.setImageDrawable(splashDrawable);
			splashView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSplash()
	{
		splashView.setVisibility(View.GONE);
		// Clearing the drawable drops the view's reference to the decoded bitmap once it is
		// hidden.
		splashView.setImageDrawable(null);
	}
}
