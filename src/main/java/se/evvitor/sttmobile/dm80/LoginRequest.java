/*
 * Builds the MELoginRequest XML from the credentials and phone number given at construction, the
 * application version of the LoggedInUser singleton, a fixed protocol version and the fields of
 * the PhoneSettings. Optional phone fields are written only when they hold text, and a
 * DeviceSettings block only when a server address is set. setDm80Settings is separate from message
 * building: it hands new timeout and retry values to the client that sends this request.
 */
package se.evvitor.sttmobile.dm80;

import android.text.TextUtils;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.storage.LoggedInUser;

/**
 * Xml message sent to server at login and contains the phone "settings"
 */
public class LoginRequest extends Request {

	String operator;
	String pwd;

	String phoneNumber;
	String pwd2;
	/**
	 * Read field by field in getData without a null check, so it must be non-null when getData
	 * runs.
	 */
	Session.PhoneSettings mPhoneSettings;

	/**
	 * Taking the info given to the contructor for filling out the loginrequest
	 * @param operator
	 *               string for operator param
	 * @param pwd
	 *          string for password param
	 * @param phoneNumber
	 *        string for phonenumber param
	 * @param pwd2
	 *        string for the generated password string
	 * @param mPhoneSettings
	 *        settings of the phone sent along with the login
	 */
	public LoginRequest(String operator, String pwd, String phoneNumber,String pwd2, Session.PhoneSettings mPhoneSettings){

		this.operator = operator;
		this.pwd = pwd;
		this.phoneNumber = phoneNumber;
		this.pwd2=pwd2;
		this.mPhoneSettings = mPhoneSettings;
	}

	/**
	 * Gets the xml for logrequest to send to the dataservice
	 */

	@Override
	public String getData() {
		StringBuilder sb = new StringBuilder();

		sb.append("<MELoginRequest>");
		sb.append("<Username>");
		sb.append(escapeXml(operator));
		sb.append("</Username><Password>");
		sb.append(escapeXml(pwd));
		sb.append("</Password>");
		sb.append("<Pwd2>");
		sb.append(escapeXml(pwd2));
		sb.append("</Pwd2>");
		sb.append("<MENumber>");
		sb.append(escapeXml(phoneNumber));
		sb.append("</MENumber>");

		LoggedInUser liu = LoggedInUser.getInstance();

		// applicationVersion is appended without going through escapeXml.
		sb.append("<ApplicationVersion>").append(liu.applicationVersion).append("</ApplicationVersion>");
		sb.append("<ProtocolVersion>2</ProtocolVersion>");
		// TextUtils.isEmpty is true for null and for an empty string, so such a field is left out
		// entirely instead of being sent as an empty tag.
		if (!TextUtils.isEmpty(mPhoneSettings.OSVersion)) {
			sb.append("<OSVersion>").append(escapeXml(mPhoneSettings.OSVersion)).append("</OSVersion>");
		}
		if (!TextUtils.isEmpty(mPhoneSettings.IMEI)) {
			sb.append("<IMEI>").append(escapeXml(mPhoneSettings.IMEI)).append("</IMEI>");
		}
		if (!TextUtils.isEmpty(mPhoneSettings.IMSI)) {
			sb.append("<IMSI>").append(escapeXml(mPhoneSettings.IMSI)).append("</IMSI>");
		}
		if (!TextUtils.isEmpty(mPhoneSettings.PhoneModel)) {
			sb.append("<PhoneModel>").append(escapeXml(mPhoneSettings.PhoneModel)).append("</PhoneModel>");
		}
		if (!TextUtils.isEmpty(mPhoneSettings.Manufacturer)) {
			sb.append("<Manufacturer>").append(escapeXml(mPhoneSettings.Manufacturer)).append("</Manufacturer>");
		}
		if (!TextUtils.isEmpty(mPhoneSettings.SIMCardOperator)) {
			sb.append("<SIMCardOperator>").append(escapeXml(mPhoneSettings.SIMCardOperator)).append("</SIMCardOperator>");
		}

		// SecondaryServerAddress and PhoneName live only inside DeviceSettings, so without a
		// ServerAddress they are not sent even when set.
		if (!TextUtils.isEmpty(mPhoneSettings.ServerAddress)) {

			sb.append("<DeviceSettings>");
			if (!TextUtils.isEmpty(mPhoneSettings.ServerAddress)) {
				sb.append("<ServerAddress>").append(escapeXml(mPhoneSettings.ServerAddress)).append("</ServerAddress>");
			}
			if (!TextUtils.isEmpty(mPhoneSettings.SecondaryServerAddress)) {
				sb.append("<SecondaryServerAddress>").append(escapeXml(mPhoneSettings.SecondaryServerAddress)).append("</SecondaryServerAddress>");
			}
			if (!TextUtils.isEmpty(mPhoneSettings.PhoneName)) {
				sb.append("<PhoneName>").append(escapeXml(mPhoneSettings.PhoneName)).append("</PhoneName>");
			}
			sb.append("</DeviceSettings>");
		}

		sb.append("</MELoginRequest>");
		return sb.toString();
	}

	protected void setDm80Settings(int keepAliveTimeout, int requestTimeout, int requestMaxRetryCount) {

		// The anonymous settings capture the three int arguments and widen them to long when
		// asked; e.g. a requestTimeout of 10 is returned as 10L.
		getSender().setSettings(new Dm80Settings() {

			@Override
			public long requestTimeout() {
				return requestTimeout;
			}

			@Override
			public long maxRetryCount() {
				return requestMaxRetryCount;
			}

			@Override
			public long keepAliveTimeout() {
				return keepAliveTimeout;
			}
		});

	}

	public String getName() {
		return "LoginRequest";
	}

	/**
	 * TextUtils.htmlEncode turns &, <, > and quotes into entities, e.g. a&b into a&amp;b; a null
	 * passes through and StringBuilder then appends the text null.
	 */
	private static String escapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
}
