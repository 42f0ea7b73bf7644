// Stand-in for the Facebook SDK 3.x web feed dialog: no Facebook service here, show() posts at once.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final OnCompleteListener listener;

	WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
	}

	/** Completes as if the user posted the story. */
	@Override
	public void show() {
		Bundle values = new Bundle();
		values.putString("post_id", Long.toString(System.currentTimeMillis()));
		listener.onComplete(values, null);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private OnCompleteListener listener;

		/**
		 * applicationId and parameters are dropped, as are link, description and name below; the
		 * real builder sends them to the feed dialog.
		 */
		public FeedDialogBuilder(Context context, String applicationId, Bundle parameters) {
			this.context = context;
		}

		public FeedDialogBuilder setLink(String link) {
			return this;
		}

		public FeedDialogBuilder setDescription(String description) {
			return this;
		}

		public FeedDialogBuilder setName(String name) {
			return this;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, listener);
		}
	}
}
