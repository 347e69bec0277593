/*
 * Checks that TBDN.hash gives the MD2 digest of the key code followed by the challenge, by
 * splitting known MD2 inputs between the two. It also checks that KeyUtil's firmware signature
 * matches a known digest. The validity dates and id string stay fixed; only the key code and the
 * challenge vary.
 */
package se.jalrizo.mobile.commonlock;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import se.jalrizo.mobile.lock.KeyUtil;

/** The classic lock's answers are MD2 digests (RFC 1319 test vectors). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TBDNTest {

	/**
	 * Lowercase, two digits per byte; the mask keeps a negative byte such as -1 as ff.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xFF));
		}
		return sb.toString();
	}

	private static byte[] ascii(String s) throws Exception {
		// US-ASCII bytes, so each character is exactly one input byte.
		return s.getBytes("US-ASCII");
	}

	private static TBDN tbdn(String keyCode) throws Exception {
		return new TBDN(new Date(0), new Date(1), "11112222", ascii(keyCode));
	}

	@Test
	public void challengeAnswerIsMd2OfKeyCodeAndChallenge() throws Exception {
		// Key code "ab" and challenge "c" must give the digest of "abc", which holds only if the
		// key code comes first.
		assertEquals("da853b0d3f88d99b30283a69e6ded6bb", hex(tbdn("ab").hash(ascii("c"))));
	}

	@Test
	public void challengeAnswerMatchesTheOtherRfcVectors() throws Exception {
		// Both parts empty: the digest of empty input.
		assertEquals("8350e5a3e24c153df2275c9f80692773", hex(tbdn("").hash(new byte[0])));
		// "message " and "digest" join to "message digest"; the space belongs to the key code.
		assertEquals("ab4f496bfb2a530b219ff33031fe06b0", hex(tbdn("message ").hash(ascii("digest"))));
		// 80 bytes: spans several 16-byte MD2 blocks
		assertEquals("d5976f79d83d3a0dc9806c3c66f3efd8",
				hex(tbdn("1234567890123456789012345678901234567890").hash(ascii("1234567890123456789012345678901234567890"))));
	}

	@Test
	public void firmwareSignatureDigestsTheLowByteOfEachShiftedInt() throws Exception {
		// checksum 0x7778797A is "wxyz"; the shifted ints carry higher bits that must be dropped
		assertEquals("4e8ddff3650292ab5a4108c3aa47940b",
				hex(KeyUtil.generateFirmwareSignature(ascii("abcdefghijklmnopqrstuv"), 0x7778797A)));
	}
}
