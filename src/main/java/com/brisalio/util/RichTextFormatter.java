/*
 * Collects bold and italic typefaces and a newline flag through chained setters, each returning
 * this, then passes them to RichTextUtil.FontStyler to turn HTML into styled text. Setters must
 * run before fromHtml, which reads the current fields on each call; a typeface never set is passed
 * as null.
 */
package com.brisalio.util;

import android.content.Context;
import android.graphics.Typeface;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;

public class RichTextFormatter
{
	private boolean breakNewlines;
	private Typeface boldFontFace;
	private Typeface italicFontFace;

	public RichTextFormatter breakNewlines()
	{
		this.breakNewlines = true;
		return this;
	}

	public RichTextFormatter bold(int boldFontFaceNameResource, Context context)
	{
		// Resolves the resource to a font name and loads it through AssetTypeface, then stores it
		// like the other overloads, so the last bold call wins.
		return bold(AssetTypeface.getTypeface(context, context.getString(boldFontFaceNameResource)));
	}

	public RichTextFormatter bold(String boldFontFaceName, Context context)
	{
		return bold(AssetTypeface.getTypeface(context, boldFontFaceName));
	}

	public RichTextFormatter bold(Typeface boldFontFace)
	{
		this.boldFontFace = boldFontFace;
		return this;
	}

	public RichTextFormatter italic(int italicFontFaceNameResource, Context context)
	{
		return italic(AssetTypeface.getTypeface(context, context.getString(italicFontFaceNameResource)));
	}

	public RichTextFormatter italic(String italicFontFaceName, Context context)
	{
		return italic(AssetTypeface.getTypeface(context, italicFontFaceName));
	}

	public RichTextFormatter italic(Typeface italicFontFace)
	{
		this.italicFontFace = italicFontFace;
		return this;
	}

	public CharSequence fromHtml(String string)
	{
		// A new FontStyler is built on each call, so later setter calls affect only later
		// conversions.
		return new RichTextUtil.FontStyler(boldFontFace, italicFontFace).setLineBreakNewlines(breakNewlines).fromHTML(string);
	}
}
