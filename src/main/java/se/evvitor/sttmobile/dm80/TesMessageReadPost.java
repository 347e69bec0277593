/*
 * Builds a RegType 101 TaskMessage that carries a message GUID in VisitID and a personnel ID,
 * stamped with the current time.
 */
package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.util.CalendarUtil;

public class TesMessageReadPost extends Post
{	
	private String messageGuid;
	private String personnelId;
	
	public TesMessageReadPost(String messageGuid, String personnelId)
	{		
		this.messageGuid = messageGuid;
		this.personnelId = personnelId;
	}
	
	@Override
	public String getData() 
	{
		return setData();
	}
	
	@Override
	public String getDataToCompare() 
	{
		
		return setData();
	}
	
	/**
	 * Both public methods call this, so each call stamps the time afresh, and calls made at
	 * different times can give different strings. The values are concatenated without escaping.
	 */
	private String setData(){
		String temp = "<TaskMessage>" +
		"<DateTime>" + CalendarUtil.getDateTimeString(CalendarUtil.getTime()) + "</DateTime>" + 
		"<RegType>101</RegType>" +
		"<VisitID>" + messageGuid + "</VisitID>" +
		"<PersonnelID>" + personnelId + "</PersonnelID>" +
		"</TaskMessage>";
		return temp;
	}
}
