package com.brisalio.share;

import android.net.Uri;

/**
 * A sharing service. "withEditor" means the post is handed to an outside editor (a chooser, an app
 * or a dialog) rather than made by us from the text the user typed here.
 */
public interface IShareProvider {

	boolean isLoginRequired(boolean withEditor);
	boolean isPostingSupported(boolean withEditor);
	IShareOperation operationLogin();
	void logout();
	IShareOperation operationPost(String title, String text, Uri image, Uri link);
	IShareOperation operationPostWithEditor(String title, String text, Uri image, Uri link);

	/**
	 * The content of a share, which may differ by provider (the alias is the provider name).
	 */
	public static abstract class Post {
		public abstract String getPostText(String providerIconAlias);
		public abstract Uri getPostLink(String providerIconAlias);
	}
}
