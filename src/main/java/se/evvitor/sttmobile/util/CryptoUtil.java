/*
 * Two text transforms: an MD5 digest written as hex, and RSA encryption through RsaCipher followed
 * by Base64.
 */
package se.evvitor.sttmobile.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.iharder.Base64;

public class CryptoUtil {

	/**
	 * MD5 of the UTF-8 text as 32 lower-case hex digits. This is the stored and sent password
	 * hash, so the format must not change.
	 */
	public static String md5Sum(String s) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only converts the checked exception.
			throw new IllegalStateException(e);
		}
		byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// High nibble first, then low. The & 0xF drops the sign extension, so byte -1 (0xFF)
			// gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * RSA with the DM80 public key over the UTF-8 text, then Base64.
	 */
	public static String rsaEncrypt(String s) throws Exception {
		byte[] encrypted = new RsaCipher().EncryptMessage(s.getBytes("UTF-8"));
		// EncryptMessage reports failure as null, and that is turned into an exception here.
		if (encrypted == null) {
			throw new Exception("RSA encryption failed");
		}
		return Base64.encodeBytes(encrypted);
	}
}
