package com.brisalio.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Intents that hand a share to other apps, and that get a photo from the camera or the gallery.
 */
public class ShareUtil {

	/**
	 * The action of the "no photo" chooser entry, which LoginAndPostActivity answers.
	 */
	private static final String ACTION_CLEAR_PHOTO = "TristanShareClearPhoto";

	public static Intent intentSend(String text, Uri image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (image != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, image);
			// Passes our read grant for a gallery photo on to the receiving app.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setType("text/plain");
		}
		if (text != null)
			intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * A chooser offering the intent only to the given packages; with none, every app that takes it.
	 */
	public static Intent intentChooserFilteredByApps(Context context, Intent intent, List<String> packages) {
		List<Intent> targeted = new ArrayList<Intent>();
		for (String packageName : packages)
			targeted.add(new Intent(intent).setPackage(packageName));
		Intent chooser = Intent.createChooser(targeted.isEmpty() ? intent : targeted.remove(0), context.getString(R.string.SHARE_TITLE));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targeted.toArray(new Parcelable[targeted.size()]));
		return chooser;
	}

	public static List<String> packageNamesForIntent(Context context, Intent intent) {
		List<String> names = new ArrayList<String>();
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0))
			if (!names.contains(info.activityInfo.packageName))
				names.add(info.activityInfo.packageName);
		return names;
	}

	/**
	 * A chooser of gallery apps plus the camera, and a "no photo" entry when a photo is already chosen.
	 * The result goes to getPhotoImageURI.
	 */
	public static Intent intentChooserForLaunchingPhotoApps(Activity activity, boolean hasPhoto) {
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri(activity));
		List<Intent> extra = new ArrayList<Intent>();
		extra.add(new LabeledIntent(camera, activity.getPackageName(), activity.getString(R.string.SHARE_PHOTO_SOURCE_CAMERA), 0));
		if (hasPhoto) {
			Intent none = new Intent(activity, LoginAndPostActivity.class).setAction(ACTION_CLEAR_PHOTO);
			extra.add(new LabeledIntent(none, activity.getPackageName(), activity.getString(R.string.SHARE_PHOTO_SOURCE_NONE), 0));
		}
		Intent chooser = Intent.createChooser(gallery, activity.getString(R.string.SHARE_PHOTO_SOURCE_TITLE));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extra.toArray(new Parcelable[extra.size()]));
		return chooser;
	}

	/**
	 * The chosen photo, or null for the "no photo" entry. A gallery answers with the photo's URI;
	 * the camera writes to our file and may answer with nothing.
	 */
	public static Uri getPhotoImageURI(Activity activity, Intent data) {
		if (data != null && ACTION_CLEAR_PHOTO.equals(data.getAction()))
			return null;
		return (data != null && data.getData() != null) ? data.getData() : cameraPhotoUri(activity);
	}

	/**
	 * In external storage, so that the camera app can write it and other apps can read it.
	 */
	private static Uri cameraPhotoUri(Context context) {
		return Uri.fromFile(new File(context.getExternalCacheDir(), "share_photo.jpg"));
	}

	/**
	 * Starts the intent and reports LAUNCHED_ACTIVITY: the other app does the rest.
	 */
	public static class IntentLaunchOperation implements IShareOperation {

		private final Context context;
		private final Intent intent;

		public IntentLaunchOperation(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}

		@Override
		public void startWithDelegate(Delegate delegate) {
			context.startActivity(intent);
			delegate.onShareOperationComplete(this, Status.LAUNCHED_ACTIVITY);
		}

		@Override
		public Type getType() {
			return Type.POST;
		}

		@Override
		public String getResultDescription() {
			return null;
		}

		@Override
		public void requestCancel() {
			// Once launched, the share belongs to the other app.
		}
	}
}
