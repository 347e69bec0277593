package se.evvitor.sttmobile.dm80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import net.iharder.Base64;
import se.evvitor.sttmobile.util.SttCipher;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Dm80ClientFrameTest {

	/** As Dm80Client's sender frames a message in SttCipher mode. */
	private static String frame(String xml) throws Exception {
		String msg = "<?xml version=\"1.0\"?>" + xml;
		return "\u0002" + Base64.encodeBytes(SttCipher.EncryptMessage(msg.getBytes("UTF8"))) + "\u0003";
	}

	/** As Dm80Client's reader takes a frame apart: STX..ETX, Base64, SttCipher. */
	private static String unframe(byte[] wire) throws Exception {
		Dm80Client.SttStartStopStream frames = new Dm80Client.SttStartStopStream(
				new DataInputStream(new ByteArrayInputStream(wire)));
		frames.waitForMessageStart();
		InputStream in = new SttCipher.InputStream(new Base64.InputStream(frames, 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void frameDecodesBackToItsXml() throws Exception {
		String xml = "<Request><MessageID>7</MessageID><DateTime>20261214133000</DateTime>"
				+ "<PersonnelID></PersonnelID><Data><KeepAlive/></Data></Request>";
		assertEquals("<?xml version=\"1.0\"?>" + xml, unframe(frame(xml).getBytes("UTF-8")));
	}

	@Test
	public void longFrameHasNoLineBreaksAndSurvivesLeadingGarbage() throws Exception {
		StringBuilder xml = new StringBuilder("<Post><Data><Note>");
		for (int i = 0; i < 40; i++) {
			xml.append("åäö text ").append(i).append(' ');
		}
		xml.append("</Note></Data></Post>");
		String f = frame(xml.toString());

		assertFalse(f.contains("\n") || f.contains("\r"));
		assertEquals("<?xml version=\"1.0\"?>" + xml, unframe(("noise" + f).getBytes("UTF-8")));
	}
}
