/*
 * Stand-in for the lock device, NOT a real lock: a Bluetooth LE door lock, the GATT server side.
 * It offers the lock service (0000a000) with the auth-and-stream (0000a001) and data-and-command
 * (0000a002) characteristics, takes what the phone writes to them and answers with notifications,
 * keeping its own state: locked or not, battery, clock, configuration registers, blacklist and log.
 *
 * Auth characteristic: login (key validity start, end, phone time; 6 bytes each) -> 16-byte
 * challenge, or 01 when the lock's clock is outside the key's period; answer (first 16 bytes of
 * SHA-256 over key code and challenge) -> 00 accepted, 02 wrong answer.
 * Data characteristic:
 *   00 op options            lock (op 0), unlock (1), calibrate (2) -> 00 03 + 8-byte result
 * Without a login, only a lock in admin mode (its own button) or without a key changes anything:
 * operations are refused (status 01), register writes answer the unchanged value.
 *   01 00 reg(2)             read register -> 01 00 reg(2) value(2)
 *   01 01 reg(2) value(2)    write register -> 01 01 reg(2) value(2)
 *   01 02                    read clock -> 01 02 seconds(4);  01 03 seconds(4) sets it (echoed)
 *   02 type                  info: 04 firmware, 02 serial, 05 svn, 06 product id, 00 battery
 *   05 01 addr(6) / 05 00    blacklist an address / clear the blacklist -> 05 xx 00
 *   03 00 02, 03 02 01       log request, then the log in 14-byte packets, ended by 03 02
 *   04 00 01                 (logged in) restart in firmware upgrade mode; the link drops
 * In upgrade mode: data 00 size(4) crc(2) -> 01, then the image in pieces on the auth
 * characteristic -> 02 once all bytes are in and the CRC-16 matches (05 when not); data 01
 * commits: the lock restarts with the new program and the link drops.
 * Integers are little-endian.
 */
package lockstandin;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

public class BleLock {

	public static final UUID SERVICE = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
	public static final UUID AUTH = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// result status
	static final int OK = 0;
	static final int REFUSED = 1;
	static final int BATTERY_DEAD = 6;

	/** A notification the lock sends: the characteristic and its new value. */
	public static final class Notification {
		public final UUID characteristic;
		public final byte[] value;

		Notification(UUID characteristic, byte[] value) {
			this.characteristic = characteristic;
			this.value = value;
		}
	}

	public final String address;
	private final byte[] keyCode;
	private boolean locked = true;
	private int batteryMv = 3000;
	private int batteryLowMv = 2600;
	private int batteryDeadMv = 2300;
	private int temperature = 21;
	private int energyUsed;
	private long clockOffset;
	private boolean inRange = true;
	private boolean adminMode;
	private int calibrations;
	private final String serial;
	private String firmware = "1.4.0";
	private final int productId;
	// registers 0x02..0x14: audio, silent first, silent last, lock type, flags, hold time,
	// magnetic sensor, user button, temperature log interval, low battery warning
	private final int[] registers = { 1, 22, 7, 0, 0, 5, 0, 0, 24, 0x8000 };
	private final List<String> blacklist = new ArrayList<String>();
	private final List<byte[]> log = new ArrayList<byte[]>();

	// firmware upgrade mode
	private boolean upgradeMode;
	private java.io.ByteArrayOutputStream image;
	private int imageSize;
	private int imageCrc;
	private boolean imageVerified;
	private byte[] installedImage;
	private boolean linkDropped;

	// the connection: notifications enabled, login state
	private final Set<UUID> subscribed = new HashSet<UUID>();
	private byte[] challenge;
	private boolean authenticated;

	public BleLock(String address, byte[] keyCode, String serial, int productId) {
		this.address = address;
		this.keyCode = keyCode;
		this.serial = serial;
		this.productId = productId;
	}

	// ---- physical state

	public synchronized boolean isLocked() {
		return locked;
	}

