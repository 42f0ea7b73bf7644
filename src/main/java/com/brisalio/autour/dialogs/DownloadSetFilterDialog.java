package com.brisalio.autour.dialogs;

import com.brisalio.network.DownloadSet;

/**
 * Placeholder dialog for filtering downloads by a DownloadSet; it creates no dialog.
 *
 */
public class DownloadSetFilterDialog extends Dialog {
	public DownloadSetFilterDialog(DialogListener l, String contextString) {
		super(l, contextString);
	}

	/**
	 * @return always null
	 */
	public DownloadSet getDownloadSet() {
		return null;
	}

	@Override
	protected android.app.Dialog create() {
		// Nothing is built, so show() must not be called on this dialog.
		return null;
	}

}
