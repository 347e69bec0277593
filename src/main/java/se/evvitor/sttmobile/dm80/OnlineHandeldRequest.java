/*
 * Sends the phone number, HTML-encoded, inside an OnlineHandeldRequest element.
 */
package se.evvitor.sttmobile.dm80;

import android.text.TextUtils;

/**
 * Xml message server - mobile device
 */
public class OnlineHandeldRequest extends Request {

	private String phoneNumber;
	
	/**
	 * Passes phonenumber
	 * @param numberid
	 */
	public OnlineHandeldRequest(String numberid){
		phoneNumber=numberid;
		
	}

	@Override
	public String getData() {
		
		// A null number is turned into the text null by string concatenation.
		return "<OnlineHandeldRequest><MENumber>"+(phoneNumber == null ? null : TextUtils.htmlEncode(phoneNumber))+"</MENumber></OnlineHandeldRequest>";
	}

}
