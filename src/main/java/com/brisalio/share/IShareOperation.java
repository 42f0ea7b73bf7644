package com.brisalio.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * One login or post. It reports its end, once, to the delegate given to startWithDelegate.
 */
public interface IShareOperation {

	enum Type { LOGIN, POST }

	/**
	 * REAUTH means the stored login was refused, so the user must log in again.
	 */
	enum Status { SUCCESS, FAILURE, CANCELLED, LAUNCHED_ACTIVITY, REAUTH }

	interface Delegate {
		void onShareOperationComplete(IShareOperation operation, Status status);
		void showViewForShareOperation(IShareOperation operation, View view);
		void hideViewForShareOperation(IShareOperation operation, View view);
	}

	/**
	 * Implemented by operations that need the host activity's life-cycle calls; ShareCentre forwards
	 * them to the running operation.
	 */
	interface Lifecycle {
		void onCreate(Bundle savedInstanceState);
		void onResume();
		void onPause();
		void onDestroy();
		void onSaveInstanceState(Bundle outState);
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	void startWithDelegate(Delegate delegate);
	Type getType();
	String getResultDescription();
	void requestCancel();
}
