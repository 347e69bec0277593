/*
 * Builds registration messages for relay recordings and their acknowledgements, and stores
 * downloaded relay attachments on external storage. An outgoing recording is read from a fixed
 * record file, Base64-encoded, and sent with a MIME type taken from the file extension. An
 * incoming attachment is written to a separate fixed file that the player reads. All members are
 * static and share only these two paths.
 */
package se.evvitor.sttmobile.relay;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.Attachment;
import se.evvitor.sttmobile.data.RegistrationMessage;
import se.evvitor.sttmobile.dm80.AttachmentRequest;
import net.iharder.Base64;

public class RelayManager {

    public static RegistrationMessage createRegistrationMessage(Session session) {
        // The visit start time is the recording file's last-modified time; File.lastModified
        // returns 0 for a missing file, which gives the epoch.
        File recordingFile = new File(RelayManager.getRecordPath());
        RegistrationMessage message = baseMessage(session, "CUSTOMER_RELAY");
        message.visitStartTime = new Date(recordingFile.lastModified());
        message.attachType = RelayManager.getMimeType(RelayManager.getRecordPath());

        try {
            message.attachment = Base64.encodeFromFile(RelayManager.getRecordPath());

            // The limit applies to the UTF-8 bytes of the encoded text, and 131072 or more is
            // rejected. This RuntimeException is not an IOException, so it is not caught below and
            // reaches the caller.
            if(message.attachment.getBytes("UTF-8").length >= 131072)
                throw new RuntimeException("TOO LARGE RECORDING");

        } catch (IOException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Every field comes from the session, so an active visit with a consumer and a logged-in user
     * must exist.
     */
    private static RegistrationMessage baseMessage(Session session, String type) {
        RegistrationMessage message = new RegistrationMessage();
        message.eventType = type;
        message.personellID = session.getPersonnelId();
        message.personID = session.getActiveVisit().consumer.serverId;
        message.teamID = session.getUser().teamId;
        return message;
    }

    public static RegistrationMessage createRelayAck(Session session) {
        RegistrationMessage ackMessage = baseMessage(session, "CUSTOMER_RELAY_ACK");
        ackMessage.visitStartTime = new Date();
        return ackMessage;
    }

    public static class AttachmentDownloader extends AttachmentRequest {
        public AttachmentDownloader(int attachmentId) {
            super(attachmentId);
        }

        @Override
        public void onDownloaded(Attachment attachment) {
            try {
                File relayFile = new File(RelayManager.getAttachmentPath());

                // The old file is removed first, so opening in append mode still writes a fresh
                // file.
                if (relayFile.exists())
                    relayFile.delete();

                relayFile.deleteOnExit();
                FileOutputStream fOut = new FileOutputStream(relayFile, true);
                fOut.write(attachment.data);
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // onSaved is called after the try block whether or not the write succeeded.
            onSaved();
        }

        public void onSaved() {
        }
    }

    public static String getMimeType(String url) {
        String type = null;
        // For the record path the extension is 3gp; the result is null when the map has no entry
        // for the extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getAttachmentPath() {
        return Environment.getExternalStorageDirectory() + "/relay.3gp";
    }
    public static String getRecordPath() {
        return Environment.getExternalStorageDirectory() + "/relay_record.3gp";
    }

    /**
     * Returns the epoch when no attachment file exists, since lastModified is then 0.
     */
    public static Date lastModified() {
        File attachmentFile = new File(RelayManager.getAttachmentPath());
        return new Date(attachmentFile.lastModified());
    }
}
