/*
 * Sets up one encrypted session per instance. The constructor builds an RSA public key from the
 * embedded Base64 X.509 key and generates a 128-bit AES session key. It then RSA-encrypts that
 * session key and keeps it Base64-encoded for getAESKey. Later AES encryption and stream
 * decryption both use that same session key in CBC mode, so the peer must first receive
 * getAESKey's value to decrypt the data.
 */
package se.evvitor.sttmobile.util;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.iharder.Base64;

public class RsaCipher {

    static String PUBLIC_KEY_DM80 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt4Z2KrcbJCrYpp/u"   +
            "tJC7vcBda2fuR0pkPLuNNxNTUx8LKqryDXu7z9qsXWYTYqDegGjlyXQsQzy9HIhr" +
            "ZhgrU5GHRFuI/TnOvp/EMPNFLSO7FIzGF8jnLZQiHHHhJ+4yAry95HG7u8Hykqrk" +
            "bFEMVx99sPdiZzvE2ThfsQMF2zJMlh1RfMThoTl+jezTqCwCTtzejWgDbAP5ZnhV" +
            "+K/vEVnmgeJ1VbOrXgojfqoeMdlgCqzy8CqCWK2+ZNIhbqKXEAMuabF8+7t/jRTd" +
            "SUtGb3O3SzW2Zcnq9irYyCyxktrgPXC5+qMlCLABcfGhtkYLx7EqNUyy+SdCsOZB" +
            "hGg9bQIDAQAB";
    PublicKey key;

    String aesKey;

    /**
     * Every exception is swallowed, so a failure leaves key, aesKey or both null. Later calls then
     * return null instead of throwing.
     */
    public RsaCipher() {
        try {
            byte[] lockKeyCode = Base64.decode(PUBLIC_KEY_DM80);
            KeyFactory keyFact = KeyFactory.getInstance("RSA");

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(lockKeyCode);
            key = keyFact.generatePublic(x509KeySpec);
            aesKey = getEncryptAESKey();
        }  catch(Exception e)  { }
    }

    SecretKey sessionKeyEncrypt=null;

    public InputStream decodeStream(InputStream in)
    {
        Cipher aesCipher;
        CipherInputStream cis = null;
        try {
            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is built from the same 16 key bytes, a length that matches the AES block, so
            // the sender must use the same IV. Any failure, including a missing session key,
            // returns null instead of a stream.
            IvParameterSpec ivSpec = new IvParameterSpec(sessionKeyEncrypt.getEncoded());
            aesCipher.init(Cipher.DECRYPT_MODE, this.sessionKeyEncrypt,ivSpec);
            cis = new CipherInputStream(in, aesCipher);
        } catch (Exception e) {
            cis = null;
        }

        return cis;
    }

    public byte[] EncryptMessage(byte[] message)
    {
        byte[] encbytes = null;
        try {
            // PKCS#1 padding limits the input to the key's modulus size minus 11 bytes. A longer
            // message or a missing key makes doFinal throw, and the method then returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // encrypt the plain text using the public key
            encbytes = cipher.doFinal(message);
        } catch (Exception e) {
            encbytes = null;
        }
        return encbytes;

    }


    /**
     * As a side effect this sets sessionKeyEncrypt, which decodeStream and encryptAESMessage
     * depend on. Any failure leaves the result null.
     */
    private String getEncryptAESKey()
    {
        String result=null;
        try {

            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);

            sessionKeyEncrypt = keyGen.generateKey();
            result = Base64.encodeBytes(EncryptMessage(sessionKeyEncrypt.getEncoded()));
        } catch (Exception e) {
        }

        return result;
    }

    public String getAESKey()
    {
        return aesKey;
    }

    /**
     * Uses the same key-derived IV as decodeStream, so data encrypted here decrypts with the same
     * session key. Any failure returns null.
     */
    public byte[] encryptAESMessage(byte[] bMsg) {
        Cipher aesCipher;
        byte[] encAESbytes = null;
        try {
            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(sessionKeyEncrypt.getEncoded());
            aesCipher.init(Cipher.ENCRYPT_MODE, sessionKeyEncrypt, ivSpec);
            encAESbytes = aesCipher.doFinal(bMsg);
        } catch (Exception e) {
            encAESbytes = null;
        }

        return encAESbytes;
    }

}
