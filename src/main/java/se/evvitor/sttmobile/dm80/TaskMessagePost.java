/*
 * Builds the XML TaskMessage body for a task in two forms from the same held message: getData
 * gives the string to send and getDataToCompare gives a string for comparison. Both pick a
 * template by the runtime subclass, alarm or visit, and fill its $ placeholders through repeated
 * StringUtil.replace calls. For visits, the status field then selects a RegType code, the time
 * source and extra elements that are spliced in by index lookup. The compare form leaves out the
 * queue time and escapes notes more lightly, so it is not a copy of the sent body.
 */
package se.evvitor.sttmobile.dm80;

import android.text.TextUtils;

import se.evvitor.sttmobile.data.AlarmTaskMessage;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.TaskMessage;
import se.evvitor.sttmobile.data.VisitTaskMessage;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.util.StringUtil;

public class TaskMessagePost extends Post
{		
	/**
	 * In the alarm template, RegType and DateTime are fixed empty elements with no placeholder, so
	 * no step ever fills them.
	 */
	private final static String ALARM_TASK_TEMPLATE = 
							  "<TaskMessage>" +
								"<PersonKey>" +
								"<AlarmCode>$AlarmCode</AlarmCode>" +
								"</PersonKey>" +
								"<AlarmNr>$AlarmNr</AlarmNr>" +
				                "<RegType></RegType>" + 
				                "<PersonnelID>$PersonnelId</PersonnelID>" +
								"<PersonnelName>$UserName</PersonnelName>" +
								"<AlarmReasonID>$AlarmReasonID</AlarmReasonID>" +								
							    "<DateTime></DateTime>"+
							    "<DiffTime>$DiffTime</DiffTime>" +
							    "<PresenceVerificationMethod>$PresenceVerificationMethod</PresenceVerificationMethod>" +
							    "</TaskMessage>"; 
	/**
	 * $CustomTag and $NewCustomTag stand for whole elements, not text, and are replaced with
	 * fragments or with an empty string. For statuses 1 to 4, getData fills every placeholder in
	 * this template.
	 */
	private final static String VISIT_TASK_TEMPLATE = 
							  "<TaskMessage>" +
				                "<PersonKey>" +
				                "<SSN>$SSN</SSN>" +
				                "</PersonKey>" +
				                "<VisitID>$VisitID</VisitID>" +
				                "<RegType>$RegType</RegType>" + 
				                "<PersonnelID>$PersonnelId</PersonnelID>" +
				                "<PersonnelName>$UserName</PersonnelName>" +
				                "$CustomTag" +
				                "<DateTime>$DateTime</DateTime>" +
				                "<DiffTime>$DiffTime</DiffTime>" +
				                "<PresenceVerificationMethod>$PresenceVerificationMethod</PresenceVerificationMethod>" +
				                "<Locks>$Locks</Locks>" + 
				                "$NewCustomTag"+
				                "<TeamID>$TeamID</TeamID>" +
							  "</TaskMessage>"; 	
	/**
	 * The $DateTime in this fragment is not replaced when a service is added; the status 2 branch
	 * shows what happens to it.
	 */
	private final static String SERVICE_TEMPLATE = "<Service><DateTime>$DateTime</DateTime><ServiceID>$ServiceID</ServiceID></Service>";
	private final static String VISIT_EXCEPTION_TEMPLATE = "<VisitExceptID>$Guid</VisitExceptID>";
    private final static String LOCK_INFO_TEMPLATE = "<Lock><DeviceAddress>$Address</DeviceAddress><BatteryStatus>$BatteryStatus</BatteryStatus></Lock>";
    private final static String BT_INFO_TEMPLATE = "<BatteryStatus>$BatteryStatus</BatteryStatus>";
	/**
	 * Both builder methods read this on each call. Its runtime type picks the template, and any
	 * other subclass makes both methods return null.
	 */
	public TaskMessage tm;
	
	public TaskMessagePost( TaskMessage tm )
	{
		this.tm = tm;			
	}	
	
