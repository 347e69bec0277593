/*
 * A planned personnel activity with a start time and a duration in minutes, a travel mode code and
 * a started flag.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;
import java.util.Date;

public class PersonnelActivity implements Serializable
{
	private static final long	serialVersionUID	= 5392152046911781588L;
	public static final String	CAR					= "C";
	public static final String	BIKE				= "B";
	public static final String	WALK				= "W";
	public String				description;
	public int					expectedDuration;
	public Date					startTime;
	public String				name;
	public Personnel			personnel;
	public String				travelMode			= "";
	public boolean				started;
	
	public Date getStartTime()
	{
		return startTime;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getKey()
	{
		// The class does not override toString, so the key is Object's identity-based text and
		// differs for each instance.
		return this.toString();
	}
	
	public long getExpectedEndTime()
	{
		// Start millis plus minutes times 60,000, so a 45 minute activity ends 2,700,000 ms after
		// start. startTime must not be null.
		return startTime.getTime() + expectedDuration * 1000 * 60;
	}
	
}
