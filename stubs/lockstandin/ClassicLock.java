/*
 * Stand-in for the lock device, NOT a real lock: a classic Bluetooth door lock on the far end of an
 * RFCOMM socket. It speaks the commonlock framing (0xC0 start, 0x7D escape, sum checksum, 0xC1 end)
 * and answers the commands the app sends, keeping its own state: locked or not, battery, clock,
 * configuration, log and firmware. Without a login, only a lock in admin mode (its own button) or
 * one without a key yet runs commands that change it; its settings can always be read.
 */
package lockstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.crypto.digests.MD2Digest;

public class ClassicLock {

	// status codes of a response
	static final int OK = 1;
	static final int ILLEGAL_COMMAND = 4;
	static final int AUTHENTICATION_FAILED = 5;
	static final int SESSION_EXPIRED = 6;
	static final int EXECUTION_FAILED = 7;

	// log events
	static final int LOG_LOCK_OK = 1;
	static final int LOG_UNLOCK_OK = 2;
	static final int LOG_FAILED_LOGIN = 4;
	static final int LOG_OPERATION_FAILED = 8;

	/** One log record of the lock. */
	public static final class Event {
		public final Date date;
		public final String peer;
		public final int type;
		public final int param;

		Event(Date date, String peer, int type, int param) {
			this.date = date;
			this.peer = peer;
			this.type = type;
			this.param = param;
		}
	}

	public final String address;
	private final byte[] keyCode;
	private boolean locked = true;
	private int batteryMv = 7400;
	private long clockOffset;
	private boolean jammed;
	private long motorMillis = 300;
	private boolean inRange = true;
	private boolean adminMode;

	// basic configuration
	private boolean mountedRight;
	private boolean motorOption;
	private int batteryGood = 7500;
	private int batteryBad = 6400;
	private int batteryLow = 7000;
	private int sessionMaxTime = 60;
	private int minimumWakeTime = 5;
	private boolean sound = true;
	private int lockType;
	private final byte[] serial = new byte[10];
	// extended configuration, kept as the lock received it
	private byte[] extended = new byte[26];
	private int[] firmware = { 2, 0, 0, 1, 0, 0, 1, 0, 1 };

	private final List<Event> log = new ArrayList<Event>();
	private final List<String> commands = new ArrayList<String>();
	private int calibrations;

	// firmware being received
	private ByteArrayOutputStream image;
	private int imageSize = -1;
	private int imageTarget;
	private boolean rebooting;

	/**
	 * @param address the lock's Bluetooth address, "00:16:A4:C0:FF:EE"
	 * @param keyCode the key code the lock was installed with, or null for a lock not yet
	 *                installed (it then runs commands without login)
	 */
	public ClassicLock(String address, byte[] keyCode, String serialNumber) {
		this.address = address;
		this.keyCode = keyCode;
		// ten characters, padded with spaces
		byte[] s = serialNumber.getBytes();
		Arrays.fill(serial, (byte) ' ');
		System.arraycopy(s, 0, serial, 0, Math.min(s.length, serial.length));
	}

	// ---- the lock's physical state, as a tester sets it up or reads it

	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized void setLocked(boolean locked) {
		this.locked = locked;
	}

	public synchronized void setBatteryMillivolts(int mv) {
		batteryMv = mv;
	}

	/** Moves the lock's real-time clock by this many milliseconds from the phone's clock. */
	public synchronized void setClockOffset(long millis) {
		clockOffset = millis;
	}

	/** A jammed bolt makes lock and unlock fail after the motor ran. */
	public synchronized void setJammed(boolean jammed) {
		this.jammed = jammed;
	}

	public synchronized void setInRange(boolean inRange) {
		this.inRange = inRange;
	}

	public synchronized boolean isInRange() {
		return inRange;
	}

	/** The lock's own button puts it in admin mode: commands run without login, settings can change. */
	public synchronized void setAdminMode(boolean adminMode) {
		this.adminMode = adminMode;
	}

	public synchronized List<Event> log() {
		return new ArrayList<Event>(log);
	}

