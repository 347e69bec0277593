/*
 * Builds an MEOnlineLoginRequest XML message from the DM80 value, phone number and application
 * mode given at construction, plus the application version read from the LoggedInUser singleton
 * each time getData runs.
 */
package se.evvitor.sttmobile.dm80;

import android.text.TextUtils;

import se.evvitor.sttmobile.storage.LoggedInUser;

public class OnlineLoginRequest extends Request {

	String DM80, phoneNumber, applicationMode;

	public OnlineLoginRequest(String DM80, String phoneNumber, String applicationMode) {

		this.DM80 = DM80;
		this.phoneNumber = phoneNumber;
		this.applicationMode=applicationMode;

	}

	@Override
	public String getData() {
		StringBuilder sb = new StringBuilder();
		sb.append("<MEOnlineLoginRequest>");

		sb.append("<DM80>");
		sb.append(escapeXml(DM80));
		sb.append("</DM80>");

		sb.append("<MENumber>");
		sb.append(escapeXml(phoneNumber));
		sb.append("</MENumber>");
		
		LoggedInUser liu = LoggedInUser.getInstance();

		// Only this version skips escapeXml; the other three values are encoded, and a null among
		// them is appended as the text null.
		sb.append("<ApplicationVersion>").append(liu.applicationVersion).append("</ApplicationVersion>");
		
		sb.append("<ApplicationMode>");
		sb.append(escapeXml(applicationMode));
		sb.append("</ApplicationMode>");

		sb.append("</MEOnlineLoginRequest>");

		return sb.toString();
	}

	private static String escapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

}
