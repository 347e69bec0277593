/*
 * Stand-in for the care server (DM80) and the status/online server, NOT the real one: one phone
 * connection. It reads the phone's frames, answers each Request with a Response computed from the
 * data, acks or nacks each Post after storing it, and writes the server's own Posts.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

final class Connection implements Runnable {

	private final CareServer server;
	private final Socket socket;
	/** True on the status/online server's port, false on the DM80 port. */
	private final boolean status;
	private final String name;
	private OutputStream out;
	/** The personnel logged in on this connection, null before login and after logout. */
	volatile String personnelId;

	Connection(CareServer server, Socket socket, boolean status) {
		this.server = server;
		this.socket = socket;
		this.status = status;
		this.name = (status ? "status " : "dm80 ") + socket.getPort();
	}

	@Override
	public void run() {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			byte[] frame;
			while ((frame = Frames.read(in)) != null) {
				String xml = Frames.decode(frame);
				if (xml == null) {
					server.log(name + " <- a frame that is not SttCipher XML (" + frame.length + " bytes)");
					continue;
				}
				server.log(name + " <- " + xml.substring(xml.indexOf("?>") + 2));
				handle(xml);
			}
		} catch (IOException e) {
			// the phone went away or the server stops
		} finally {
			close();
			server.closed(this);
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	synchronized void send(String xml) {
		server.log(name + " -> " + xml);
		try {
			out.write(Frames.encode(xml));
			out.flush();
		} catch (IOException | NullPointerException e) {
			server.log(name + " could not send: " + e);
		}
	}

	private void handle(String xml) {
		Element msg = CareData.parse(xml);
		if (msg == null) {
			// Unparsable even after escaping: a post is stored as it came and acked.
			String id = find("<MessageID>([^<]*)</MessageID>", xml);
			if ("Post".equals(find("^<\\?xml[^>]*>\\s*<(\\w+)", xml))) {
				server.store(new Received(find("<Data>\\s*<(\\w+)", xml), find("<PersonnelID>([^<]*)</PersonnelID>", xml), xml, null));
				send(reply("Ack", id));
			} else {
				send(error(id, "Could not parse the message"));
			}
			return;
		}
		String root = msg.getTagName();
		String id = CareData.text(msg, "MessageID");
		String pid = CareData.text(msg, "PersonnelID");
		Date day = date(CareData.text(msg, "DateTime"));
		Element payload = CareData.child(CareData.child(msg, "Data"), null);
		if ("Ack".equals(root)) {
			server.acked(id);
		} else if (payload == null) {
			send(error(id, "No data in " + root));
		} else if ("Request".equals(root)) {
			request(id, pid, day, payload);
		} else if ("Post".equals(root) && !status) {
			Received r = new Received(payload, pid, new XmlOut().copy(payload, day).toString());
			boolean stored = server.store(r);
			send(reply(stored ? "Ack" : "Nack", id));
			server.afterPost(this, r);
		} else {
			send(error(id, "Unknown message " + root));
		}
	}

	private void request(String id, String pid, Date day, Element payload) {
		String kind = payload.getTagName();
		server.requested(kind);
		XmlOut data = new XmlOut();
		CareData cd = server.data;
		if (status && "MEOnlineLoginRequest".equals(kind)) {
			String phone = CareData.text(payload, "MENumber");
			Element known = null;
			for (Element p : cd.allPersonnel()) {
				if (phone(CareData.text(p, "Phone")).equals(phone(phone))) {
					known = p;
				}
			}
			data.open("MEOnlineLoginResponse").tag("Status", known != null ? "Accepted" : "BadPhoneNumber");
			if (known != null) {
				cd.onlineSettings(known, data, day);
			}
			data.close("MEOnlineLoginResponse");
		} else if (status && "OnlineHandeldRequest".equals(kind)) {
			data.open("OnlineHandeldResponse").close("OnlineHandeldResponse");
		} else if (status && "StatusMessageRequestList".equals(kind)) {
			// Not tracked by the phone: stored, never answered.
			for (Element m : CareData.children(payload, "StatusMessage")) {
				server.store(new Received(m, "", new XmlOut().copy(m, day).toString()));
			}
			return;
		} else if (!status && "AuthRequiredRequest".equals(kind)) {
			// The stand-in has no private key for the phone's AES key: refused, so the phone
			// goes on with SttCipher.
			send(error(id, "Authentication not supported"));
			return;
		} else if (!status && "MELoginRequest".equals(kind)) {
			if (login(payload, day, data)) {
				send(response(id, data));
				server.loggedIn(this);
				return;
			}
		} else if (!status && "KeepAlive".equals(kind)) {
			data.open("KeepAlive").close("KeepAlive");
		} else if (!status && "RequestData".equals(kind)) {
			data.open("DataResponse");
			for (Element r : CareData.children(CareData.child(payload, "RequestList"), "Request")) {
				cd.answer(CareData.text(r, "Type"), CareData.text(r, "Key"), CareData.text(r, "Value"), CareData.text(r, "Param"), day, data);
			}
			data.close("DataResponse");
		} else if (!status && "RequestUserInformation".equals(kind)) {
			data.open("UserInformationList");
			for (Element p : cd.allPersonnel()) {
				if (phone(CareData.text(p, "Phone")).equals(phone(CareData.text(payload, "MENumber")))) {
					data.open("UserInformation").tag("UserName", CareData.text(p, "UserName")).close("UserInformation");
				}
			}
			data.close("UserInformationList");
		} else {
			send(error(id, "Unknown request " + kind));
			return;
		}
		send(response(id, data));
	}

	/** Writes MELoginResponse; true when the login is accepted. */
	private boolean login(Element p, Date day, XmlOut out) {
		CareData cd = server.data;
		Element person = cd.personnelByUserName(CareData.text(p, "Username"));
		String result;
		if (!"2".equals(CareData.text(p, "ProtocolVersion"))) {
			result = "BadProtocolVersion";
		} else if (person == null || !CareData.text(person, "PasswordMD5").equalsIgnoreCase(CareData.text(p, "Password"))) {
			result = "BadCredentials";
		} else if (!phone(CareData.text(person, "Phone")).equals(phone(CareData.text(p, "MENumber")))) {
			result = "BadPhoneNumber";
		} else if ("false".equals(CareData.text(person, "LoginAllowed"))) {
			result = "NoPermissions";
		} else {
			result = "Accepted";
		}
		out.open("MELoginResponse").tag("Status", result);
		if ("Accepted".equals(result)) {
			personnelId = CareData.text(person, "PersonnelID");
			out.tag("PersonnelID", personnelId);
			cd.loginSettings(person, out, day);
		}
		out.close("MELoginResponse");
		return "Accepted".equals(result);
	}

	/** A phone number with only its digits and a leading plus. */
	private static String phone(String s) {
		return s.replaceAll("[^0-9+]", "");
	}

	static String stamp() {
		return XmlOut.stamp(new Date());
	}

	private static String response(String id, XmlOut data) {
		return "<Response>" + new XmlOut().tag("MessageID", id).tag("DateTime", stamp()) + "<Data>" + data + "</Data></Response>";
	}

	static String reply(String root, String id) {
		return "<" + root + ">" + new XmlOut().tag("MessageID", id).tag("DateTime", stamp()) + "</" + root + ">";
	}

	private static String error(String id, String text) {
		return "<Error>" + new XmlOut().tag("MessageID", id).tag("DateTime", stamp()).tag("Status", text) + "</Error>";
	}

	/** The phone's header time, the day its requests ask about; now when it is missing. */
	private static Date date(String stamp) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stamp);
		} catch (ParseException e) {
			return new Date();
		}
	}

	private static String find(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : "";
	}
}
