/*
 * Builds a user-information request by putting the given phone number into the MENumber element of
 * a fixed template.
 */
package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.util.StringUtil;

public class UserListRequest extends Request
{
	
	private static final String TEMPLATE = "<RequestUserInformation><MENumber>$MENumber</MENumber></RequestUserInformation>";		

	String phoneNumber;
	
	public UserListRequest(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String getData()
	{
		String msg = TEMPLATE;
		msg = StringUtil.replace(msg, "$MENumber", phoneNumber);
		return msg;
	}
}
