/*
 * Parses a successful response into a DOM document and hands it to parse. A body that fails to
 * parse goes to onParseError instead. A failed request gets only the base class's toast handling
 * and reaches neither method.
 */
package com.lorriro.common;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** An HttpRequest whose answer is parsed as XML. */
public abstract class XmlRequest extends HttpRequest {

	public XmlRequest(Context context) {
		super(context);
	}

	@Override
	protected void onPostHttpExecute(InputStream result) {
		super.onPostHttpExecute(result);
		if (result == null) {
			return;
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(result);
		} catch (Exception e) {
			onParseError();
			return;
		}
		parse(doc);
	}

	protected abstract void parse(Document doc);

	protected abstract void onParseError();
}
