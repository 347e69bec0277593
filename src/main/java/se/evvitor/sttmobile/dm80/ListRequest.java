package se.evvitor.sttmobile.dm80;

import android.text.TextUtils;

import se.evvitor.sttmobile.util.StringUtil;

/**
 * Xml message sent to server requesting a list of data of the given type, filtered by key and value.
 */
public class ListRequest extends Request {

	/**
	 * Placeholders are replaced one after another, so a value containing a later placeholder name
	 * would be replaced too.
	 */
	private static final String TEMPLATE = "<RequestData><RequestList><Request><Type>$Type</Type><Key>$Key</Key><Value>$Value</Value></Request></RequestList></RequestData>"; //$NON-NLS-1$

	String type;
	String key;
	String value;
	String param;

	public ListRequest(String type, String key, String value) {
		this.type = type;
		this.key = key;
		this.value = value;
	}
	public ListRequest(String type, String key,  String value,String param) {
		this.type = type;
		this.key = key;
		this.value = value;
		this.param = param;
	}
	/**
	 * Gets xml for ListRequest
	 */
	@Override
	public String getData() {
		String msg = TEMPLATE;
		msg = StringUtil.replace(msg, "$Type", escapeXml(type)); //$NON-NLS-1$
		msg = StringUtil.replace(msg, "$Key", escapeXml(key)); //$NON-NLS-1$
		msg = StringUtil.replace(msg, "$Value", escapeXml(value)); //$NON-NLS-1$
		// Param is inserted without escaping, before the first closing Request tag.
		if (!TextUtils.isEmpty(param)){
			StringBuilder sb = new StringBuilder();
			sb.append("<Param>");
			sb.append(param);
			sb.append("</Param>");

			// the param tag goes inside the request element
			StringBuilder sbmsg = new StringBuilder(msg);
			int index = sbmsg.indexOf("</Request>");
			sbmsg.insert(index, sb);
			msg = sbmsg.toString();
		}
		return msg;
	}

	/**
	 * Gets the string value assigned to this ListRequest
	 */
	public String getValue() {
		// Null is turned into an empty string and stored back in the field.
		if (value == null) {
			value = ""; //$NON-NLS-1$
		}
		return value;
	}

	/**
	 * Null stays null and is then written as the text "null" wherever it is appended.
	 */
	static String escapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

}
