/*
 * Looks up ground elevation for one or more coordinates from the Google Maps elevation service in
 * XML form, and reports it to an AltitudeRequestListener. sendRequest sends at most one request at
 * a time and keeps a minimum gap between requests; a blocked call is either dropped or, if asked,
 * put on a queue. When a response ends, onPostHttpExecute clears the pending flag, hands the
 * stream to XmlRequest and then sends the oldest queued request. The parse override pairs each
 * elevation element with the coordinate at the same index.
 */
package com.lorriro.common;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AltitudeRequest extends XmlRequest {
	
    /**
     * Passed to the listener in place of an elevation when the HTTP request did not succeed.
     */
    public static final int ERROR_VALUE = -32768;
	private AltitudeRequestListener mListener;
	private boolean mPendingRequest = false;
	List<LatLng> coordinates;
	Map<LatLng, Integer> result;
	/**
	 * Parallel to queueResult: entry i here and entry i there belong to the same queued call, so
	 * both lists are always added to and removed from together.
	 */
	List<List<LatLng>> queueCoordinates = new ArrayList<List<LatLng>>();
	List<Map<LatLng, Integer>> queueResult = new ArrayList<Map<LatLng, Integer>>();
	private long minRequestInterval = 0;
	private long lastRequestTime = 0;

	public AltitudeRequest(Context context, AltitudeRequestListener listener) {
		super(context);
		disableHttpErrorToast();
		mListener = listener;
		minRequestInterval = 0;
	}
	
	public AltitudeRequest(Context context, AltitudeRequestListener listener, long minRequestIntervalTime) {
		super(context);
		disableHttpErrorToast();
		mListener = listener;
		minRequestInterval = minRequestIntervalTime;
	}

	public void sendRequest(double latitude, double longitude, boolean addToQueue) {
		List<LatLng> coordinates = new ArrayList<LatLng>();
		coordinates.add(new LatLng(latitude, longitude));
		sendRequest(coordinates, null, addToQueue);
	}

	public void sendRequest(List<LatLng> coordinates, Map<LatLng, Integer> result, boolean addToQueue) {
		// Strict comparison against the time of the last send; lastRequestTime starts at 0, so the
		// first call passes. Example: interval 5000 ms, last send at t=10000, call at t=14000
		// gives 4000 > 5000, false, so the call is blocked.
		boolean intervalElapsed = (System.currentTimeMillis() - lastRequestTime > minRequestInterval);
		if (mPendingRequest || !intervalElapsed) {
			if (addToQueue) {
				queueCoordinates.add(coordinates);
				queueResult.add(result);
			}
			return;
		}
		mPendingRequest = true;
		// Kept so parse can match the n-th elevation in the response to the n-th coordinate and
		// fill the caller's map.
		this.result = result;
		this.coordinates = coordinates;
		StringBuilder coordinatesString = new StringBuilder();
		for (int i = 0; i < coordinates.size(); i++) {
			if (i > 0) {
				coordinatesString.append("|");
			}
			// Points are written as "lat,lng" joined by "|", e.g. two points give
			// "48.1,11.5|48.2,11.6".
			coordinatesString.append( coordinates.get(i).latitude + "," + coordinates.get(i).longitude);
		}
		ArrayList<URLAttribute> queryStrings = new ArrayList<URLAttribute>();
		queryStrings.add(new URLAttribute("locations", coordinatesString.toString()));
		String urlString = "https://maps.googleapis.com/maps/api/elevation/xml";
		sendRequest(urlString, queryStrings);
		lastRequestTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onPostHttpExecute(InputStream result) {
		mPendingRequest = false;
		super.onPostHttpExecute(result);
		if(queueCoordinates.size()>0) {
			lastRequestTime = 0; // a queued request goes out when the pending one ends, inside the interval too
			// The head of the queue is sent with addToQueue false, so if it is blocked again it is
			// not re-queued; it is removed below either way.
			sendRequest(queueCoordinates.get(0), queueResult.get(0), false);
			queueCoordinates.remove(0);
			queueResult.remove(0);
		}
        // mHttpRequestSuccessful is set by the superclass during its onPostHttpExecute above.
        if(!mHttpRequestSuccessful && mListener != null) {
    		mListener.setAltitude(ERROR_VALUE);            	
        }
	}

	@Override
	protected void onParseError() {
	}

	@Override
	protected void parse(Document doc) {
		Utils.log("Debug", "got elevation");
		NodeList heightList = doc.getElementsByTagName("elevation");
		// Results are used only when there is exactly one elevation element per requested
		// coordinate; otherwise neither the map nor the listener is updated.
		if (heightList != null && coordinates.size() == heightList.getLength()) {
			Utils.log("Debug", "got elevation: have heightList: " + heightList.getLength());
			String value = null; 
			for (int i = 0; i < heightList.getLength(); i++) {
				LatLng key = coordinates.get(i);
				Node item = heightList.item(i);
				value = item.getChildNodes().item(0).getNodeValue();	
				Utils.log("Debug", "got elevation: key: " + key + ", value = " + value);
				if (value != null && result != null) {
					// The cast drops the fraction, e.g. "512.9" is stored as 512.
					result.put(key, (int)Double.parseDouble(value));
				}
			}
			// After the loop, value holds the last element's text, so the listener receives the
			// elevation of the last coordinate as a double.
			if (value != null  && mListener != null) {
				mListener.setAltitude(Double.parseDouble(value));
			}
		}
    }
}
