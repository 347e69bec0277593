/*
 * Stand-in for the care server (DM80) and the status/online server, NOT the real one: the data it
 * was started with (read with the JDK's DOM parser) and the replies it computes from that data for
 * each request. Posts that change the data (tags, locks, notes, relays, read messages) change it here.
 */
package standin;

import java.io.File;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class CareData {

	private final Document doc;
	private final Element root;
	private final Set<String> readMessages = new HashSet<String>();
	/** The day's visits (VisitID) and activities (InstanceID) the phone reported started or finished. */
	private final Set<String> reported = new HashSet<String>();

	CareData(File file) throws Exception {
		doc = builder().parse(file);
		root = doc.getDocumentElement();
	}

	// ---- XML helpers

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		DocumentBuilder b = f.newDocumentBuilder();
		// fails without printing; the caller decides what a bad document means
		b.setErrorHandler(new DefaultHandler());
		return b;
	}

	/**
	 * Parses a message from the phone. The phone writes some values unescaped, so a stray '&' is
	 * escaped and the parse tried again.
	 */
	static Element parse(String xml) {
		try {
			return builder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			try {
				String fixed = xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
				return builder().parse(new InputSource(new StringReader(fixed))).getDocumentElement();
			} catch (Exception e2) {
				return null;
			}
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The trimmed text of the first child element with that name, "" when there is none. */
	static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	private Element add(Element parent, String name, String text) {
		Element e = doc.createElement(name);
		e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static String day(Date day) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day);
	}

	// ---- lookups

	synchronized Element personnel(String personnelId) {
		for (Element p : children(root, "Personnel")) {
			if (text(p, "PersonnelID").equals(personnelId)) {
				return p;
			}
		}
		return null;
	}

	synchronized Element personnelByUserName(String userName) {
		for (Element p : children(root, "Personnel")) {
			if (text(p, "UserName").equalsIgnoreCase(userName)) {
				return p;
			}
		}
		return null;
	}

	synchronized List<Element> allPersonnel() {
		return children(root, "Personnel");
	}

	synchronized String name(Element personnel) {
		return personnel == null ? "" : text(personnel, "FirstName") + " " + text(personnel, "LastName");
	}

	/** The personnel's application mode, or the mode of the LoginResponse settings. */
	synchronized String application(Element personnel) {
		String own = text(personnel, "Application");
		return own.isEmpty() ? text(child(root, "LoginResponse"), "Application") : own;
	}

	/** The PersonInfo of the client with that server id (PersonKey/ID). */
	synchronized Element client(String id) {
		for (Element c : children(root, "Client")) {
			Element info = child(c, "PersonInfo");
			if (text(child(info, "PersonKey"), "ID").equals(id)) {
				return info;
			}
		}
		return null;
	}

	private Element clientBySsn(String ssn) {
		for (Element c : children(root, "Client")) {
			Element info = child(c, "PersonInfo");
			if (!ssn.isEmpty() && text(child(info, "PersonKey"), "SSN").equals(ssn)) {
				return info;
			}
		}
		return null;
	}

	private Element lockInfo(String address12) {
		for (Element c : children(root, "Client")) {
			for (Element lock : children(child(child(c, "PersonInfo"), "Locks"), "LockInfo")) {
				if (text(lock, "DeviceAddress").equalsIgnoreCase(address12)) {
					return lock;
				}
			}
		}
		return null;
	}

	private Element tesItem(String category, String id) {
		for (Element list : children(root, "TESList")) {
			if (text(list, "Value").equals(category)) {
				for (Element item : children(list, "Item")) {
					if (text(item, "ID").equals(id)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	// ---- replies

	/** The children of MELoginResponse after Status and PersonnelID. */
	synchronized void loginSettings(Element personnel, XmlOut out, Date day) {
		out.tag("Application", application(personnel));
		// a personnel's own LoginResponse settings win over the common ones
		List<String> own = new ArrayList<String>();
		own.add("Application");
		for (Element e : children(child(personnel, "LoginResponse"), null)) {
			out.copy(e, day);
			own.add(e.getTagName());
		}
		out.copyChildren(child(root, "LoginResponse"), day, own.toArray(new String[0]));
	}

	synchronized void onlineSettings(Element personnel, XmlOut out, Date day) {
		// a personnel's own OnlineLoginResponse settings win over the common ones
		List<String> own = new ArrayList<String>();
		for (Element e : children(child(personnel, "OnlineLoginResponse"), null)) {
			out.copy(e, day);
			own.add(e.getTagName());
		}
		out.copyChildren(child(root, "OnlineLoginResponse"), day, own.toArray(new String[0]));
	}

	/**
	 * Writes the DataResponse children for one list request; writes nothing when the data has no
	 * answer.
	 */
	synchronized void answer(String type, String key, String value, String param, Date day, XmlOut out) {
		if ("TeamList".equals(type)) {
			teamList(value, out);
		} else if ("PersonInfo".equals(type) && "TeamID".equals(key)) {
			String team = value.split(",")[0];
			out.open("PersonInfoList");
			for (Element c : children(root, "Client")) {
				if (text(c, "TeamID").equals(team)) {
					out.copy(child(c, "PersonInfo"), day);
				}
			}
			out.close("PersonInfoList");
		} else if ("PersonInfo".equals(type)) {
			Element info = client(value);
			if (info != null) {
				out.copy(info, day);
			}
		} else if ("TESList".equals(type)) {
			out.open("TESList").tag("Value", value);
			for (Element list : children(root, "TESList")) {
				if (text(list, "Value").equals(value)) {
					out.copyChildren(list, day, "Value");
				}
			}
			out.close("TESList");
		} else if ("PersonnelSchedule".equals(type)) {
			schedule(value, day, out);
		} else if ("NewMessages".equals(type)) {
			messages(value, param, day, out);
		} else if ("CustomerNotes".equals(type)) {
			out.open("CustomerNoteList");
			for (Element note : children(root, "Note")) {
				if (text(note, "ClientID").equals(value)) {
					out.open("Note").copyChildren(note, day, "ClientID").close("Note");
				}
			}
			out.close("CustomerNoteList");
		} else if ("GetAttachment".equals(type)) {
			attachment(value, out);
		} else if ("LatestRelay".equals(type)) {
			Element last = null;
			for (Element relay : children(root, "Relay")) {
				if (text(relay, "ClientID").equals(value)) {
					last = relay;
				}
			}
			out.open("PerformerRelay");
			if (last == null) {
				out.tag("AttachmentId", "0");
			} else {
				out.copyChildren(last, day, "ClientID");
			}
			out.close("PerformerRelay");
		} else if ("LockInfo".equals(type)) {
			Element lock = lockInfo(key);
			if (lock != null) {
				out.copy(lock, day);
			}
		} else if ("TemporaryKey".equals(type)) {
			temporaryKey(key, out);
		} else if ("Firmware".equals(type)) {
			firmware(value, out);
		} else if ("FirmwareSignature".equals(type)) {
			String[] av = value.split(",");
			for (Element s : children(root, "FirmwareSignature")) {
				if (av.length == 2 && text(s, "DeviceAddress").equalsIgnoreCase(av[0]) && text(s, "FirmwareVersion").equals(av[1])) {
					out.copy(s, day);
				}
			}
		}
	}

	private void teamList(String personnelId, XmlOut out) {
		Set<String> own = new HashSet<String>();
		for (Element t : children(personnel(personnelId), "TeamID")) {
			own.add(t.getTextContent().trim());
		}
		out.open("TeamList").tag("PersonnelID", personnelId);
		for (Element team : children(root, "Team")) {
			if (own.isEmpty() || own.contains(text(team, "TeamID"))) {
				out.copy(team, new Date());
			}
		}
		out.close("TeamList");
	}

	private static String at(Element e, Date day) {
		return XmlOut.dayTime("today " + text(e, "Time"), day);
	}

	/**
	 * The personnel's visits and activities, each put on the day asked for, in time order; those
	 * the phone reported started or finished are left out.
	 */
	private void schedule(String personnelId, Date day, XmlOut out) {
		Element me = personnel(personnelId);
		out.open("PersonnelSchedule").open("Personnel");
		out.tag("FirstName", text(me, "FirstName")).tag("LastName", text(me, "LastName")).tag("MobilPhone", text(me, "Phone"));
		out.close("Personnel");
		List<Element> entries = new ArrayList<Element>();
		for (Element e : children(root, null)) {
			String id = text(e, "Visit".equals(e.getTagName()) ? "VisitID" : "ActivityID") + "-" + day(day);
			if (("Visit".equals(e.getTagName()) || "Activity".equals(e.getTagName())) && text(e, "PersonnelID").equals(personnelId)
					&& !reported.contains(id)) {
				entries.add(e);
			}
		}
		entries.sort((a, b) -> at(a, day).compareTo(at(b, day)));
		for (Element e : entries) {
			if ("Visit".equals(e.getTagName())) {
				visit(e, day, out);
			} else {
				out.open("PersonnelActivity");
				out.tag("ActivityName", text(e, "ActivityName")).tag("Description", text(e, "Description"));
				out.tag("StartDateTime", at(e, day)).tag("Duration", text(e, "Duration"));
				out.tag("TravelMode", text(e, "TravelMode")).tag("ActivityID", text(e, "ActivityID"));
				out.tag("InstanceID", text(e, "ActivityID") + "-" + day(day)).tag("Info", text(e, "Info"));
				out.close("PersonnelActivity");
			}
		}
		out.close("PersonnelSchedule");
	}

	private void visit(Element v, Date day, XmlOut out) {
		String clientId = text(v, "ClientID");
		String start = at(v, day);
		out.open("ScheduleVisit");
		Element info = client(clientId);
		if (info != null) {
			out.copy(info, day);
		}
		out.tag("VisitName", text(v, "VisitName")).tag("VisitID", text(v, "VisitID") + "-" + day(day));
		out.tag("Description", text(v, "Description")).tag("StartDateTime", start).tag("Duration", text(v, "Duration"));
		out.tag("Note", text(v, "Note"));
		Element next = null;
		for (Element other : children(root, "Visit")) {
			String otherStart = at(other, day);
			if (other != v && text(other, "ClientID").equals(clientId)) {
				if (otherStart.equals(start) && !text(other, "PersonnelID").equals(text(v, "PersonnelID"))) {
					Element co = personnel(text(other, "PersonnelID"));
					out.open("CoWorker").tag("DateTime", otherStart).tag("Personnel", name(co)).tag("Phone", text(co, "Phone")).close("CoWorker");
				} else if (otherStart.compareTo(start) > 0 && (next == null || otherStart.compareTo(at(next, day)) < 0)) {
					next = other;
				}
			}
		}
		if (next != null) {
			out.open("NextPlannedVisit").tag("DateTime", at(next, day)).tag("VisitName", text(next, "VisitName"));
			out.tag("Personnel", name(personnel(text(next, "PersonnelID")))).close("NextPlannedVisit");
		}
		out.open("ServiceList");
		for (Element id : children(v, "ServiceID")) {
			Element item = tesItem("SERVICELIST", id.getTextContent().trim());
			out.open("Service").tag("Type", text(item, "Type")).tag("ServiceID", id.getTextContent().trim());
			out.tag("ServiceName", text(item, "Text")).tag("AutoJournal", text(item, "AutoJournal"));
			out.tag("SubType", text(item, "SubType")).close("Service");
		}
		out.close("ServiceList");
		if (!text(v, "TravelMode").isEmpty()) {
			out.tag("TravelMode", text(v, "TravelMode"));
		}
		out.close("ScheduleVisit");
	}

	/** Messages to this personnel (or to all); with a 14-digit param only those dated after it. */
	private void messages(String personnelId, String param, Date day, XmlOut out) {
		out.open("MessageList");
		for (Element m : children(root, "Message")) {
			String to = text(m, "PersonnelID");
			String date = XmlOut.dayTime(text(m, "Date"), day);
			if ((to.isEmpty() || to.equals(personnelId)) && (param.length() != 14 || date.compareTo(param) > 0)) {
				out.open("Message").copyChildren(m, day, "PersonnelID", "IsRead");
				out.tag("IsRead", String.valueOf(readMessages.contains(personnelId + "/" + text(m, "GUID"))));
				out.close("Message");
			}
		}
		out.close("MessageList");
	}

	private void attachment(String id, XmlOut out) {
		for (Element a : children(root, "Attachment")) {
			if (text(a, "ID").equals(id)) {
				byte[] data = Base64.getMimeDecoder().decode(text(a, "Data"));
				out.open("Attachment").tag("ContentType", text(a, "ContentType")).tag("Length", String.valueOf(data.length));
				out.tag("MD5", md5(data)).tag("Data", Base64.getEncoder().encodeToString(data)).close("Attachment");
				return;
			}
		}
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Key "address12,lockDate,userName,keyCode": the lock's key, valid through the whole day of
	 * the lock's date.
	 */
	private void temporaryKey(String key, XmlOut out) {
		String[] parts = key.split(",");
		Element lock = lockInfo(parts[0]);
		if (lock == null || parts.length < 2 || parts[1].length() != 14) {
			return;
		}
		String lockDay = parts[1].substring(0, 8);
		out.open("TBDN").tag("TBDNK", text(child(lock, "TBDN"), "TBDNK"));
		out.tag("ValidFrom", lockDay + "000000").tag("ValidUntil", lockDay + "235959");
		out.tag("Address", parts[0].replaceAll("(..)(?!$)", "$1:").toUpperCase(Locale.US)).close("TBDN");
	}

	private void firmware(String version, XmlOut out) {
		for (Element f : children(root, "Firmware")) {
			if (text(f, "Version").equals(version)) {
				String data = text(f, "Data").replaceAll("\\s", "");
				out.open("Firmware").tag("Version", version).tag("DataLength", String.valueOf(data.length()));
				out.tag("DecodedDataLength", String.valueOf(Base64.getDecoder().decode(data).length));
				out.tag("Data", data).tag("Checksum", text(f, "Checksum")).close("Firmware");
			}
		}
	}

	/** A message the office writes now to one personnel; its GUID is the next free M number. */
	synchronized void addMessage(String personnelId, String from, String subject, String body) {
		Element m = doc.createElement("Message");
		add(m, "PersonnelID", personnelId);
		add(m, "Date", XmlOut.stamp(new Date()));
		add(m, "From", from);
		add(m, "Subject", subject);
		add(m, "Body", body);
		add(m, "GUID", "M" + (children(root, "Message").size() + 1));
		add(m, "AttachmentId", "");
		add(m, "AttachmentType", "");
		root.appendChild(m);
	}

	// ---- posts that change the data

	/**
	 * Applies a post to the data. Returns false when the post names a client the data does not
	 * have, so it cannot be stored (the phone gets a Nack).
	 */
	synchronized boolean apply(Element payload, String personnelId) {
		String kind = payload.getTagName();
		if ("TaskMessage".equals(kind)) {
			String regType = text(payload, "RegType");
			if ("31".equals(regType) || "36".equals(regType) || "33".equals(regType)) {
				reported.add(text(payload, "VisitID"));
			} else if ("101".equals(regType)) {
				readMessages.add(text(payload, "PersonnelID") + "/" + text(payload, "VisitID"));
			} else if ("99".equals(regType)) {
				Element info = clientBySsn(text(child(payload, "PersonKey"), "SSN"));
				if (info != null && !text(payload, "Note").isEmpty()) {
					Element note = doc.createElement("Note");
					add(note, "ClientID", text(child(info, "PersonKey"), "ID"));
					add(note, "Time", text(payload, "DateTime"));
					add(note, "Text", text(payload, "Note"));
					add(note, "Personnel", text(payload, "PersonnelName"));
					root.appendChild(note);
				}
			}
		} else if ("RegisterRFID".equals(kind)) {
			Element info = client(text(payload, "PersonGUID"));
			if (info == null) {
				return false;
			}
			// A tag belongs to one client: it leaves any other client that had it.
			for (Element c : children(root, "Client")) {
				Element other = child(child(c, "PersonInfo"), "RFID");
				if (other != null && other.getTextContent().trim().equalsIgnoreCase(text(payload, "TagID"))) {
					other.setTextContent("");
				}
			}
			Element rfid = child(info, "RFID");
			if (rfid == null) {
				rfid = add(info, "RFID", "");
			}
			rfid.setTextContent(text(payload, "TagID"));
		} else if ("RegisterLock".equals(kind)) {
			return registerLock(payload);
		} else if ("Registration".equals(kind) && text(payload, "EventType").startsWith("ACT_")) {
			reported.add(text(child(child(payload, "Payload"), "Activity"), "InstanceID"));
		} else if ("Registration".equals(kind) && "CUSTOMER_RELAY".equals(text(payload, "EventType"))) {
			Element note = child(child(payload, "Payload"), "Note");
			if (client(text(note, "PersonID")) == null) {
				return false;
			}
			String type = text(note, "AttachmentType");
			int id = 1;
			for (Element a : children(root, "Attachment")) {
				try {
					id = Math.max(id, Integer.parseInt(text(a, "ID")) + 1);
				} catch (NumberFormatException e) {
				}
			}
			Element a = doc.createElement("Attachment");
			add(a, "ID", String.valueOf(id));
			add(a, "ContentType", type);
			add(a, "Data", text(note, "AttachmentData"));
			root.appendChild(a);
			Element relay = doc.createElement("Relay");
			add(relay, "ClientID", text(note, "PersonID"));
			add(relay, "Created", text(payload, "StartTime"));
			add(relay, "From", name(personnel(personnelId)));
			add(relay, "AttachmentId", String.valueOf(id));
			add(relay, "AttachmentType", type);
			root.appendChild(relay);
		}
		return true;
	}

	/** Install (PersonGuid set) adds the lock to the client; uninstall removes it from PrevPersonGUID. */
	private boolean registerLock(Element payload) {
		String address = text(payload, "DeviceAddress");
		String person = text(payload, "PersonGuid");
		Element info = client(person.isEmpty() ? text(payload, "PrevPersonGUID") : person);
		if (info == null) {
			return false;
		}
		Element locks = child(info, "Locks");
		if (locks == null) {
			locks = add(info, "Locks", null);
		}
		if (person.isEmpty()) {
			for (Element lock : children(locks, "LockInfo")) {
				if (text(lock, "DeviceAddress").equalsIgnoreCase(address)) {
					locks.removeChild(lock);
				}
			}
		} else {
			Element lock = doc.createElement("LockInfo");
			add(lock, "DeviceAddress", address);
			for (String name : new String[] { "SerialNumber", "Description", "HoldTime", "InstallationType" }) {
				if (child(payload, name) != null) {
					add(lock, name, text(payload, name));
				}
			}
			locks.appendChild(lock);
		}
		return true;
	}
}
