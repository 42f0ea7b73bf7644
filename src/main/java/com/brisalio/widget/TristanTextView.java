package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link TextView} that supports ellipsizing text to a maximum number of lines.
 *
 * Listeners added via {@link #addEllipsizeListener(EllipsizeListener)} are told whenever
 * the ellipsized state changes. The standard {@link #setEllipsize(TextUtils.TruncateAt)} is ignored;
 * use {@link #setMultilineEllipsize(MultilineEllipsize)} instead.
 *
 * Beware that ellipsizing happens during {@link #onDraw(Canvas)}, so listeners should not
 * adjust the position or size of any views.
 */
public class TristanTextView extends TextView
{
	/** The different methods supported for truncating text. */
	public enum MultilineEllipsize
	{
		/** Indicates that no ellipsize will happen. */
		NONE(0),
		/** Display any number of full characters. */
		PARTIAL_WORDS(1),
		/** Truncates only the lines that exceed the maximum number of lines, and preserves words. */
		PRESERVE_WORDS(2);

		int id;
		private MultilineEllipsize(int id) { this.id = id; }
		public static MultilineEllipsize fromId(int xmlId)
		{
			for(MultilineEllipsize mode : values())
			{
				// Unknown ids map to NONE, not to the PRESERVE_WORDS default.
				if(mode.id == xmlId) return mode;
			}
			return NONE;
		}
	}

	public interface EllipsizeListener
	{
		/** Informs an object interested in this TextView's ellipsized state. */
		void ellipsizeStateChanged(boolean isEllipsized);
	}

	/** A list of objects that want to know whether this TextView is currently ellipsized. */
	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	private boolean programmaticChange;
	private boolean isEllipsized;
	private boolean isStale;
	/** the full, untruncated text */
	private CharSequence fullText;
	private boolean isAllCaps = false;
	/** the maximum number of lines we'll display */
	private int maxLines = -1;
	/** the method to use when more display lines exist than can be displayed */
	private MultilineEllipsize ellipsizeMode = MultilineEllipsize.PRESERVE_WORDS;
	/**
	 * Kept here so the StaticLayouts built in this class use the same spacing as the TextView.
	 */
	private float lineSpacingMultiplier = 1.0f;
	private float lineAdditionalVerticalPadding = 0.0f;

	public TristanTextView(Context context)
	{
		super(context);
		setDefaultAlignmentForLocale();
	}
	public TristanTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initFromXml(context, attrs);
	}
	public TristanTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initFromXml(context, attrs);
	}

	private void initFromXml(Context context, AttributeSet attrs)
	{
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TristanTextView);
		String typefaceFilename = ta.getString(R.styleable.TristanTextView_typeface_filename);
		if(typefaceFilename != null)
		{
			Typeface typeface = AssetTypeface.getTypeface(context, typefaceFilename);
			if(typeface != null)
			{
				setTypeface(typeface);
			}
		}

		this.isAllCaps = ta.getBoolean(R.styleable.TristanTextView_text_all_caps, false);
		// The super constructor has already set the XML text before this flag was read.
		if(isAllCaps)
		{
			// Re-apply the current text so it gets upper-cased.
			setText(getText());
		}

		this.ellipsizeMode = MultilineEllipsize.fromId(ta.getInt(
			R.styleable.TristanTextView_multiline_ellipsize,
			MultilineEllipsize.PRESERVE_WORDS.id));
		ta.recycle();

		// get maxLines from AndroidNS
		ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
		if(ta.hasValue(0))
		{
			setMaxLines(ta.getInt(0, 2));
		}
		ta.recycle();

		ta = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.gravity });
		// No entries means the attributes gave no gravity.
		if(ta.getIndexCount() == 0)
		{
			// No gravity given; align to the current application locale.
			setDefaultAlignmentForLocale();
		}
		ta.recycle();

		ta = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.lineSpacingExtra, android.R.attr.lineSpacingMultiplier });
		final float additionalSpacing = ta.getDimension(0, 0);
		final float multiplier = ta.getFloat(1, 1f);
		setLineSpacing(additionalSpacing, multiplier);
		ta.recycle();
	}

	/** If the locale is RTL right-align the text. */
	private void setDefaultAlignmentForLocale()
	{
		// From API 17 the platform aligns RTL text itself, so gravity is forced only on older
		// releases.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
		&& StringUtils.isLocaleRightToLeft())
		{
			setGravity(Gravity.RIGHT);
		}
	}

	/**
	 * Adds a {@link EllipsizeListener} that will be told when the ellipsized state of
	 * this {@link TristanTextView} changes.
	 */
	public void addEllipsizeListener(EllipsizeListener listener)
	{
		if (listener == null)
			throw new NullPointerException();

		ellipsizeListeners.add(listener);
	}

	public void removeEllipsizeListener(EllipsizeListener listener)
	{
		ellipsizeListeners.remove(listener);
	}

	/** Returns true if the text is currently ellipsized. */
	public boolean isEllipsized()
	{
		return isEllipsized;
	}

	/** Returns the method used for ellipsizing multiline text. */
	public TristanTextView.MultilineEllipsize getMultilineEllipsize()
	{
		return ellipsizeMode;
	}

	/** Sets the method to use to truncate multiline strings to {@link #setMaxLines(int)}. */
	public void setMultilineEllipsize(MultilineEllipsize ellipsize)
	{
		if(ellipsize != this.ellipsizeMode)
		{
			this.ellipsizeMode = ellipsize;
			isStale = true;

			invalidate();
		}
	}

	@Override
	public void setMaxLines(int maxLines)
	{
		// A negative value is passed to the platform as Integer.MAX_VALUE, but stored as -1, so
		// any negative reads back as -1.
		super.setMaxLines(maxLines >= 0 ? maxLines : Integer.MAX_VALUE);
		// save actual unbounded value
		this.maxLines = Math.max(maxLines, -1);
		isStale = true;
	}

	/** Returns the maximum number of lines, or the raw value (-1 means "unbounded" as compared to Max Integer) */
	public int getMaxLinez()
	{
		return maxLines;
	}

	public void setLineSpacing(float add, float mult)
	{
		this.lineAdditionalVerticalPadding = add;
		this.lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after)
	{
		super.onTextChanged(text, start, before, after);
		if(!programmaticChange)
		{
			fullText = text;
			isStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		isStale = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Truncation is recomputed lazily at draw time, after any change to the text, size, line
		// count or mode has marked it stale.
		if(isStale)
		{
			// The platform's own ellipsizing is turned off so it cannot clash with the multiline
			// truncation. The no-op setEllipsize means only this super call reaches it.
			super.setEllipsize(null);
			resetText();
		}
		super.onDraw(canvas);
	}

	public StaticLayout getTextLayout(CharSequence text, int availableWidth)
	{
		return new StaticLayout(text, getPaint(), availableWidth,
			Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, true);
	}

	private void resetText()
	{
		int maxLines = getMaxLinez();
		CharSequence workingText = fullText;
		boolean newIsEllipsized = false;
		// When maxLines is 0 or less, or the mode is NONE, no truncation is done and the view
		// reports itself as not ellipsized.
		if(maxLines > 0 && ellipsizeMode != MultilineEllipsize.NONE)
		{
			int availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
			Layout layout = new StaticLayout(workingText, getPaint(), availableWidth,
					getLayout().getAlignment(), lineSpacingMultiplier, lineAdditionalVerticalPadding, getIncludeFontPadding());
			if(layout.getLineCount() > maxLines)
			{
				// we'd like to display everything up until the final linebreak...
				int boundaryStart = layout.getLineStart(maxLines-1);
				int boundaryEnd = TextUtils.indexOf(workingText, '\n', boundaryStart);
				if(boundaryEnd < 0) boundaryEnd = workingText.length();
				CharSequence ellipsizeLine = addEllipsis(workingText.subSequence(boundaryStart, boundaryEnd), false);
				// find out where the boundary lies.
				StaticLayout laidoutLine = new StaticLayout(ellipsizeLine, 0, ellipsizeLine.length(), getPaint(),
					Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, getIncludeFontPadding(),
					TextUtils.TruncateAt.END, availableWidth);
				int truncationStart;
				if(laidoutLine.getEllipsisCount(0) > 0)
				{
					// truncate _after_ simulated ellipsis
					truncationStart = boundaryStart + laidoutLine.getEllipsisStart(0);
				}
				else
				{
					truncationStart = boundaryEnd;
				}
				// shorten until the ellipsized text fits into maxLines
				while(true)
				{
					// resolve word breaks if necessary
					boolean padBeforeEllipsis = false;
					if(ellipsizeMode == MultilineEllipsize.PRESERVE_WORDS)
					{
						// In PRESERVE_WORDS mode, a cut that lands inside a word moves back to the
						// preceding whitespace.
						if(truncationStart < boundaryStart + ellipsizeLine.length() - 1)
						{
							int codePoint = Character.codePointAt(ellipsizeLine, truncationStart-boundaryStart);
							if(!Character.isWhitespace(codePoint))
							{
								// find a good break
								while(truncationStart > boundaryStart)
								{
									truncationStart--;
									codePoint = Character.codePointAt(ellipsizeLine, truncationStart-boundaryStart);
									if(Character.isWhitespace(codePoint))
									{
										break;
									}
								}
								// The line has no whitespace and was a wrapped continuation, not
								// the start of a paragraph. The ellipsis is then put on its own
								// line.
								if(truncationStart == boundaryStart && boundaryStart > 0 && workingText.charAt(boundaryStart-1) != '\n')
								{
									// no breaks found, chop it in the middle; prepend a newline if we're new to this line
									padBeforeEllipsis = true;
								}
							}
						}
					}
					CharSequence textBefore = workingText.subSequence(0, truncationStart);
					setTextForLayout(addEllipsis(textBefore, padBeforeEllipsis));
					// break at word; check bounding box
					if(getLayout() == null || getLayout().getLineCount() <= maxLines)
					{
						newIsEllipsized = true;
						break;
					}
					// Each failed attempt drops one more character and lays the text out again.
					truncationStart--;
				}
			}
		}
		if(!newIsEllipsized && isEllipsized)
		{
			// The truncated text is still shown; put the full text back.
			setTextForLayout(fullText);
		}
		isStale = false;
		// Listeners are called only on a change of state, and during onDraw.
		if(newIsEllipsized != isEllipsized)
		{
			isEllipsized = newIsEllipsized;
			// Inform listener
			for(EllipsizeListener listener : ellipsizeListeners)
			{
				listener.ellipsizeStateChanged(newIsEllipsized);
			}
		}
	}

	private void setTextForLayout(CharSequence text)
	{
		// Without the flag, onTextChanged would store the truncated text as fullText and mark it
		// stale again, triggering another truncation on every draw. The finally block clears the
		// flag even if setText throws.
		programmaticChange = true;
		try
		{
			setText(text);
		}
		finally
		{
			programmaticChange = false;
		}
	}

	private static CharSequence addEllipsis(CharSequence before, boolean newline)
	{
		SpannableStringBuilder footer = new SpannableStringBuilder(before);
		if(newline)
		{
			footer.append("\n");
		}
		footer.append("\u2026");
		return footer;
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt where)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			// The text is rewritten by the span workaround and measured once more; a second
			// failure propagates.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		catch (IndexOutOfBoundsException e)
		{
			this.setText(RichTextUtil.workaroundSpanLayoutBug(this.getText()));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Retries after working around a span layout bug.
	 * @see RichTextUtil#workaroundSpanLayoutBug(CharSequence)
	 */
	@Override
	public void setGravity(int gravity)
	{
		try
		{
			super.setGravity(gravity);
		}
		catch (IndexOutOfBoundsException e)
		{
			this.setText(RichTextUtil.workaroundSpanLayoutBug(this.getText()));
			super.setGravity(gravity);
		}
	}

	/** Upper-cases the text when all-caps is set via XML. */
	public void setText(CharSequence text, BufferType type)
	{
		try
		{
			// Every text set is upper-cased when the flag is on, including the truncated text.
			super.setText(isAllCaps && text != null ? RichTextUtil.toUppercase(text) : text, type);
		}
		catch(IndexOutOfBoundsException e)
		{
			super.setText(RichTextUtil.workaroundSpanLayoutBug(isAllCaps && text != null ? RichTextUtil.toUppercase(text) : text), type);
		}
	}
}
