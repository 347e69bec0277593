package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.data.LockMessage;
import se.evvitor.sttmobile.util.StringUtil;

/**
 * Lock message server - mobile device
 *         LockMessage including a battery state
 */
public class LockMessagePost extends Post {

	private static final String LOCK_MESSAGE_TEMPLATE =
			"<LockMessage>" +
					"<PersonnelID>$PersonnelId</PersonnelID>" +
					"<LockTime>$Time</LockTime>" +
					"<DeviceAddress>$LockAddress</DeviceAddress>" +
					"<Event>$Event</Event>" +
					"<Result>$LockStatus</Result>" +
					"<BatteryStatus>$BatteryStatus</BatteryStatus>" +
					"<ResultCode>$ResultCode</ResultCode>" +
					"<BatteryCode>$BatteryCode</BatteryCode>" +
					"<CurrentDraw>$CurrentDraw</CurrentDraw>" +
					"<Temperature>$Temperature</Temperature>" +
					"<Warning>$Warning</Warning>" +
					"</LockMessage>";

	public LockMessage lm;

	/**
	 * Creates a LockMessagePost taking the lockmessage param
	 * @param lm
	 *              the lockmessage to insert into the xml
	 */
	public LockMessagePost(LockMessage lm) {
		this.lm = lm;
	}

	/**
	 * Gets the XML for the lockmessage which will be sent to server.
	 */
	@Override
	public String getData() {
		String msg = LOCK_MESSAGE_TEMPLATE;
		msg = StringUtil.replace(msg, "$PersonnelId", lm.personnelId); //$NON-NLS-1$
		msg = StringUtil.replace(msg, "$Time", lm.time); //$NON-NLS-1$
		msg = StringUtil.replace(msg, "$LockAddress", lm.lockAddress); //$NON-NLS-1$
		msg = StringUtil.replace(msg, "$Event", "" + lm.lockEvent); //$NON-NLS-1$
		msg = StringUtil.replace(msg, "$LockStatus", "" + lm.lockStatus); //$NON-NLS-1$

		// -1 is sent as 0, and the field itself is changed to 0.
		if (lm.batteryStatus == -1)
			lm.batteryStatus = 0;
		msg = StringUtil.replace(msg, "$BatteryStatus", "" + lm.batteryStatus); //$NON-NLS-1$

		// -1 marks optional values as absent, so the whole tag is removed rather than sent empty.
		if (lm.resultCode != -1) {
			msg = StringUtil.replace(msg, "$ResultCode", "" + lm.resultCode); //$NON-NLS-1$
		} else {
			msg = StringUtil.replace(msg, "<ResultCode>$ResultCode</ResultCode>", ""); //$NON-NLS-1$
		}

		if (lm.batteryCode != -1) {
			msg = StringUtil.replace(msg, "$BatteryCode", "" + lm.batteryCode); //$NON-NLS-1$
		} else {
			msg = StringUtil.replace(msg, "<BatteryCode>$BatteryCode</BatteryCode>", ""); //$NON-NLS-1$
		}

		if (lm.currentDraw != -1) {
			msg = StringUtil.replace(msg, "$CurrentDraw", "" + lm.currentDraw); //$NON-NLS-1$
		} else {
			msg = StringUtil.replace(msg, "<CurrentDraw>$CurrentDraw</CurrentDraw>", ""); //$NON-NLS-1$
		}

		// Temperature uses -100 as its absent marker, since -1 can be a real reading.
		if (lm.temprature != -100) {
			msg = StringUtil.replace(msg, "$Temperature", "" + lm.temprature); //$NON-NLS-1$
		} else {
			msg = StringUtil.replace(msg, "<Temperature>$Temperature</Temperature>", ""); //$NON-NLS-1$
		}

		// Warning is left out when it is 0.
		if (lm.warning != 0) {
			msg = StringUtil.replace(msg, "$Warning", "" + lm.warning); //$NON-NLS-1$
		} else {
			msg = StringUtil.replace(msg, "<Warning>$Warning</Warning>", ""); //$NON-NLS-1$
		}

		return msg;
	}

	@Override
	public String getDataToCompare() {
		// Same as sent data
		return getData();
	}
}
