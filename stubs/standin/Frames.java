/*
 * Stand-in for the care server (DM80) and the status/online server, NOT the real one: the wire
 * format. A frame is STX, Base64, ETX. Inside, the phone sends SttCipher(UTF-8 XML) and the server
 * sends SttCipher(gzip(UTF-8 XML)). The stand-in refuses the RSA/AES key exchange, so SttCipher is
 * the only cipher it speaks.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import se.evvitor.sttmobile.util.SttCipher;

final class Frames {

	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	private Frames() {
	}

	/** The Base64-decoded bytes of the next frame, or null when the stream ends. */
	static byte[] read(InputStream in) throws IOException {
		int b;
		do {
			b = in.read();
			if (b == -1) {
				return null;
			}
		} while (b != STX);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while ((b = in.read()) != ETX) {
			if (b == -1) {
				return null;
			}
			out.write(b);
		}
		// The MIME decoder skips line breaks and blanks inside the Base64.
		return Base64.getMimeDecoder().decode(out.toByteArray());
	}

	/** The phone's XML from a frame, or null when the frame holds no SttCipher XML. */
	static String decode(byte[] frame) {
		if (frame.length < 2) {
			return null;
		}
		byte[] buf = frame.clone();
		// DecryptMessage leaves the text in the first length-2 bytes.
		SttCipher.DecryptMessage(buf);
		String xml = new String(buf, 0, buf.length - 2, StandardCharsets.UTF_8);
		return xml.startsWith("<?xml") ? xml : null;
	}

	/** A whole frame carrying the server's XML. */
	static byte[] encode(String xml) throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		byte[] body = SttCipher.EncryptMessage(zipped.toByteArray());
		return ("\u0002" + Base64.getEncoder().encodeToString(body) + "\u0003").getBytes(StandardCharsets.US_ASCII);
	}
}
