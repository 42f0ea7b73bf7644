package com.brisalio.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Base activity that tracks posted callbacks per view so they can be removed on teardown, and
 * manages a screen wake lock, the foreground activity and touch blocking.
 */
public class ActivityBase extends FragmentActivity {

	/**
	 * Posted callbacks are tracked by the associated view so that 1) posts can be cleared on a view-by-view basis, 
	 * and 2) all posts can be cleared when the activity is torn down.
	 */
	private final Multimap<WeakReference<View>, WeakReference<Runnable>> callbacksByHandler = HashMultimap.create();
	
	/**
	 * Main-thread handler used when a view has no handler of its own or cannot post.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper()); 

	private PowerManager.WakeLock wakeLock;
	
	private boolean wakeLockEnabled;
	
	/**
	 * The currently resumed activity, or null.
	 */
	private static Activity foregroundActivity;
	
	/**
	 * Return is nullable.
	 */
	public static @Nullable 
	Activity getForegroundActivity(){
		return foregroundActivity;
	}

	/**
	 * Registers a post as belonging to this Activity, so that it can be removed if the activity is destroyed. 
	 * @see View#post(Runnable) 
	 */
	public boolean postOrCleanup(View view, Runnable callback, int delayMillis) {
		// Returns false for a null view or if neither handler accepts the post. In both cases
		// nothing is tracked.
		boolean posted = false;
		if (view != null) {
			Handler h = view.getHandler();
			// Falls back to the activity's main-thread handler when the view has no handler, for
			// example when it is not attached, or when its handler refuses the post.
			if ((h != null && h.postDelayed(callback, delayMillis)) || getHandler().postDelayed(callback, delayMillis)) {
				// Keys and values are weak, so tracking never keeps a view or callback alive.
				// Stale callbacks are pruned on every new post.
				synchronized (callbacksByHandler) {
					// drop entries whose callbacks have been collected
					Iterator<WeakReference<Runnable>> callbacks = callbacksByHandler.values().iterator();
					while (callbacks.hasNext()) {
						if (callbacks.next().get() == null) {
							callbacks.remove();
						}
					}
					
					// WeakReference uses identity equality, so every post adds a new key, even for
					// a view already tracked.
					callbacksByHandler.put(new WeakReference<View>(view), new WeakReference<Runnable>(callback));
					posted = true;
				}
			}
		}
		return posted;
	}

	/**
	 * Registers a post as belonging to this Activity, so that it can be removed if the activity is destroyed. 
	 * @see View#post(Runnable) 
	 */
	public boolean postOrCleanup(View view, Runnable callback) {
		return postOrCleanup(view, callback, 0);
	}

	/**
	 * Cleanup this view's remaining posts and remove it from the callbacksByHandler 
	 * @param view 
	 */
	public void cleanupPosts(View view) {
		synchronized (callbacksByHandler) {
			// Callbacks are removed from both the view's handler and the activity handler, because
			// postOrCleanup may have used either. Keys whose view has been collected are dropped
			// while scanning.
			Iterator<WeakReference<View>> hkeys = callbacksByHandler.keySet().iterator();
			main_loop: while (hkeys.hasNext()) {
				WeakReference<View> key = hkeys.next();
				if(key == null){
					break;
				}
				
				View v = key.get();
				
				if(v == null){
					hkeys.remove();
				}
				
				if(v == view){
					for(WeakReference<Runnable> r : callbacksByHandler.get(key)){
						view.removeCallbacks(r.get());
						getHandler().removeCallbacks(r.get());
					}
						
					hkeys.remove();
					continue main_loop;
				}
			}
		}
	}

	public Handler getHandler() {
		return m_handler;
	}

