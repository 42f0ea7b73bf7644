/*
 * Shows a web page inside the content area, either a local file served through the app's local
 * HTTP host or a short HTML-escaped notice for unsupported URIs. The WebView is created on first
 * use and then reused. A counter of prepares minus hides decides when the WebViewClient is
 * installed and when it is removed. Each prepare sets waitingForLoad, and the next finished page
 * clears it and reports the controller ready once. Link taps are not followed in the WebView but
 * handed to the activity's URI navigation.
 */
package com.brisalio.guggenheim;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Debug;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.UriUtil;

import java.io.File;
import java.util.Map;

public class WebViewController extends ContentController
{
	private WebView webview;
	/**
	 * True from each prepare until the next onPageFinished, so only the first page completion
	 * after a prepare reports readiness.
	 */
	private boolean waitingForLoad = false;
    /**
     * Count of prepares minus hides while the WebView exists; the client is installed when it is 0
     * and removed when onHide brings it back to 0.
     */
    private int showing = 0;
    /**
     * Joined path of the internal file being shown, or null for other schemes; reported to
     * analytics.
     */
    private String objectName;

    public WebViewController(HomeActivity activity)
    {
        super(activity);
    }

    @Override
    public View getView()
    {
    	return webview;
    }

    public void setContent(String content)
    {
    	// A color of 0 is fully transparent, so the page is drawn over whatever lies behind the
    	// view.
    	webview.setBackgroundColor(0);
    	webview.loadData( content, "text/html; charset=UTF-8", null );
    }

    public void loadFile(String filename)
    {
    	File file = Datastore.getFile(filename);
    	if (file != null)
    	{
    		// The file is loaded over the app's local HTTP host and port under /file/ rather than
    		// read directly, using the same relative name.
    		String internalUrl = Hosts.http_local_host() + ":" + Hosts.http_local_port() + "/file/" + filename;
    		webview.setBackgroundColor(0);
        	webview.loadUrl(internalUrl);
    	}
    	else
    	{
    		setContent(TextUtils.htmlEncode(filename + " is not implemented"));
    	}
    }

    @Override
    public void onPrepareToShow(Uri uri)
    {
    	// Created only once; later prepares reuse the same WebView and its settings.
    	if (webview == null)
    	{
    		webview = new WebView(activity.getBaseContext());
            webview.getSettings().setBuiltInZoomControls(false);
            webview.getSettings().setDatabaseEnabled(true);    	
            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setLightTouchEnabled(true);
            webview.getSettings().setNeedInitialFocus(true);
            webview.requestFocus(View.FOCUS_DOWN);
            webview.setBackgroundColor(255);
            webview.setHorizontalScrollBarEnabled(true);
            webview.setScrollbarFadingEnabled(true);
            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.setVerticalScrollBarEnabled(false);
    		webview.setWebChromeClient(new WebChromeClient());
    	}
    	// Only the first prepare of a run installs the client; nested prepares keep the existing
    	// one.
    	if (showing == 0)
    	{
	    	webview.setWebViewClient(new WebViewClient()
	    	{
	    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	    		{
	    			Debug.print("WEBVIEWCLIENT ERROR: " + errorCode + " " + description + " " + failingUrl);
	    		}
	    		
	    		public boolean shouldOverrideUrlLoading(WebView view, String url)
	    		{
	    			final Uri uri = Uri.parse(url);
	    			// Navigation is posted to the view's message queue so it runs after this
	    			// callback returns, not inside it.
	    			view.post(new Runnable() { public void run() { activity.goToUri(uri); }
	    			});
	    			// We're successfully handling the load in the activity, so return true to indicate that we don't want the webview to handle it.
	    			return true;
	    		}

	    		public void onPageFinished(WebView view, String url)
	    		{
	    			// Later page finishes, such as in-page reloads, do not report readiness again.
	    			if (waitingForLoad)
	    			{
	    	            activity.contentControllerReady(WebViewController.this);
	    	            waitingForLoad = false;
	    			}
	    		}

	    	});
    	}
    	showing++;
    	
		// Set before loading starts so the onPageFinished for this load sees it.
		waitingForLoad = true;
		if (uri.getScheme().equals("internal"))
    	{
			StringBuilder filename = new StringBuilder();
			// Path segments are joined with "/", so segments "help" and "about.html" give
			// "help/about.html".
			for (String part : UriUtil.splitUriPath(uri))
			{
				if (filename.length() > 0)
					filename.append("/");
				filename.append(part);
			}
			objectName = filename.toString();
    		loadFile(objectName);
    	}
		else
		{
			setContent(TextUtils.htmlEncode(uri + " is not implemented"));
			objectName = null;
		}

        String title = uri.getQueryParameter("title");
        // With no title parameter headerUri is left as it was.
        if (title != null)
        	headerUri = BackHeaderController.makeUri(uri);
    }

    @Override
    public String getAnalyticsScreenName() {
    	return "Information";
    }
    
    @Override
    public Map<String, String> getAnalyticsScreenParameters() {
    	return TristanLogger.map("1.objectName", objectName);
    }

    @Override
    public synchronized void onHide()
    {
    	super.onHide();
        if (webview != null)
        {
	        showing--;
	        if (showing==0)
	        	webview.setWebViewClient(null);
        }
    }

}
