/*
 * Fetches a three-word address for a coordinate over HTTP and hands the first line of the reply to
 * a listener. sendRequest sends only when no request is pending and the minimum interval since the
 * last send has passed; otherwise the call is dropped. onPostHttpExecute clears the pending flag,
 * passes the stream to HttpRequest, then reads one line and reports it.
 */
package com.lorriro.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class What3WordsRequest extends HttpRequest {
	
	private boolean mPendingRequest = false;
	private What3WordsRequestListener listener;
	private String language;
	private long minRequestInterval = 0;
	private long lastRequestTime = 0;

	public What3WordsRequest(Context context, What3WordsRequestListener listener, long minRequestInterval) {
		super(context);
		this.listener = listener;
		// The language is read once here, so a later change of locale does not affect requests
		// from this instance.
		language = Locale.getDefault().getLanguage();
		this.minRequestInterval = minRequestInterval;
	}

	public interface What3WordsRequestListener {
		public void setWhat3Words(String w3w);
	}
	
    public void sendRequest(double latitude, double longitude) {
		// Strict comparison with the last send time, which starts at 0; interval 1000 ms and a
		// call 999 ms later gives false, so nothing is sent.
		boolean intervalElapsed = (System.currentTimeMillis() - lastRequestTime > minRequestInterval);
    	if(!mPendingRequest && intervalElapsed) {
    		mPendingRequest = true;
	        ArrayList<URLAttribute> queryStrings = new ArrayList<URLAttribute>();
	        // Two "key" attributes are added, this one from a string resource and another further
	        // down; both go into the query.
	        queryStrings.add(new URLAttribute("key", Utils.getStringFromResource(R.string.MAPQUEST_KEY, mContext), false));
	        queryStrings.add(new URLAttribute("lat", Double.toString(latitude)));
	        queryStrings.add(new URLAttribute("lng", Double.toString(longitude)));
	        queryStrings.add(new URLAttribute("language", language));
	        queryStrings.add(new URLAttribute("key", "YOUR_W3W_PROXY_KEY"));
  		    String urlString = "http://www.appvendor.example/data/apps/gpswidget/w3wposition.php";
  		    sendRequest(urlString, queryStrings);
  		    lastRequestTime = System.currentTimeMillis();
    	}
    }

	@Override
	protected void onPostHttpExecute(InputStream result) {
		mPendingRequest = false;
		super.onPostHttpExecute(result);
		if (result != null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(result));
			try {
				// readLine returns null for an empty reply, and the listener then receives null.
				String w3w = r.readLine(); // will only read one line
				listener.setWhat3Words(w3w);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

}
