/*
 * Looks up the stored person record for an NFC tag carried in an intent. The constructor keeps the
 * context and intent and flags the device as compatible only when the API level is above 9.
 * GetServiceConsumer returns null on other devices. Otherwise it turns the tag id into an RFID
 * string (lowercase hex plus a fixed suffix), queries PersonInfoStorage by that string and
 * converts the cursor into a ServiceConsumer.
 */
package se.evvitor.sttmobile.tag;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;

import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.storage.PersonInfoStorage;

public class Nfc {
	boolean nfcCompatible;
	Intent intent;
	Context context;
	public Nfc(Context ctx,Intent intent)
    {
        this.intent = intent;
        this.context = ctx;
        nfcCompatible = false;
        int sdkversion = Integer.parseInt(Build.VERSION.SDK);
        
        if(sdkversion>9)
        {
            nfcCompatible = true;
        }
        
       
    }
    @SuppressWarnings("unused")
	public static String getRfidAddress( Intent intent){
		//We might have received an message with NFC.
		String nfcTag = toHex(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
		// A missing or empty tag id still yields a key here, "N/A" followed by the suffix, because
		// toHex never returns null.
		return nfcTag+"000225";
	}
    private final static char[] HEX_CHARS =
    {  '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
private static final String toHex (byte[] hash)
{
  String s;
  if (hash != null && hash.length > 0) {

	  char[] buf = new char[hash.length * 2];
	   int x = 0;
	   for (int i = 0; i < hash.length; i++) {
	   // The mask is needed because the byte is sign-extended first: for byte 0xA3 (-93) the int
	   // is 0xFFFFFFA3, shifting by 4 gives 0x0FFFFFFA, and & 0xf leaves 0xA, so the row becomes
	   // "a3".
	   buf[x++] = HEX_CHARS[(hash[i] >>> 4) & 0xf];
	   buf[x++] = HEX_CHARS[hash[i] & 0xf];
	  }
	   s = new String(buf);
   }
  else
      s = "N/A";
	return s;
}

	public ServiceConsumer GetServiceConsumer() {
		if (!nfcCompatible) return null;
		
		PersonInfoStorage pis = new PersonInfoStorage(this.context);
		return PersonInfoStorage.getPersonInfoFromCursor(pis.getPersonInfoCursorByRfid(getRfidAddress(this.intent)));
	}
}
