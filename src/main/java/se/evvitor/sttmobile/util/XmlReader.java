/*
 * Wraps Android's XmlPullParser so that every parse error surfaces as an IOException, and adds
 * helpers that read an element's text, skip an element or copy its text as bytes. Callers step
 * through the document with nextTag or next, and call the helpers while positioned on a start tag.
 * readBytes and next share the endTagPending flag, so next must be the call that follows
 * readBytes.
 */
package se.evvitor.sttmobile.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * A pull reader over an XML document without namespaces. It starts before the first element, so
 * callers call nextTag() first. Parser errors leave it as IOException.
 */
public class XmlReader {

	private XmlPullParser parser;

	/**
	 * Set by readBytes when the element is empty and the parser already sits on its end tag.
	 * next() then reports that END_TAG once without moving the parser.
	 */
	private boolean endTagPending;

	public XmlReader(Reader reader) throws IOException {
		parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Moves past whitespace to the next start or end tag and returns its event type.
	 */
	public int nextTag() throws IOException {
		try {
			return parser.nextTag();
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Moves to the next event, skipping text that is only whitespace.
	 */
	public int next() throws IOException {
		if (endTagPending) {
			endTagPending = false;
			return XmlPullParser.END_TAG;
		}
		try {
			int type = parser.next();
			// Whitespace-only text between tags is skipped, while text with other characters is
			// returned as TEXT.
			while (type == XmlPullParser.TEXT && parser.isWhitespace()) {
				type = parser.next();
			}
			return type;
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	public String getName() {
		return parser.getName();
	}

	public void require(int type, String name) throws IOException {
		try {
			// The namespace is passed as null, which matches any namespace.
			parser.require(type, null, name);
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Called on a start tag; returns the element's text ("" when empty) and leaves the reader on
	 * the element's end tag.
	 */
	public String readText() throws IOException {
		try {
			return parser.nextText();
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Called on a start tag; skips the whole element and leaves the reader on its end tag.
	 */
	public void skipTag() throws IOException {
		try {
			// Throws unless the current event is a start tag.
			parser.require(XmlPullParser.START_TAG, null, null);
			// Counts open elements. For example, on <a><b/></a> the start of b raises depth to 2,
			// its end lowers it to 1, and the end of a brings it to 0, which stops the loop on a's
			// end tag.
			int depth = 1;
			while (depth > 0) {
				int type = parser.next();
				if (type == XmlPullParser.START_TAG) {
					depth++;
				} else if (type == XmlPullParser.END_TAG) {
					depth--;
				} else if (type == XmlPullParser.END_DOCUMENT) {
					throw new IOException("Unexpected end of document in " + parser.getName());
				}
			}
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	/**
	 * Called on a start tag; copies at most length characters of the element's text, as they
	 * are, to os as bytes. The next call of next() reaches the element's end tag.
	 */
	public void readBytes(OutputStream os, int length) throws IOException {
		try {
			int type = parser.next();
			if (type == XmlPullParser.TEXT) {
				String text = parser.getText();
				// Cut to length characters, so text "abcdef" with length 4 writes "abcd".
				// Characters outside US-ASCII become '?' bytes.
				os.write(text.substring(0, Math.min(length, text.length())).getBytes("US-ASCII"));
			} else if (type == XmlPullParser.END_TAG) {
				endTagPending = true;
			}
		} catch (XmlPullParserException e) {
			throw wrap(e);
		}
	}

	private static IOException wrap(XmlPullParserException e) {
		// initCause keeps the parser exception as the cause of the IOException.
		IOException ioe = new IOException(e.getMessage());
		ioe.initCause(e);
		return ioe;
	}
}
