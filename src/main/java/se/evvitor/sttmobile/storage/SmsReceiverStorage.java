/*
 * Queues SMS info messages on disk as serialized objects, one file per message, in a private app
 * directory. Each file is named from the message's queue time, so store and delete of the same
 * message reach the same file. The public methods synchronize on this instance, so calls through
 * one instance don't interleave. loadAll rebuilds the queue from every file it finds.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.data.SmsInfoMessage;
import se.evvitor.sttmobile.log.EventLog;

/**
 * SmsReceiverStorage is a class responsible for saving and loading stored SMS
 * info messages as files in a private application directory.
 */
public class SmsReceiverStorage {

	private String FILENAME_PREFIX = "SmsReceiverStorage";

	/**
	 * The name is the queue time in milliseconds, so a time of 1000 gives the file "1000". Two
	 * messages queued in the same millisecond share one file, and the later store replaces the
	 * earlier.
	 */
	private String getStatusMessageFileName(SmsInfoMessage msg) {
		return String.valueOf(msg.getTimeWhenPutIntoQueue().getTime());
	}

	private File getStausMessageDir() {
		Context context = ApplicationState.getContext();
		return context.getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);
	}

	/**
	 * createNewFile makes an empty file if none exists, so the stream that follows in store always
	 * has a target.
	 */
	private File getStatusMessageFile(SmsInfoMessage msg) throws IOException {
		File f = new File(getStausMessageDir(), getStatusMessageFileName(msg));
		f.createNewFile();
		return f;
	}

	public void store(SmsInfoMessage msg) {
		synchronized (this) {
			try {
				File f = getStatusMessageFile(msg);

				ObjectOutputStream oos;
				oos = new ObjectOutputStream(new FileOutputStream(f));
				oos.writeObject(msg);

				oos.close();
			} catch (IOException e) {
				EventLog.addError("Failed to save status message.", e);
			}
		}
	}

	/**
	 * getStatusMessageFile creates the file when it is absent, so deleting a message that was
	 * never stored still finds a file. A false result from delete is logged without an exception.
	 */
	public void delete(SmsInfoMessage msg) {
		synchronized (this) {
			try {
				if (!getStatusMessageFile(msg).delete()) {
					EventLog.addError(
							"Failed to delete status message file.", null);
				}
			} catch (IOException e) {
				EventLog.addError("Failed to delete status message file.", e);
			}
		}
	}

	/**
	 * An unreadable file is logged and deleted; the other messages are kept.
	 */
	public Vector<SmsInfoMessage> loadAll() {
		synchronized (this) {
			Vector<SmsInfoMessage> queue = new Vector<SmsInfoMessage>();

			ObjectInputStream ois;

			try {
				File dir = getStausMessageDir();

				for (String file : dir.list()) {
					File f = new File(dir, file);

					try {
						ois = new ObjectInputStream(new FileInputStream(f));
						queue.addElement((SmsInfoMessage) ois.readObject());

						ois.close();
					} catch (Exception fe) {
						EventLog.addError("Failed to load status message.", fe);
						f.delete();	// Invalid data in storage, remove it
					}
				}
			} catch (Exception e) {
				// A failure outside a single file, such as listing the directory, clears every
				// stored message.
				EventLog.addError("Failed to load all status messages.", e);
				deleteAllMessages();
			}
			return queue;
		}
	}

	public void deleteAllMessages() {
		synchronized (this) {
			File dir = getStausMessageDir();

			for (String file : dir.list()) {

				try {
					EventLog.add("Removing all status messages...");

					new File(dir, file).delete();

				} catch (Exception e) {

					EventLog.addError("Failed to remove all status messages.", e);
				}

			}
		}
	}
}
