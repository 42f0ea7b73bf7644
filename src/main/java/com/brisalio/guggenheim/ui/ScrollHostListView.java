package com.brisalio.guggenheim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.brisalio.widget.ScrollHost;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * A ListView that also acts as a scroll host, notifying weakly held scroll listeners.
 */
public class ScrollHostListView extends ListView implements AbsListView.OnScrollListener, ScrollHost {
	/**
	 * Listeners are held weakly so registering does not keep them alive; cleared references are
	 * pruned during callbacks, which the linked list makes cheap through the iterator.
	 */
	private List<WeakReference<com.brisalio.widget.OnScrollListener>> listeners = Lists.newLinkedList();

	/**
	 * Constructor.
	 * @param context The context.
	 */
	public ScrollHostListView(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor.
	 * @param context The context.
	 * @param attrs The attributes.
	 */
	public ScrollHostListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initializes this view.
	 */
	private void init() {
		// This view is the ListView's own scroll listener. Another setOnScrollListener call would
		// replace it and stop all forwarding to the weak listeners.
		setOnScrollListener(this);
    }

    /**
     * Calls all the scroll listeners currently listening.
     */
    protected void callScrollListeners() {
		// perform callbacks
		Iterator<WeakReference<com.brisalio.widget.OnScrollListener>> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			WeakReference<com.brisalio.widget.OnScrollListener> weakListener = iterator
					.next();
			com.brisalio.widget.OnScrollListener listener = weakListener.get();
			if (listener != null) {
				listener.onScroll(this);
			} else {
				// The listener has been garbage collected, so its empty reference is dropped here.
				iterator.remove();
			}
		}
	}

	/**
	 * Adds a new scroll listener to the list.
	 * @param listener The scroll listener.
	 */
	@Override
	public void addOnScrollListener(com.brisalio.widget.OnScrollListener listener) {
		// store reference
		listeners.add(new WeakReference<com.brisalio.widget.OnScrollListener>(listener));
	}

	/**
	 * Removes a scroll listener from the list.
	 * @param listener The scroll listener.
	 */
	@Override
	public void removeOnScrollListener(com.brisalio.widget.OnScrollListener listener) {
		// find stored reference and remove
		Iterator<WeakReference<com.brisalio.widget.OnScrollListener>> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			WeakReference<com.brisalio.widget.OnScrollListener> weakListener = iterator
					.next();
			// Matching is by identity, and every matching entry is removed, since adding does not
			// check for duplicates. Passing null removes only cleared references.
			if (weakListener.get() == listener) {
				iterator.remove();
			}
		}
	}

    /**
     * Called when the scroll state has changed on the underlying ListView.
     * @param view The ListView.
     * @param scrollState The scroll state.
     */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// State changes and position changes both produce the same onScroll(this) call, so
		// listeners cannot tell which one happened.
		callScrollListeners();
	}

    /**
     * Called when the scroll has changed on the underlying ListView.
     * @param view The ListView.
     * @param firstVisibleItem The first item in the visible list.
     * @param visibleItemCount The number of items currently on the screen.
     * @param totalItemCount The total number of items in the list.
     */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		callScrollListeners();
	}
}
