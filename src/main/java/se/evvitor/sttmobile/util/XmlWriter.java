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
    	if (value == null) {
    		sb.append(value);
    		return this;
    	}
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		switch (c) {
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&apos;"); break;
    		default: sb.append(c);
    		}
    	}
    	return this;
    }
    
    public XmlWriter endTag() {
    	String tag = (String)elementStack.lastElement();
    	elementStack.removeElementAt(elementStack.size() - 1);
    	sb.append("</").append(tag).append('>');
    	return this;
    }
    
    public XmlWriter addTag(String tag, String value) {
        return startTag(tag).addValue(value).endTag();
    }
    
    public XmlWriter addEmptyTag(String tag) {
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
