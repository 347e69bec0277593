/*
 * A Visit that also carries a list of service consumers, which stays null until assigned.
 */
package se.evvitor.sttmobile.visit;

import java.util.Vector;

import se.evvitor.sttmobile.data.ServiceConsumer;

public class CommonVisit extends Visit {

	private static final long serialVersionUID = -2900539190999972964L;
	
	public Vector<ServiceConsumer> patiensArray = null;

	
}