	@Override
	public String getData()
	{
		String msg= null;
		if (tm instanceof AlarmTaskMessage)
		{
			AlarmTaskMessage atm = (AlarmTaskMessage)tm;
			msg = ALARM_TASK_TEMPLATE;						
			msg = StringUtil.replace(msg, "$AlarmCode", atm.alarmCode);
			msg = StringUtil.replace(msg, "$AlarmNr", atm.alarmNr);
			msg = StringUtil.replace(msg, "$PersonnelId", atm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", atm.operator);
			msg = StringUtil.replace(msg, "$AlarmReasonID", atm.alarmReasonID);
			// Only getData fills DiffTime, writing the time spent in the queue in the form
			// String.valueOf gives it.
			msg = StringUtil.replace(msg, "$DiffTime", String.valueOf(atm.getTimeSpentInQueue()));
            msg = StringUtil.replace(msg, "$PresenceVerificationMethod", atm.presenceVerificationMethod);
		}
		else if (tm instanceof VisitTaskMessage)
		{
			VisitTaskMessage vtm = (VisitTaskMessage)tm;	
			msg = VISIT_TASK_TEMPLATE;						
			msg = StringUtil.replace(msg, "$SSN", vtm.ssn);
			msg = StringUtil.replace(msg, "$PersonnelId", vtm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", vtm.operator);
			msg = StringUtil.replace(msg, "$VisitID", vtm.getVisitId());			
			msg = StringUtil.replace(msg, "$DiffTime", String.valueOf(vtm.getTimeSpentInQueue()));
            msg = StringUtil.replace(msg, "$PresenceVerificationMethod", vtm.presenceVerificationMethod);
            msg = StringUtil.replace(msg, "$TeamID", vtm.teamID);

			// Handle locks
			if(vtm.locks != null && vtm.locks.size() > 0) {
				String locks = "";
				for (LockInfo li : vtm.locks) {
					String lock = LOCK_INFO_TEMPLATE;
					// Colons are stripped from each address, so 00:1A:2B:3C:4D:5E becomes
					// 001A2B3C4D5E. The lock fragments are joined with no separator.
					lock = StringUtil.replace(lock, "$Address", li.address.replaceAll("[:]", ""));
					lock = StringUtil.replace(lock, "$BatteryStatus", li.batteryStatus);
					locks += lock;
				}
				// locks is already a String, so toString returns the same text.
				msg = StringUtil.replace(msg, "$Locks", locks.toString());
			}
			else {
				msg = StringUtil.replace(msg, "$Locks", "");
			}

			// BT Device battery status
			if(vtm.btDeviceBatteryStatus != null) {
				String batStatus = StringUtil.replace(BT_INFO_TEMPLATE, "$BatteryStatus", vtm.btDeviceBatteryStatus);
				msg = StringUtil.replace(msg, "$NewCustomTag", batStatus);
			}
			else {
				msg = StringUtil.replace(msg, "$NewCustomTag", "");
			}

			// Status picks the registration: 1 gives RegType 31 timed at visit start, 2 gives 36
			// and 3 gives 33, both timed at visit stop, and 4 gives 99 timed at the note. Any
			// other value leaves $RegType, $CustomTag and $DateTime in the text.
			if (vtm.status == 1)
			{
				msg = StringUtil.replace(msg, "$RegType", "31");
				msg = StringUtil.replace(msg, "$CustomTag", "");
				// A missing time gives an empty DateTime element, the same in every status branch.
				if (vtm.visitStartTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.visitStartTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}
			}
			else if (vtm.status == 2)
			{
				// Status 2 lists each performed service as a Service element in the CustomTag
				// slot, in list order. An empty list adds no element.
				msg = StringUtil.replace(msg, "$RegType", "36");				
				StringBuilder sb = new StringBuilder();
				// Each service fragment keeps its own $DateTime placeholder. Because the fragments
				// are spliced in before $DateTime is replaced below, that later replace call runs
				// over those placeholders as well.
				for (int i=0; i<vtm.performedServices.size(); i++)
				{
					sb.append(StringUtil.replace(SERVICE_TEMPLATE, "$ServiceID", vtm.performedServices.get(i)));
				}
				msg = StringUtil.replace(msg, "$CustomTag", sb.toString());
				if (vtm.visitStopTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.visitStopTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}
				// The template always contains <DiffTime>, so indexOf finds it and StartTime is
				// placed between DateTime and DiffTime.
				StringBuilder sbstart = new StringBuilder();
				sbstart.append("<StartTime>").append(CalendarUtil.getDateTimeString(vtm.visitStartTime)).append("</StartTime>");
				StringBuilder sbmsg = new StringBuilder(msg);
				int pos = sbmsg.indexOf("<DiffTime>");
				sbmsg.insert(pos,sbstart);
				msg = sbmsg.toString();
			}
			else if (vtm.status == 3)
			{
				msg = StringUtil.replace(msg, "$RegType", "33");
				if (vtm.exceptionGuid != null) 
				{
					// With an exception GUID, the CustomTag slot becomes a VisitExceptID element;
					// without one, the slot is dropped.
					msg = StringUtil.replace(msg, "$CustomTag", StringUtil.replace(VISIT_EXCEPTION_TEMPLATE,"$Guid",vtm.exceptionGuid));
				} 
				else 
				{
					msg = StringUtil.replace(msg, "$CustomTag", "");				
				}
				if (vtm.visitStopTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.visitStopTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}
				//lägg till <StartTime> med vtm.visitStartTime före DiffTime-taggen
				StringBuilder sbstart = new StringBuilder();
				sbstart.append("<StartTime>").append(CalendarUtil.getDateTimeString(vtm.visitStartTime)).append("</StartTime>");
				StringBuilder sbmsg = new StringBuilder(msg);
				int pos = sbmsg.indexOf("<DiffTime>");
				sbmsg.insert(pos,sbstart);
				msg = sbmsg.toString();
				
				//lägg till note
				if (vtm.noteMessage != null && !TextUtils.isEmpty(vtm.noteMessage))
				{
					StringBuilder noteSb = new StringBuilder();
					// "&", "<" and ">" are escaped, so "a & b" becomes "a &amp; b". Quote
					// characters pass through unchanged.
					String text = vtm.noteMessage.replaceAll("[&]", "&amp;").replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;");					
					noteSb.append("<Note>").append(text).append("</Note>");					
					StringBuilder sbtask = new StringBuilder(msg);					
					// indexOf finds the first closing tag, which is the only one because the
					// template holds a single TaskMessage.
					int i = sbtask.indexOf("</TaskMessage>");					
					sbtask.insert(i, noteSb);					
					msg = sbtask.toString();
				}
				//lägg till timechanged om det ändrats
				if ( vtm.timeChanged ) {
					StringBuilder sb = new StringBuilder();
					sb.append("<TimeChangedWarning>").append("true").append("</TimeChangedWarning>");
					StringBuilder sbtask = new StringBuilder(msg);
					int i = sbtask.indexOf("</TaskMessage>");
					sbtask.insert(i, sb);
					msg = sbtask.toString();
				}
			}
			else if (vtm.status == 4)
			{
				// Status 4 is a free-text note. The note is always added, with the same escaping
				// as in status 3, and an empty note still gives an empty Note element.
				msg = StringUtil.replace(msg, "$CustomTag", "");
				msg = StringUtil.replace(msg, "$RegType", "99");
				if (vtm.noteTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.noteTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}

				//lägg till note/fritextanteckning
				StringBuilder noteSb = new StringBuilder();
				String text = vtm.noteMessage.replaceAll("[&]", "&amp;").replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;");					
				noteSb.append("<Note>").append(text).append("</Note>");					
				StringBuilder sbtask = new StringBuilder(msg);					
				int i = sbtask.indexOf("</TaskMessage>");					
				sbtask.insert(i, noteSb);					
				msg = sbtask.toString();
			}					
		}
		return msg;
	}
	
	/**
	 * Mirrors getData with three differences. DiffTime is never filled, so the literal $DiffTime
	 * stays and two posts that differ only in queue time give equal strings. Notes escape only
	 * ampersands. The time-changed element is named TimeChanged.
	 */
	@Override
	public String getDataToCompare()
	{
		String msg = null;		
		if (tm instanceof AlarmTaskMessage)
		{
			AlarmTaskMessage atm = (AlarmTaskMessage)tm;
			msg = ALARM_TASK_TEMPLATE;						
			msg = StringUtil.replace(msg, "$AlarmCode", atm.alarmCode);
			msg = StringUtil.replace(msg, "$AlarmNr", atm.alarmNr);
			msg = StringUtil.replace(msg, "$PersonnelId", atm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", atm.operator);
			msg = StringUtil.replace(msg, "$AlarmReasonID", atm.alarmReasonID);
            // There is no DiffTime replacement here, and the visit branch below leaves it out too.
            msg = StringUtil.replace(msg, "$PresenceVerificationMethod", atm.presenceVerificationMethod);
		}
		else if (tm instanceof VisitTaskMessage)
		{
			VisitTaskMessage vtm = (VisitTaskMessage)tm;
			msg = VISIT_TASK_TEMPLATE;
			msg = StringUtil.replace(msg, "$SSN", vtm.ssn);
			msg = StringUtil.replace(msg, "$PersonnelId", vtm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", vtm.operator);			
			msg = StringUtil.replace(msg, "$VisitID", vtm.getVisitId());
            msg = StringUtil.replace(msg, "$PresenceVerificationMethod", vtm.presenceVerificationMethod);
            msg = StringUtil.replace(msg, "$TeamID", vtm.teamID);

			// Handle locks
			if(vtm.locks != null && vtm.locks.size() > 0) {
				String locks = "";
				for (LockInfo li : vtm.locks) {
					String lock = LOCK_INFO_TEMPLATE;
					lock = StringUtil.replace(lock, "$Address", li.address.replaceAll("[:]", ""));
					lock = StringUtil.replace(lock, "$BatteryStatus", li.batteryStatus);
					locks += lock;
				}
				msg = StringUtil.replace(msg, "$Locks", locks.toString());
			}
			else {
				msg = StringUtil.replace(msg, "$Locks", "");
			}

			// BT Device battery status
			if(vtm.btDeviceBatteryStatus != null) {
				String batStatus = StringUtil.replace(BT_INFO_TEMPLATE, "$BatteryStatus", vtm.btDeviceBatteryStatus);
				msg = StringUtil.replace(msg, "$NewCustomTag", batStatus);
			}
			else {
				msg = StringUtil.replace(msg, "$NewCustomTag", "");
			}

			// Uses the same status-to-RegType mapping as getData, so the two forms differ only
			// where described above.
			if (vtm.status == 1)
			{
				msg = StringUtil.replace(msg, "$RegType", "31");  
				msg = StringUtil.replace(msg, "$CustomTag", "");
				if (vtm.visitStartTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.visitStartTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}
			}
			else if (vtm.status == 2)
			{
				msg = StringUtil.replace(msg, "$RegType", "36");  
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<vtm.performedServices.size(); i++)
				{
					sb.append(StringUtil.replace(SERVICE_TEMPLATE, "$ServiceID", vtm.performedServices.get(i)));
				}
				msg = StringUtil.replace(msg, "$CustomTag", sb.toString());
				if (vtm.visitStopTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.visitStopTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}
				StringBuilder sbstart = new StringBuilder();
				sbstart.append("<StartTime>").append(CalendarUtil.getDateTimeString(vtm.visitStartTime)).append("</StartTime>");
				StringBuilder sbmsg = new StringBuilder(msg);
				// Here <DiffTime>$DiffTime</DiffTime> is still in place, so the same index lookup
				// puts StartTime before it.
				int pos = sbmsg.indexOf("<DiffTime>");
				sbmsg.insert(pos,sbstart);
				msg = sbmsg.toString();
			}
			else if (vtm.status == 3)
			{
				msg = StringUtil.replace(msg, "$RegType", "33");  
				if (vtm.exceptionGuid != null) 
				{
					msg = StringUtil.replace(msg, "$CustomTag", StringUtil.replace(VISIT_EXCEPTION_TEMPLATE,"$Guid",vtm.exceptionGuid));
				} 
				else 
				{
					msg = StringUtil.replace(msg, "$CustomTag", "");
				}
				
				if (vtm.visitStopTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.visitStopTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}
				StringBuilder sbstart = new StringBuilder();
				sbstart.append("<StartTime>").append(CalendarUtil.getDateTimeString(vtm.visitStartTime)).append("</StartTime>");
				StringBuilder sbmsg = new StringBuilder(msg);
				int pos = sbmsg.indexOf("<DiffTime>");
				sbmsg.insert(pos,sbstart);
				msg = sbmsg.toString();

				//lägg till note
				if (vtm.noteMessage != null && !TextUtils.isEmpty(vtm.noteMessage))
				{
					StringBuilder noteSb = new StringBuilder();
					// Only & is escaped, so a note reading a<b stays a<b here, while getData sends
					// a&lt;b.
					String text = vtm.noteMessage.replaceAll("[&]", "&amp;");					
					noteSb.append("<Note>").append(text).append("</Note>");					
					StringBuilder sbtask = new StringBuilder(msg);					
					int i = sbtask.indexOf("</TaskMessage>");					
					sbtask.insert(i, noteSb);					
					msg = sbtask.toString();				
				}
				//lägg till timechanged om det ändrats
				if ( vtm.timeChanged ) {
					StringBuilder sb = new StringBuilder();
					sb.append("<TimeChanged>").append("true").append("</TimeChanged>");
					StringBuilder sbtask = new StringBuilder(msg);
					int i = sbtask.indexOf("</TaskMessage>");
					sbtask.insert(i, sb);
					msg = sbtask.toString();
				}
			}
			else if (vtm.status == 4)
			{
				msg = StringUtil.replace(msg, "$RegType", "99");  
				msg = StringUtil.replace(msg, "$CustomTag", "");
				
				if (vtm.noteTime != null) {
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil.getDateTimeString(vtm.noteTime));
				} else {
					msg = StringUtil.replace(msg, "$DateTime", "");
				}
				//lägg till note/fritextanteckning
				StringBuilder noteSb = new StringBuilder();
				String text = vtm.noteMessage.replaceAll("[&]", "&amp;");					
				noteSb.append("<Note>").append(text).append("</Note>");					
				StringBuilder sbtask = new StringBuilder(msg);					
				int i = sbtask.indexOf("</TaskMessage>");					
				sbtask.insert(i, noteSb);					
				msg = sbtask.toString();

			}
		}
		return msg;
	}
}
