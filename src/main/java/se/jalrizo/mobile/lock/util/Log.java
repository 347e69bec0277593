/*
 * Sends debug text to EventLog and, when enabled, also keeps a short copy in a shared static
 * StringBuilder that getAndFlushLog reads and clears. Byte data is shown as lowercase hex.
 */
package se.jalrizo.mobile.lock.util;

import se.evvitor.sttmobile.log.EventLog;

public class Log {

	public static boolean isLoggingToStringBuilderEnabled = false;
	static StringBuilder sb = new StringBuilder();

	public static void flushLog() {
		sb = new StringBuilder();
		System.gc();
	}

	public static String getAndFlushLog() {
		String s = sb.toString();
		flushLog();
		return s;
	}

	public static void debug(String txt) {

		if (txt != null) {

			if (isLoggingToStringBuilderEnabled) {
				// Past 2100 chars the buffer is dropped, so only recent lines stay; each line is
				// cut to 20 chars.
				if (sb.length() > 2100) {
					flushLog();
				}
				sb.append(limit(txt, 20));
				sb.append('\n');
			}
			EventLog.add(txt);
		}
	}

	private static String limit(String src, int maxLen) {
		return src.substring(0, Math.min(src.length(), maxLen));
	}

	/**
	 * Only the hex of buffer is logged, e.g. {0x1f, 0xa0} gives "1fa0".
	 */
	public static void debug(String msg, byte[] buffer) {
		debug(toHex(buffer));
	}

	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final String toHex(byte[] hash) {
		char[] buf = new char[hash.length * 2];
		for (int i = 0, x = 0; i < hash.length; i++) {
			buf[x++] = HEX_CHARS[(hash[i] >>> 4) & 0xf];
			buf[x++] = HEX_CHARS[hash[i] & 0xf];
		}
		return new String(buf);
	}

	public static void debugByte(int value) {
		if (value == 0xc0) {
			EventLog.add(" SOF ");
		} else if (value == 0xc1) {
			EventLog.add(" EOF ");
		} else if (value == 0x7d) {
			EventLog.add(" ESC ");
		} else {
			// Only the low eight bits print: 0x1ab gives " 0xab".
			char c1 = HEX_CHARS[(value >>> 4) & 0x0f];
			char c2 = HEX_CHARS[value & 0x0f];
			EventLog.add(" 0x" + c1 + c2);
		}

	}

}
