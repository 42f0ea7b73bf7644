package com.brisalio.autour.dialogs;

/**
 * Told when a dialog closes through a click or cancel. hide() does not call it.
 */
public interface DialogListener {
	/**
	 * 
	 * @param dialog Calls back with the IAutourDialog interface so the caller can request things like button index pressed and cancel status
	 */
	void dialogWasDismissed(IAutourDialog dialog);
}
