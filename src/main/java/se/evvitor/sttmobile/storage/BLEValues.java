/*
 * Keeps a BLE status log as comma-separated lines in a single file inside an app-private
 * directory. WriteStatusMessage appends one line per call under the write lock.
 * GetBLEStatusMessages reads every line under the read lock and then deletes the file, so each
 * read drains the log and the next write starts a fresh file. getLog returns the same drained
 * lines joined with HTML line breaks. I/O errors are swallowed, so callers see only a missing line
 * or an empty result.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.util.StringUtil;

public class BLEValues {

	static String FILENAME = "BleValues";
	private static String FILENAME_PREFIX = "BleValuesMessage";
    /**
     * One lock shared by every caller in the process, since every member of this class is static.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();
    final static Lock readLock = lock.readLock();
    final static Lock writeLock = lock.writeLock();

	
	
	private static File getBLEMessageDir() {
		return ApplicationState.getContext().getDir(FILENAME_PREFIX, Context.MODE_APPEND);
	}
	
	
	
	private static File getBLEMessageFile() throws IOException {
		File f = new File(getBLEMessageDir(), FILENAME);

            // Creating the file on lookup means reads and deletes do not fail just because nothing
            // has been written yet.
            if(!f.exists())
            {
                f.createNewFile();
            }
        return f;
	}
	
	
    public static void WriteStatusMessage(String BLEaddress, String operation, BleConfigurationValues batteryValues) {
        try {
        	
            writeLock.lock();
            
            int res = batteryValues.status;
            
            // Builds one line: address, operation, voltage in mV, s/f flag, local timestamp,
            // battery state, status, temperature, energy in uAh, then a newline.
            StringBuilder sb = new StringBuilder();
            sb.append(BLEaddress);
            sb.append(",");
            sb.append(operation);
            sb.append(",");
            sb.append(batteryValues.batteryVoltage_mv);
            sb.append(",");
            // Only status 0 is written as "s"; any other value, negative included, becomes "f",
            // and the raw status is also written later in the same line.
            if (res == 0) {
            	sb.append("s");
            } else {
            	sb.append("f");
            }
            sb.append(",");
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	String format = s.format(new Date());
            sb.append(format);
            
            // battery state, status, temperature, energy
            
            sb.append(",");
            sb.append(batteryValues.battery_state);
            sb.append(",");
            sb.append(batteryValues.status);
            sb.append(",");
            sb.append(batteryValues.temperature);
            sb.append(",");
            sb.append(batteryValues.energyUsage_uAh);            
            sb.append("\n");
            String str = sb.toString();
            
			File f = getBLEMessageFile();
			Writer output = null;
			// The true flag opens the file in append mode, so earlier lines are kept.
			output = new BufferedWriter(new FileWriter(f, true));
			output.write(str);
			output.close();

        } catch (Exception e) {
        	
            
        } finally {
            writeLock.unlock();
        }
    }
    
    
    public static Vector<String> GetBLEStatusMessages() {
        Vector<String> v = new Vector<String>();

        
        try{

            readLock.lock();
            

            File file = getBLEMessageFile();
		        FileReader reader = new FileReader(file);
		        BufferedReader bufferReader = new BufferedReader(reader);
		        
		        
		        String readString = bufferReader.readLine();
		        while (readString != null) {
		        	
		        	v.add(readString);
		        	readString = bufferReader.readLine();
		        }

		        reader.close();

		        // Deleting after reading means each line is returned only once; lines are lost if
		        // the caller drops the result.
		        BLEValues.DeleteFile();

        } catch (Exception e) {

        	
        	
        } finally {
            readLock.unlock();

            
        }
    	
    	
    	
    	

        // Returns whatever lines were read before any failure; empty when the file is empty.
        return v;
     }
    
    public static String getLog() {
    	Vector<String> logs = GetBLEStatusMessages();
    	// Lines are joined for HTML display, e.g. the two lines "a" and "b" become "a<br/>b".
    	String joinedLog = StringUtil.join(logs, "<br/>");
    	return joinedLog;
    }
    
    public static void DeleteFile() {
    	try {
    		File f = getBLEMessageFile();
    		f.delete();
    		
    		
    	}catch(Exception e) {
    		
    	}
    }

}
