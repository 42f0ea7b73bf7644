// Stand-in for the Facebook SDK 3.x native share dialog: the Facebook app is never present here.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.util.Collection;

public class FacebookDialog {
	public enum ShareDialogFeature { SHARE_DIALOG, PHOTOS }

	public static class PendingCall {
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		// Always false, as if no Facebook app were installed; the real SDK checks the installed
		// app.
		return false;
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result == null ? null : result.getString("completionGesture");
	}

	/**
	 * Starts nothing, unlike the real dialog, which opens the Facebook app.
	 */
	public PendingCall present() {
		return new PendingCall();
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static class PhotoShareDialogBuilder {
		public PhotoShareDialogBuilder(Activity activity) {
		}

		public PhotoShareDialogBuilder addPhotos(Collection<Bitmap> photos) {
			return this;
		}

		public PhotoShareDialogBuilder addPhotoFiles(Collection<File> photos) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}
}
