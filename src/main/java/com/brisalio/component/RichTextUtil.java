/*
 * Turns marked-up strings into styled Android text and assembles text while keeping spans.
 * fromStringWithTags maps flat tag pairs to spans from a name-to-style map. FontStyler parses HTML
 * with Html.fromHtml and swaps bold and italic StyleSpans for CustomTypefaceSpans built from its
 * typefaces. workaroundSpanLayoutBug widens metric-affecting spans out to the nearest whitespace.
 * The static tag map and the two patterns are filled once at class load and are shared by every
 * call.
 */
package com.brisalio.component;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class RichTextUtil {
	/**
	 * Keys are lower case to match the lowercased lookup in fromStringWithTags; the span instances
	 * are shared, so they are attached only as wrapped copies.
	 */
	private static final HashMap<String, CharacterStyle> TAG_NAME_TO_SPAN = new HashMap<>();
	static {
		TAG_NAME_TO_SPAN.put("i", new StyleSpan(Typeface.ITALIC));
		TAG_NAME_TO_SPAN.put("b", new StyleSpan(Typeface.BOLD));
		TAG_NAME_TO_SPAN.put("u", new UnderlineSpan());
		TAG_NAME_TO_SPAN.put("sup", new SuperscriptSpan());
		TAG_NAME_TO_SPAN.put("sub", new SubscriptSpan());
	}

	/**
	 * Matching is case-sensitive and covers br and p tags without attributes in open, close or
	 * self-closing form, plus CRLF pairs.
	 */
	private static final Pattern patternToNewline = Pattern.compile("(</?(br|p)/?>|\r\n)");
	private static final Pattern patternReduceNewlines = Pattern.compile("\n\\s*\n(\\s*\n)+");

	// widens every metric-affecting span so that it starts and ends at the nearest whitespace
	// (space, newline or tab), so a span never begins or ends in the middle of a word.
	public static CharSequence workaroundSpanLayoutBug(CharSequence str) {
		if (str instanceof Spanned) {
			SpannableString s = new SpannableString(str);
			for (MetricAffectingSpan span : s.getSpans(0, s.length(), MetricAffectingSpan.class)) {
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);
				// For example, in "ab cd" a span over "d" (4..5) scans back from 3, stops at the
				// space at 2 and so starts at 3; the end 5 equals the length and stays.
				int newStart = findLinebreakPoint(s, start - 1, -1) + 1;
				int newEnd = findLinebreakPoint(s, end, 1);
				if ((start != newStart) || (end != newEnd)) {
					s.removeSpan(span);
					s.setSpan(span, newStart, newEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			str = s;
		}
		return str;
	}

	/**
	 * Returns the index of the first space, newline or tab reached from startAt in the given
	 * direction, or -1 or length if it runs off either end.
	 */
	private static int findLinebreakPoint(SpannableString s, int startAt, int direction) {
		int i = startAt;
		while (i >= 0 && i < s.length()) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\n' || c == '\t') {
				break;
			}
			i += direction;
		}
		return i;
	}

	public static CharSequence fromStringWithTags(String str) {
		return fromStringWithTags(str, TAG_NAME_TO_SPAN);
	}

	/**
	 * Tags do not nest: the text up to the matching end tag is copied verbatim and is spanned only
	 * when the map has the lowercased name, otherwise it is kept unstyled. For example, "<b>This
	 * is</b><i> my test</i>" gives "This is my test" with bold over 0..7 and italic over 7..15.
	 */
	public static CharSequence fromStringWithTags(String value, Map<String, CharacterStyle> spans) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// <b>This is</b><i> my test</i>... <br>
		int indexNextChar = 0;
		for (;;) {
			int indexNextTag = value.indexOf('<', indexNextChar);
			if (indexNextTag == -1) {
				break;
			}
			int indexRightBracket = value.indexOf('>', indexNextTag);
			if (indexRightBracket == -1) {
				break;
			}
			String tagname = value.substring(indexNextTag + 1, indexRightBracket);
			// The end tag repeats the opening text exactly, case included, so "<B>x</b>" stops
			// parsing.
			String endtag = "</" + tagname + ">";
			final int indexTagEnd = value.indexOf(endtag, indexRightBracket + 1);
			if (indexTagEnd == -1) {
				break;
			}
			sb.append(value.substring(indexNextChar, indexNextTag));
			final int indexStart = sb.length();
			final String spanString = value.substring(indexRightBracket + 1, indexTagEnd);
			sb.append(spanString);
			CharacterStyle s = spans.get(tagname.toLowerCase());
			if (s != null) {
				// wrap yields a fresh object each time, because one span object can be attached
				// only once per Spannable and the map entries are reused.
				sb.setSpan(CharacterStyle.wrap(s), indexStart, indexStart + spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			indexNextChar = indexTagEnd + endtag.length();
		}
		// After a break, such as a lone <br>, the unparsed tag and everything after it are
		// appended as plain text.
		sb.append(value.substring(indexNextChar));
		return sb;
	}

	/**
	 * Holds optional bold and italic typefaces plus two chainable flags that fromHTML reads; a
	 * null typeface leaves that style's StyleSpans in place.
	 */
	public static class FontStyler {
		private static final Pattern newlinesPattern = Pattern.compile("\r\n|\n");
		protected Typeface typefaceBold;
		protected Typeface typefaceItalic;
		private boolean disableRelativeSizes = false;
		private boolean lineBreakNewlines = false;

		public FontStyler(Typeface typefaceBold, Typeface typefaceItalic) {
			this.typefaceBold = typefaceBold;
			this.typefaceItalic = typefaceItalic;
		}
		
		public FontStyler setDisableRelativeSizes(boolean b) {
			this.disableRelativeSizes = b;
			return this;
		}

		public FontStyler setLineBreakNewlines(boolean b) {
			this.lineBreakNewlines = b;
			return this;
		}
		
		public Typeface getTypefaceBold() { return typefaceBold; }
		public Typeface getTypefaceItalic() { return typefaceItalic; }

		public CustomTypefaceSpan spanBold() {
			return typefaceBold != null ? new CustomTypefaceSpan(typefaceBold) : null;
		}

		public CustomTypefaceSpan spanItalic() {
			return typefaceItalic != null ? new CustomTypefaceSpan(typefaceItalic) : null;
		}

		public CharSequence fromHTML(String html) {
			return fromHTML(html, null, null);
		}

		@SuppressWarnings("deprecation")
		public CharSequence fromHTML(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
			SpannableString result = null;
			if (html != null) {
				if (lineBreakNewlines) {
					// HTML parsing treats raw newlines as spaces, so they are turned into <br>
					// first.
					html = newlinesPattern.matcher(html).replaceAll("<br>");
				}
				result = new SpannableString(android.text.Html.fromHtml(html, imageGetter, tagHandler));
				if (disableRelativeSizes) {
					// remove all spans which are RelativeSizeSpan
					RelativeSizeSpan[] relSpans = result.getSpans(0, result.length(), RelativeSizeSpan.class);
					for (RelativeSizeSpan span : relSpans) {
						result.removeSpan(span);
					}
				}
				// go through all the StyleSpans, and replace them with CustomTypefaceSpans for the type of style (but keeping the same position)
				StyleSpan styleSpans[] = result.getSpans(0, result.length(), StyleSpan.class);
				for (StyleSpan span : styleSpans) {
					CustomTypefaceSpan sImpl = null;
					// Only plain BOLD and ITALIC are replaced; BOLD_ITALIC and other styles stay
					// as StyleSpans.
					switch (span.getStyle()) {
						case Typeface.BOLD:
							sImpl = spanBold();
							break;
						case Typeface.ITALIC:
							sImpl = spanItalic();
							break;
					}
					if (sImpl != null) {
						int st = result.getSpanStart(span);
						int en = result.getSpanEnd(span);
						result.removeSpan(span);
						result.setSpan(sImpl, st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			return result;
		}
	}
	
	public static SpannableStringBuilder join(CharSequence prepend, CharSequence separator, CharSequence terminator, CharSequence... params) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		appendJoined(sb, prepend, separator, terminator, params);
		return sb;
	}

	/**
	 * Skips null or empty params and appends the terminator only if something was written. An
	 * IOException is printed and the Appendable is returned anyway. For example, ("[", ", ", "]",
	 * "a", null, "b") gives "[a, b]".
	 */
	public static Appendable appendJoined(Appendable a, CharSequence prepend, CharSequence separator, CharSequence terminator, CharSequence... params) {
		try {
			boolean appendedAny = false;
			for (CharSequence param : params) {
				if (param != null && param.length() != 0) {
					// With a null separator the prepend goes before every param, so ("-", null,
					// ".", "a", "b") gives "-a-b.".
					if (!appendedAny || separator == null) {
						if (prepend != null) {
							a.append(prepend);
						}
						appendedAny = true;
					} else {
						a.append(separator);
					}
					a.append(param);
				}
			}
			if (appendedAny && terminator != null) {
				a.append(terminator);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return a;
	}
	
	/**
	 * Returns null for a null s; otherwise one span covers the whole text.
	 */
	public static SpannableString spanned(CharSequence s, Object span) {
		SpannableString result = null;
		if (s != null) {
			result = new SpannableString(s);
			result.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}

	public static CharSequence toUppercase(CharSequence s) {
		if (s == null) {
			return null;
		} else {
			String uc = s.toString().toUpperCase();
			if (s instanceof Spanned) {
				Spanned src = (Spanned)s;
				SpannableString dest = new SpannableString(uc);
				Object spans[] = src.getSpans(0, src.length(), Object.class);
				for (Object span : spans) {
					int start = src.getSpanStart(span);
					int end = src.getSpanEnd(span);
					int flags = src.getSpanFlags(span);
					// Each span keeps the source's offsets and flags on the uppercased copy.
					dest.setSpan(span, start, end, flags);
				}
				return dest;
			} else {
				return uc;
			}
		}
	}

	// turns <br>, <p> tags and \r\n into newlines, trims leading and trailing newlines,
	// collapses long runs of newlines and then encodes the remaining newlines as <br/>.
	public static String convertHtmlNewlines(String s) {
		if (s == null) {
			return null;
		} else {
			// For example, "<p>Hi<br>\n\n\nthere</p>" becomes "\nHi\n\n\n\nthere\n". It is then
			// trimmed to "Hi\n\n\n\nthere", collapsed to "Hi\n\nthere" and returned as
			// "Hi<br/><br/>there".
			String s2 = patternToNewline.matcher(s).replaceAll("\n");
			int i = 0;
			int len = s2.length();
			// we want to remove any leading and trailing newlines, not individual instances of \n\s+\n
			while (i < len && s2.charAt(i) == '\n') {
				i++;
			}
			while (i < len && s2.charAt(len - 1) == '\n') {
				len--;
			}
			s2 = s2.substring(i, len);
			// collapse runs of three or more newlines (with whitespace between) into a single blank line
			s2 = patternReduceNewlines.matcher(s2).replaceAll("\n\n");
			// Strips whitespace left at either end, such as a space that sat before a removed
			// trailing newline.
			s2 = s2.trim();
			s2 = s2.replace("\n", "<br/>");
			return s2;
		}
	}
}
