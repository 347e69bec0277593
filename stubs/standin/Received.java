/*
 * Stand-in for the care server (DM80) and the status/online server, NOT the real one: one post
 * (or status message) the stand-in received and stored, for tests to read.
 */
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Received {

	/** The payload's element name, e.g. TaskMessage, Registration, AlarmHandling, MELogoutMessage. */
	public final String kind;
	/** The PersonnelID of the message header ("" on the status server). */
	public final String personnelId;
	/** The payload as received, written out again with its text escaped. */
	public final String xml;
	private final Element payload;

	Received(Element payload, String personnelId, String xml) {
		this(payload.getTagName(), personnelId, xml, payload);
	}

	/** A payload that could not be parsed has no element; value() then gives "". */
	Received(String kind, String personnelId, String xml, Element payload) {
		this.kind = kind;
		this.personnelId = personnelId;
		this.xml = xml;
		this.payload = payload;
	}

	/** The text of the first element with that name inside the payload, "" when there is none. */
	public String value(String name) {
		if (payload == null) {
			return "";
		}
		NodeList list = payload.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	Element payload() {
		return payload;
	}

	@Override
	public String toString() {
		return kind + " from " + personnelId + ": " + xml;
	}
}
