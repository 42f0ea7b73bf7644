package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Places its children at positions computed off the UI thread by createUpdatedLayout. Requests
 * made while one is still queued are merged into it. Children missing from the map keep their
 * place.
 */
public class ThreadedLayout extends ViewGroup {
	private static final ExecutorService layoutExecutor = Executors.newSingleThreadExecutor();
	private final AtomicBoolean queued = new AtomicBoolean();
	private volatile Map<View, Viewpos> layout = new HashMap<View, Viewpos>();

	public ThreadedLayout(Context context) {
		super(context);
	}

	public ThreadedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class Viewpos {
		public final int l, t, r, b;

		public Viewpos(int l, int t, int r, int b) {
			this.l = l;
			this.t = t;
			this.r = r;
			this.b = b;
		}
	}

	/**
	 * Runs on the layout thread. Subclasses call super and add an entry per child.
	 */
	protected Map<View, Viewpos> createUpdatedLayout() {
		return new HashMap<View, Viewpos>();
	}

	public void updateLayout() {
		if (queued.compareAndSet(false, true)) {
			layoutExecutor.execute(new Runnable() {
				@Override
				public void run() {
					queued.set(false);
					layout = createUpdatedLayout();
					ViewUtils.postRequestLayout(ThreadedLayout.this);
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (Map.Entry<View, Viewpos> entry : layout.entrySet()) {
			Viewpos p = entry.getValue();
			entry.getKey().layout(p.l, p.t, p.r, p.b);
		}
	}
}
