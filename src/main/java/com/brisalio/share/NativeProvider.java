package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares via a native application's intent--have them choose whatever they want 
 */
public class NativeProvider implements IShareProvider {

	public static final String NAME = "Native";
	
	private Context context;
	
	public NativeProvider(Context context){
		this.context = context;
	}
	
	@Override
	public boolean isLoginRequired(boolean postWithEditor) {
		// Needs no account, so the activity never shows a login for it.
		return false;
	}

	@Override
	public boolean isPostingSupported(boolean postWithEditor) {
		// The posting is supported only by the editor
		return postWithEditor;
	}

	@Override
	public IShareOperation operationLogin() {
		// We always succeed if login isn't necessary for us
		return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
	}

	@Override
	public void logout() {
	}

	@Override
	public IShareOperation operationPost(String title, String text, Uri imageUri, Uri link) {
		// Posting without the editor is not supported
		return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
	}

	@Override
	public IShareOperation operationPostWithEditor(String title, String text, Uri imageUri, Uri link) {
		// The link is appended to the text after a single space.
		String textWithLink = (link != null) ? text + " " + link.toString() : text;
		Intent intent = ShareUtil.intentSend(textWithLink, imageUri);
		return new ShareUtil.IntentLaunchOperation(this.context, intent);
	}

}
