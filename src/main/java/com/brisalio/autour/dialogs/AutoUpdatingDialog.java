package com.brisalio.autour.dialogs;

import android.app.ProgressDialog;
import android.view.WindowManager;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

/**
 * Displays a spinning progress wheel since the app is doing something, but we can't tell what percentage it's finished
 *
 */
public class AutoUpdatingDialog extends Dialog {


	public AutoUpdatingDialog(DialogListener l, String contextString) {
		super(l, contextString);
	}

	/**
	 * A spinner only, with no percentage, since progress cannot be measured.
	 */
	@Override
	protected android.app.Dialog create()
	{
	    ProgressDialog progress = new ProgressDialog(LoaderMediator.getActivityContext());

	    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progress.setMessage(S.PLEASE_WAIT());

	    // The progress window takes no input focus.
	    progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

	    return progress;
	}
}
