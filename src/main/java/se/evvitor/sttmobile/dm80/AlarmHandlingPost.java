package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.util.StringUtil;

/**
 * Xml message sent to server to inform about the change in the status of an alarm posted.
 */
public class AlarmHandlingPost extends Post {

	Alarm ai;
	String status;

	public AlarmHandlingPost(Alarm ai, String status) {
		this.ai = ai;
		this.status = status;
	}

	@Override
	public String getData() {
		StringBuilder buf = new StringBuilder("<AlarmHandling>");
		StringUtil.appendTagToBuffer(buf, "AlarmCode", ai.alarmCode);
		StringUtil.appendTagToBuffer(buf, "AlarmNr", ai.alarmNr);
		StringUtil.appendTagToBuffer(buf, "Status", status);
		// Only alarms not coming from DM80 add sender id, address and port.
		if (!ai.isDm80Alarm()) { // alarms not coming from DM80 also send the sender information to server
			StringUtil.appendTagToBuffer(buf, "SenderID", ai.senderId);
			StringUtil.appendTagToBuffer(buf, "SenderIP", ai.senderIpAddress);
			StringUtil.appendTagToBuffer(buf, "SenderPort", ai.senderPort);
		}
		buf.append("</AlarmHandling>");

		return buf.toString();
	}

	@Override
	public String toString() {
		return "AlarmHandlingPost-" + ai.status;
	}

	/**
	 * Duplicate detection compares the full data, so two posts with the same alarm, number and
	 * status count as equal.
	 */
	@Override
	public String getDataToCompare() {
		// Same as sent data
		return getData();
	}

}
