/*
 * Receives new alarms and alarm status messages, tracks a single current alarm, and plays the
 * incoming-alarm ring tone for a time taken from settings. onNewAlarm stamps personnel and
 * operator on the alarm, makes it current in the session, registers an observer that collects it
 * once it reaches "Completed", starts the alert and hands the alarm to the NewAlarmUi. Status
 * messages update the current alarm only when both alarm code and number match. The ring signal
 * URI is kept in a private file and reloaded on a background thread at construction, and the
 * reason list is fetched from DM80 and cached in AlarmReasonListStorage.
 */
package se.evvitor.sttmobile.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.AlarmReasonList;
import se.evvitor.sttmobile.data.AlarmStatusMessage;
import se.evvitor.sttmobile.dm80.ListRequest;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.AlarmReasonListStorage;

public class AlarmController implements NewAlarmListener, AlarmStatusMessageListener {

    private static MediaPlayer mp;
    private static MediaPlayer mpSound;
    /**
     * Static and overwritten in milliseconds by playAlarmAlert just before each use, so its
     * initial value is never the one played.
     */
    private static int ALARM_RINGER_MAX_TIME = 10;
    private Vector<String> reasonList;
    /**
     * Shared by all instances. It stays null until the background load in the constructor or
     * setRingSignal sets it, and while it is null alerts play the bundled resource.
     */
    private static Uri ringSignal = null;
    private static String RES_PATH = String.format("android.resource://%s/", "se.evvitor.sttmobile");
	private AlarmReasonListStorage storage = null;
    AlarmReasonList alarmReasonList = new AlarmReasonList();

    private boolean isIncommingAlarm = false;
    private boolean isAlarmHandled = false;

    private Session session;
    private AlarmMonitor alarmMonitor;

    private MediaPlayer mPlayer;

    private Vector<Alarm> finishedAlarms;
    private Alarm currentAlarm;
    /**
     * Created on the constructing thread, so the delayed stop Runnable runs on that thread's
     * looper.
     */
    private final Handler mHandler;

