package se.evvitor.sttmobile.data;

import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.CalendarUtil;

/**
 * List of service consumers for one team, with the date the list was fetched.
 */
public class ConsumerList
{
	private String teamId;
	
	public Vector<ServiceConsumer> consumerList;
	
	public Date consumerListDate; //should mark the date request	
	
	/**
	 * Flag that information has been added or changed for any consumer in this consumerlist
	 */
	public transient boolean hasUnsavedChanges = false;
	
	public Date getPersonInfoListDate()
	{
		return consumerListDate;
	}
	
	public void updatePersonInfoListDate()
	{
		this.consumerListDate = CalendarUtil.getTime();
	}
	
	public boolean isPersonInfoExpired()
	{
		// A list counts as expired when it is missing or was not fetched today.
		return  consumerList==null || !CalendarUtil.isToday(consumerListDate);
	}
	
	
	public static ConsumerList loadConsumerData(String teamId)
	{
		EventLog.add("Loading ConsumerData...");
		// No stored data is read here, so a new, empty list is always created.
		ConsumerList consumerData = null;
				
		if (consumerData == null)
		{
			EventLog.add("Didn't find PersonInfoData.");
			//if they do not exist create new timestamps and set them expired
			consumerData = new ConsumerList();
			consumerData.teamId = teamId;
			consumerData.consumerList = new Vector<ServiceConsumer>(); 
			// Backdating the date by two days makes isPersonInfoExpired true, which forces a fresh
			// fetch.
			consumerData.consumerListDate = CalendarUtil.addDays(CalendarUtil.getTime(), -2);  //Expired list			
			
		}
		
		return consumerData;

	}
}
