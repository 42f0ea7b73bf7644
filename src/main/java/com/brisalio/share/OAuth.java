/*
 * Implements the client side of a three-legged OAuth 1.0 HMAC-SHA1 login on Android, and signs
 * later API requests with the token it obtains. login creates a LoginStateMachine that posts a
 * signed request-token call, shows a WebView at the user-authorization URL, catches the redirect
 * to read the verifier, and then posts the access-token call. HTTP responses come back through
 * HttpRequestTask into onRequestComplete. The outer object and the state machine share
 * access_token, token_secret and login, which are guarded by OAuth's monitor. Tokens from a
 * successful login are saved in SharedPreferences under keys derived from the consumer key.
 * Signing builds a sorted, percent-encoded base string, computes its HMAC and writes the oauth_
 * parameters into an Authorization header.
 */
package com.brisalio.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class OAuth
{
	private static void log(String val)
	{
	}
	
	/**
	 * Created lazily by genNonce on first use and then shared by every instance.
	 */
	private static SecureRandom random = null;
	private String consumer_key, consumer_secret;
	/**
	 * token_secret holds the request-token secret while a login waits for the access token, and
	 * the access-token secret afterwards; both fields are cleared in memory when a login fails.
	 */
	private String access_token, token_secret;
	private SharedPreferences pref;
	/**
	 * Non-null only while a login is in progress; login refuses to start another while it is set,
	 * and onCompletion resets it.
	 */
	private LoginStateMachine login;
	private boolean mustAcceptCookies;
	
	/**
	 * Restores previously saved tokens, so a new instance with the same preferences and consumer
	 * key starts already logged in; with null preferences nothing is loaded or saved.
	 */
	public OAuth(String consumer_key, String consumer_secret, SharedPreferences pref)
	{
		this.consumer_key = consumer_key;
		this.consumer_secret = consumer_secret;
		this.pref = pref;
		
		login = null;
		mustAcceptCookies = false;
		if (pref != null)
		{
			access_token = pref.getString(keyAccessToken(), null);
			token_secret = pref.getString(keyTokenSecret(), null);
		}
		else
		{
			access_token = null;
			token_secret = null;
		}
	}
	
	/**
	 * The keys include the consumer key so several consumers can share one preferences file;
	 * consumer key "abc" gives "access_token_abc".
	 */
	private String keyAccessToken()
	{
		return "access_token_" + consumer_key;
	}
	
	private String keyTokenSecret()
	{
		return "token_secret_" + consumer_key;
	}
	
	public void setCookiePolicy(boolean mustAcceptCookies)
	{
		this.mustAcceptCookies = mustAcceptCookies;
	}
	
	/**
	 * Moves from START through WAITING_FOR_REQUEST_TOKEN, WAITING_FOR_USER_AUTH and
	 * WAITING_FOR_ACCESS_TOKEN to LOGGED_IN; signalFailure can move any other state to FAILED, and
	 * neither final state is ever left.
	 */
	private enum LoginState
	{
		/**
		 * Starting state
		 */
		START,
		/**
		 * We've sent out the initial request to the server, and are waiting for it to respond.
		 */
		WAITING_FOR_REQUEST_TOKEN,
		/**
		 * The user has been redirected to the web authorization, and we're waiting for that to complete.
		 */
		WAITING_FOR_USER_AUTH,		
		/**
		 * Waiting for the access token request to be processed on the server.
		 */
		WAITING_FOR_ACCESS_TOKEN,	
		/**
		 * Logged in state.
		 */
		LOGGED_IN,
		/**
		 * Login failed.
		 */
		FAILED,
	}
	
	/**
	 * Callbacks from the state machine: each login ends with at most one of the failed and
	 * succeeded calls, the context is used to build the WebView, and remove is only sent for a
	 * WebView that was shown.
	 */
	public interface LoginHandler
	{
		void onOAuthLoginFailed(OAuth oauth, HttpResponse response, Map<String, String> result);
		void onOAuthLoginSucceeded(OAuth oauth, Map<String, String> result);
		Context getOAuthWebViewContext();
		void onOAuthShowWebView(OAuth oauth, WebView webView);
		void onOAuthRemoveWebView(OAuth oauth, WebView webView);
	}
	
	/**
	 * Handle returned by login so the caller can abort; cancelling a login that has already
	 * finished has no effect.
	 */
	public interface LoginObject
	{
		public void cancel();
	}
	
	/**
	 * Parses a form-encoded body into a map and leaves onRequestComplete to subclasses;
	 * "oauth_token=a%20b&x=1" yields oauth_token="a b" and x="1", and a repeated key keeps its
	 * last value.
	 */
	public abstract class OAuthParamsResponseHandler implements HttpRequestTask.ResponseHandler<Map<String,String>>
	{
		@Override
		public Map<String, String> parseResponse(HttpUriRequest req, String response) throws Exception
		{
			String[] params = response.split("&");
			HashMap<String, String> result = new HashMap<String, String>();
			for (String param : params)
			{
				// For a pair without '=' this is -1, so substring(0, -1) throws and the whole
				// parse fails.
				int indexEquals = param.indexOf('=');
				String key = param.substring(0,  indexEquals);
				String val = param.substring(indexEquals+1);
				result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
			}
			return result;
		}
	};
	
	private class LoginStateMachine extends OAuthParamsResponseHandler implements LoginObject
	{
		public String urlRequestToken, urlUserAuth, urlAccessToken, urlRedirect;
		public String request_token;
		public LoginHandler handler;
		public LoginState state;
		public WebView webView;
		/**
		 * Records whether onOAuthShowWebView was called, so show is not repeated and remove is
		 * only sent for a view that was shown.
		 */
		public boolean webViewVisible;
		/**
		 * Cookie acceptance as it was before the login forced it on; hideWebView restores it.
		 */
		public boolean wereCookiesEnabled;
		
		public LoginStateMachine(String urlRequestToken, 
				   String urlUserAuth,
				   String urlAccessToken,
				   String urlRedirect,
				   LoginHandler handler)
		{
			this.urlRequestToken = urlRequestToken;
			this.urlUserAuth = urlUserAuth;
			this.urlAccessToken = urlAccessToken;
			this.urlRedirect = urlRedirect;
			this.request_token = null;
			this.handler = handler;
			this.state = LoginState.START;
			this.webView = null;
		}

		/** 
		 * Cancel the login.
		 */
		public synchronized void cancel()
		{
			signalFailure();
		}

		/**
		 * Acts only from START, so a repeated call does nothing; the state is advanced before the
		 * request goes out so that the response is matched against WAITING_FOR_REQUEST_TOKEN.
		 */
		public synchronized void start()
		{
			switch (state)
			{
				case START:
				{
					Map<String, String> queryParams = new HashMap<String,String>();
					// The signature covers oauth_callback; if token_secret is null at this point,
					// the signing key is only the consumer secret followed by '&'.
					queryParams.put("oauth_callback", urlRedirect);
					HttpRequestBase req = OAuth.this.signLoginRequest(new HttpPost(urlRequestToken), queryParams);
					state = LoginState.WAITING_FOR_REQUEST_TOKEN;
					HttpRequestTask.makeRequest(req, this);
				}
					break;

				default:
					break;
			}
		}

		/**
		 * A non-success response or a null result fails; otherwise the current state decides which
		 * token pair the body must contain, and a response that arrives in any other state also
		 * fails.
		 */
		@Override
		public synchronized void onRequestComplete(HttpUriRequest req, HttpResponse response, Map<String,String> result)
		{
			boolean failed = false;
			if (!HttpRequestTask.isResponseSuccess(response))
				failed = true;
			if (result == null)
				failed = true;
			
			log("handler called " + state + " " + req.getMethod() + " " + req.getURI());
			if (!failed)
			{
				switch (state)
				{
					case WAITING_FOR_REQUEST_TOKEN:
						if (result.containsKey("oauth_token_secret") && result.containsKey("oauth_token"))
						{
							// The request-token secret goes into token_secret because
							// signLoginRequest puts it in the key for the access-token call.
							token_secret = result.get("oauth_token_secret");
							request_token = result.get("oauth_token");
							webView = new WebView(handler.getOAuthWebViewContext());
							// next, we need to go to the user authorization
							android.webkit.CookieManager.getInstance().removeAllCookie();
							wereCookiesEnabled = android.webkit.CookieManager.getInstance().acceptCookie();
							android.webkit.CookieManager.getInstance().setAcceptCookie(true);
							
							webView.setWebViewClient(new OAuthViewClient());
							webView.getSettings().setJavaScriptEnabled(true);
							webViewVisible = false;
							// Loading starts before the view is shown, and showWebView keeps it
							// invisible until onPageFinished.
							webView.loadUrl(urlUserAuth + "?oauth_token="+ URLEncoder.encode(request_token));
							
							showWebView();
							state = LoginState.WAITING_FOR_USER_AUTH;
						}
						else 
							failed = true;
						break;
						
					case WAITING_FOR_ACCESS_TOKEN:
						if (result.containsKey("oauth_token") && result.containsKey("oauth_token_secret"))
						{
							token_secret = result.get("oauth_token_secret");
							access_token = result.get("oauth_token");

							// Both values are written together with commit, which writes
							// synchronously, so a later OAuth built on the same preferences
							// restores both.
							if (pref != null)
							{
								SharedPreferences.Editor e = pref.edit()
										.putString(keyAccessToken(), access_token)
										.putString(keyTokenSecret(), token_secret);
								e.commit();
							}

							// The state becomes LOGGED_IN before the callback runs, so a cancel
							// made from inside the handler is ignored by signalFailure.
							state = LoginState.LOGGED_IN;
							handler.onOAuthLoginSucceeded(OAuth.this, result);
							onCompletion(true);
						}
						else 
							failed = true;
						break;
						
					// Covers responses that arrive after a cancel or in an unexpected state; once
					// the state is FAILED, signalFailure ignores them.
					default:
						failed = true;
						break;
				}
			}
			if (failed)
			{
				log("failed handling " + state + " " + req.getMethod() + " " + req.getURI() + result);
				signalFailure(response, result);
			}
			else
				log("succeeded handling " + state + " " + req.getMethod() + " " + req.getURI());
		}
		
		/**
		 * Watches navigation for the redirect URL. It matches on host (ignoring case) and path
		 * only, so the query carrying the token and verifier does not affect the match, and the
		 * redirect is caught as soon as it starts loading.
		 */
		private class OAuthViewClient extends WebViewClient
		{
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap b)
			{
				Uri uri = Uri.parse(url);
				Uri uriToStop = Uri.parse(urlRedirect);
				if (uri.getHost().equalsIgnoreCase(uriToStop.getHost()) &&
					uri.getPath().equals(uriToStop.getPath()))
				{
					onWebViewLoginComplete(uri);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Reveals the view only after a page has loaded; the comparison skips callbacks
				// from a view the machine has already dropped.
				if (webView == view)
					webView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// A load error in the current view fails the whole login.
				if (webView == view)
					signalFailure();
			}
		}
		
		/**
		 * Called by the view client when the redirect is reached; the returned token must equal
		 * the request token and a verifier must be present before the access-token call is made.
		 */
		public synchronized void onWebViewLoginComplete(Uri uri)
		{
			if (state != LoginState.WAITING_FOR_USER_AUTH)
			{
				assert(false);
				signalFailure();
			}
			else
			{
				String token = uri.getQueryParameter("oauth_token");
				String verifier = uri.getQueryParameter("oauth_verifier");
				if (token != null && token.equals(request_token) && verifier != null)
				{
					// Generate access token
					Map<String, String> params = new HashMap<String,String>();
					params.put("oauth_verifier", verifier);
					params.put("oauth_token", request_token);
					HttpRequestBase req = OAuth.this.signLoginRequest(new HttpPost(urlAccessToken), params);
					// The state changes before the request is sent so that onRequestComplete
					// expects the access-token pair.
					state = LoginState.WAITING_FOR_ACCESS_TOKEN;
					HttpRequestTask.makeRequest(req, this);
					// Hiding also restores the saved cookie setting and drops the view, so later
					// callbacks from it are ignored.
					hideWebView();
				}
				else
				{
					log("got invalid result " + uri.getQuery());
					Map<String, String> params = null;
					// A redirect with a denied parameter but no oauth_problem is reported as
					// permission_denied, which OAuthLoginOperation treats as a cancellation; with
					// neither parameter, params stays null.
					String problem = uri.getQueryParameter("oauth_problem");
					if (problem == null)
					{
						String denied = uri.getQueryParameter("denied");
						if (denied != null)
							problem = "permission_denied";
					}
					if (problem != null)
					{
						params = new HashMap<String, String>(1);
						params.put("oauth_problem", problem);
					}
					signalFailure(null, params);
				}
			}
		}
		
		private void signalFailure()
		{
			signalFailure(null, null);
		}
		
		/**
		 * Acts once per login: after FAILED or LOGGED_IN it does nothing, so cancels and repeated
		 * errors have no effect.
		 */
		private void signalFailure(HttpResponse response, Map<String,String> params)
		{
			if (state != LoginState.FAILED && state != LoginState.LOGGED_IN)
			{
				state = LoginState.FAILED;
				hideWebView();
				handler.onOAuthLoginFailed(OAuth.this, response, params);
				onCompletion(false);
			}
		}
		
		/**
		 * Synchronizes on the outer object because login and the token fields are guarded by
		 * OAuth's synchronized methods; on failure only the in-memory tokens are cleared, not the
		 * saved preferences.
		 */
		private void onCompletion(boolean success)
		{
			synchronized (OAuth.this)
			{
				OAuth.this.login = null;
				if (!success)
					OAuth.this.token_secret = OAuth.this.access_token = null;
			}
		}
		
		private void showWebView()
		{
			if (webView != null && !webViewVisible)
			{
				// The view is added invisible so a half-loaded page is not shown; onPageFinished
				// makes it visible.
				webView.setVisibility(View.INVISIBLE);
				handler.onOAuthShowWebView(OAuth.this, webView);
				webView.requestFocus(View.FOCUS_DOWN);
				webViewVisible = true;
			}
		}
		
		private void hideWebView()
		{
			if (webView != null)
			{
				if (webViewVisible)
				{
					handler.onOAuthRemoveWebView(OAuth.this, webView);
				}
				// Cookie acceptance is restored even if the view was never shown.
				CookieManager cm = android.webkit.CookieManager.getInstance();
				cm.setAcceptCookie(wereCookiesEnabled);
				webView = null;
				webViewVisible = false;
			}
		}
		
	}
	
	/**
	 * Returns null without starting if a login is already running or tokens are already held, so
	 * logout must come first to log in again; the returned object can cancel the login.
	 */
	public synchronized LoginObject login(String urlRequestToken, 
						   String urlUserAuth,
						   String urlAccessToken,
						   String urlRedirect,
						   LoginHandler handler)
	{
		// we need OAuth to ensure that we're not trying to log in twice
		if (login != null || areLoginTokensAvailable())
			return null;

		login = new LoginStateMachine(urlRequestToken, urlUserAuth, urlAccessToken, urlRedirect, handler);
		login.start();
		return login;
	}
	
	/**
	 * Cancels any running login, then clears the tokens in memory and in preferences, so
	 * areLoginTokensAvailable is false afterwards.
	 */
	public synchronized void logout()
	{
		cancelLogin();
		token_secret = null;
		access_token = null;
		if (pref != null)
		{
			SharedPreferences.Editor e = pref.edit();
			e = e.remove(keyAccessToken())
					.remove(keyTokenSecret());
			e.commit();
		}
	}
	
	/**
	 * Returns true if a login was running; its cancel reports failure to the handler and clears
	 * login through onCompletion, which re-enters this monitor on the same thread.
	 */
	public synchronized boolean cancelLogin()
	{
		if (login != null)
		{
			login.cancel();
			return true;
		}
		else
			return false;
	}
	
	public synchronized boolean areLoginTokensAvailable()
	{
		return access_token != null && token_secret != null;
	}
	
	/**
	 * Used for the request-token and access-token calls. The key is the consumer secret plus '&',
	 * followed by token_secret when one is held, such as "cs&" or "cs&ts". No oauth_token is added
	 * here, so callers pass it in queryParams.
	 */
	public HttpRequestBase signLoginRequest(HttpRequestBase req, Map<String, String> queryParams)
	{
		String key = consumer_secret + "&";
		if (token_secret != null)
			key += token_secret;
		
		signRequest(req, addOauthQueryParams(queryParams), key);
		return req;
	}
	
	/**
	 * Adds the OAuth authentication information to the request.
	 * If additional query parameters need to be added to the request, pass them in <code>queryParamsOld</code>
	 * Assumes that the request's query parameters have not been added yet.
	 */
	public HttpRequestBase signRequest(HttpRequestBase req, Map<String,String> queryParamsOld)
	{
		assert(access_token != null);
		
		// Adds the access token to the fresh copy and signs with the consumer and token secrets.
		// Parameters without the oauth_ prefix enter the signature but not the header, so the
		// caller must send them with the request.
		Map<String,String> queryParams = addOauthQueryParams(queryParamsOld);
		queryParams.put("oauth_token", access_token);
		signRequest(req, queryParams, consumer_secret + "&" + token_secret);
		return req;
	}
	
	/**
	 * Generates a signature.
	 */
	public static byte[] hmac_sha1(String value, String key) 
	{
	    try 
	    {
	        // Get an hmac_sha1 key from the raw key bytes
	        Mac mac = Mac.getInstance("HmacSHA1");
	        // getBytes uses the platform default charset for both key and value; on any exception
	        // the method returns null.
	        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");

	        // Initialize the Mac instance with the signing key
	        mac.init(secret);

	        // Compute the hmac on input data bytes
	        return mac.doFinal(value.getBytes());
	    }
	    catch (Exception e)
	    {
	    	assert(false);
	    	return null;
	    }
	}
	
	public static long timestamp()
	{
		// Whole seconds since the epoch, truncated, so 5,999 ms gives 5.
		return System.currentTimeMillis() / 1000;
	}
	
	/** generates a random nonce for OAuth
	 */
	public static String genNonce()
	{
		if (random == null)
			random = new SecureRandom();
		
		// 42 random bytes encode to exactly 56 Base64 characters with no padding, and NO_WRAP
		// keeps line breaks out.
		byte[] bytes = new byte[42];
		random.nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
	
	/** Add OAuth parameters to the existing HashMap.
	 *  A new HashMap is returned to prevent accidentally modifying the caller's HashMap.
	 */
	private Map<String,String> addOauthQueryParams(Map<String, String> queryParamsOld)
	{
		// Copies first so the caller's map is left untouched; every call generates a fresh nonce
		// and timestamp.
		Map<String,String> queryParams = new HashMap<String, String>(queryParamsOld);
		
		queryParams.put("oauth_consumer_key", consumer_key);
		
		queryParams.put("oauth_nonce", genNonce());
		queryParams.put("oauth_signature_method", "HMAC-SHA1");
		queryParams.put("oauth_timestamp", "" + timestamp());
		queryParams.put("oauth_version", "1.0");
		
		return queryParams;
	}
	
	/** Encodes a String, ensuring that it's encoded the correct way for OAuth.
	 */
	protected String urlencode(String st)
	{
		// Uri.encode leaves ! * ' ( ) unescaped, so they are escaped here as OAuth's
		// percent-encoding requires; "a b!" becomes "a%20b%21".
		return Uri.encode(st).replace("!", "%21").replace("*", "%2A").replace("'", "%27")
				.replace("(", "%28").replace(")", "%29");
	}

	/** Signs the request with an OAuth signature computed from its method, URL and the given
	 *  query parameters, and adds the resulting HTTP Authorization header to it.
	 *  
	 * @param signingKey Should be concatenation of consumer_secret and token_secret
	 */
	private void signRequest(HttpRequestBase req, Map<String,String> queryParams, String signingKey)
	{
		// For now, assume URL does not contain query parameters
		assert(req.getURI().getQuery() == null);
		
		// The TreeSet sorts the parameters by raw key, and they are joined as key=value pairs with
		// each side percent-encoded.
		StringBuilder sbParams = new StringBuilder();
		TreeSet<String> allParamKeys = new TreeSet<String>(queryParams.keySet());
		for (String key : allParamKeys)
		{
			if (sbParams.length() > 0)
				sbParams.append("&");
			sbParams.append(urlencode(key));
			sbParams.append("=");
			sbParams.append(urlencode(queryParams.get(key)));
			
			log(key + " = " + queryParams.get(key));
			if (!key.startsWith("oauth_"))
				log(key + "=" + urlencode(queryParams.get(key)));
		}
		
		log("signing secret: " + signingKey);
		// The whole parameter string is encoded again as the third part; the URI's ':' and '/'
		// become %3A and %2F.
		String baseString = req.getMethod() + "&" + urlencode(req.getURI().toString()) + "&" + urlencode(sbParams.toString());
		log("baseString:" + baseString);
		byte[] signature_hmac_sha1 = hmac_sha1(baseString, signingKey);
		String signature = Base64.encodeToString(signature_hmac_sha1, Base64.NO_WRAP);
		log("signature:" + signature);
		// queryParams is the private copy made by addOauthQueryParams, so the signature can be
		// added to it and is picked up by the header loop below.
		queryParams.put("oauth_signature", signature);

		// the Authorization header carries only the oauth_ parameters, including the signature
		StringBuilder sbAuth = new StringBuilder();
		// Builds a header such as OAuth oauth_consumer_key="k", oauth_nonce="n", with keys sorted
		// and values percent-encoded.
		TreeSet<String> oauthParamKeys = new TreeSet<String>(queryParams.keySet());
		for (String key : oauthParamKeys)
		{
			if (key.startsWith("oauth_"))
			{
				if (sbAuth.length() > 0)
					sbAuth.append(", ");
				else
					sbAuth.append("OAuth ");

				sbAuth.append(key);
				sbAuth.append("=\"");
				sbAuth.append(urlencode(queryParams.get(key)));
				sbAuth.append("\"");
			}
		}
		
		req.addHeader("Authorization", sbAuth.toString());
	}
};
