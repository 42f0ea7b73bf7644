package com.brisalio.guggenheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.brisalio.Phone;
import com.brisalio.autour.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
	@Test
	public void infoPageComesFromTheLocalServerAndItsLinksNavigate() throws Exception
	{
		Phone.serve(new File("stubs/server/content"));
		Phone phone = Phone.home();
		// the map's entrance links to the information page
		assertTrue(phone.tap("toolbar_button_map"));
		assertTrue(phone.tap("Entrance"));
		assertTrue(phone.tap("More information"));
		WebView web = webView(phone);
		String page = load(phone, web);
		assertEquals("http://127.0.0.1:" + Hosts.http_local_port() + "/file/pages/info.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(page.contains("<h1>Visitor information</h1>"));
		assertTrue(phone.screen().contains("MORE INFORMATION"));
		assertTrue(web.isShown());
		// the server runs only while the activity is resumed
		ActivityController<? extends Activity> top = top(phone);
		top.pause();
		phone.settle(300);
		try {
			new Socket("127.0.0.1", Hosts.http_local_port()).close();
			throw new AssertionError("served while paused");
		} catch (ConnectException expected) {
		}
		top.resume();
		// a link in the page goes back into the app's navigation
		assertTrue(page.contains("href=\"map://?nav=replace\""));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "map://?nav=replace"));
		assertTrue(phone.waitFor("Rotunda", 3000));
		// a page that isn't in the content says so instead
		((HomeActivity) phone.activity()).goToUri(android.net.Uri.parse("internal://pages/nosuch.html?nav=replace"));
		phone.settle(300);
		assertEquals("pages/nosuch.html is not implemented", shadowOf(web).getLastLoadData().data);
	}

	/** Plays the phone's web engine: fetches what the WebView was given and reports the page loaded. */
	static String load(Phone phone, WebView web) throws Exception
	{
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		String page;
		try (InputStream in = c.getInputStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		phone.settle(300);
		return page;
	}

	/** The WebView the page controller made; it joins the screen only once its page has loaded. */
	static WebView webView(Phone phone) throws Exception
	{
		Field controller = HomeActivity.class.getDeclaredField("webController");
		controller.setAccessible(true);
		Field web = WebViewController.class.getDeclaredField("webview");
		web.setAccessible(true);
		return (WebView) web.get(controller.get(phone.activity()));
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> top(Phone phone) throws Exception
	{
		Field f = Phone.class.getDeclaredField("stack");
		f.setAccessible(true);
		return ((Deque<ActivityController<? extends Activity>>) f.get(phone)).peek();
	}
}
