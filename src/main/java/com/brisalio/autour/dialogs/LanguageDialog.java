/*
 * Language chooser over a copied list of language codes. The codes are shown as localized names in
 * the same order, so a tapped row index picks the code at that index, which is stored and reported
 * to the listener. The first code is the selection until a tap.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.util.Debug;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog to prompt the user for language selection
 */
public class LanguageDialog extends Dialog implements IAutourDialog.Language {
	
	private AlertDialog alert;
	
	List<String> languages;
	String selectedLanguage;
	
	protected void onClick(int which)
	{
		this.selectedLanguage = this.languages.get(which);
		Debug.print("LanguageDialog clicked " + this.selectedLanguage);
		
		this.listener.dialogWasDismissed(this);
	}

	@Override
	public String getSelectedLanguageCode()
	{
		return this.selectedLanguage;
	}
	
	public LanguageDialog(DialogListener l, String contextString, List<String> languages) {
		super(l, contextString);

		// Copies the list, so later changes to the caller's list do not shift rows.
		this.languages = new ArrayList<String>(languages);
		// An empty list throws IndexOutOfBoundsException here.
		this.selectedLanguage = languages.get(0);
	}

	@Override
    protected android.app.Dialog create()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(LoaderMediator.getActivityContext());
	    builder.setTitle(S.CHOOSE_LANGUAGE());

	    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	            LanguageDialog.this.onClick(which);
			}
		};
		
		String displayLanguages[] = new String[this.languages.size()];
		int i = 0;

		for (String languageCode : this.languages)
		{
			// Each code becomes a language-only Locale, and its localized name fills the matching
			// array slot.
			Locale locale = new Locale(languageCode);
			displayLanguages[i] = Util.getLocalizedLanguage(locale);

			i++;
		}

	    builder.setItems(displayLanguages, clickListener);
	    // No cancel listener is set, so the listener hears only about taps.
	    builder.setCancelable(false);

	    alert = builder.create();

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

	    alert.setOnKeyListener(keyListener);
	    return alert;
	}
}
