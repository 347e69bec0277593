/*
 * Keeps a single AlarmReasonList in a private application directory, using Java object
 * serialization. store deletes the old file and then writes a new one. loadData deserializes every
 * file in that directory, keeps the last object read, and returns an empty list when nothing can
 * be read.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.data.AlarmReasonList;
import se.evvitor.sttmobile.log.EventLog;

public class AlarmReasonListStorage {

	private static String FILEDIR_PREFIX = "AlarmReasonListDir";
	private static String FILENAME_PREFIX = "AlarmReasonListFile";
	
	private File getAlarmReasonListDir() {
		return ApplicationState.getContext().getDir(FILEDIR_PREFIX,
				Context.MODE_PRIVATE);
	}
	
	private File getAlarmReasonListFile() throws IOException {
		File f = new File(getAlarmReasonListDir(), FILENAME_PREFIX);
		// Creates the file if it is absent. This means delete always has a file to remove, even
		// when nothing was stored.
		f.createNewFile();
		return f;
	}
	
	public void store(AlarmReasonList alrl) {
		// A failed delete is only logged; the write below goes ahead regardless.
		delete();

		try {
			File f = getAlarmReasonListFile();
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(f));
			oos.writeObject(alrl);
			oos.close();
		} catch (IOException e) {
			EventLog.addError("Failed to save AlarmReasonList. " + e, e);
		}
	}
	
	public void delete() {

		try {
			if (!getAlarmReasonListFile().delete()) {
				EventLog.addError("Failed to delete AlarmReasonList file.",
						null);
			}
		} catch (IOException e) {
			EventLog.addError("Failed to delete AlarmReasonList file.", e);
		}

	}
	
	public AlarmReasonList loadData() {
		AlarmReasonList data = new AlarmReasonList();
		try {
			File dir = getAlarmReasonListDir();
			// Each file read overwrites data, so the last file in list() order wins. Any exception
			// stops the loop and returns whatever was read so far.
			for (String file : dir.list()) {

				File f = new File(dir, file);

				ObjectInputStream ois = new ObjectInputStream(
						new FileInputStream(f));
				data = (AlarmReasonList) ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
			EventLog.addError("Failed to AlarmReasonList messages.", e);
		}

		return data;

	}
}