    public AlarmController(Session session, NewAlarmUi alarmUi) {
        this.session = session;
        alarmMonitor = new AlarmMonitor(session);
        newAlarmUi = alarmUi;
        finishedAlarms = new Vector<Alarm>();
        mHandler = new Handler();
        // Reads the stored ring signal off the constructor's thread; an alarm arriving before this
        // finishes uses the fallback tone.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	ringSignal = getSignalURI();
            }
        }).start();
    }

	public boolean isAlarmHandled() {
		return isAlarmHandled;
	}

	public void setAlarmHandled(boolean isAlarmHandled) {
		this.isAlarmHandled = isAlarmHandled;
	}
    public boolean isIncommingAlarm() {
		return isIncommingAlarm;
	}

	public void setIncommingAlarm(boolean isIncommingAlarm) {
		this.isIncommingAlarm = isIncommingAlarm;
	}

	public AlarmMonitor getAlarmMonitor() {
        return alarmMonitor;
    }
	
	public Vector<String> getReasonList() {
		

		
		// Loads the list lazily from storage when none is held. If nothing is stored it returns an
		// empty Vector, and that empty result triggers another storage read on the next call.
		if (reasonList == null || reasonList.size() == 0) {

				if(getStorage().loadData() != null){
					EventLog.add("GET alarm reason list from file storage");
					reasonList = getStorage().loadData().reasonList;
				}
				else{
					reasonList = new Vector<String>();
				}

		}

		return reasonList;
	}
	
	public void deletAlarmReasonListFile(){
		getStorage().delete();
	}
	
	public void setCurrentAlarmStatus(String status){
	    if(currentAlarm != null){
	        currentAlarm.setAlarmStatus(status);
	    }
	}
	
	private AlarmReasonListStorage getStorage() {
		if (storage == null)
			storage = new AlarmReasonListStorage();

		return storage;
	}
	
	/**
	 * Unlike setCurrentAlarmStatus, this goes through Alarm.setStatus, so observers are not
	 * notified and a "Completed" alarm is not added to finishedAlarms.
	 */
	public void setNewCurrentAlarmStatus(String status){
	  if(currentAlarm != null){
	        currentAlarm.setStatus(status);
	   }
	}
	
	public Uri getSignalURI() {

        String st = "";
        Uri uri = null;

        try {
            FileInputStream fis = null;
            BufferedInputStream bis = null;

            // The buffer is sized from available() and filled until it is full or the stream ends,
            // and the bytes are parsed as a URI. Any exception, such as a missing file, is logged
            // and leaves the result null.
            fis = ApplicationState.getContext().openFileInput("RingSignal");
            try {
            	bis = new BufferedInputStream(fis);
                byte[] b = new byte[bis.available()];
                int off = 0;
                int n;
                while (off < b.length && (n = fis.read(b, off, b.length - off)) != -1) {
                    off += n;
                }
                st = new String(b, 0, off);
                uri = Uri.parse(st);
            } finally {
                if (bis != null){
                	bis.close();
                }
            }

        } catch (Exception e) {
           EventLog.add("exception2: "+e);
        }

        if(uri != null){
        	EventLog.add(uri.toString());
        }
        return uri;
    }

    
    

	public void requestReasonList() {

        // On a response, the in-memory list is replaced and written to storage; a failure or
        // timeout only logs and keeps whatever list was held before.
        session.getDm80Facade().send(
                new ListRequest("TESList", "Category", "ALARM_REASON") {

                    @Override
                    public void onResponse(Object data) {
                        reasonList = (Vector<String>)data;
                        EventLog.add("Got reasonlist.");
                        alarmReasonList.reasonList = reasonList;
                        getStorage().store(alarmReasonList);
                    }

                    @Override
                    public void onFailureOrTimeout() {
                        EventLog.add("Failed to get reasonlist.");
                    }

                    @Override
                    public String toString() {
                        return "AlarmReasonListRequest";
                    }
                });
    }
    
    NewAlarmUi newAlarmUi;
    
    /**
     * Collects each alarm whose status becomes "Completed" through setAlarmStatus.
     */
    private Alarm.AlarmObserver alarmObserver = new Alarm.AlarmObserver() {

        @Override
        public void alarmStatusChanged(Alarm alarm, String prevAlarmStatus) {
            if ("Completed".equals(alarm.status)) {
                finishedAlarms.addElement(alarm);
            }
        }
    };
        
    @Override
    public void onNewAlarm(Alarm alarm) {
        EventLog.add("Received alarm.");
        // A new alarm is skipped only while the secondary connection is up and the current alarm
        // is "Assigned" or "Accepted"; otherwise it replaces the current alarm.
        if (session.getDm80Facade().getSecondaryConnectionStatus() &&
        	isHandlingIncomingAlarm()) {
            EventLog.add("Skipped alarm due to current ongoing alarm.");
        }
        else {
	        String personnel = session.getPersonnelId();
	        // An empty personnel id falls back to the user name, so the alarm always names someone
	        // as personnel.
	        if (personnel.equals("")) {
	    		alarm.personnel = session.getUserName();
	    	} else {
	    		alarm.personnel = personnel;
	    	}
	    	
	    	alarm.mOperator = session.getUserName();
	    	
	        currentAlarm = alarm;
	        session.setActiveAlarm(alarm);
	        currentAlarm.addAlarmObserver(alarmObserver);
	        playAlarmAlert(currentAlarm.isVoiceAlarm());
	        isIncommingAlarm = true;
	        newAlarmUi.showNewAlarm(alarm);
        }
    }

    /**
     * The settings give a count, which is multiplied by 1000 into the stop delay, for example 5
     * gives 5000 ms of looped ringing before resetPlayer runs.
     */
    private synchronized void playAlarmAlert(boolean isVoice) {
    	
    	if(isVoice){
    		ALARM_RINGER_MAX_TIME = session.getSettings().NumberOfBeepVoiceAlarm*1000;
    	}
    	else{
    		
    		ALARM_RINGER_MAX_TIME = session.getSettings().NumberOfBeepTechnicalAlarm*1000;
    	}

    	if(ringSignal != null){
    		startPlaying(ringSignal, ALARM_RINGER_MAX_TIME);
    	}
    	else{
    		// Fallback tone from the app's own resources, used when no ring signal has been stored
    		// or loaded.
    		startPlaying(Uri.parse(RES_PATH + "2131099648"), ALARM_RINGER_MAX_TIME);
    	}
    }

    public void stopAlarmAlert() {
        resetPlayer();
    }

    private void startPlaying(Uri uri, int stopAfter) {
        // While a player exists the call does nothing, so an alert that is still ringing is
        // neither restarted nor extended.
        if (mPlayer == null) {
            // Drops any pending stop Runnable from an earlier alert so that it cannot release the
            // new player early.
            mHandler.removeCallbacksAndMessages(null);
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(ApplicationState.getContext(), uri);
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.prepare();
                mPlayer.setLooping(true);
                mPlayer.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetPlayer();
                    }
                }, stopAfter);
            }
            catch (IOException e1) {
                // If prepare fails, the unstarted player is released so later alerts can play.
                EventLog.add("Failed preparing alarm mediaplayer");
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Called both by the delayed stop and by stopAlarmAlert; the null check makes a second call
     * harmless.
     */
    private void resetPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isHandlingIncomingAlarm() {
        return currentAlarm != null &&
               ("Assigned".equals(currentAlarm.status) ||
                "Accepted".equals(currentAlarm.status));
    }

    @Override
    public void onAlarmStatusMessage(AlarmStatusMessage alarmStatusMsg) {
        EventLog.add("Received alarm status: " + alarmStatusMsg.status);
        // Both the alarm code and the alarm number must match the current alarm, so a status for
        // any other alarm is logged and dropped.
        if (currentAlarm != null &&
            currentAlarm.alarmCode.equals(alarmStatusMsg.alarmCode) &&
            currentAlarm.alarmNr.equals(alarmStatusMsg.alarmNo)) {
            currentAlarm.setAlarmStatus(alarmStatusMsg.status);
        }
        else {
            EventLog.add("AlarmCode and AlarmNo not same as current alarm. Ignoring status.");
        }
    }

	/**
	 * The in-memory value changes at once, while the file write runs on a background thread so
	 * that getSignalURI can read it in a later session.
	 */
	public static void setRingSignal(Uri ringSignal) {
		AlarmController.ringSignal = ringSignal;
		new Thread(new Runnable() {
			 @Override
	         public void run() {
				 AlarmController.storeRingSignal();
	        }
	     }).start();
	}
	
	private static void storeRingSignal() {
		FileOutputStream fos;
		try {
			fos = ApplicationState.getContext().openFileOutput(
					"RingSignal", Context.MODE_PRIVATE);
			// Stores the URI as its string form in the platform default charset, which
			// getSignalURI reads back and parses; any exception here is silently ignored.
			fos.write(AlarmController.ringSignal.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Plays R.raw.alarm on a loop, and a separate thread stops and releases it after waiting up to
	 * 1000 ms on that Runnable's own monitor.
	 */
	public static synchronized void playsound()
   	{
		
	     mpSound = MediaPlayer.create(ApplicationState.getContext(),R.raw.alarm);
	     mpSound.start();
	     mpSound.setLooping(true);
	     
	     
		 new Thread(new Runnable() {
			 @Override
	         public synchronized void run() {
				 try {
					if (mpSound != null){
					        wait(1000);
							mpSound.stop();
							mpSound.release();
							mpSound = null;
							
					}
				 }catch( InterruptedException ie ) {
		                EventLog.addError( "ringer error: " + ie, ie );
		         }catch( Exception e ) {
	                EventLog.addError( " ringer error: " + e, e );
	             }
	        }
	     }).start();

    }

}
