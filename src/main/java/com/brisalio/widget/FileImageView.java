/*
 * Shows an image decoded from a file that is handed over either as a Supplier or as a
 * ListenableFuture that later yields the file. Setting a source clears the view and marks it
 * loading. The next measure pass decodes only the file's bounds, sizes the view from them, and
 * then loads a bitmap scaled to the measured size, either on a pool thread or synchronously. If a
 * load runs more than two seconds, a timer shows a loading background. endLoading clears that
 * status, resets the loading flag and notifies listeners. Attaching creates the timer and
 * detaching cancels it along with pending work.
 */
package com.brisalio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.brisalio.util.Animations;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Debug;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FileImageView extends TristanImageView implements BitmapCache.ICleanup {
	/**
	 * Runs the callbacks of file futures; their results are then posted to the view's thread
	 * before anything touches the view.
	 */
	private static final ExecutorService fileListenerExecutor = Executors.newFixedThreadPool(4);
	/**
	 * Shared by all instances for decoding scaled bitmaps, at most four at a time.
	 */
	private static final ExecutorService loadBitmapExecutor = Executors.newFixedThreadPool(4);
	private static final Random random = new Random();
	/**
	 * The three status drawables are static: the first constructor loads them and every instance
	 * shares them.
	 */
	private static BitmapDrawable imageBrokenDrawable;
	private static BitmapDrawable imageLoadingDrawable;
	private static BitmapDrawable imageUnavailableDrawable;
	/**
	 * Reused by every visibility check in loadBitmapRunnable instead of allocating a Rect per
	 * retry.
	 */
	private static final Rect isVisibleRect = new Rect();
	
	public interface Listener {
		public void didLoadFileImage(FileImageView imageView);
	}
	
	private final List<Listener> listeners = Lists.newLinkedList();
	
	/**
	 * Pending source of the file. setFile and setFileFuture replace and cancel it, and the future
	 * callback compares against it to drop results of a future that is no longer current.
	 */
	private ListenableFuture<File> fileFuture;
	/**
	 * True from when a source is set until endLoading sees the load finished; listeners fire only
	 * on that transition.
	 */
	private boolean loading;
	private Supplier<File> fileSupplier;
	private String name;
	
	/**
	 * Set once the bounds are decoded and cleared when a bitmap load starts, so the runnable and
	 * onAttachedToWindow start only one load per file.
	 */
	private boolean needBitmap;
	private final Runnable loadBitmapRunnable = new Runnable() {
		public void run() {
			if (needBitmap) {
				// With loadWhenVisible set and no visible area on screen, the check is retried 250
				// to 499 ms later. With no handler it stops, and onAttachedToWindow posts it again
				// while needBitmap is still set.
				if (loadWhenVisible && !getGlobalVisibleRect(isVisibleRect)) {
					ViewUtils.printIfDebugTag(FileImageView.this, "Not yet visible: %s", name);
					if (getHandler() != null)
						postDelayed(this, 250 + random.nextInt(250));
				}
				else
					loadBitmap();
			}
		}
	};
	/**
	 * Holds the bounds-only decode result. Non-null means originalWidth and originalHeight came
	 * from the file; null makes isFileMeasured decode again.
	 */
	private BitmapFactory.Options options;
	/**
	 * Width divided by height; 0 means no forced ratio.
	 */
	private float forcedBoundsAspectRatio;
	/**
	 * Size of the source image in pixels, taken from the file's bounds or from a drawable set from
	 * outside, not from the scaled bitmap.
	 */
	private int originalWidth;
	private int originalHeight;
	private boolean loadSynchronously = false;
	private boolean skipLoadAnimation = false;
	private boolean loadWhenVisible = true;

	private boolean minimal = false;
	private boolean statusInBackground = true;
	/**
	 * True only while a decoded file bitmap is being set, so setImageDrawable keeps the file's
	 * dimensions instead of the scaled bitmap's.
	 */
	private boolean settingFileImage;
	
	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	public FileImageView(Context context) {
		this(context, null);
	}
	public FileImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public FileImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Each flag changes only when its attribute is present; otherwise the field defaults above
		// stay.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FileImageView);
		if (attributes.hasValue(R.styleable.FileImageView_minimal)) {
			boolean newMinimal = attributes.getBoolean(R.styleable.FileImageView_minimal, isMinimal());
			setMinimal(newMinimal);
		}
		if (attributes.hasValue(R.styleable.FileImageView_loadSynchronously)) {
			boolean newValue = attributes.getBoolean(R.styleable.FileImageView_loadSynchronously, isLoadSynchronously());
			setLoadSynchronously(newValue);
		}
		if (attributes.hasValue(R.styleable.FileImageView_skipLoadAnimation)) {
			boolean newValue = attributes.getBoolean(R.styleable.FileImageView_skipLoadAnimation, isSkipLoadAnimation());
			setSkipLoadAnimation(newValue);
		}
		if (attributes.hasValue(R.styleable.FileImageView_loadWhenVisible)) {
			boolean newValue = attributes.getBoolean(R.styleable.FileImageView_loadWhenVisible, isLoadWhenVisible());
			setLoadWhenVisible(newValue);
		}
		if (attributes.hasValue(R.styleable.FileImageView_statusInBackground)) {
			boolean newValue = attributes.getBoolean(R.styleable.FileImageView_statusInBackground, isStatusInBackground());
			setStatusInBackground(newValue);
		}
		attributes.recycle();
		
		if (imageBrokenDrawable == null) {
			imageBrokenDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.image_broken);
			imageBrokenDrawable.setGravity(Gravity.CENTER);
		}
		if (imageLoadingDrawable == null) {
			imageLoadingDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.image_loading);
			imageLoadingDrawable.setGravity(Gravity.CENTER);
		}
		if (imageUnavailableDrawable == null) {
			imageUnavailableDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.image_broken);
			imageUnavailableDrawable.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * The supplier is queried later, both on measure and on the loading thread, so its get must
	 * work from both.
	 */
	public synchronized void setFile(@Nullable final Supplier<File> aFileSupplier) {
		if (fileFuture != null)
			fileFuture.cancel(true);
		fileFuture = null;
		fileSupplier = aFileSupplier;
		needBitmap = false;
		// Clearing loading before the drawable is cleared keeps endLoading, called from
		// setImageDrawable, from firing listeners for the previous load. With a null supplier, an
		// ongoing load is ended and its listeners are notified.
		if (fileSupplier != null)
			loading = false;
		// Dropping the cached bounds makes the next measure decode the new file.
		options = null;
		setImageDrawable(null);
		if (fileSupplier == null) {
			ViewUtils.printIfDebugTag(this, "Cleared.");
		}
		else {
			setTag(R.id.tag_loading, loading = true);
			ViewUtils.printIfDebugTag(this, "Start loading from supplier.");
			// Loading proceeds from the layout pass: onMeasure calls isFileMeasured, which decodes
			// the bounds and starts the bitmap load.
			ViewUtils.postRequestLayout(this);
		}
	}
	
	public synchronized void setFileFuture(@Nullable final ListenableFuture<File> aFileFuture) {
		if (fileFuture != null)
			fileFuture.cancel(true);
		fileFuture = aFileFuture;
		fileSupplier = null;
		needBitmap = false;
		options = null;
		setImageDrawable(null);
		if (fileFuture == null) {
			ViewUtils.printIfDebugTag(this, "Cleared.");
		}
		else {
			setTag(R.id.tag_loading, loading = true);
			// Here the slow-load timer covers the wait for the future itself; the supplier path
			// starts it later, in loadBitmap.
			startLoadTimer();
			ViewUtils.printIfDebugTag(this, "Start loading from future.");
			// The callback runs on fileListenerExecutor and then hops to the view's thread. A
			// result is ignored if another source was set in the meantime, so only the latest
			// future can change the view.
			Futures.addCallback(fileFuture, new FutureCallback<File>() {
				@Override
				public void onSuccess(@Nullable final File file) {
					ViewUtils.postOrCleanup(FileImageView.this, new Runnable() {
						@Override
						public void run() {
							if (fileFuture != aFileFuture)
								return;
							// A file restarts through setFile, which begins the measure-driven
							// load. A null file ends loading, and listeners fire because the
							// future is done, then the unavailable drawable is shown.
							if (file != null)
								setFile(Suppliers.ofInstance(file));
							else {
								endLoading();
								setBackground(imageUnavailableDrawable); 
							}
						}
					});
				}
				@Override
				public void onFailure(Throwable throwable) {
					Debug.log(throwable);
					// A failure is logged and then handled like a null file.
					onSuccess(null);
				}
			}, fileListenerExecutor);
		}
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	public boolean isLoadWhenVisible() { return loadWhenVisible; }
	public void setLoadWhenVisible(boolean value) { this.loadWhenVisible = value; }

	public boolean isStatusInBackground() { return statusInBackground; }
	public void setStatusInBackground(boolean value) { this.statusInBackground = value; }

	public boolean isMinimal() { return minimal; }
	public void setMinimal(boolean value) { this.minimal = value; }

	public boolean isLoadSynchronously() { return loadSynchronously; }
	public void setLoadSynchronously(boolean value) { this.loadSynchronously = value; }

	public boolean isSkipLoadAnimation() { return skipLoadAnimation; }
	public void setSkipLoadAnimation(boolean value) { this.skipLoadAnimation = value; }

	public void setForcedBoundsAspectRatio(float value) {
		forcedBoundsAspectRatio = value;
	}
	
	public float getForcedBoundsAspectRatio() {
		return forcedBoundsAspectRatio;
	}
	
	/**
	 * Calling this may run isFileMeasured, which on first use decodes the file's bounds and starts
	 * a bitmap load.
	 */
	public int getOriginalWidth() {
		if (isFileMeasured())
			return originalWidth;
		else {
			Drawable drawable = getDrawable();
			return drawable == null ? 0 : drawable.getIntrinsicWidth(); 
		}
	}

	public int getOriginalHeight() {
		if (isFileMeasured())
			return originalHeight;
		else {
			Drawable drawable = getDrawable();
			return drawable == null ? 0 : drawable.getIntrinsicHeight(); 
		}
	}
	
	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		// Only drawables set from outside update the original size and trigger a relayout. With
		// null the old size stays, but isFileMeasured ignores it because no drawable is shown.
		if (!settingFileImage && drawable != null && drawable != getDrawable()) {
			originalWidth = drawable.getIntrinsicWidth();
			originalHeight = drawable.getIntrinsicHeight();
			requestLayout();
		}
		if (drawable == null)
			ViewUtils.printIfDebugTag(this, "Setting drawable: null");
		else
			ViewUtils.printIfDebugTag(this, "Setting drawable (%dx%d)", drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		super.setImageDrawable(drawable);
		// Every drawable change ends loading, including the null that setFile and setFileFuture
		// set.
		endLoading();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (!settingFileImage && getDrawable() != null) {
			originalWidth = getDrawable().getIntrinsicWidth();
			originalHeight = getDrawable().getIntrinsicHeight();
			requestLayout();
		}
		endLoading();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewUtils.printIfDebugTag(this, "onMeasure: options=" + options);
		// Without known image dimensions, the inherited measurement applies.
		if (!isFileMeasured()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			ViewUtils.printIfDebugTag(this, "No file/size, fallback measuring; result: %d, %d",
					getMeasuredWidth(), getMeasuredHeight());
		}
		else {
			int padWidth = getPaddingLeft() + getPaddingRight();
			int padHeight = getPaddingTop() + getPaddingBottom();
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	
			// When the view matches its parent in both directions, the image size plays no part.
			if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT && getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT)
				setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
			else {
				// An exact size raises the minimum to that size; the maximum is capped by any size
				// that isn't unspecified.
				int suggestedMinimumWidth = (widthMode == MeasureSpec.EXACTLY)
								? Math.max(getSuggestedMinimumWidth(), widthSize) : getSuggestedMinimumWidth();
				int suggestedMinimumHeight = (heightMode == MeasureSpec.EXACTLY)
								? Math.max(getSuggestedMinimumHeight(), heightSize) : getSuggestedMinimumHeight();
			   
				int maximumWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? getMaximumWidth()
						: Math.min(getMaximumWidth(), widthSize);
				int maximumHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? getMaximumHeight()
						: Math.min(getMaximumHeight(), heightSize);
				minImageSize.set(suggestedMinimumWidth - padWidth, suggestedMinimumHeight - padHeight);
				maxImageSize.set(Math.max(minImageSize.x, maximumWidth - padWidth), Math.max(minImageSize.y, maximumHeight - padHeight));
				// Minimal mode targets the smallest allowed box, otherwise the largest.
				desiredSize.set((isMinimal() ? minImageSize.x : maxImageSize.x),
								(isMinimal() ? minImageSize.y : maxImageSize.y));
				
				// The ratio is applied from the smaller side: 300x400 with ratio 1.5 becomes
				// 300x200, while 400x300 with ratio 2 becomes 600x300.
				if (forcedBoundsAspectRatio != 0) {
					if (desiredSize.x < desiredSize.y)
						// x is the smaller side: derive y from it
						desiredSize.set(desiredSize.x, (int) (desiredSize.x / forcedBoundsAspectRatio));
					else
						desiredSize.set((int) (desiredSize.y * forcedBoundsAspectRatio), desiredSize.y);
				}
				
				// Minimal mode and CENTER_CROP use getSizeThatFills, all other cases
				// getSizeThatFits; both write into desiredImageSize. With a forced ratio, one side
				// of the original is kept and the other derived. For example, an 800x600 original
				// with ratio 2 becomes 800x400 for filling and 1200x600 for fitting.
				if (isMinimal() || getScaleType() == ScaleType.CENTER_CROP) {
					if (forcedBoundsAspectRatio == 0)
						getSizeThatFills(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
					else if (originalWidth > originalHeight)
						getSizeThatFills(desiredImageSize, originalWidth, (int) (originalWidth / forcedBoundsAspectRatio), desiredSize.x, desiredSize.y);
					else
						getSizeThatFills(desiredImageSize, (int) (originalHeight * forcedBoundsAspectRatio), originalHeight, desiredSize.x, desiredSize.y);
				}
				else {
					if (forcedBoundsAspectRatio == 0)
						getSizeThatFits(desiredImageSize, originalWidth, originalHeight, desiredSize.x, desiredSize.y);
					else if (originalWidth < originalHeight)
						getSizeThatFits(desiredImageSize, originalWidth, (int) (originalWidth / forcedBoundsAspectRatio), desiredSize.x, desiredSize.y);
					else
						getSizeThatFits(desiredImageSize, (int) (originalHeight * forcedBoundsAspectRatio), originalHeight, desiredSize.x, desiredSize.y);
				}
				// The image size is raised to the minimum, padding is added back, and resolveSize
				// then limits the result by the parent's spec.
				desiredSize.set(Math.max(minImageSize.x, desiredImageSize.x) + padWidth, Math.max(minImageSize.y, desiredImageSize.y) + padHeight);
				setMeasuredDimension(resolveSize(desiredSize.x, widthMeasureSpec), resolveSize(desiredSize.y, heightMeasureSpec));
				
				ViewUtils.printIfDebugTag(this, "Measuring using w: %s, h: %s; max: %dx%d; min: %dx%d; result: %d, %d",
						widthMode == MeasureSpec.AT_MOST ? "AT_MOST " + widthSize
								: widthMode == MeasureSpec.EXACTLY ? "EXACTLY " + widthSize
										: getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT ? "MATCH_PARENT " + widthSize
												: "UNSPECIFIED",
						heightMode == MeasureSpec.AT_MOST ? "AT_MOST " + heightSize
								: heightMode == MeasureSpec.EXACTLY ? "EXACTLY " + heightSize
										: getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT ? "MATCH_PARENT " + heightSize
												: "UNSPECIFIED",
						getMaximumWidth(), getMaximumHeight(),
						getSuggestedMinimumWidth(), getSuggestedMinimumHeight(),
						getMeasuredWidth(), getMeasuredHeight());
			}
		}
	}
	
	/**
	 * Scratch points reused on every measure pass.
	 */
	private final Point maxImageSize = new Point();
	private final Point minImageSize = new Point();
	private final Point desiredImageSize = new Point();
	private final Point desiredSize = new Point();

	@Override
	protected void onAttachedToWindow() {
		ViewUtils.printIfDebugTag(this, "onAttachedToWindow");
		// A cancelled Timer can't be scheduled again, so detaching drops it and attaching creates
		// a new one.
		if (loadTimer == null)
			loadTimer = new Timer("Slow Loading Timer");
		// Resumes a bitmap load that was still pending when the view was detached.
		if (needBitmap)
			ViewUtils.postOrCleanup(this, loadBitmapRunnable);
		super.onAttachedToWindow();
	}
	
	@Override
	protected synchronized void onDetachedFromWindow() {
		ViewUtils.printIfDebugTag(this, "onDetachedFromWindow");
		super.onDetachedFromWindow();
		// needBitmap is left set here, so a later attach restarts the load.
		if (fileFuture != null)
			fileFuture.cancel(true);
		if (loadTimer != null) {
			loadTimer.cancel();
			loadTimer = null;
			slowLoadTask = null;
		}
		ViewUtils.cleanupPosts(this);
	}
	
	/**
	 * Called from onMeasure and the size getters. It is synchronized with setFile and
	 * setFileFuture because it reads and writes the shared source and bounds state.
	 */
	private synchronized boolean isFileMeasured() {
		if (options != null)
			return true;
		else {
			File file = fileSupplier == null ? null : fileSupplier.get();
			if (file == null) {
				name = "no file";
				// A supplier that yields nothing while no future is pending ends the load here.
				if (loading && fileFuture == null) {
					ViewUtils.printIfDebugTag(this, "No file supplied.");
					endLoading();
				}
				// With no file, only a drawable set from outside with a nonzero size lets
				// onMeasure size the view from it.
				return (getDrawable() != null && originalWidth != 0 && originalHeight != 0);
			}
			else {
				options = new BitmapFactory.Options();
				// Reads only the header dimensions without allocating pixels; with inScaled off
				// they aren't scaled for density.
				options.inJustDecodeBounds = true;
				options.inScaled = false;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				originalWidth = options.outWidth;
				originalHeight = options.outHeight;
				name = String.format("%s (%dx%d)", file.getName(), originalWidth, originalHeight);
				needBitmap = true;
				// The synchronous load runs inside this measure pass, before setMeasuredDimension,
				// so it scales to the previous measured size; the posted path runs after the pass.
				if (isLoadSynchronously())
					loadBitmapSynchronously();
				else
					ViewUtils.postOrCleanup(this, loadBitmapRunnable);
				return true;
			}
		}
	}
	
	private void loadBitmap() {
		// Cleared first so that repeated runnable posts start only one load.
		needBitmap = false;
		startLoadTimer();
		Threading.submitFor(this, loadBitmapExecutor, new Threading.Task<FileImageView>() {
			@Override
			public void run(FileImageView scope) {
				final Bitmap scaledBitmap = loadScaledBitmap();
				// If no bitmap came back or postOrCleanup returns false, the broken-image status
				// is posted instead.
				if (scaledBitmap == null || !ViewUtils.postOrCleanup(FileImageView.this, new Runnable() {
					public void run() {
						settingFileImage = true;
						ViewUtils.printIfDebugTag(FileImageView.this, "Setting async bitmap (%dx%d)", scaledBitmap.getWidth(), scaledBitmap.getHeight());
						setImageBitmap(scaledBitmap);
						settingFileImage = false;
						endLoading();
						if (!isSkipLoadAnimation())
							Animations.fadeIn(200).noSkip().start(FileImageView.this);
					}
				})) {
					ViewUtils.postOrCleanup(FileImageView.this, new Runnable() {
						@Override
						public void run() {
							ViewUtils.printIfDebugTag(FileImageView.this, "Couldn't load bitmap.");
							endLoading();
							if (isStatusInBackground())
								setBackground(imageBrokenDrawable);
						}});
				}
			}
		});
	}
	
	@Nullable
	private TimerTask slowLoadTask;
	@Nullable
	private Timer loadTimer;
	/**
	 * Schedules at most one task at a time, two seconds out. It arms only when status backgrounds
	 * are enabled and the timer exists, that is, while the view is attached; endLoading cancels
	 * it.
	 */
	public synchronized void startLoadTimer() {
		if (isStatusInBackground() && slowLoadTask == null && loadTimer != null) {
			loadTimer.schedule(slowLoadTask = new TimerTask() {
				@Override
				public void run() {
					ViewUtils.postOrCleanup(FileImageView.this, new Runnable() {
						public void run() {
							ViewUtils.printIfDebugTag(FileImageView.this, "Slow loading: %s", name);
							setBackground(imageLoadingDrawable);
						}
					});
				}
			}, 2000);
		}
	}

	private void loadBitmapSynchronously() {
		needBitmap = false;
		Bitmap scaledBitmap = loadScaledBitmap();
		if (scaledBitmap == null) {
			ViewUtils.printIfDebugTag(this, "Couldn't load bitmap.");
			endLoading();
		}
		else {
			settingFileImage = true;
			ViewUtils.printIfDebugTag(this, "Setting sync bitmap (%dx%d)", scaledBitmap.getWidth(), scaledBitmap.getHeight());
			setImageBitmap(scaledBitmap);
			settingFileImage = false;
			endLoading();
			if (!isSkipLoadAnimation())
				Animations.fadeIn(200).noSkip().start(FileImageView.this);
		}
	}
	
	protected synchronized void endLoading() {
		ViewUtils.printIfDebugTag(this, "Done loading: %s", name);
		if (slowLoadTask != null) {
			slowLoadTask.cancel();
			slowLoadTask = null;
		}
		setTag(R.id.tag_loading, null);

        // With a future set, loading finishes only once the future is done, so clearing the
        // drawable in setFileFuture doesn't end the new load.
        boolean loadedFile = loading && (fileFuture == null || fileFuture.isDone());
        if (loadedFile) {
            boolean statusInBackground = isStatusInBackground();
            // Removes the loading or broken status background.
            if (statusInBackground)
                setBackgroundResource(0);
            loading = false;

            for (Listener listener : listeners)
                listener.didLoadFileImage(this);
        }
	}
	
	/**
	 * Space inside the padding from the last measure, never negative; the bitmap is scaled to it.
	 */
	protected int getDesiredWidth() {
		return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
	}
	protected int getDesiredHeight() {
		return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
	}
	
	@Nullable
	private Bitmap loadScaledBitmap() {
		Supplier<File> supplier;
		// Runs on the loading thread, so the supplier is read under the same lock that setFile
		// holds.
		synchronized (this) {
			supplier = fileSupplier;
		}
		File file = supplier == null ? null : supplier.get();
		if (file == null) {
			ViewUtils.printIfDebugTag(this, "Loading bitmap: No file.");
			return null;
		}
		int desiredWidth = getDesiredWidth();
		int desiredHeight = getDesiredHeight();
		ViewUtils.printIfDebugTag(this, "Loading bitmap %s (%dx%d), desired size: %dx%d", file.getName(), originalWidth, originalHeight, desiredWidth, desiredHeight);
		// The last argument is chosen by the same CENTER_CROP test that onMeasure uses.
		return BitmapCache.get().loadUncached(file, desiredWidth, desiredHeight, getScaleType() != ScaleType.CENTER_CROP);
	}
	
	@Override
	public boolean cleanupCachedBitmap(Bitmap bitmap) {
		if (getDrawable() instanceof BitmapDrawable)
			return bitmap != ((BitmapDrawable) getDrawable()).getBitmap();
		else
			return true;
	}
	
	@Override
	public String toString() {
		// Stays null until isFileMeasured sets it.
		return name;
	}
}