	/** The names of the commands the lock ran, in order (LOGIN, LOCK, GET_STATUS, ...). */
	public synchronized List<String> commands() {
		return new ArrayList<String>(commands);
	}

	public synchronized int holdTime() {
		return minimumWakeTime;
	}

	public synchronized boolean isMountedRight() {
		return mountedRight;
	}

	public synchronized int calibrations() {
		return calibrations;
	}

	public synchronized String firmwareVersion() {
		return firmware[0] + "." + firmware[1];
	}

	private Date now() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	private int batteryWord() {
		int word = batteryMv & 0x3FFF;
		if (batteryMv < batteryBad) {
			word |= 0x4000;
		}
		if (batteryMv < batteryLow) {
			word |= 0x8000;
		}
		return word;
	}

	private void addLog(String peer, int type, int param) {
		log.add(new Event(now(), peer, type, param));
	}

	// ---- the radio link

	/**
	 * Starts answering on a new connection: reads the frames the phone writes to {@code fromPhone}
	 * and writes the answers to {@code toPhone}, on its own thread, until the phone closes.
	 *
	 * @param peer the phone's Bluetooth address, kept in the lock's log
	 */
	public Thread connect(InputStream fromPhone, OutputStream toPhone, String peer) {
		final Session session = new Session(fromPhone, toPhone, peer);
		synchronized (this) {
			sessions.add(session);
		}
		Thread t = new Thread(session, "lock " + address);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private final List<Session> sessions = new ArrayList<Session>();

	/** The lock goes out of radio contact: every open connection ends. */
	public void disconnectAll() {
		List<Session> open;
		synchronized (this) {
			open = new ArrayList<Session>(sessions);
			sessions.clear();
		}
		for (Session session : open) {
			try {
				session.in.close();
			} catch (IOException e) {
			}
		}
	}

	/** One connection: its login state and the operation the motor runs. */
	private final class Session implements Runnable {
		private final InputStream in;
		private final OutputStream out;
		private final String peer;
		private boolean authenticated;
		private byte[] challenge;
		private Date validFrom;
		private Date validTo;
		private byte[] pending;
		private long motorDone;
		private int motorOperation;
		private boolean lastSucceeded = true;

		Session(InputStream in, OutputStream out, String peer) {
			this.in = in;
			this.out = out;
			this.peer = peer.replace(":", "").length() >= 6 ? peer.replace(":", "").substring(0, 6) : peer;
		}

		public void run() {
			try {
				byte[] frame;
				while ((frame = readFrame()) != null) {
					DataInputStream dis = new DataInputStream(new java.io.ByteArrayInputStream(frame));
					answer(dis, frame);
				}
			} catch (IOException e) {
				// the phone closed the socket
			} finally {
				synchronized (ClassicLock.this) {
					sessions.remove(this);
				}
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		/** One frame without its framing and checksum, or null at the end of the stream. */
		private byte[] readFrame() throws IOException {
			int b;
			do {
				b = in.read();
				if (b == -1) {
					return null;
				}
			} while (b != 0xC0);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			boolean escaped = false;
			while ((b = in.read()) != 0xC1) {
				if (b == -1) {
					return null;
				}
				if (b == 0x7D) {
					escaped = true;
				} else {
					data.write(escaped ? b ^ 0x20 : b);
					escaped = false;
				}
			}
			byte[] bytes = data.toByteArray();
			int sum = 0;
			for (int i = 0; i < bytes.length - 1; i++) {
				sum += bytes[i] & 0xFF;
			}
			if (bytes.length == 0 || (sum & 0xFF) != (bytes[bytes.length - 1] & 0xFF)) {
				throw new IOException("bad checksum from phone");
			}
			return Arrays.copyOf(bytes, bytes.length - 1);
		}

		private void send(int cmdId, int status, byte[] data) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(body);
			synchronized (ClassicLock.this) {
				dos.writeShort(cmdId);
				dos.writeShort(status);
				dos.writeShort(batteryWord());
				writeDate(now(), dos);
			}
			dos.writeInt(data == null ? 0 : data.length);
			if (data != null) {
				dos.write(data);
			}
			ByteArrayOutputStream framed = new ByteArrayOutputStream();
			framed.write(0xC0);
			int sum = 0;
			for (byte x : body.toByteArray()) {
				sum += x & 0xFF;
				writeEscaped(framed, x & 0xFF);
			}
			writeEscaped(framed, sum & 0xFF);
			framed.write(0xC1);
			out.write(framed.toByteArray());
			out.flush();
		}

		private void writeEscaped(ByteArrayOutputStream framed, int b) {
			if (b == 0x7D || b == 0xC0 || b == 0xC1) {
				framed.write(0x7D);
				b ^= 0x20;
			}
			framed.write(b);
		}

		/** One command frame: id, parameter length, parameters, then "another command follows". */
		private void answer(DataInputStream dis, byte[] frame) throws IOException {
			int cmdId = dis.readShort() & 0xFFFF;
			int length = dis.readInt();
			byte[] params = new byte[Math.max(0, Math.min(length, dis.available()))];
			dis.readFully(params);
			int more = dis.available() > 0 ? dis.read() : 0;
			byte[] rest = null;
			if (more == 1 && dis.available() > 0) {
				rest = new byte[dis.available()];
				dis.readFully(rest);
			}
			synchronized (ClassicLock.this) {
				commands.add(name(cmdId));
			}
			if (cmdId == 0x0A) {
				login(params, rest);
			} else if (cmdId == 0x0B) {
				challengeReply(params);
			} else {
				run(cmdId, params);
			}
		}

		private void login(byte[] params, byte[] followUp) throws IOException {
			DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(params));
			validFrom = readDate(p);
			validTo = readDate(p);
			pending = followUp;
			authenticated = false;
			challenge = new byte[16];
			new SecureRandom().nextBytes(challenge);
			Date lockDate;
			synchronized (ClassicLock.this) {
				lockDate = now();
			}
			boolean inPeriod = !lockDate.before(validFrom) && lockDate.before(validTo);
			send(0x0A, inPeriod ? OK : AUTHENTICATION_FAILED, challenge);
		}

		private void challengeReply(byte[] hash) throws IOException {
			boolean ok = false;
			synchronized (ClassicLock.this) {
				if (challenge != null && keyCode != null) {
					Date lockDate = now();
					ok = !lockDate.before(validFrom) && lockDate.before(validTo)
							&& MessageDigest.isEqual(hash, md2(keyCode, challenge));
				}
				if (!ok) {
					addLog(peer, LOG_FAILED_LOGIN, 0);
				}
			}
			challenge = null;
			authenticated = ok;
			byte[] followUp = pending;
			pending = null;
			if (!ok) {
				send(followUp == null ? 0x0B : (((followUp[0] & 0xFF) << 8) | (followUp[1] & 0xFF)), AUTHENTICATION_FAILED, null);
			} else if (followUp == null) {
				send(0x0B, OK, null);
			} else {
				DataInputStream dis = new DataInputStream(new java.io.ByteArrayInputStream(followUp));
				answer(dis, followUp);
			}
		}

		private boolean mayOperate() {
			synchronized (ClassicLock.this) {
				return authenticated || adminMode || keyCode == null;
			}
		}

		private void run(int cmdId, byte[] params) throws IOException {
			switch (cmdId) {
			case 0x28: // unlock
			case 0x29: // lock
				startMotor(cmdId, params);
				break;
			case 0x33: // set configuration, or calibration when it has no parameters
				if (params.length == 0) {
					startMotor(cmdId, params);
				} else if (mayOperate()) {
					setConfiguration(params);
					send(cmdId, OK, null);
				} else {
					send(cmdId, SESSION_EXPIRED, null);
				}
				break;
			case 0x0C:
				status();
				break;
			case 0x32:
				send(cmdId, OK, configuration());
				break;
			case 0x36:
				synchronized (ClassicLock.this) {
					send(cmdId, OK, extended);
				}
				break;
			case 0x37:
				synchronized (ClassicLock.this) {
					if (params.length >= 26 && mayOperate()) {
						extended = params.clone();
					}
				}
				send(cmdId, params.length >= 26 && mayOperate() ? OK : EXECUTION_FAILED, null);
				break;
			case 0x3C:
				byte[] version = new byte[9];
				synchronized (ClassicLock.this) {
					for (int i = 0; i < 9; i++) {
						version[i] = (byte) firmware[i];
					}
				}
				send(cmdId, OK, version);
				break;
			case 0x16:
			case 0x14:
			case 0x15:
				logCommand(cmdId);
				break;
			case 0x3D:
			case 0x3E:
			case 0x3F:
				firmwareCommand(cmdId, params);
				break;
			default:
				send(cmdId, ILLEGAL_COMMAND, null);
			}
		}

		private void startMotor(int cmdId, byte[] params) throws IOException {
			if (!mayOperate()) {
				send(cmdId, SESSION_EXPIRED, null);
				return;
			}
			synchronized (ClassicLock.this) {
				if (batteryMv < batteryBad) {
					// too little power to run the motor
					addLog(peer, LOG_OPERATION_FAILED, cmdId == 0x29 ? 1 : 2);
					lastSucceeded = false;
					send(cmdId, EXECUTION_FAILED, null);
					return;
				}
			}
			motorOperation = cmdId;
			motorDone = System.currentTimeMillis() + motorMillis;
			send(cmdId, OK, null);
		}

		/** Polled after a long running command: [in progress, succeeded] and a status text. */
		private void status() throws IOException {
			if (motorOperation != 0 && System.currentTimeMillis() < motorDone) {
				send(0x0C, OK, new byte[] { 1, 0 });
				return;
			}
			byte[] text = null;
			if (motorOperation != 0) {
				synchronized (ClassicLock.this) {
					if (motorOperation == 0x33) {
						calibrations++;
						lastSucceeded = true;
					} else if (jammed) {
						addLog(peer, LOG_OPERATION_FAILED, motorOperation == 0x29 ? 1 : 2);
						lastSucceeded = false;
						text = "JAMMED  ".getBytes();
					} else {
						locked = motorOperation == 0x29;
						addLog(peer, locked ? LOG_LOCK_OK : LOG_UNLOCK_OK, 0);
						lastSucceeded = true;
					}
				}
				motorOperation = 0;
			} else if (rebooting) {
				// the first status after a firmware upgrade reports the upgrade's result
				rebooting = false;
			}
			byte[] data = new byte[] { 0, (byte) (lastSucceeded ? 1 : 0) };
			if (text != null) {
				data = Arrays.copyOf(data, 10);
				System.arraycopy(text, 0, data, 2, 8);
			}
			send(0x0C, OK, data);
		}

		private byte[] configuration() throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			synchronized (ClassicLock.this) {
				dos.write(mountedRight ? 1 : 0);
				dos.write(motorOption ? 1 : 0);
				dos.writeShort(batteryGood);
				dos.writeShort(batteryBad);
				dos.writeShort(sessionMaxTime);
				dos.writeShort(minimumWakeTime);
				dos.write(sound ? 1 : 0);
				dos.write(lockType);
				dos.write(serial);
				dos.writeShort(batteryLow);
			}
			return bos.toByteArray();
		}

		private void setConfiguration(byte[] params) throws IOException {
			DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(params));
			synchronized (ClassicLock.this) {
				mountedRight = p.read() == 1;
				motorOption = p.read() == 1;
				batteryGood = p.readShort();
				batteryBad = p.readShort();
				sessionMaxTime = p.readShort();
				minimumWakeTime = p.readShort();
				sound = p.read() == 1;
				lockType = p.read();
				if (p.available() >= 2) {
					batteryLow = p.readShort();
				}
			}
		}

