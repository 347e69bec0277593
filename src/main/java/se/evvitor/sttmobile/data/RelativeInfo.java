/*
 * Serializable name and phone number of a relative.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;

public class RelativeInfo implements Serializable {

	private static final long serialVersionUID = -2840294471682080183L;
	public String mName;
	public String mPhoneNumber;

}
