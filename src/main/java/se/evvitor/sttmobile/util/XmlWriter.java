/*
 * Builds XML text in a StringBuilder through chained calls and keeps a stack of open tag names, so
 * endTag closes the most recent one. The constructor opens the root element and leaves it open.
 * toString returns whatever has been written so far, so callers close every tag, root included,
 * before using the result.
 */
package se.evvitor.sttmobile.util;

import java.util.Vector;

/**
 * A simple XML builder.
 *
 */
public class XmlWriter {
	
	private StringBuilder sb = new StringBuilder();
	private Vector elementStack = new Vector();
    
    public XmlWriter(String root) {
    	startTag(root);
    }
    
    public XmlWriter startTag(String tag) {
    	elementStack.addElement(tag);
    	sb.append('<').append(tag).append('>');
    	return this;
    }
    
    public XmlWriter addValue(String value) {
    	// A null value passes through escape unchanged and is appended as "null".
    	sb.append(escape(value));
    	return this;
    }

    /**
     * Replaces the five XML special characters with their entities; null stays null.
     */
    public static String escape(String value) {
    	if (value == null) {
    		return null;
    	}
    	// For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
    	StringBuilder escaped = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		switch (c) {
    		case '&': escaped.append("&amp;"); break;
    		case '<': escaped.append("&lt;"); break;
    		case '>': escaped.append("&gt;"); break;
    		case '"': escaped.append("&quot;"); break;
    		case '\'': escaped.append("&apos;"); break;
    		default: escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }
    
    public XmlWriter endTag() {
    	// Calling endTag with no open tag throws NoSuchElementException from lastElement.
    	String tag = (String)elementStack.lastElement();
    	elementStack.removeElementAt(elementStack.size() - 1);
    	sb.append("</").append(tag).append('>');
    	return this;
    }
    
    public XmlWriter addTag(String tag, String value) {
        return startTag(tag).addValue(value).endTag();
    }
    
    public XmlWriter addEmptyTag(String tag) {
    	// Self-closing tags, here and in addTag(String), bypass both the stack and escaping.
    	sb.append('<').append(tag).append(" />");
        return this;
    }
    
    public XmlWriter addTag(String tag) {
        sb.append('<').append(tag).append(" />");
        return this;
    }
    
    public String toString() {
    	return sb.toString();
    }
    
}
