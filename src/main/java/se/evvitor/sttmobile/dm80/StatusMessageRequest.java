/*
 * Serializes one device status snapshot into a StatusMessage XML string. The template has a
 * $-named placeholder in each element. getData copies the template and swaps each placeholder for
 * a field of the held StatusMessage, escaping only some free-text fields. The statusMsg field must
 * be set before getData runs.
 */
package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.data.StatusMessage;
import se.evvitor.sttmobile.util.StringUtil;
import se.evvitor.sttmobile.util.XmlWriter;

public class StatusMessageRequest extends Request
{	
	
	/**
	 * getData reads this on every call, not when the request is built, so changes made to it after
	 * construction show up in the output.
	 */
	public StatusMessage statusMsg;

    /**
     * Element names are emitted exactly as written, including Romaing. A placeholder renamed here
     * must also be renamed in its replace call, or it stays in the output as literal text.
     */
    private final static String STATUS_MESSAGE_TEMPLATE =
            "<StatusMessage>"+
            "<DateTime>$DateTime</DateTime>" +
            "<User>$User</User>" +
            "<PhoneNumber>$Number</PhoneNumber>" +
            "<DM80_1>$DM80_1</DM80_1>"+
            "<DM80_2>$DM80_2</DM80_2>"+
            "<DM80_connected>$DM80_connected</DM80_connected>"+
            "<DM80_2_connected>$DM802Connected</DM80_2_connected>"+
            "<MobileConnection>" +
            "<Connected>$Connected</Connected>" +
            "<Available>$Available</Available>" +
            "<Romaing>$Romaing</Romaing>" +
            "<DetailedState>$DetailedState</DetailedState>" +
            "<NetworkOperatorName>$Name</NetworkOperatorName>" +
            "<NetworkType>$Type</NetworkType>" +
            "<MccMnc>$MccMnc</MccMnc>" +
            "<SimMccMnc>$SimMccMnc</SimMccMnc>" +
            "</MobileConnection>" +
            "<WifiConnection>" +
            "<WifiConnected>$WifiConnected</WifiConnected>" +
            "<WifiDetailedState>$WifiDetailedState</WifiDetailedState>" +
            "</WifiConnection>"+
            "</StatusMessage>";

	public StatusMessageRequest(StatusMessage msg)
	{
		statusMsg = msg;
	}
	
	@Override
	public String getData()
	{		
		// Only user, detailed state, operator name and Wi-Fi detailed state go through
		// XmlWriter.escape. All other values are inserted as they are.
		String msg = STATUS_MESSAGE_TEMPLATE;
		
		msg = StringUtil.replace(msg, "$DateTime", statusMsg.time);
		msg = StringUtil.replace(msg, "$User", XmlWriter.escape(statusMsg.user));
		msg = StringUtil.replace(msg, "$Number", statusMsg.phoneNumber);
		msg = StringUtil.replace(msg, "$DM80_1", statusMsg.DM80_1);
		msg = StringUtil.replace(msg, "$DM80_2", statusMsg.DM80_2);
		// Concatenating with an empty string gives the value's string form, so a true flag is
		// written as true inside the element.
		msg = StringUtil.replace(msg, "$DM80_connected", ""+statusMsg.DM80_connected);
        msg = StringUtil.replace(msg, "$DM802Connected", ""+statusMsg.DM80_2_connected);
		msg = StringUtil.replace(msg, "$Connected", "" + statusMsg.connected);		
		msg = StringUtil.replace(msg, "$Available", "" + statusMsg.isAvailable);
		msg = StringUtil.replace(msg, "$Romaing", "" + statusMsg.isRomaing);
		msg = StringUtil.replace(msg, "$DetailedState", XmlWriter.escape(statusMsg.detailedState));
		msg = StringUtil.replace(msg, "$Name", XmlWriter.escape(statusMsg.networkoperatorname));
		msg = StringUtil.replace(msg, "$Type", statusMsg.networkType);
		msg = StringUtil.replace(msg, "$MccMnc", statusMsg.mccmnc);
        msg = StringUtil.replace(msg, "$SimMccMnc", statusMsg.simMccMnc);
		msg = StringUtil.replace(msg, "$WifiConnected", "" + statusMsg.wifiConnected);		
		msg = StringUtil.replace(msg, "$WifiDetailedState", XmlWriter.escape(statusMsg.wifiConnectionDetailState));
		return msg;
	}	
}
