/*
 * Derives codes as MD2 digests of a secret followed by encoded values: key codes from a date
 * range, firmware signatures from a 32-bit checksum. parseDate turns fixed-layout text into a
 * Date. getDefaultTBDN uses parseDate and generateKeyCode with the default secret to build a TBDN.
 */
package se.jalrizo.mobile.lock;

import java.util.Calendar;
import java.util.Date;

import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.util.MD2Digest;

public class KeyUtil {
    // Placeholder secret code
    private static byte[] defaultSecretCode= {
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
	};
    /**
     * Input order matters: secret, then fromDate, then toDate, so swapping the dates gives a
     * different code.
     */
    public static byte[] generateKeyCode(Date fromDate, Date toDate, byte[] secret) {
        MD2Digest md2Digest = new MD2Digest();
        md2Digest.update(secret, 0, secret.length);
        
        updateDigestWithDate(md2Digest, fromDate);
        updateDigestWithDate(md2Digest, toDate);
        
        byte[] code = new byte[md2Digest.getDigestSize()];
        md2Digest.doFinal(code, 0);
        return code;
    }

    private static void updateDigestWithDate(MD2Digest digest, Date date) {
        // Calendar.getInstance uses the default time zone, so the numbers fed in depend on the
        // device zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar month starts at 0
        digest.update(cal.get(Calendar.YEAR) - 2000);
        digest.update(cal.get(Calendar.MONTH) + 1);
        digest.update(cal.get(Calendar.DAY_OF_MONTH));
        digest.update(cal.get(Calendar.HOUR_OF_DAY));
        digest.update(cal.get(Calendar.MINUTE));
        digest.update(cal.get(Calendar.SECOND));
    }
    
    public static byte[] generateFirmwareSignature(byte[] secret, int checkSum32bit) {
        MD2Digest md2Digest = new MD2Digest();
        md2Digest.update(secret, 0, secret.length);
        
        // The checksum is fed shifted right by 24, 16, 8 and 0 bits, most significant part first.
        md2Digest.update(checkSum32bit >>> 24);
        md2Digest.update(checkSum32bit >>> 16);
        md2Digest.update(checkSum32bit >>> 8);
        md2Digest.update(checkSum32bit >>> 0);
        
        byte[] code = new byte[md2Digest.getDigestSize()];
        md2Digest.doFinal(code, 0);
        return code;
    }
    
	public static byte[] getDefaultSecretCode() {
		return defaultSecretCode;
	}
	
	public static TBDN getDefaultTBDN() {
		// The key code is derived from this range with the default secret, so changing either date
		// changes the code.
		Date fromDate = parseDate("2000-01-01 00:00:01");
		Date toDate = parseDate("2020-09-27 00:00:00");
		String lockAddress = "11112222";
		return new TBDN(fromDate, toDate, lockAddress, KeyUtil.generateKeyCode(fromDate, toDate, KeyUtil.getDefaultSecretCode()));
	}
	
	/**
	 * Reads fixed positions of text laid out as "yyyy-MM-dd HH:mm:ss": characters 5-6 give the
	 * month and 17-18 the seconds. Separators are not checked, and shorter text throws
	 * StringIndexOutOfBoundsException.
	 */
	public static Date parseDate(String text) {
		Calendar calendar= Calendar.getInstance();
		
		int year= Integer.parseInt(text.substring(0,4));
		int month= Integer.parseInt(text.substring(5,7));
		int day= Integer.parseInt(text.substring(8,10));
		int hour= Integer.parseInt(text.substring(11,13));
		int minute= Integer.parseInt(text.substring(14,16));
		int second= Integer.parseInt(text.substring(17,19));
			
		calendar.set(Calendar.YEAR, year);
		// Turns the text's 1-based month into Calendar's 0-based month.
		calendar.set(Calendar.MONTH, month-1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		
		Date date= calendar.getTime();
		
		return date;
	}
}
