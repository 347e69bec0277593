/*
 * Plain serializable record of a staff member's first name, last name and phone number.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;

/**
 * A member of staff as named in schedules and alarm history; all fields may be null.
 */
public class Personnel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String firstName;
	public String lastName;
	public String phoneNumber;
}
