package com.brisalio;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of the phone's web engine, which Robolectric lacks: what the app gives a WebView is loaded (an
 * http(s) URL fetched), the WebViewClient hears the page started and finished, and Phone shows the page's text and
 * follows its links.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView
{
	private static final Pattern LINK = Pattern.compile("(?is)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>");

	@RealObject
	private WebView web;
	private String page = "";

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers)
	{
		super.loadUrl(url, headers);
		load(url, null);
	}

	@Implementation
	protected void loadData(String data, String mimeType, String encoding)
	{
		super.loadData(data, mimeType, encoding);
		load("about:blank", data);
	}

	/** As the engine does, after the app's call has returned: starts the page, loads it, finishes it. */
	private void load(String url, String data)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (getWebViewClient() != null)
				getWebViewClient().onPageStarted(web, url, null);
			page = data != null ? data : fetch(url);
			if (getWebViewClient() != null)
				getWebViewClient().onPageFinished(web, url);
		});
	}

	private static String fetch(String url)
	{
		if (!url.startsWith("http"))
			return "";
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "Webpage not available";
		}
	}

	/** The page's text, a line a block, its links as [link text]. */
	public String text()
	{
		StringBuilder s = new StringBuilder();
		String html = LINK.matcher(page.replaceAll("(?is)<head>.*</head>", "")).replaceAll("[$2]");
		for (String line : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().split("\n"))
			if (!line.trim().isEmpty())
				s.append(line.trim()).append('\n');
		return s.toString();
	}

	/** Follows the page's link of that text as a finger on it would: the WebViewClient may take it, else the page goes there. */
	public boolean tap(String linkText)
	{
		for (Matcher link = LINK.matcher(page); link.find(); )
			if (Html.fromHtml(link.group(2), Html.FROM_HTML_MODE_LEGACY).toString().trim().equalsIgnoreCase(linkText)) {
				WebViewClient client = getWebViewClient();
				if (client == null || !client.shouldOverrideUrlLoading(web, link.group(1)))
					web.loadUrl(link.group(1));
				return true;
			}
		return false;
	}
}
