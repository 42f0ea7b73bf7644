/*
 * Posts status text, with an optional image and link, to Twitter after an OAuth login. The
 * constructor builds an OAuth helper over the app's shared preferences. operationLogin runs the
 * request-token, authorize and access-token flow unless tokens are already stored. operationPost
 * returns a PostOperation that, once started with a delegate, signs a POST, sends it through
 * HttpRequestTask and reports one status back to that delegate. getCharacterCount applies the
 * service's length rules so callers can check text against getCharacterLimit.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.brisalio.autour.Autour;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tweets through the Twitter API 1.1 after an OAuth 1.0a login in a WebView.
 */
public class TwitterProvider implements ICharacterCountingShareProvider {

	public static final String NAME = "Twitter";

	static final String URL_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	static final String URL_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
	static final String URL_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";
	static final String URL_CALLBACK = "http://www.museum.example/share/oauth/twitter";
	static final String URL_UPDATE = "https://api.twitter.com/1.1/statuses/update.json";
	static final String URL_UPDATE_WITH_MEDIA = "https://api.twitter.com/1.1/statuses/update_with_media.json";

	/**
	 * Twitter counts every link as a t.co link of this length, and reserves as much for a photo.
	 */
	static final int SHORT_URL_LENGTH = 23;
	/**
	 * Matches http or https up to the next whitespace, so punctuation that directly follows a link
	 * counts as part of it.
	 */
	private static final Pattern urlPattern = Pattern.compile("https?://\\S+");

	private final Activity activity;
	private final OAuth oauth;

	public TwitterProvider(Activity activity) {
		this.activity = activity;
		// Flickr keeps its tokens in the same preferences; OAuth names them by consumer key.
		oauth = new OAuth(Autour.getConfig().getTwitterKey(), Autour.getConfig().getTwitterSecret(),
				activity.getSharedPreferences("com.brisalio.share", Context.MODE_PRIVATE));
	}

	@Override
	public int getCharacterLimit() {
		return 140;
	}

	@Override
	public int getCharacterCount(String text, boolean withImage) {
		int count = text.length();
		Matcher m = urlPattern.matcher(text);
		while (m.find())
			count += SHORT_URL_LENGTH - m.group().length();
		return withImage ? count + SHORT_URL_LENGTH : count;
	}

	@Override
	public boolean isLoginRequired(boolean withEditor) {
		// The withEditor flag plays no part, because login depends only on whether tokens are
		// stored.
		return !oauth.areLoginTokensAvailable();
	}

	@Override
	public boolean isPostingSupported(boolean withEditor) {
		// We post through the API; there is no outside editor.
		return !withEditor;
	}

	@Override
	public IShareOperation operationLogin() {
		// OAuth.login does nothing while a login is stored, so that case succeeds here.
		if (oauth.areLoginTokensAvailable())
			return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
		// The anonymous operation passes itself to oauth.login as the callback target, so the
		// OAuth flow reports its result to this operation.
		return new OAuthLoginOperation(activity, oauth) {
			@Override
			public void startLogin() {
				oauth.login(URL_REQUEST_TOKEN, URL_AUTHORIZE, URL_ACCESS_TOKEN, URL_CALLBACK, this);
			}
		};
	}

	@Override
	public void logout() {
		oauth.logout();
	}

	@Override
	public IShareOperation operationPost(String title, String text, Uri imageUri, Uri link) {
		// The link follows the text after a space, as in NativeProvider.
		return new PostOperation((link != null) ? text + " " + link.toString() : text, imageUri);
	}

	@Override
	public IShareOperation operationPostWithEditor(String title, String text, Uri imageUri, Uri link) {
		// Fails at once, which matches isPostingSupported returning false when an editor is
		// requested.
		return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
	}

	/**
	 * A one-shot post: startWithDelegate builds and sends the request, and onRequestComplete
	 * reports exactly one Status to the delegate.
	 */
	private class PostOperation implements IShareOperation, HttpRequestTask.ResponseHandler<Integer> {

		private final String status;
		private final Uri image;
		private Delegate delegate;
		/**
		 * The request is kept so requestCancel can abort it while it is in flight.
		 */
		private HttpPost request;
		private boolean cancelled = false;
		/**
		 * Stays null for success, cancellation and unrecognised failures, so getResultDescription
		 * can return null.
		 */
		private String resultString = null;

		PostOperation(String status, Uri image) {
			this.status = status;
			this.image = image;
		}

		@Override
		public void startWithDelegate(Delegate delegate) {
			this.delegate = delegate;
			try {
				if (image == null) {
					// A form body is signed along with the OAuth parameters.
					request = (HttpPost) oauth.signRequest(new HttpPost(URL_UPDATE), Collections.singletonMap("status", status));
					// The body must carry the same status value that was passed to signRequest,
					// since OAuth 1.0a signs form parameters and a mismatch makes the signature
					// fail.
					request.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("status", status)), "UTF-8"));
				} else {
					// A multipart body is not signed.
					request = (HttpPost) oauth.signRequest(new HttpPost(URL_UPDATE_WITH_MEDIA), Collections.<String, String>emptyMap());
					MultipartEntity entity = new MultipartEntity();
					entity.putEntity("status", new StringEntity(status, "UTF-8"));
					// A length of -1 tells the entity its length is unknown. If the image URI
					// cannot be opened, the exception is caught below.
					entity.putEntity("media[]", new InputStreamEntity(activity.getContentResolver().openInputStream(image), -1), "photo.jpg");
					request.setEntity(entity);
				}
			} catch (Exception e) {
				// Any failure while building the request completes synchronously with FAILURE, and
				// the return means nothing is sent.
				resultString = e.getLocalizedMessage();
				delegate.onShareOperationComplete(this, Status.FAILURE);
				return;
			}
			HttpRequestTask.makeRequest(request, this);
		}

		@Override
		public Integer parseResponse(HttpUriRequest req, String body) throws Exception {
			// An error reads {"errors":[{"code":187,"message":"Status is a duplicate."}]}.
			JSONArray errors = new JSONObject(body).optJSONArray("errors");
			// Returns the first error code, or 0 when the body has no errors array.
			return (errors != null) ? errors.getJSONObject(0).getInt("code") : 0;
		}

		@Override
		public void onRequestComplete(HttpUriRequest req, HttpResponse response, Integer code) {
			Status result;
			// Cancellation is checked first, so an aborted request reports CANCELLED rather than
			// FAILURE.
			if (cancelled) {
				result = Status.CANCELLED;
			} else if (HttpRequestTask.isResponseSuccess(response)) {
				result = Status.SUCCESS;
			} else if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				// The stored login was revoked or has expired.
				result = Status.REAUTH;
			} else {
				result = Status.FAILURE;
				// A null response is reported as a timeout. Only codes 187 and 186 get a specific
				// message.
				if (response == null)
					resultString = activity.getString(R.string.SHARE_ERROR_TIMEOUT);
				else if (code != null && code == 187)
					resultString = activity.getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST);
				else if (code != null && code == 186)
					resultString = activity.getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG);
			}
			delegate.onShareOperationComplete(this, result);
		}

		@Override
		public Type getType() {
			return Type.POST;
		}

		@Override
		public String getResultDescription() {
			return resultString;
		}

		@Override
		public void requestCancel() {
			// The flag is set before abort so that onRequestComplete sees it when the aborted
			// request finishes.
			cancelled = true;
			if (request != null)
				request.abort();
		}
	}
}
