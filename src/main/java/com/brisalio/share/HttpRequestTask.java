package com.brisalio.share;

import android.os.AsyncTask;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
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
			response = execute(request);
			// Error bodies are parsed too, since they say what went wrong.
			return handler.parseResponse(request, EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends the request through the platform's HttpURLConnection: the Apache client bundled with
	 * the app clashes with the platform's own copy of some of its classes.
	 */
	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		connection.setRequestMethod(request.getMethod());
		for (Header header : request.getAllHeaders())
			connection.addRequestProperty(header.getName(), header.getValue());
		HttpEntity body = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
		if (body != null) {
			if (body.getContentType() != null)
				connection.setRequestProperty("Content-Type", body.getContentType().getValue());
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();
		}
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		BasicHttpResponse answer = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, connection.getResponseMessage());
		answer.setEntity(new ByteArrayEntity(in == null ? new byte[0] : ByteStreams.toByteArray(in)));
		return answer;
	}

	@Override
	protected void onPostExecute(T result) {
		handler.onRequestComplete(request, response, result);
	}
}
