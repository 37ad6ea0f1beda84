/*
 * Renders one name=value query pair. Unless the third constructor argument is false, the value is
 * form-encoded as UTF-8, so a b&c becomes a+b%26c. The name is always used as given.
 */
package com.lorriro.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** One query parameter, URL-encoded unless the value is given already encoded. */
public class URLAttribute {

	private final String mName;
	private final String mValue;
	private final boolean mEncode;

	public URLAttribute(String name, String value) {
		this(name, value, true);
	}

	public URLAttribute(String name, String value, boolean encode) {
		mName = name;
		mValue = value;
		mEncode = encode;
	}

	@Override
	public String toString() {
		try {
			return mName + "=" + (mEncode ? URLEncoder.encode(mValue, "UTF-8") : mValue);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
