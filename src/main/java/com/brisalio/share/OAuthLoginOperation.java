/*
 * Bridges OAuth's login callbacks to a share-operation Delegate: startWithDelegate stores the
 * delegate and then calls the subclass's startLogin, and the show, remove and completion callbacks
 * are forwarded to that delegate. startWithDelegate must come before any callback, since each
 * callback uses the delegate. On failure, the server's oauth_problem is turned into a status and a
 * message that getResultDescription returns.
 */
package com.brisalio.share;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

import org.apache.http.HttpResponse;

public abstract class OAuthLoginOperation implements IShareOperation, OAuth.LoginHandler
{
	protected String resultString;
	protected Context context;
	protected OAuth oauth;
	protected Delegate delegate;
	
	public OAuthLoginOperation(Context context, OAuth oauth)
	{
		this.context = context;
		this.oauth = oauth;
	}
	
	// Overrides for OAuth.LoginHandler
	
	@Override
	public Context getOAuthWebViewContext()
	{
		return context;
	}

	@Override
	public void onOAuthShowWebView(OAuth oauth, WebView webView)
	{
		delegate.showViewForShareOperation(this, webView);
	}
	
	@Override
	public void onOAuthRemoveWebView(OAuth oauth, WebView webView)
	{
		delegate.hideViewForShareOperation(this, webView);
	}
	
	// Overrides for OAuth.LoginHandler
	
	@Override
	public void onOAuthLoginSucceeded(OAuth oauth, Map<String, String> params)
	{
		delegate.onShareOperationComplete(this, Status.SUCCESS);		
	}
	
	@Override
	public void onOAuthLoginFailed(OAuth oauth, HttpResponse response, Map<String, String> params)
	{
		// Advice from the server takes priority; otherwise known problems get a local message, and
		// permission_denied becomes CANCELLED with no message, so
		// {oauth_problem=permission_denied} yields CANCELLED and a null description.
		Status status = Status.FAILURE;
		
		if (params != null)
		{
			resultString = params.get("oauth_problem_advice");
			if (resultString == null)
			{
				String problem = params.get("oauth_problem");
				if ("timestamp_refused".equals(problem))
					resultString = context.getResources().getString(R.string.SHARE_OAUTH_CLOCK);
				else if ("consumer_key_refused".equals(problem) || "user_refused".equals(problem))
					resultString = context.getResources().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS);
				else if ("permission_denied".equals(problem))
					status = Status.CANCELLED;
			}
		}
		
		delegate.onShareOperationComplete(this, status);
	}
	
	// Other methods
	
	public abstract void startLogin();
	
	@Override
	public void startWithDelegate(Delegate delegate)
	{
		this.delegate = delegate;
		startLogin();
	}
	
	@Override
	public Type getType()
	{
		return Type.LOGIN;
	}

	@Override
	public String getResultDescription()
	{
		return resultString;
	}
	
	@Override
	public void requestCancel()
	{
		// Cancels through OAuth, which calls onOAuthLoginFailed with null params, so the operation
		// completes as FAILURE; with no login running, nothing happens.
		oauth.cancelLogin();
	}


}
