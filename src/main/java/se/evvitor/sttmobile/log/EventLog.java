/*
 * Keeps the most recent log lines in a bounded doubly linked list, stamping each with the time,
 * forwarding it to Crashlytics and, in debug builds, appending it to a file on external storage.
 * Callers use the static add or addError, which go through a lazily created shared instance
 * holding up to 200 entries. getLog and getEntryStrings read the list back oldest first so it can
 * be put into mailed reports.
 */
package se.evvitor.sttmobile.log;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import se.evvitor.sttmobile.BuildConfig;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.util.StringUtil;

// Maintains a short log of the last events that have happened.
// The log can e.g. be mailed for analysis.
public class EventLog {
    String LogFile = "logfile_"+CalendarUtil.getDateTimeString()+".txt";
    String LogFile2 = "newlogfile_"+CalendarUtil.getDateTimeString()+".txt";
	Entry firstEntry;
	/**
	 * Oldest retained entry. It is static, like entryCount, so the static readers can walk the
	 * list without an instance.
	 */
	static Entry lastEntry;
	int maxEntryCount;
	static int entryCount = 0;
	
	static boolean extraDebuggingEnabled = false;
	public static void enableExtraDebugging(boolean enable) {
	    extraDebuggingEnabled = enable;
	}
	
	static boolean mailHasBeenSent = false;
	static EventLog eventLog = null;
	
	static boolean printLog = true;
	
	/**
	 * Creates the shared instance on first use with a limit of 200 entries.
	 */
	public static EventLog getInstance() {
		if (eventLog == null) {
			eventLog = new EventLog(200);
		} 
		return eventLog;	
	}

	public static void addError(String str, Throwable t) {
		// Only a non-null throwable is reported, but the message is logged either way.
		if (t != null) {
			Crashlytics.getInstance().core.logException(t);
		}
		getInstance().addLogEntry(str);
	}
	
	public static void add(String str) {
		getInstance().addLogEntry(str);
	}
	
	// Timestamps the entry, passes it to Crashlytics and keeps it in the bounded in-memory list
	public synchronized void addLogEntry(String str)	{
		try{
			str = CalendarUtil.getTimeString()+": "+str;
			if(BuildConfig.DEBUG){
				writeToFile(str);
			}
			
			if (printLog) {
				Crashlytics.getInstance().core.log(Log.INFO, "CareApp", str);
			} else {
				Crashlytics.getInstance().core.log(str);
			}
			// The count is raised before the check, so the check sees the size including the new
			// entry. For example, the 201st add makes it 201, drops the oldest entry and brings it
			// back to 200.
			entryCount++;
			if (lastEntry == null) {
				firstEntry = lastEntry = new Entry(null, null, str);
			} else {
				if (entryCount > maxEntryCount) {
					entryCount--;
					// Unlinks the oldest entry from its newer neighbour, then moves lastEntry one
					// step toward the newest.
					lastEntry.prevEntry.nextEntry = null;
					lastEntry = lastEntry.prevEntry;
				}
				// The new entry takes the old first entry as its nextEntry, and the Entry
				// constructor points that entry's prevEntry back at it.
				firstEntry = new Entry(firstEntry, null, str);
			}
		}catch(Exception e){
			Crashlytics.logException(e);
		}
	}
	// Appends the entry to LogFile_NEW.txt on external storage
	private void writeToFile(String data) {
		try {
		    
			File root = Environment.getExternalStorageDirectory();
			// Writes nothing when external storage can't be read. IOExceptions are printed and
			// otherwise ignored.
			if (root.canRead()) {
			    File logFile = new File(root, "LogFile_NEW.txt");
				FileWriter fw = new FileWriter(logFile, true);
				fw.append((CharSequence) data);
				fw.append((CharSequence) System.getProperty("line.separator"));
				fw.flush(); 
				fw.close();
			}
		} catch (IOException e) {
			System.out.println("errorMessage, reading: " + e.getMessage());
		}
	}
	
	public EventLog(int maxEntryCount) {
		entryCount = 0;
		this.maxEntryCount = maxEntryCount;
	}
	
	static public String getLog() {
	    return StringUtil.join(getEntryStrings(), "<br/>");
	}
	
	static public Vector<String> getEntryStrings() {
		Vector<String> strings = new Vector<String>(entryCount);
		// Follows prevEntry from the oldest entry, so the strings come out in the order they were
		// added.
		for (Entry e = lastEntry; e != null; e = e.prevEntry) {
			strings.addElement(e.str);
		}
		return strings;		
	}
	
	public synchronized String toString() {
	    return StringUtil.join(getEntryStrings(), "<br/>");
	}
	
	class Entry {
		Entry nextEntry, prevEntry;
		String str;

		/**
		 * Links both neighbours back to the new node so the chain stays consistent in both
		 * directions.
		 */
		Entry(Entry nextEntry, Entry prevEntry, String str) {
			this.nextEntry = nextEntry;
			this.prevEntry = prevEntry;
			this.str = str;
			if (nextEntry != null) {
				nextEntry.prevEntry = this;
			}
			if (prevEntry != null) {
				prevEntry.nextEntry = this;
			}
		}
	}
	
	static final int LOG_SIZE_LIMIT = 20000;

}
