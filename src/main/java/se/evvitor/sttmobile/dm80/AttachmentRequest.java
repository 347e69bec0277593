package se.evvitor.sttmobile.dm80;

import se.evvitor.sttmobile.data.Attachment;

/**
 * Xml message sent to server to request fetching an attachment.
 */
public class AttachmentRequest extends ListRequest {
	public AttachmentRequest(int id) {
		super("GetAttachment", "AttachmentID", Integer.toString( id)); //$NON-NLS-1$
	}

	/**
	 * The response object is expected to be an Attachment; any other type fails the cast here.
	 */
	@Override
	public void onResponse(Object obj) {
		Attachment attach = (Attachment) obj;
		onDownloaded(attach);
	}

	/**
	 * Called with the downloaded attachment; does nothing unless a subclass overrides it.
	 */
	public void onDownloaded(Attachment attachment) {

	}
}
