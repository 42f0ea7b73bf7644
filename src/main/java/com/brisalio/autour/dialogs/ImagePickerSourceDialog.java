/*
 * Asks whether an image should come from the camera or the library, offering the camera row only
 * when enabled. The tapped row is converted to kButtonCameraIndex or kButtonLibraryIndex, stored,
 * and reported to the listener. A cancel stores kButtonCancelIndex.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerSourceDialog extends Dialog {
	
	public static final int kButtonCameraIndex = 0;
	public static final int kButtonLibraryIndex = 1;
	public static final int kButtonCancelIndex = -1;
	
	private boolean cameraEnabled;
	private int selectedIndex;
	
	public ImagePickerSourceDialog(DialogListener l, String contextString, boolean cameraEnabled) {
		super(l, contextString);
		
		this.cameraEnabled = cameraEnabled;
		// Starts as cancel, so reading the index before any choice gives -1.
		this.selectedIndex = ImagePickerSourceDialog.kButtonCancelIndex;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	@Override
    protected android.app.Dialog create()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(LoaderMediator.getActivityContext());

	    //grab ref to object for anon classes
	    final ImagePickerSourceDialog that = this;
	    
	    //upcast the reference
	    final IAutourDialog sourceDialog = this;
	    
	    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	// which is the row position, matched against kButtonCameraIndex and
	        	// kButtonLibraryIndex; without the camera row the library row sits at 0.
	        	that.selectedIndex = that.cameraEnabled ? which : which + 1;
	        	
	        	// Passes the IAutourDialog reference, matching the listener's parameter type.
	        	that.listener.dialogWasDismissed(sourceDialog);
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// The alert is built non-cancelable, so the back key and outside touches do not
				// reach this.
				that.selectedIndex = ImagePickerSourceDialog.kButtonCancelIndex;
				
	        	that.listener.dialogWasDismissed(sourceDialog);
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

		// Camera comes first, so with the camera on, row 0 is camera and row 1 is library.
		List<String> items = new ArrayList<String>(2);
		if (this.cameraEnabled) {
			items.add(S.LABEL_IMAGE_SOURCE_CAMERA());
		}
		items.add(S.LABEL_IMAGE_SOURCE_LIBRARY());
	    builder.setItems(items.toArray(new String[items.size()]), clickListener);
	    builder.setTitle(S.LABEL_SELECT_IMAGE_SOURCE());

	    AlertDialog alert = builder.create();
	    alert.setCancelable(false);
	    alert.setCanceledOnTouchOutside(false);
	    alert.setOnCancelListener(cancelListener);
	    alert.setOnKeyListener(keyListener);
	    return alert;
	}
}
