/*
 * Horizontal progress dialog created on show(); callers then push byte counts through
 * setDownloaded, which converts them to a whole percentage. The progress field is set only in
 * create().
 */
package com.brisalio.autour.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

/**
 * A dialog that shows the download progress as a % complete with a progress bar
 *
 */
public class DownloadProgressDialog extends Dialog implements IAutourDialog.Download {
	
	ProgressDialog progress;
	
	public DownloadProgressDialog(DialogListener l, String contextString) {
		super(l, contextString);
	}

	@Override
	public void setDownloaded(long down, long total) {
		// Example: 512 of 2048 gives 25. A total of 0 divides to NaN or Infinity, which the int
		// cast turns into 0 or Integer.MAX_VALUE.
		float percent = ((float)down / (float)total) * 100.0f;
		// progress is null until create() runs, so show() must come first.
		this.progress.setProgress((int) percent);
	}
	
	@Override
	protected android.app.Dialog create()
	{
	    progress = new ProgressDialog(LoaderMediator.getActivityContext());

	    // The bar's default maximum of 100 matches the percentage scale.
	    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progress.setMessage(S.DOWNLOADING_DOTS());
	    progress.setCancelable(false);

	    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				// Swallows the first search key press; the dialog is also not cancelable.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		};

	    progress.setOnKeyListener(keyListener);

	    return progress;
	}
}
