/*
 * Serializable holder for a list of alarm reason strings.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;
import java.util.Vector;

public class AlarmReasonList implements Serializable
{
	private static final long	serialVersionUID	= 9166436754253862097L;
	
	public Vector<String> reasonList;
}
