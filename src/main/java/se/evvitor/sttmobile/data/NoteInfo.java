/*
 * Serializable note with a name, description and date string.
 */
package se.evvitor.sttmobile.data;

import java.io.Serializable;

public class NoteInfo implements Serializable {

	private static final long serialVersionUID = 3407204674029914945L;
	public String name;
	public String description;
	public String date;

}
