/*
 * Keeps task messages on disk as serialized objects, one file per message, in a private app
 * directory. Each file is named from the message's queue time in milliseconds. store and delete
 * reach a message's file through getTaskMessageFile, and loadAll reads every file back into a
 * Vector. None of these methods synchronize.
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
import se.evvitor.sttmobile.data.TaskMessage;
import se.evvitor.sttmobile.log.EventLog;

/**
 * TaskMessageStorage is a class responsible for saving and loading stored task
 * messages as files in a private application directory.
 */
public class TaskMessageStorage extends AbstractFileStorage {

	private String FILENAME_PREFIX = "TaskMessage";

	private String getTaskMessageFileName(TaskMessage tm) {
		return String.valueOf(tm.getTimeWhenPutIntoQueue().getTime());
	}

	private File getTaskMessageDir() {
		Context context = ApplicationState.getContext();
		return context.getDir(FILENAME_PREFIX, Context.MODE_PRIVATE);
	}

	/**
	 * createNewFile makes an empty file when none exists, so delete finds a file even for a task
	 * that was never stored.
	 */
	private File getTaskMessageFile(TaskMessage tm) throws IOException {
		File f = new File(getTaskMessageDir(), getTaskMessageFileName(tm));
		f.createNewFile();
		return f;
	}

	public void store(TaskMessage tm) {
		try {
			File f = getTaskMessageFile(tm);

			ObjectOutputStream oos;
			oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(tm);

			oos.close();
		} catch (IOException e) {
			EventLog.addError("Failed to save task message.", e);
		}
	}

	public void delete(TaskMessage tm) {
		try {
			if (!getTaskMessageFile(tm).delete()) {
				EventLog.addError("Failed to delete task message file.", null);
			}
		} catch (IOException e) {
			EventLog.addError("Failed to delete task message file.", e);
		}
	}

	public Vector<TaskMessage> loadAll() {
		Vector<TaskMessage> queue = new Vector<TaskMessage>();

		ObjectInputStream ois;

		try {
			File dir = getTaskMessageDir();

			// One unreadable file ends the loop: tasks read before it are returned, tasks after it
			// are skipped, and the bad file stays on disk.
			for (String file : dir.list()) {
				File f = new File(dir, file);

				ois = new ObjectInputStream(new FileInputStream(f));
				queue.addElement((TaskMessage) ois.readObject());

				ois.close();
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load all task messages.", e);
		}
		return queue;
	}

	/**
	 * Each file is removed in turn; a failure on one is logged, and the rest are still tried.
	 */
	public void deleteAllTasks() {
		File dir = getTaskMessageDir();

		for (String file : dir.list()) {

			try {
				EventLog.add("Removing all tasks...");

				new File(dir, file).delete();

			} catch (Exception e) {

				EventLog.addError("Failed to remove all tasks.", e);
			}

		}
	}
}
