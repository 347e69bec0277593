/*
 * Reference to an attachment: its id, type, creation time and sender.
 */
package se.evvitor.sttmobile.data;

import java.util.Date;

public class PerformerRelay
{
	public int		attachmentId;
	
	public String	attachmentType;
	
	public Date		created;
	
	public String	from;
	
}
