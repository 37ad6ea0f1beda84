/*
 * Appends the attributes as a query to the base URL and fetches it on a background thread. Back on
 * the main thread, it records success and calls onPostHttpExecute with the whole body as a stream,
 * or with null on any failure. A subclass that overrides onPostHttpExecute and calls super, as
 * XmlRequest does, gets the error toast on failure unless disableHttpErrorToast was called first.
 */
package com.lorriro.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Sends a GET (or, with a body, a POST) off the main thread and hands the answer to onPostHttpExecute. */
public class HttpRequest {

	protected Context mContext;
	/**
	 * Set only when a response arrives, so with several requests in flight it reflects whichever
	 * finished last.
	 */
	protected boolean mHttpRequestSuccessful = false;
	private boolean mShowHttpErrorToast = true;

	public HttpRequest(Context context) {
		mContext = context;
	}

	protected void disableHttpErrorToast() {
		mShowHttpErrorToast = false;
	}

	protected void sendRequest(String url, ArrayList<URLAttribute> attributes) {
		sendRequest(url, attributes, null);
	}

	protected void sendRequest(final String url, final ArrayList<URLAttribute> attributes, final String postBody) {
		new AsyncTask<Void, Void, byte[]>() {
			@Override
			protected byte[] doInBackground(Void... dummy) {
				StringBuilder urlString = new StringBuilder(url);
				for (int i = 0; i < attributes.size(); i++) {
					// The first attribute always opens the query with ?, so base u with a=1 and
					// b=2 gives u?a=1&b=2. The base URL must therefore carry no query of its own,
					// and an empty list leaves it unchanged.
					urlString.append(i == 0 ? "?" : "&").append(attributes.get(i));
				}
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(urlString.toString()).openConnection();
					if (postBody != null) {
						// Allowing output makes HttpURLConnection send the body as a POST instead
						// of a GET.
						connection.setDoOutput(true);
						connection.getOutputStream().write(postBody.getBytes("UTF-8"));
					}
					// Any status but 200, including other 2xx codes, counts as a failure.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						body.write(buffer, 0, n);
					}
					in.close();
					return body.toByteArray();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(byte[] body) {
				mHttpRequestSuccessful = body != null;
				onPostHttpExecute(mHttpRequestSuccessful ? new ByteArrayInputStream(body) : null);
			}
		}.execute();
	}

	protected void onPostHttpExecute(InputStream result) {
		if (result == null && mShowHttpErrorToast) {
			Toast.makeText(mContext, R.string.http_error, Toast.LENGTH_SHORT).show();
		}
	}
}
