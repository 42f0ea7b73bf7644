/*
 * Message dialog with zero to three buttons placed as positive, neutral and negative. Platform
 * button constants are turned back into indexes into the buttons array. A cancel is reported as
 * the last index. create() also stores the alert that setCancelable needs.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;

/**
 * A general purpose dialog that shows a message string with up to three buttons.
 * Only the index of the button that was pressed can be retrieved.
 */
public class MessageDialog extends Dialog implements IAutourDialog.Message {

	private int selectedButton = 0;
	private boolean wasCanceled = false;
	
	private String message;
	private String buttons[];
	
	private AlertDialog alert;
	
	
	protected void onClick(int which)
	{
		//maps the button constants -1, -2, -3 to 0, 1, 2
		this.selectedButton = -1 - which;
		// With three buttons, neutral holds buttons[1] and negative holds buttons[2], so the swap
		// 3 - x maps -3 to 1 and -2 to 2.
		if (buttons.length == 3 && which != DialogInterface.BUTTON_POSITIVE) this.selectedButton = 3 - this.selectedButton;
		
		listener.dialogWasDismissed(this);
	}
	
	protected void onCancel() {
		//a cancel is reported as the last button by getSelectedButton
		this.wasCanceled = true;
		
		listener.dialogWasDismissed(this);
    }
	
	@Override
	public int getSelectedButton() {
		// Example: a cancel on a three-button dialog returns 2; with no buttons it returns 0.
		return this.wasCanceled ? (buttons.length > 0 ? buttons.length - 1 : 0) : this.selectedButton;
	}
	
	/**
	 *
	 * @return True if the dialog was canceled
	 */
	public boolean wasCanceled() {
		return this.wasCanceled;
	}

	public MessageDialog(DialogListener l, String contextString, String message, String[] buttons) {
		super(l, contextString);

		this.message = message;
		this.buttons = buttons;
	}
	
	public void setCancelable(boolean cancelable) {
		// alert exists only after create(), so calling this before show() throws.
		this.alert.setCancelable(cancelable);
	}

	@Override
    protected android.app.Dialog create()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(LoaderMediator.getActivityContext());

	    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	            MessageDialog.this.onClick(which);
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				MessageDialog.this.onCancel();
			}
		};

		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		};
		
		//valid possibilities are 0, 1, 2, or 3 buttons
		if (buttons.length >= 1) {
			builder.setPositiveButton(buttons[0], clickListener);
		}
		// Two buttons use negative for the second; three put the middle one on neutral.
		if (buttons.length == 2) {
			builder.setNegativeButton(buttons[1], clickListener);
		}
		else if (buttons.length == 3) {
			builder.setNeutralButton(buttons[1], clickListener);
			builder.setNegativeButton(buttons[2], clickListener);
		}

	    builder.setMessage(message);
	    

	    alert = builder.create();
	    // Back key cancels and reaches onCancel; outside touches are turned off below.
	    this.setCancelable(true);
	    alert.setCanceledOnTouchOutside(false);
	    alert.setOnCancelListener(cancelListener);
	    alert.setOnKeyListener(keyListener);
	    
	    return alert;
	}
}
