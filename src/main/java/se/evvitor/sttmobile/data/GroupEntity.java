package se.evvitor.sttmobile.data;

import java.util.ArrayList;
import java.util.List;

//Class to group subcategory in service list
public class GroupEntity 
{
	public String				Name;
	public List<Service>		GroupItemCollection;

	/**
	 * Starts with an empty item list so callers can add services without a null check.
	 */
	public GroupEntity()
	{
		GroupItemCollection = new ArrayList<Service>();
	}
}
