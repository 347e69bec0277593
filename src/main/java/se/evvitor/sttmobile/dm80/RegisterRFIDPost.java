/*
 * Builds the <RegisterRFID> request body that links an RFID tag to a person GUID and a personnel
 * GUID, with a timeout of 10000 set at construction. Each value goes through
 * StringUtil.appendTagToBuffer as its own child element.
 */
package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.util.StringUtil;

public class RegisterRFIDPost  extends Post {
	String mRfidTag;
	String mPersonGUID;
	String mPersonnelGUID;
	
	public RegisterRFIDPost(String rfidTag, String personGUID, String personnelGUID) {
		setTimeout(10000);
		mRfidTag = rfidTag;
		mPersonGUID = personGUID;
		mPersonnelGUID = personnelGUID;
	
	}

	@Override
	public String getData() {
		StringBuilder buf = new StringBuilder("<RegisterRFID>");
		StringUtil.appendTagToBuffer(buf, "TagID", mRfidTag);
		StringUtil.appendTagToBuffer(buf, "PersonGUID", mPersonGUID);
		StringUtil.appendTagToBuffer(buf, "PersonnelGUID", mPersonnelGUID);
		buf.append("</RegisterRFID>");
		
		return buf.toString();
	}
	
	@Override
	public String toString() {
		return "RegisterRFID";
	}
	
	@Override
	public String getDataToCompare() {
		// The comparison key is the whole XML body, so two posts differ here whenever any of the
		// three values differs.
		return getData();
	}
}
