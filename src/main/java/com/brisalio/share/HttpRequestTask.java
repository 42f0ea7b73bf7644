package com.brisalio.share;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs one request and parses its body in the background, then hands both to the handler on the
 * UI thread. On an exception the result is null, and so is the response if none arrived.
 */
public class HttpRequestTask<T> extends AsyncTask<Void, Void, T> {

	public interface ResponseHandler<T> {
		T parseResponse(HttpUriRequest req, String body) throws Exception;
		void onRequestComplete(HttpUriRequest req, HttpResponse response, T result);
	}

	private final HttpUriRequest request;
	private final ResponseHandler<T> handler;
	private HttpResponse response;

	private HttpRequestTask(HttpUriRequest request, ResponseHandler<T> handler) {
		this.request = request;
		this.handler = handler;
	}

	public static <T> void makeRequest(HttpUriRequest request, ResponseHandler<T> handler) {
		new HttpRequestTask<T>(request, handler).execute();
	}

	public static boolean isResponseSuccess(HttpResponse response) {
		return response != null && response.getStatusLine().getStatusCode() / 100 == 2;
	}

	@Override
	protected T doInBackground(Void... params) {
		try {
			response = new DefaultHttpClient().execute(request);
			// Error bodies are parsed too, since they say what went wrong.
			return handler.parseResponse(request, EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(T result) {
		handler.onRequestComplete(request, response, result);
	}
}
