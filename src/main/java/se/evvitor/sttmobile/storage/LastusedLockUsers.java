/*
 * Stores each LastusedLockUserMessage as a serialized Java object in its own file inside a
 * per-user app-private directory, named by the message's queue time in milliseconds. store writes
 * a file, delete removes it, and the load methods read back every file in the directory;
 * deleteConsuemr and deleteAllConsumer load everything and delete the matches. The public methods
 * synchronize on the instance, and since that monitor is reentrant the bulk deletes can call
 * loadAll and delete while holding it. Callers using separate instances are not serialized against
 * each other.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.activity.LoggConsumer;
import se.evvitor.sttmobile.data.LastusedLockUserMessage;
import se.evvitor.sttmobile.log.EventLog;

public class LastusedLockUsers {
    private String getLastusedLockUserMessageName(LastusedLockUserMessage msg) {
        // Two messages queued in the same millisecond map to the same name, so storing the second
        // overwrites the first.
        return String.valueOf(msg.getTimeWhenPutIntoQueue().getTime());
    }

    private File LastusedLockUserMessageDir(String user) {
        return ApplicationState.getContext().getDir(user, Context.MODE_PRIVATE);
    }

    private File getLastusedLockUserMessageFile(LastusedLockUserMessage msg, String user) throws IOException {
        File f = new File(LastusedLockUserMessageDir(user), getLastusedLockUserMessageName(msg));
        // Creates an empty file if none exists; delete also goes through here, so deleting a
        // message with no file creates it and then removes it.
        f.createNewFile();
        return f;
    }

    public void store(LastusedLockUserMessage msg, String user) {
        synchronized (this) {
            try {
                File f = getLastusedLockUserMessageFile(msg, user);
                // Any earlier content of the file is replaced.
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
                oos.writeObject(msg);
                oos.close();
            } catch (IOException e) {
                EventLog.addError("Failed to save lastlockusers message.", e);
            }
        }
    }

    public void delete(LastusedLockUserMessage msg, String user) {
        synchronized (this) {
            try {
                if (!getLastusedLockUserMessageFile(msg, user).delete()) {
                    EventLog.addError("Failed to delete lastlockusers message file.", null);
                }
            } catch (IOException e) {
                EventLog.addError("Failed to delete lastlockusers message file.", e);
            }
        }
    }
    
    public void deleteConsuemr(LoggConsumer consumer, String user) {
        synchronized (this) {
            try {
                
                Vector<LastusedLockUserMessage> vec = loadAll(user);
                
                if(vec != null && vec.size() > 0) {
                    for(LastusedLockUserMessage msg : vec) {
                        // Matching uses LoggConsumer.equals; a message with a null consumer throws
                        // here, which is caught below and ends the loop.
                        if(msg.consumer.equals(consumer)) {
                            delete(msg, user);
                        }
                    }
                }
                
                
            } catch (Exception e) {
                EventLog.addError("Failed to delete lastlockusers message file.", e);
            }
        }
    }

    public Vector<LastusedLockUserMessage> loadAll(String user) {
        synchronized (this) {
            Vector<LastusedLockUserMessage> queue = new Vector<LastusedLockUserMessage>();

            try {
                File dir = LastusedLockUserMessageDir(user);
                // An unreadable file is logged and deleted; the other messages are kept.
                for (String file : dir.list()) {
                    File f = new File(dir, file);
                    try {
                        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
                        queue.addElement((LastusedLockUserMessage) ois.readObject());
                        ois.close();
                    } catch (Exception e) {
                        EventLog.addError("Failed to load lastlockusers message.", e);
                        f.delete();
                    }
                }
            } catch (Exception e) {
                EventLog.addError("Failed to load all lastlockusers messages.", e);
                // If the directory cannot be listed or read, every file for this user is removed,
                // and whatever was loaded so far is still returned.
                deleteAllMessages(user);
            }
            
            return queue;
        }
    }
    
    
    public Vector<LoggConsumer> loadAllServiceConsumers(String user) {
        synchronized (this) {
            Vector<LoggConsumer> queue = new Vector<LoggConsumer>();

            try {
                File dir = LastusedLockUserMessageDir(user);
                for (String file : dir.list()) {
                    File f = new File(dir, file);
                    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
                    LoggConsumer consumer = ((LastusedLockUserMessage) ois.readObject()).consumer;
                    // Inserting at the front reverses the directory listing order; one unreadable
                    // file ends the loop, keeping consumers already read and deleting nothing.
                    queue.add(0,consumer);
                    ois.close();
                }
            } catch (Exception e) { 
            	
                EventLog.add("Failed to load all lastlockusers messages2: " + e);
            }

            
            return queue;
        }
    }
    
    
    
    

    public void deleteAllMessages(String user) {
        synchronized (this) {
            File dir = LastusedLockUserMessageDir(user);
            // Each file is deleted on its own, so one failure does not stop the rest.
            for (String file : dir.list()) {
                try {
                    EventLog.add("Removing all lastlockusers messages...");
                    new File(dir, file).delete();
                } catch (Exception e) {
                    EventLog.addError("Failed to remove all lastlockusers messages.", e);
                }
            }
        }
    }

   
    public void deleteAllConsumer(Date date, String user) {
        synchronized (this) {
            try {
                
                Vector<LastusedLockUserMessage> vec = loadAll(user);
                
                if(vec != null && vec.size() > 0) {
                    for(LastusedLockUserMessage msg : vec) {
                        // Removes messages queued strictly before the given time; a null date
                        // throws and is caught below.
                        if(msg.getTimeWhenPutIntoQueue().getTime() < date.getTime()) {
                            delete(msg, user);
                        }
                    }
                }
                
                
            } catch (Exception e) {
                EventLog.addError("Failed to delete lastlockusers message file.", e);
            }
        }
    }
    
    
    
}
