package se.evvitor.sttmobile.dm80;

/**
 * Xml message sent to server to request customer notes
 */
public class NoteRequest extends ListRequest {

	/**
	 * Passes info to super
	 * @param serverID
	 *           id unique for a user
	 */
	public NoteRequest(String serverID) {
		// Sent with type CustomerNotes and key PersonID.
		super("CustomerNotes", "PersonID", serverID);
	}
}
