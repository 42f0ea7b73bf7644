/*
 * Bundle picker that builds parallel lists of option constants and labels from an options map,
 * shows the labels as rows, and maps the tapped row back to its constant before notifying the
 * listener. Row order is custom, head, staging, then production, which is always present and
 * always last. The selection defaults to the first row.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides a selection menu where the bundle can be selected
 *
 */
public class AdminDialog extends Dialog implements IAutourDialog.Message {
	/**
	 * Use the head bundle
	 */
	public static final int AdminOptionBundleHead = 0;
	
	/**
	 * Use the staging bundle
	 */
	public static final int AdminOptionBundleStaging = 1;
	
	/**
	 * Use the production bundle
	 */
	public static final int AdminOptionBundleProduction = 2;
	
	/**
	 * Upload the custom bundle if one is present, otherwise do not show button
	 */
	public static final int AdminOptionBundleCustom = 3;
	
	private boolean wasCanceled;
	private AlertDialog alert;
	
	private List<Integer> optionValues = new ArrayList<>(5);
	private List<String> items = new ArrayList<>(5);

	private int selectedOption;
	
	@Override
	public int getSelectedButton() {
		return this.selectedOption;
	}

	protected void onClick(int which)
	{
		// which is the tapped row index; it indexes optionValues because both lists were filled in
		// the same order.
		this.selectedOption = this.optionValues.get(which);
		this.listener.dialogWasDismissed(this);
	}

	protected void onCancel() {
		// The alert is built non-cancelable, so the back key and outside touches do not lead here.
		this.wasCanceled = true;
		
		listener.dialogWasDismissed(this);
    }
	
	/**
	 *
	 * @return True if the dialog was canceled
	 */
	public boolean wasCanceled() {
		return this.wasCanceled;
	}
	
	public AdminDialog(DialogListener l, String contextString, Map<String, Integer> options) {
		super(l, contextString);

		// The map must hold "custom", "head" and "staging"; a missing key unboxes null and throws
		// NullPointerException. The custom label is the number itself as text.
		if (options.get("custom") != 0) {
			this.optionValues.add(Integer.valueOf(AdminOptionBundleCustom));
			this.items.add(options.get("custom").toString());
		}

		// Example: custom 0, head 1, staging 0 gives rows [HEAD, PRODUCTION] with values [0, 2],
		// so tapping row 1 selects 2.
		if (options.get("head") == 1) {
			this.optionValues.add(new Integer(AdminOptionBundleHead));
			this.items.add(S.HEAD());
		}

		if (options.get("staging") == 1) {
			this.optionValues.add(new Integer(AdminOptionBundleStaging));
			this.items.add(S.STAGING());
		}
		
		this.optionValues.add(new Integer(AdminOptionBundleProduction));
		this.items.add(S.PRODUCTION());
		
		// Gives getSelectedButton a value before any tap; production always guarantees at least
		// one entry.
		this.selectedOption = this.optionValues.get(0);
		this.wasCanceled = false;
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
	            AdminDialog.this.onClick(which);
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				AdminDialog.this.onCancel();
			}
		};

		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				// Consumes the first press of the search key; repeats and other keys pass through.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		};
		
	    builder.setTitle(S.DIALOG_ADMIN_TITLE());
	    
	    builder.setItems(this.items.toArray(new String[this.items.size()]), clickListener);

	    alert = builder.create();
	    alert.setCancelable(false);
	    alert.setCanceledOnTouchOutside(false);
	    alert.setOnCancelListener(cancelListener);
	    alert.setOnKeyListener(keyListener);
	    return alert;
	}

}
