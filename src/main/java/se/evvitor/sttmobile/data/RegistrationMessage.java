/*
 * Serializable event sent for a visit or activity. eventType holds one of the constants here, and
 * the other fields give personnel, team, times, verification, client, exception reason, note,
 * attachment and per-service actions.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class RegistrationMessage implements Serializable
{
	public static final String	VISIT_START									= "VISIT_START";

	public static final String	VISIT_CANCEL								= "VISIT_CANCEL";

	public static final String	VISIT_DONE									= "VISIT_DONE";

	public static final String	VISIT_REJECT								= "VISIT_REJECT";

	public static final String	CUSTOMER_NOTE								= "CUSTOMER_NOTE";

	public static final String	CUSTOMER_RELAY								= "CUSTOMER_RELAY";

	public static final String	CUSTOMER_RELAY_ACK							= "CUSTOMER_RELAY_ACK";

	/**
	 * The wire value is "ACT_START", which is not the constant's name.
	 */
	public static final String	PERSONAL_ACTIVITY_START						= "ACT_START";

	public static final String	WORK_START									= "WORK_START";

	public static final String	WORK_STOP									= "WORK_STOP";

	public static final String	PERSONAL_ACTIVITY_STOP						= "ACT_STOP";

	public String				eventType;

	/**
	 * A non-static inner class, so each instance needs an enclosing message, created as
	 * message.new VisitAction(). It is serialized along with that message.
	 */
	public class VisitAction implements Serializable
	{
		public String	id;
		public boolean	done		= true;
		public int		time		= 0;
		public int		count		= 0;
		public String	exceptionID	= "";
	}

	public String				owner;

	public String				personellID					= "";

	public String				teamID;

	public Date					visitStartTime;
	/**
	 * Stays null until the visit is stopped.
	 */
	public Date					visitStopTime				= null;

	public String				visitId						= "";

	public String				startVerificationMethod		= "";
	public String				startVerificationId			= "";
	public String				stopVerificationMethod		= "";
	public String				stopVerificationId			= "";

	public String				personID					= "";

	public String				name						= "";												// Name of the client example first name

	public String				exceptionID					= "";												// Reason for Cancel

	public String				instanceId					= "";

	public String				noteMessage					= "";
	public String				attachment					= "";
	public String				attachType					= "";

	/**
	 * No initializer, so this list must be created before actions are added.
	 */
	public ArrayList<VisitAction>	actions;

	public long					id;

}
