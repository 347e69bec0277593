/*
 * Collects RFID status lines in one append-only file and hands them over in a single read.
 * WriteStatusMessage appends a line under the write lock. GetRFIDStatusMessage joins all lines
 * under the read lock and then deletes the file. The lock is static, so every caller in the
 * process shares it.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.log.EventLog;

public class RfidMessageStatus {

	static String FILENAME = "rfidMessageStatus";
	private static String FILENAME_PREFIX = "RfidMessage";
	private static ReadWriteLock lock = new ReentrantReadWriteLock();
	static final Lock readLock  = lock.readLock();
	static final Lock writeLock = lock.writeLock();
	
	private static File getRFIDMessageDir() {
		return ApplicationState.getContext().getDir(FILENAME_PREFIX, Context.MODE_APPEND);
	}
	
	private static File getRFIDMessageFile() throws IOException {
		File f = new File(getRFIDMessageDir(), FILENAME);
		// The file is created when missing, so a read with no queued lines returns an empty string
		// instead of failing.
		if(!f.exists())
			f.createNewFile();
		return f;
	}

	public static void WriteStatusMessage(String message) {
		try {
			writeLock.lock();
			File f = getRFIDMessageFile();
			Writer output = new BufferedWriter(new FileWriter(f, true));
			output.write(message);
			output.write("\n");
			output.close();
		}catch(Exception e)
		{
			
		}finally{
			writeLock.unlock();
		}
	}
	
	public static String GetRFIDStatusMessage() {
		String message = null;
		try
		{
			readLock.lock();
			File file = getRFIDMessageFile();
			FileReader reader = new FileReader(file);
			BufferedReader bufferReader = new BufferedReader(reader);
			StringBuilder fileContent = new StringBuilder("");
			String readString = bufferReader.readLine();
			while (readString != null) {
				fileContent.append(readString);
				// Each line is followed by a tab, so the lines a and b come back as a, tab, b,
				// tab.
				fileContent.append("\t");
				readString = bufferReader.readLine();
			}	
			message = fileContent.toString();
			reader.close();
			DeleteFile();
		}catch(Exception ex)
		{
			
		}finally{
			readLock.unlock();
		}
		// Null is returned only when reading fails; errors here and in WriteStatusMessage are
		// swallowed.
		return message;
	}

	public static void DeleteFile() {
		try {
			boolean status = getRFIDMessageFile().delete();
			EventLog.add("stus fele"+status);
		} 
		catch (Exception e) {				
		}	
	}
}
