package se.evvitor.sttmobile.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.data.LockMessage;
import se.evvitor.sttmobile.log.EventLog;

/**
 * Persists each queued lock message as its own serialized file, one directory per app, so queued
 * messages survive a restart.
 */
public class LockMessageStorage {
	
	private String FILENAME_PREFIX = "LockMessage";
	
	private String getLockMessageFileName(LockMessage lm) {
		// The file name is the queue time in milliseconds, so two messages queued in the same
		// millisecond share one file and the later store overwrites the earlier.
		return String.valueOf(lm.getTimeWhenPutIntoQueue().getTime());
	}
	
	/**
	 * Gets the directory where lock messages will be stored.
	 */
	private File getLockMessageDir() {
		return  ApplicationState.getContext().getDir(FILENAME_PREFIX, 0);
	}
	
	/**
	 * Gets the file to use for persisting this lock message.
	 * @param lm
	 */
	private File getLockMessageFile(LockMessage lm) throws IOException {
		File f = new File(getLockMessageDir(), getLockMessageFileName(lm));
		// Creates the file if missing; delete() also goes through here, so deleting a message that
		// was never stored creates an empty file first and then removes it.
		f.createNewFile();
		return f;
	}

	/**
	 * Stores the lock message to disk.
	 * To make sure we don't loose the messages. 
	 */
	public void store(LockMessage lm) {
        	
		try {
			File f = getLockMessageFile(lm);
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(lm);
			oos.close();
		} catch(IOException e) {
			EventLog.addError("Failed to save lock message. " + e, e);
		}
	}

	public void delete(LockMessage tm) {
		try {
			if(!getLockMessageFile(tm).delete())
				EventLog.addError("Failed to delete lock message file.", null);
		} catch(IOException e) {
			EventLog.addError("Failed to delete lock message file.", e);
		}
	}
	
	/**
	 * Loads all lock messages from disk.
	 */
	public Vector<LockMessage> loadAll() {
		Vector<LockMessage> queue = new Vector<LockMessage>();
		try {
			File dir = getLockMessageDir();
			// An unreadable or empty file is skipped and removed; the other messages are kept.
			for(String file : dir.list()) {
				File f = new File(dir, file);
				try {
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
					queue.addElement((LockMessage) ois.readObject());
					ois.close();
				} catch (Exception fe) {
					EventLog.addError("Failed to load lock message.", fe);
					f.delete();	// Invalid data in storage, remove it
				}
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load all lock messages.", e);
			// Reached only when the storage directory itself cannot be read.
			deleteAllTasks();	// Invalid data in storage, remove it all
		}
		return queue;
	}

	
    public void deleteAllTasks()
    {
    	File dir = getLockMessageDir();
    	if(dir!=null)
    	{
    		for(String file : dir.list()) {
    			try {
    				EventLog.add("Removing all tasks...");
    				new File(dir, file).delete();
    			}catch(Exception ev)
    			{
    				EventLog.addError("Failed to remove all lock.", ev);
    			}
    		}
    	}
    }
}
