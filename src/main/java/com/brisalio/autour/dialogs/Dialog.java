/*
 * Base wrapper that holds the listener and context string and owns at most one live platform
 * dialog. show() dismisses any current one, builds a fresh one through create(), and shows it.
 * hide() dismisses it and clears the reference, which is what isVisible() reports.
 */
package com.brisalio.autour.dialogs;

public abstract class Dialog implements IAutourDialog {
	protected DialogListener listener;
	protected String context;
	protected android.app.Dialog dialog;
	
	public Dialog(DialogListener l, String contextString)
	{
		super();
		this.listener = l;
		this.context = contextString;
	}
	
	public boolean isVisible()
	{
		return (this.dialog != null);
	}

	public void show()
	{
		// Without this the previous dialog would stay on screen, untracked.
		this.hide();
		this.dialog = this.create();
		this.dialog.show();
	}
	
	public void hide()
	{
		if (this.dialog != null)
		{
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

	public String getContext()
	{
		return this.context;
	}
	
	protected abstract android.app.Dialog create();

}
