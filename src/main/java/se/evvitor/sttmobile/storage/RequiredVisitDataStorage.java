/*
 * Saves RequiredVisitData objects with Java serialization, one file per object in a private app
 * directory, each file named by the object's queue time in milliseconds. store writes the file,
 * delete removes it, and loadData reads the directory back into a single object.
 */
package se.evvitor.sttmobile.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.data.RequiredVisitData;
import se.evvitor.sttmobile.log.EventLog;

public class RequiredVisitDataStorage {
	
	private static String FILENAME_PREFIX = "RequiredVisitDataStorage";
	
	private String getVisitDataStorageFileName(RequiredVisitData rvd) {
		// Two objects queued in the same millisecond share a file name, so the later store
		// overwrites the earlier one.
		return String.valueOf(rvd.getTimeWhenPutIntoQueue().getTime());
	}
	
	/**
	 * Gets the directory where required visit data will be stored.
	 */
	private File getVisitDataStorageDir() {
		return  ApplicationState.getContext().getDir(FILENAME_PREFIX, 0);
	}
	
	/**
	 * Gets the file to use for persisting this required visit data object.
	 */
	private File getVisitDataStorageFile(RequiredVisitData rvd) throws IOException {
		File f = new File(getVisitDataStorageDir(), getVisitDataStorageFileName(rvd));
		// The file is created if it is absent, so delete also creates the file before removing it.
		f.createNewFile();
		return f;
	}

	/**
	 * Stores the required visit data to disk.
	 * To make sure we don't loose the messages. 
	 */
	public void store(RequiredVisitData rvd) {
        	
		try {
			File f = getVisitDataStorageFile(rvd);
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(rvd);
			oos.close();
		} catch(IOException e) {
			EventLog.addError("Failed to save RequiredVisitData. " + e, e);
		}
	}

	public void delete(RequiredVisitData rvd) {
		try {
			if(!getVisitDataStorageFile(rvd).delete())
				EventLog.addError("Failed to delete RequiredVisitData file.", null);
		} catch(IOException e) {
			EventLog.addError("Failed to delete RequiredVisitDatae file.", e);
		}
	}
	
	/**
	 * Loads the stored RequiredVisitData from disk; the last file read is returned.
	 */
	public RequiredVisitData loadData() {
		// With no files, or when the first read fails, this new empty object is returned.
		RequiredVisitData rvd = new RequiredVisitData();
		
		try {
			File dir = getVisitDataStorageDir();
			
			// When several files exist the last one read wins, and File.list gives no order
			// guarantee. A failure on any file stops the loop and returns what was read before it.
			for(String file : dir.list()) {
				File f = new File(dir, file);
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
				rvd = ((RequiredVisitData) ois.readObject());
				ois.close();
			}
		} catch (Exception e) {
			EventLog.addError("Failed to RequiredVisitData messages.", e);
		}
		return rvd;
	}
	
	public void deleteAll()
	{
    	File dir = getVisitDataStorageDir();
    	
		for(String file : dir.list()) {
			try {
				EventLog.add("Removing all requriedvisitdatastorage...");
				new File(dir, file).delete();
			}catch(Exception ev)
			{
				EventLog.addError("Failed to remove all requriedvisitdatastorage.", ev);
			}
		}
	}
	/**
	 * This has the same effect as deleteAll but needs no instance.
	 */
	public static void cleanRequiredVisitAllFiles(){
		File dir = ApplicationState.getContext().getDir(FILENAME_PREFIX, 0);
		for(String file : dir.list()) {
			try {
				EventLog.add("Removing all requriedvisitdatastorage...");
				new File(dir, file).delete();
			}catch(Exception ev)
			{
				EventLog.addError("Failed to remove all requriedvisitdatastorage.", ev);
			}
		}
	}
}