		private int logSent;

		private void logCommand(int cmdId) throws IOException {
			if (!mayOperate()) {
				send(cmdId, SESSION_EXPIRED, null);
				return;
			}
			List<Event> events = log();
			if (cmdId == 0x16) {
				logSent = 0;
				send(cmdId, OK, new byte[] { (byte) (events.size() >> 8), (byte) events.size() });
			} else if (cmdId == 0x15) {
				synchronized (ClassicLock.this) {
					log.clear();
				}
				send(cmdId, OK, null);
			} else {
				// three entries a chunk
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				for (int i = logSent; i < events.size() && i < logSent + 3; i++) {
					Event e = events.get(i);
					writeDate(e.date, dos);
					byte[] peerBytes = Arrays.copyOf(e.peer.getBytes(), 6);
					dos.write(peerBytes);
					dos.write(e.type);
					dos.write(e.param);
					dos.writeShort(0);
				}
				logSent = Math.min(events.size(), logSent + 3);
				send(cmdId, OK, bos.toByteArray());
			}
		}

		/** Descriptor (target, size, checksum, last chunk, signature), chunks, then finalize. */
		private void firmwareCommand(int cmdId, byte[] params) throws IOException {
			if (!mayOperate()) {
				send(cmdId, SESSION_EXPIRED, null);
				return;
			}
			DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(params));
			if (cmdId == 0x3D) {
				imageTarget = p.read();
				imageSize = p.readInt();
				image = new ByteArrayOutputStream();
				send(cmdId, imageSize > 0 ? OK : EXECUTION_FAILED, null);
			} else if (cmdId == 0x3E) {
				int index = p.readInt();
				int length = p.readShort();
				if (image == null || index != image.size() || length < 0 || length > p.available()) {
					send(cmdId, EXECUTION_FAILED, null);
					return;
				}
				byte[] chunk = new byte[length];
				p.readFully(chunk);
				image.write(chunk);
				send(cmdId, OK, null);
			} else {
				boolean complete = image != null && image.size() == imageSize;
				synchronized (ClassicLock.this) {
					if (complete) {
						// the new program runs after the restart that closes this connection
						firmware[1]++;
						firmware[2] = imageTarget;
						rebooting = true;
					}
					lastSucceeded = complete;
				}
				image = null;
				send(cmdId, complete ? OK : EXECUTION_FAILED, null);
			}
		}
	}

	private static String name(int cmdId) {
		switch (cmdId) {
		case 0x0A: return "LOGIN";
		case 0x0B: return "CHALLENGE_REPLY";
		case 0x0C: return "GET_STATUS";
		case 0x14: return "GET_LOG_CHUNK";
		case 0x15: return "ERASE_LOG";
		case 0x16: return "GET_LOG";
		case 0x28: return "UNLOCK";
		case 0x29: return "LOCK";
		case 0x32: return "GET_CONFIGURATION";
		case 0x33: return "SET_CONFIGURATION";
		case 0x36: return "GET_EXTENDED_CONFIGURATION";
		case 0x37: return "SET_EXTENDED_CONFIGURATION";
		case 0x3C: return "GET_FIRMWARE_VERSION";
		case 0x3D: return "FIRMWARE_UPGRADE";
		case 0x3E: return "FIRMWARE_CHUNK";
		case 0x3F: return "FIRMWARE_FINALIZE";
		default: return "0x" + Integer.toHexString(cmdId);
		}
	}

	static byte[] md2(byte[] key, byte[] challenge) {
		MD2Digest d = new MD2Digest();
		d.update(key, 0, key.length);
		d.update(challenge, 0, challenge.length);
		byte[] out = new byte[d.getDigestSize()];
		d.doFinal(out, 0);
		return out;
	}

	/** year-2000, month 1-12, day, hour, minute, second; local time. */
	static void writeDate(Date date, OutputStream os) throws IOException {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		os.write(c.get(Calendar.YEAR) - 2000);
		os.write(c.get(Calendar.MONTH) + 1);
		os.write(c.get(Calendar.DATE));
		os.write(c.get(Calendar.HOUR_OF_DAY));
		os.write(c.get(Calendar.MINUTE));
		os.write(c.get(Calendar.SECOND));
	}

	static Date readDate(InputStream is) throws IOException {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(is.read() + 2000, is.read() - 1, is.read(), is.read(), is.read(), is.read());
		return c.getTime();
	}
}
