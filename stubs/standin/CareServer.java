/*
 * Stand-in for the care server (DM80) and the status/online server, NOT the real one. It speaks
 * the app's DM80 protocol on one port and the status/online protocol on another, answers from the
 * data file it was started with, stores and prints every post, and pushes alarms and alarm
 * statuses on command.
 *
 * Run:   java -cp target/classes standin.CareServer <dm80-port> <status-port> <data-file>
 * Then type on standard input:
 *   alarm <client-id> <text>       push an alarm about that client to the phones logged in in alarm mode
 *   voicealarm <client-id> <text>  the same as a voice alarm (the alarm centre calls the phone that takes it)
 *   status <alarm-nr> <status>     push an alarm status (Assigned, Revoked, CallAnswered, CallFinished,
 *                                  CallFailed, Completed) to the phones that got the alarm; Revoked
 *                                  withdraws it, so a later take is answered Revoked
 *   quit
 * In tests: new CareServer(0, 0, file), start(), getPort(), getStatusPort(), pushAlarm(...),
 * pushAlarmStatus(...), sendMessage(...), getReceived(...), stop().
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class CareServer {

	/** Pending server posts that were pushed before anyone could take them. */
	private static final String ANY_ALARM_PHONE = "*";

	final CareData data;
	private final int dm80Port;
	private final int statusPort;
	private ServerSocket dm80Socket;
	private ServerSocket statusSocket;
	private final List<Connection> connections = new ArrayList<Connection>();
	private final Map<String, Connection> byPersonnel = new HashMap<String, Connection>();
	private final List<Received> received = new ArrayList<Received>();
	private final List<String> requests = new ArrayList<String>();
	private final Set<String> seen = new HashSet<String>();
	/** Server posts not yet acked: post id to {personnel id, payload}. */
	private final Map<String, String[]> unacked = new LinkedHashMap<String, String[]>();
	private final Map<String, AlarmCase> alarms = new LinkedHashMap<String, AlarmCase>();
	private int nextPostId = 1000000;
	private int nextAlarmNr = 1;

	private static final class AlarmCase {
		String nr;
		String code;
		final Set<String> sentTo = new LinkedHashSet<String>();
		String assignedTo;
		/** Revoked by the alarm centre: no phone may take it any more. */
		boolean withdrawn;
		/** The phones told that the alarm is revoked; each is told once. */
		final Set<String> revokedAt = new HashSet<String>();
	}

	public CareServer(int dm80Port, int statusPort, File dataFile) throws Exception {
		this.dm80Port = dm80Port;
		this.statusPort = statusPort;
		this.data = new CareData(dataFile);
	}

	public void start() throws IOException {
		dm80Socket = new ServerSocket(dm80Port);
		statusSocket = new ServerSocket(statusPort);
		accept(dm80Socket, false);
		accept(statusSocket, true);
		log("DM80 on port " + getPort() + ", status/online server on port " + getStatusPort());
	}

	private void accept(final ServerSocket ss, final boolean status) {
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					Connection c = new Connection(this, s, status);
					synchronized (this) {
						connections.add(c);
					}
					Thread reader = new Thread(c, "care-server-connection");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, status ? "care-server-status" : "care-server-dm80");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			dm80Socket.close();
			statusSocket.close();
		} catch (IOException e) {
		}
		List<Connection> open;
		synchronized (this) {
			open = new ArrayList<Connection>(connections);
		}
		for (Connection c : open) {
			c.close();
		}
	}

	public int getPort() {
		return dm80Socket.getLocalPort();
	}

	public int getStatusPort() {
		return statusSocket.getLocalPort();
	}

	/** Everything stored so far, in the order it came. */
	public synchronized List<Received> getReceived() {
		return new ArrayList<Received>(received);
	}

	/** What was stored of one kind, e.g. "TaskMessage", "AlarmHandling", "StatusMessage". */
	public synchronized List<Received> getReceived(String kind) {
		List<Received> list = new ArrayList<Received>();
		for (Received r : received) {
			if (r.kind.equals(kind)) {
				list.add(r);
			}
		}
		return list;
	}

	/** How many requests of one kind came so far, e.g. "KeepAlive", "MELoginRequest", "MEOnlineLoginRequest". */
	public synchronized int getRequestCount(String kind) {
		int n = 0;
		for (String r : requests) {
			if (r.equals(kind)) {
				n++;
			}
		}
		return n;
	}

	synchronized void requested(String kind) {
		requests.add(kind);
	}

	/**
	 * Pushes an alarm about the client (its PersonKey/ID) to every phone logged in in an alarm
	 * mode, or, with none logged in, to the first that logs in. Returns the alarm number.
	 */
	public synchronized String pushAlarm(String clientId, String text) {
		return pushAlarm(clientId, text, false);
	}

	/** As pushAlarm; a voice alarm is one the alarm centre follows with a call to the phone that takes it. */
	public synchronized String pushAlarm(String clientId, String text, boolean voice) {
		Element info = data.client(clientId);
		if (info == null) {
			throw new IllegalArgumentException("No client " + clientId);
		}
		AlarmCase a = new AlarmCase();
		a.nr = String.valueOf(nextAlarmNr++);
		a.code = CareData.text(CareData.child(info, "PersonKey"), "AlarmCode");
		alarms.put(a.nr, a);
		String payload = new XmlOut().open("AlarmMessage").tag("AlarmNr", a.nr).tag("AlarmCode", a.code)
				.tag("AlarmTypeDescription", text).tag("VoiceAlarm", String.valueOf(voice)).copy(info, new Date()).close("AlarmMessage").toString();
		for (Map.Entry<String, Connection> e : byPersonnel.entrySet()) {
			if (data.application(data.personnel(e.getKey())).contains("Alarm")) {
				a.sentTo.add(e.getKey());
				post(e.getKey(), payload);
			}
		}
		if (a.sentTo.isEmpty()) {
			log("No phone logged in in alarm mode; alarm " + a.nr + " waits for the next.");
			post(ANY_ALARM_PHONE, payload);
		}
		return a.nr;
	}

	/** The office writes a message to the personnel now; the phone gets it when it next asks for new messages. */
	public void sendMessage(String personnelId, String from, String subject, String body) {
		data.addMessage(personnelId, from, subject, body);
		log("message to " + personnelId + ": " + subject);
	}

	/** Pushes an alarm status to the phones that got that alarm. */
	public synchronized void pushAlarmStatus(String alarmNr, String status) {
		AlarmCase a = alarms.get(alarmNr);
		if (a == null) {
			throw new IllegalArgumentException("No alarm " + alarmNr);
		}
		if (a.sentTo.isEmpty()) {
			log("Alarm " + alarmNr + " has not reached a phone yet; no status sent.");
		}
		if ("Revoked".equals(status)) {
			a.withdrawn = true;
			a.revokedAt.addAll(a.sentTo);
		}
		for (String pid : a.sentTo) {
			postStatus(pid, a, status);
		}
	}

	private void postStatus(String pid, AlarmCase a, String status) {
		post(pid, new XmlOut().open("AlarmStatus").tag("AlarmNr", a.nr).tag("AlarmCode", a.code).tag("Status", status).close("AlarmStatus").toString());
	}

	/** Sends a server post now if the personnel is connected; it stays unacked until the phone acks it. */
	private void post(String pid, String payload) {
		String id = String.valueOf(nextPostId++);
		unacked.put(id, new String[] { pid, payload });
		Connection c = byPersonnel.get(pid);
		if (c != null) {
			c.send(postXml(id, payload));
		}
	}

	private static String postXml(String id, String payload) {
		return "<Post>" + new XmlOut().tag("MessageID", id).tag("DateTime", Connection.stamp()) + "<Data>" + payload + "</Data></Post>";
	}

	synchronized void acked(String id) {
		unacked.remove(id);
	}

	/** After an accepted login the connection gets the personnel's unacked posts again. */
	synchronized void loggedIn(Connection c) {
		byPersonnel.put(c.personnelId, c);
		boolean alarmMode = data.application(data.personnel(c.personnelId)).contains("Alarm");
		for (Map.Entry<String, String[]> e : unacked.entrySet()) {
			String[] p = e.getValue();
			if (ANY_ALARM_PHONE.equals(p[0]) && alarmMode) {
				p[0] = c.personnelId;
				String nr = CareData.text(CareData.parse(p[1]), "AlarmNr");
				if (alarms.containsKey(nr)) {
					alarms.get(nr).sentTo.add(c.personnelId);
				}
			}
			if (p[0].equals(c.personnelId)) {
				c.send(postXml(e.getKey(), p[1]));
			}
		}
	}

	synchronized void closed(Connection c) {
		connections.remove(c);
		byPersonnel.values().remove(c);
	}

	/**
	 * Stores a post, once: a resend (same content, another queue time) is not stored again.
	 * Returns false when the post cannot be stored (the phone gets a Nack).
	 */
	synchronized boolean store(Received r) {
		String content = r.kind + r.xml.replaceAll("<DiffTime>[^<]*</DiffTime>", "");
		if (!seen.add(content)) {
			log("already stored: " + r.kind);
			return true;
		}
		if (r.payload() != null && !data.apply(r.payload(), r.personnelId)) {
			seen.remove(content);
			log("not stored, unknown client: " + r);
			return false;
		}
		received.add(r);
		log("stored " + r);
		return true;
	}

	/** What follows a stored post: a log-out ends the login, a taken alarm is assigned. */
	synchronized void afterPost(Connection c, Received r) {
		if ("MELogoutMessage".equals(r.kind)) {
			byPersonnel.values().remove(c);
			c.personnelId = null;
		} else if ("AlarmHandling".equals(r.kind) && "Accepted".equals(r.value("Status"))) {
			AlarmCase a = alarms.get(r.value("AlarmNr"));
			if (a == null) {
				return;
			}
			if (!a.withdrawn && (a.assignedTo == null || a.assignedTo.equals(r.personnelId))) {
				a.assignedTo = r.personnelId;
				postStatus(r.personnelId, a, "Assigned");
				for (String other : a.sentTo) {
					if (!other.equals(r.personnelId) && a.revokedAt.add(other)) {
						postStatus(other, a, "Revoked");
					}
				}
			} else if (a.revokedAt.add(r.personnelId)) {
				postStatus(r.personnelId, a, "Revoked");
			}
		}
	}

	void log(String line) {
		if (line.length() > 2000) {
			line = line.substring(0, 2000) + "...";
		}
		synchronized (System.out) {
			System.out.println("[care-server] " + line);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: standin.CareServer <dm80-port> <status-port> <data-file>");
			System.exit(2);
		}
		CareServer server = new CareServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 3);
			try {
				if (w[0].matches("(voice)?alarm") && w.length >= 2) {
					server.log("alarm " + server.pushAlarm(w[1], w.length > 2 ? w[2] : "Alarm", w[0].startsWith("voice")));
				} else if (w[0].equals("status") && w.length == 3) {
					server.pushAlarmStatus(w[1], w[2]);
				} else if (w[0].equals("quit")) {
					break;
				} else if (!w[0].isEmpty()) {
					server.log("commands: alarm|voicealarm <client-id> <text> | status <alarm-nr> <status> | quit");
				}
			} catch (IllegalArgumentException e) {
				server.log(e.getMessage());
			}
		}
		server.stop();
	}
}
