/*
 * Shares a photo to Flickr. operationLogin succeeds at once when OAuth tokens are stored and
 * otherwise runs the OAuth login; operationPost checks for a photo and a title before returning an
 * UploadOperation. That operation signs its title and description with OAuth, sends them with the
 * photo as a multipart POST through HttpRequestTask, and turns Flickr's XML answer into SUCCESS,
 * CANCELLED, REAUTH or FAILURE. Posting with an outside editor always fails.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

/**
 * Uploads the photo to Flickr after an OAuth 1.0a login in a WebView. Flickr takes photos only.
 */
public class FlickrProvider implements IShareProvider {

	public static final String NAME = "Flickr";

	/**
	 * Like FacebookProvider's app id, these are placeholders: AutourConfig has no Flickr key.
	 */
	static final String API_KEY = "YOUR_FLICKR_API_KEY";
	static final String API_SECRET = "YOUR_FLICKR_API_SECRET";

	/**
	 * The request-token, authorize and access-token endpoints and the callback are handed to
	 * OAuth.login in the order of the OAuth 1.0a flow.
	 */
	static final String URL_REQUEST_TOKEN = "https://www.flickr.com/services/oauth/request_token";
	static final String URL_AUTHORIZE = "https://www.flickr.com/services/oauth/authorize";
	static final String URL_ACCESS_TOKEN = "https://www.flickr.com/services/oauth/access_token";
	static final String URL_CALLBACK = "http://www.museum.example/share/oauth/flickr";
	static final String URL_UPLOAD = "https://up.flickr.com/services/upload/";

	/**
	 * A failed upload answers <rsp stat="fail"><err code="98" msg="Invalid auth token" /></rsp>.
	 */
	private static final Pattern errorPattern = Pattern.compile("<err code=\"(\\d+)\" msg=\"([^\"]*)\"");

	private final Activity activity;
	private final OAuth oauth;

	public FlickrProvider(Activity activity) {
		this.activity = activity;
		oauth = new OAuth(API_KEY, API_SECRET, activity.getSharedPreferences("com.brisalio.share", Context.MODE_PRIVATE));
	}

	@Override
	public boolean isLoginRequired(boolean withEditor) {
		// A login is needed exactly when OAuth has no tokens, whatever withEditor is.
		return !oauth.areLoginTokensAvailable();
	}

	@Override
	public boolean isPostingSupported(boolean withEditor) {
		// We upload through the API; there is no outside editor.
		return !withEditor;
	}

	@Override
	public IShareOperation operationLogin() {
		// OAuth.login does nothing while a login is stored, so that case succeeds here.
		if (oauth.areLoginTokensAvailable())
			return new ShareOperationStatus(IShareOperation.Type.LOGIN, IShareOperation.Status.SUCCESS);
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
		if (imageUri == null)
			return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE, activity.getString(R.string.SHARE_FLICKR_NO_PHOTO));
		// A photo needs a title; without one the text serves.
		String photoTitle = TextUtils.isEmpty(title) ? text : title;
		// For example, an empty title with the text "Hi" gives the title "Hi"; an empty title and
		// empty text end in failure.
		if (TextUtils.isEmpty(photoTitle))
			return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE, activity.getString(R.string.SHARE_FLICKR_NO_TITLE));
		// The description is the text followed by a space and the link, when a link is given.
		return new UploadOperation(photoTitle, (link != null) ? text + " " + link.toString() : text, imageUri);
	}

	@Override
	public IShareOperation operationPostWithEditor(String title, String text, Uri imageUri, Uri link) {
		return new ShareOperationStatus(IShareOperation.Type.POST, IShareOperation.Status.FAILURE);
	}

	private class UploadOperation implements IShareOperation, HttpRequestTask.ResponseHandler<String> {

		private final Map<String, String> params = new HashMap<String, String>();
		private final Uri image;
		private Delegate delegate;
		/**
		 * Kept so that requestCancel can abort it; it is null until startWithDelegate runs.
		 */
		private HttpPost request;
		private boolean cancelled = false;
		private String resultString = null;

		UploadOperation(String title, String description, Uri image) {
			params.put("title", title);
			params.put("description", description);
			this.image = image;
		}

		@Override
		public void startWithDelegate(Delegate delegate) {
			this.delegate = delegate;
			// Flickr signs every upload parameter but the photo, though all go in the multipart body.
			request = (HttpPost) oauth.signRequest(new HttpPost(URL_UPLOAD), params);
			MultipartEntity entity = new MultipartEntity();
			try {
				for (Map.Entry<String, String> param : params.entrySet())
					entity.putEntity(param.getKey(), new StringEntity(param.getValue(), "UTF-8"));
				// The photo is streamed from the content resolver with -1 as the length, meaning
				// unknown, under the file name photo.jpg.
				entity.putEntity("photo", new InputStreamEntity(activity.getContentResolver().openInputStream(image), -1), "photo.jpg");
			} catch (Exception e) {
				// If a part cannot be built, for example when the photo cannot be opened, the
				// failure is reported at once with the exception's message and nothing is sent.
				resultString = e.getLocalizedMessage();
				delegate.onShareOperationComplete(this, Status.FAILURE);
				return;
			}
			request.setEntity(entity);
			HttpRequestTask.makeRequest(request, this);
		}

		@Override
		public String parseResponse(HttpUriRequest req, String body) {
			return body;
		}

		@Override
		public void onRequestComplete(HttpUriRequest req, HttpResponse response, String body) {
			String code = null;
			// A null body, which HttpRequestTask reports when the request failed, is matched as
			// empty, so no error code is found.
			Matcher error = errorPattern.matcher((body != null) ? body : "");
			if (error.find()) {
				code = error.group(1);
				// For an answer with err code 98 and msg Invalid auth token, code becomes 98 and
				// the result description becomes Invalid auth token.
				resultString = error.group(2);
			}
			Status result;
			// Cancellation is checked first, so an aborted request reports CANCELLED whatever its
			// body says.
			if (cancelled) {
				result = Status.CANCELLED;
			} else if (HttpRequestTask.isResponseSuccess(response) && body.contains("stat=\"ok\"")) {
				result = Status.SUCCESS;
			} else if ("98".equals(code) || "99".equals(code)) {
				// An invalid token or a missing permission: the user must log in again.
				result = Status.REAUTH;
			} else {
				result = Status.FAILURE;
				// No response at all means the request never got an answer; its message becomes
				// the timeout string.
				if (response == null)
					resultString = activity.getString(R.string.SHARE_ERROR_TIMEOUT);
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
			// The flag is set first so that any completion arriving afterwards reports CANCELLED
			// rather than its HTTP result.
			cancelled = true;
			if (request != null)
				request.abort();
		}
	}
}
