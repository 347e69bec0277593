/*
 * Stand-in for the care server (DM80) and the status/online server, NOT the real one: a small
 * writer for the stand-in's replies. Element text is escaped here; the protocol has no attributes.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XmlOut {

	/** A day-relative time in the data file: "today 08:30", "today+1 07:00", "today-2 14:15:30". */
	private static final Pattern DAY_TIME = Pattern.compile("today([+-]\\d+)? (\\d{1,2}):(\\d{2})(?::(\\d{2}))?");

	private final StringBuilder sb = new StringBuilder();

	XmlOut open(String name) {
		sb.append('<').append(name).append('>');
		return this;
	}

	XmlOut close(String name) {
		sb.append("</").append(name).append('>');
		return this;
	}

	XmlOut tag(String name, String text) {
		open(name);
		escape(text == null ? "" : text);
		return close(name);
	}

	/**
	 * Copies a data-file element and everything under it, writing day-relative times as
	 * yyyyMMddHHmmss on the given day.
	 */
	XmlOut copy(Element e, Date day) {
		open(e.getTagName());
		boolean hasElements = false;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				hasElements = true;
				copy((Element) n, day);
			}
		}
		if (!hasElements) {
			escape(dayTime(e.getTextContent().trim(), day));
		}
		return close(e.getTagName());
	}

	/** Copies the children of a data-file element, leaving out those named in skip. */
	XmlOut copyChildren(Element e, Date day, String... skip) {
		outer:
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				for (String s : skip) {
					if (s.equals(((Element) n).getTagName())) {
						continue outer;
					}
				}
				copy((Element) n, day);
			}
		}
		return this;
	}

	private void escape(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else {
				sb.append(c);
			}
		}
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	/** The text itself, or, for a day-relative time, that time on the given day. */
	static String dayTime(String text, Date day) {
		Matcher m = DAY_TIME.matcher(text);
		if (!m.matches()) {
			return text;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		if (m.group(1) != null) {
			c.add(Calendar.DATE, Integer.parseInt(m.group(1).replace("+", "")));
		}
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
		c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
		c.set(Calendar.SECOND, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
		c.set(Calendar.MILLISECOND, 0);
		return stamp(c.getTime());
	}

	static String stamp(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d);
	}
}