	/**
	 * Acquires or releases a wake lock that keeps the screen on.
	 */
	public void setWakeLock(boolean enabled) {
		
		// A repeated call with the same state is ignored, which keeps acquire and release paired.
		if (wakeLockEnabled == enabled) {
			return;
		}
		
		// Created lazily on the first change. The tag includes appname() so locks from different
		// apps can be told apart.
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			final String appName = appname();
			final String wlname = "Tristan Autour (" + appName + ")";

			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, wlname);
		}
		
		wakeLockEnabled = enabled;
		
		if (enabled) {
			wakeLock.acquire();
		} else {
			wakeLock.release();
		}
	}
	
	/**
	 * Releases the wake lock after calling onPause,
	 * then clears the foreground activity.
	 */
	protected void onPause(){
		super.onPause();
		
		// The lock is always released on pause, so a resumed activity must enable it again.
		setWakeLock(false);
		
		foregroundActivity = null;
	}
	
	protected void onResume(){
		
		// Set before super.onResume() so that code running during resume already sees this
		// activity.
		foregroundActivity = this;
		
		super.onResume();
	}
	
	protected void onStart(){
		super.onStart();
		
		TristanLogger.onStartActivity(this);
	}
	
	protected void onStop(){
		super.onStop();
		
		TristanLogger.onStopActivity(this);
	}

	@Override
	protected void onDestroy() {

		// Every tracked callback is removed from both the view and the activity handler before the
		// view hierarchy is stripped.
		synchronized (callbacksByHandler) {
			for (Map.Entry<WeakReference<View>, WeakReference<Runnable>> postEntry : callbacksByHandler.entries()) {
				View view = postEntry.getKey().get();
				Runnable callback = postEntry.getValue().get();
				
				if(callback != null){
					if(view != null){
						view.removeCallbacks(callback);
					}
					
					getHandler().removeCallbacks(callback);
				}
			}
			
			callbacksByHandler.clear();
		}

		removeAllViewsFromActivity(this);
		
		super.onDestroy();
	}

	/**
	 * Removes listeners and drawable callbacks from the activity's view hierarchy to mitigate memory leaks.
	 * <p>
	 * This function is called by ActivityBase inside onDestroy(). Activities that do not inherit from
	 * ActivityBase can call it manually in their onDestroy() method.
	 */
	static public void removeAllViewsFromActivity(Activity activity) {
		// Requires the content frame to exist and be a ViewGroup.
		final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		unbindViewGroupReferences(root);
		System.gc();
	}

	static private void unbindViewGroupReferences(ViewGroup viewGroup) {
		final int nrOfChildren = viewGroup.getChildCount();
		// Children are copied first because getChildAt() no longer returns them after
		// removeAllViews().
		final ArrayList<View> children = Lists.newArrayListWithCapacity(nrOfChildren); 
		for (int i = 0; i < nrOfChildren; i++) {
			children.add(viewGroup.getChildAt(i));
		}
		// Some ViewGroups, such as AdapterView, throw from removeAllViews(). Unbinding continues
		// regardless.
		try {
			viewGroup.removeAllViews();
		} catch (Throwable exc) {}
		
		for (View view : children) {
			unbindViewReferences(view);
			if (view instanceof ViewGroup) {
				ViewGroup grandchild = (ViewGroup) view;
				unbindViewGroupReferences(grandchild);
			}
		}
	}

	static private void setImageViewBackground(ImageView imageView, Drawable background) {
		imageView.setBackgroundDrawable(background);
	}

	static private void unbindViewReferences(View view) {
		// Each reset has its own try block, so a view that throws for one listener (AdapterView
		// rejects click listeners) still gets the others cleared.
		try {
			view.setOnClickListener(null);
		} catch (Throwable ignore) {
		}

		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Throwable ignore) {
		}

		try {
			view.setOnFocusChangeListener(null);
		} catch (Throwable ignore) {
		}

		try {
			view.setOnKeyListener(null);
		} catch (Throwable ignore) {
		}

		try {
			view.setOnLongClickListener(null);
		} catch (Throwable ignore) {
		}

		try {
			view.setOnTouchListener(null);
		} catch (Throwable ignore) {
		}

		// A drawable keeps a callback to its view. Clearing it stops a shared or cached drawable
		// from holding the view and its activity.
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable foreground = imageView.getDrawable();
			if (foreground != null) {
				foreground.setCallback(null);
			}
			imageView.setImageDrawable(null);

			setImageViewBackground(imageView, null);
		}
		// A destroyed WebView cannot be used again.
		if (view instanceof WebView) {
			((WebView) view).destroyDrawingCache();
			((WebView) view).destroy();
		}
	}
	
	/**
	 * Override this to change the application name used in the wake lock tag (default is APK package name)
	 */
	protected String appname() {
        return getPackageName();
	}

	private boolean block_touch_events = false;

	public boolean isBlockingTouchEvents() {
		return block_touch_events;
	}
	
	public void setBlockTouchEvents(boolean disabled) {
		this.block_touch_events = disabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!block_touch_events) {
			return super.dispatchTouchEvent(ev);
		}
		return false;
	}
}
