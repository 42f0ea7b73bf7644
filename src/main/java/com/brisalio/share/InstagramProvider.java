/*
 * Shares a photo by sending it, with the text, to the Instagram app; no login is ever needed, and
 * posting is offered only while that package is installed.
 */
package com.brisalio.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands the photo and text to the Instagram app, which has no posting API. Offered only when the
 * app is installed.
 */
public class InstagramProvider implements IShareProvider {

	public static final String NAME = "Instagram";
	static final String PACKAGE = "com.instagram.android";

	private Context context;

	public InstagramProvider(Context context) {
		this.context = context;
	}

	@Override
	public boolean isLoginRequired(boolean withEditor) {
		return false;
	}

	@Override
	public boolean isPostingSupported(boolean withEditor) {
		try {
			// Looking the package up is the install check: a missing package throws
			// NameNotFoundException.
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public IShareOperation operationLogin() {
		return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
	}

	@Override
	public void logout() {
	}

	@Override
	public IShareOperation operationPost(String title, String text, Uri imageUri, Uri link) {
		// Instagram takes photos only.
		if (imageUri == null)
			return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
		// The title and link are dropped; only the text and photo go into the send intent, limited
		// to Instagram's package.
		return new ShareUtil.IntentLaunchOperation(context, ShareUtil.intentSend(text, imageUri).setPackage(PACKAGE));
	}

	@Override
	public IShareOperation operationPostWithEditor(String title, String text, Uri imageUri, Uri link) {
		// Both paths end in the Instagram app.
		return operationPost(title, text, imageUri, link);
	}
}