	public synchronized void setLocked(boolean locked) {
		this.locked = locked;
	}

	public synchronized void setBatteryMillivolts(int mv) {
		batteryMv = mv;
	}

	public synchronized void setClockOffset(long millis) {
		clockOffset = millis;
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

	public synchronized int calibrations() {
		return calibrations;
	}

	/** The register at an even address 0x02..0x14. */
	public synchronized int register(int address) {
		return registers[(address - 2) / 2];
	}

	public synchronized List<String> blacklist() {
		return new ArrayList<String>(blacklist);
	}

	public synchronized String firmware() {
		return firmware;
	}

	/** The program image the last upgrade installed, or null. */
	public synchronized byte[] installedImage() {
		return installedImage;
	}

	/** True once after the lock dropped the link (restart), for the radio to report. */
	public synchronized boolean takeLinkDropped() {
		boolean dropped = linkDropped;
		linkDropped = false;
		return dropped;
	}

	public synchronized int logSize() {
		return log.size();
	}

	private Date now() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	// ---- GATT

	/** The lock's service as a phone discovers it. */
	public BluetoothGattService service() {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : new UUID[] { AUTH, DATA }) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
		}
		return service;
	}

	/** A new connection: nothing subscribed, not logged in. */
	public synchronized void connected() {
		subscribed.clear();
		challenge = null;
		authenticated = false;
	}

	/** The phone wrote a characteristic's client configuration descriptor. */
	public synchronized void descriptorWritten(UUID characteristic, byte[] value) {
		if (value != null && value.length > 0 && (value[0] & 0x01) != 0) {
			subscribed.add(characteristic);
		} else {
			subscribed.remove(characteristic);
		}
	}

	/** The phone wrote a characteristic; the notifications the lock sends in answer. */
	public synchronized List<Notification> written(UUID characteristic, byte[] value) {
		List<Notification> out = new ArrayList<Notification>();
		if (upgradeMode) {
			upgrade(characteristic, value, out);
		} else if (AUTH.equals(characteristic)) {
			auth(value, out);
		} else if (DATA.equals(characteristic) && value.length >= 2) {
			data(value, out);
		}
		// a characteristic the phone did not subscribe to sends nothing
		List<Notification> sent = new ArrayList<Notification>();
		for (Notification n : out) {
			if (subscribed.contains(n.characteristic)) {
				sent.add(n);
			}
		}
		return sent;
	}

	private void auth(byte[] value, List<Notification> out) {
		if (value.length == 18) {
			Date from = readDate(value, 0);
			Date to = readDate(value, 6);
			Date lockDate = now();
			authenticated = false;
			if (keyCode == null || lockDate.before(from) || !lockDate.before(to)) {
				challenge = null;
				out.add(new Notification(AUTH, new byte[] { 0x01 }));
			} else {
				challenge = new byte[16];
				new SecureRandom().nextBytes(challenge);
				out.add(new Notification(AUTH, challenge.clone()));
			}
		} else if (value.length == 16 && challenge != null) {
			byte[] code = new byte[32];
			System.arraycopy(keyCode, 0, code, 0, 16);
			System.arraycopy(challenge, 0, code, 16, 16);
			byte[] expected = Arrays.copyOf(sha256(code), 16);
			authenticated = MessageDigest.isEqual(expected, value);
			challenge = null;
			if (!authenticated) {
				addLog(4, 0);
			}
			out.add(new Notification(AUTH, new byte[] { (byte) (authenticated ? 0x00 : 0x02) }));
		}
	}

	private void data(byte[] value, List<Notification> out) {
		int kind = value[0];
		if (kind == 0x00 && value.length >= 3) {
			out.add(new Notification(DATA, operate(value[1], value[2])));
		} else if (kind == 0x01) {
			registerCommand(value, out);
		} else if (kind == 0x02) {
			info(value[1], out);
		} else if (kind == 0x05 && !mayOperate()) {
			out.add(new Notification(DATA, new byte[] { 0x05, (byte) REFUSED }));
		} else if (kind == 0x05) {
			if (value[1] == 0x01 && value.length == 8) {
				StringBuilder sb = new StringBuilder();
				for (int i = 2; i < 8; i++) {
					sb.append(String.format("%02X", value[i] & 0xFF));
				}
				if (!blacklist.contains(sb.toString())) {
					blacklist.add(sb.toString());
				}
				out.add(new Notification(DATA, new byte[] { 0x05, 0x01, 0x00 }));
			} else if (value[1] == 0x00) {
				blacklist.clear();
				out.add(new Notification(DATA, new byte[] { 0x05, 0x00, 0x00 }));
			} else {
				out.add(new Notification(DATA, new byte[] { 0x05, 0x01 }));
			}
		} else if (kind == 0x04 && value.length == 3 && value[1] == 0x00 && value[2] == 0x01) {
			if (authenticated) {
				upgradeMode = true;
				image = null;
				linkDropped = true;
			}
		} else if (kind == 0x03 && value.length == 3) {
			if (value[1] == 0x00 && value[2] == 0x02) {
				out.add(new Notification(DATA, new byte[] { 0x03, 0x00, 0x02 }));
			} else if (value[1] == 0x02 && value[2] == 0x01) {
				for (byte[] entry : log) {
					byte[] packet = new byte[14];
					packet[0] = 0x03;
					packet[1] = 0x02;
					System.arraycopy(entry, 0, packet, 2, 12);
					out.add(new Notification(DATA, packet));
				}
				out.add(new Notification(DATA, new byte[] { 0x03, 0x02 }));
			}
		}
	}

	private void upgrade(UUID characteristic, byte[] value, List<Notification> out) {
		if (DATA.equals(characteristic) && value.length == 7 && value[0] == 0x00) {
			imageSize = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8) | ((value[3] & 0xFF) << 16) | ((value[4] & 0xFF) << 24);
			imageCrc = (value[5] & 0xFF) | ((value[6] & 0xFF) << 8);
			image = new java.io.ByteArrayOutputStream();
			imageVerified = false;
			out.add(new Notification(DATA, new byte[] { (byte) (imageSize > 0 ? 0x01 : 0x05) }));
		} else if (AUTH.equals(characteristic) && image != null) {
			image.write(value, 0, Math.min(value.length, imageSize - image.size()));
			if (image.size() == imageSize) {
				imageVerified = crc16(image.toByteArray()) == imageCrc;
				out.add(new Notification(DATA, new byte[] { (byte) (imageVerified ? 0x02 : 0x05) }));
			}
		} else if (DATA.equals(characteristic) && value.length == 1 && value[0] == 0x01 && imageVerified) {
			installedImage = image.toByteArray();
			String[] parts = firmware.split("[.]");
			firmware = parts[0] + "." + (Integer.parseInt(parts[1]) + 1) + ".0";
			upgradeMode = false;
			image = null;
			linkDropped = true;
		}
	}

	/** CRC-16 (CCITT polynomial, start 0) of the image, as the lock checks it. */
	static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	/** Without login, only a lock in admin mode or one without a key yet (installation) obeys. */
	private boolean mayOperate() {
		return authenticated || adminMode || keyCode == null;
	}

	/**
	 * Runs the motor: lock (op 0), unlock (1) or calibrate (2). The option bits (silent, save log,
	 * reduced power) do not change the result.
	 */
	private byte[] operate(int op, int options) {
		int status;
		if (!mayOperate()) {
			status = REFUSED;
		} else if (batteryMv < batteryDeadMv) {
			status = BATTERY_DEAD;
			addLog(8, op == 0 ? 1 : 2);
		} else {
			status = OK;
			energyUsed += 12;
			if (op == 0 || op == 1) {
				locked = op == 0;
				addLog(locked ? 1 : 2, 0);
			} else {
				calibrations++;
			}
		}
		int batteryState = batteryMv < batteryDeadMv ? 3 : batteryMv < batteryLowMv ? 1 : 0;
		byte[] result = new byte[10];
		result[1] = 0x03;
		result[2] = (byte) status;
		result[3] = (byte) batteryState;
		result[4] = (byte) batteryMv;
		result[5] = (byte) (batteryMv >> 8);
		result[6] = (byte) temperature;
		result[7] = (byte) energyUsed;
		result[8] = (byte) (energyUsed >> 8);
		result[9] = (byte) (batteryState != 0 ? 0x01 : 0x00);
		return result;
	}

	private void registerCommand(byte[] value, List<Notification> out) {
		int sub = value[1];
		if ((sub == 0x00 || sub == 0x01) && value.length >= 4) {
			int reg = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);
			if (reg < 0x02 || reg > 0x14 || (reg & 1) != 0) {
				return;
			}
			if (sub == 0x01 && value.length >= 6 && mayOperate()) {
				registers[(reg - 2) / 2] = (value[4] & 0xFF) | ((value[5] & 0xFF) << 8);
			}
			int v = registers[(reg - 2) / 2];
			out.add(new Notification(DATA, new byte[] { 0x01, (byte) sub, value[2], value[3], (byte) v, (byte) (v >> 8) }));
		} else if (sub == 0x02) {
			out.add(new Notification(DATA, time(0x02)));
		} else if (sub == 0x03 && value.length >= 6 && mayOperate()) {
			long seconds = (value[2] & 0xFFL) | ((value[3] & 0xFFL) << 8) | ((value[4] & 0xFFL) << 16) | ((value[5] & 0xFFL) << 24);
			clockOffset = seconds * 1000 - System.currentTimeMillis();
			out.add(new Notification(DATA, time(0x03)));
		}
	}

	private byte[] time(int sub) {
		long seconds = now().getTime() / 1000;
		return new byte[] { 0x01, (byte) sub, (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24) };
	}

	private void info(int type, List<Notification> out) {
		String text = null;
		switch (type) {
		case 0x04:
			text = firmware;
			break;
		case 0x02:
			text = serial;
			break;
		case 0x05:
			text = "r" + firmware.replace(".", "");
			break;
		case 0x06:
			out.add(new Notification(DATA, new byte[] { 0x02, 0x06, (byte) productId }));
			return;
		case 0x00:
			out.add(new Notification(DATA, new byte[] { 0x02, 0x00, 0x00, 0x00, (byte) batteryMv, (byte) (batteryMv >> 8) }));
			return;
		default:
			out.add(new Notification(DATA, new byte[] { 0x02, (byte) type }));
			return;
		}
		byte[] bytes = text.getBytes();
		byte[] answer = new byte[bytes.length + 2];
		answer[0] = 0x02;
		answer[1] = (byte) type;
		System.arraycopy(bytes, 0, answer, 2, bytes.length);
		out.add(new Notification(DATA, answer));
	}

	/** One log record: date (6 bytes), event, parameter, four bytes unused. */
	private void addLog(int event, int param) {
		byte[] entry = new byte[12];
		Calendar c = Calendar.getInstance();
		c.setTime(now());
		entry[0] = (byte) (c.get(Calendar.YEAR) - 2000);
		entry[1] = (byte) (c.get(Calendar.MONTH) + 1);
		entry[2] = (byte) c.get(Calendar.DATE);
		entry[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
		entry[4] = (byte) c.get(Calendar.MINUTE);
		entry[5] = (byte) c.get(Calendar.SECOND);
		entry[6] = (byte) event;
		entry[7] = (byte) param;
		log.add(entry);
	}

	private static Date readDate(byte[] b, int off) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set((b[off] & 0xFF) + 2000, (b[off + 1] & 0xFF) - 1, b[off + 2] & 0xFF, b[off + 3] & 0xFF, b[off + 4] & 0xFF, b[off + 5] & 0xFF);
		return c.getTime();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
