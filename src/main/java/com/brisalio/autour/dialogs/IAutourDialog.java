package com.brisalio.autour.dialogs;

/**
 * Base interface for handling the given dialog.  Allows casting down to {@link Message} or {@link Language} to retrieve the value
 * 	or cast to {@link Download} to forward progress updates
 *
 */
public interface IAutourDialog {
	/**
	 * True if the dialog is visible and false otherwise
	 * @return
	 */
	boolean isVisible();
	
	/**
	 * Display the dialog
	 */
	void show();
	
	/**
	 * Immediately hide the dialog
	 */
	void hide();
	
	/**
	 * The context string given when the dialog was created
	 * @return
	 */
	String getContext();
	
	/**
	 * Dialog that returns a language code
	 *
	 */
	public interface Language extends IAutourDialog {
		/**
		 * Returns the code picked, or the first offered code if none has been picked yet.
		 */
		String getSelectedLanguageCode();
	}
	
	/**
	 * Dialog that returns which button the user selected
	 */
	public interface Message extends IAutourDialog {
		/**
		 * The meaning depends on the dialog. MessageDialog gives a button position, while
		 * AdminDialog gives an AdminOption constant.
		 */
		int getSelectedButton();
	}
	
	/**
	 * Interface that allows for notification of download progress
	 *
	 */
	public interface Download extends IAutourDialog {
		/**
		 * Called to report the download progress
		 * @param down bytes downloaded so far
		 * @param total total number of bytes
		 */
		void setDownloaded(long down, long total);
	}
}
