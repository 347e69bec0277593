/*
 * Keeps registration messages in persistent storage and sends them one at a time through the
 * session's DM80 facade, deleting each only after it is acknowledged. A new message triggers a
 * check one second later on the main looper. After an ack or a nack the next check runs two
 * seconds later, and after an abort or while a send is still outstanding it runs three minutes
 * later on the timer. taskBeingSentRetryTime is shared between the check and the post callbacks,
 * so a check that finds it still pending only reschedules.
 */
package se.evvitor.sttmobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import se.evvitor.sttmobile.data.RegistrationMessage;
import se.evvitor.sttmobile.dm80.RegistrationPost;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.RegistrationStorage;
import se.evvitor.sttmobile.util.CalendarUtil;

public class RegistrationMessageHandler {

    private Timer timer = new Timer();
    private TimerTask timerTask;
    /**
     * 3 * 60 * 1000 = 180000 ms between checks after an abort or while a send is pending.
     */
    private long queueCheckInterval = 3 * 60 * 1000;
    private long messageToSendTime = 2 * 1000;
    Session mSession;
    /**
     * Bound to the main looper, so the check that follows each new message runs on the main
     * thread, while timer-driven checks run on the timer's thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    RegistrationStorage mStorage;

    /**
     * Null means no post is outstanding; set before each send and cleared by every callback.
     */
    Date taskBeingSentRetryTime = null;

    public RegistrationMessageHandler(Session session, Context appContext) {
        mStorage = new RegistrationStorage(appContext);
        mSession = session;
    }

    public void sendRegistrationMessage(RegistrationMessage message) {
        // The message is stored before any send attempt, so it is still stored if the send fails;
        // only onAck deletes it.
        mStorage.storeRegistration(message);
        sendMessageAfterDelay();
    }
    
    private void deleteRegistration(long messageId) {
    	mStorage.deleteRegistartionMessage(messageId);
    }

    public void checkAndsendMessage() {

        // Only the first stored message is considered; with empty storage the method returns
        // without scheduling anything, which ends the send chain.
        final RegistrationMessage message = mStorage.getFirstMessage();
        if (message != null) {

            // While the guard time has not yet passed, the earlier post is treated as still
            // outstanding and the check is retried after queueCheckInterval.
            if (taskBeingSentRetryTime != null
                    && taskBeingSentRetryTime.getTime() >= CalendarUtil.getTime().getTime()) {
                EventLog.add("The RegistrationMessage was scheduled to be sent later.");
                scheduleNewSend();
            } else {
            	
            	// The guard is set with CalendarUtil.addSeconds before the post, so any check that
            	// runs before a callback takes the reschedule branch.
            	taskBeingSentRetryTime = CalendarUtil.addSeconds(CalendarUtil.getTime(), 2000);
                mSession.getDm80Facade().send(new RegistrationPost(message) {

                    @Override
                    public void onAck() {
                    	taskBeingSentRetryTime = null;
                    	EventLog.add("Removing from dataBase.");
                    	deleteRegistration(message.id);
                        // Delete, then check again in 2 s, so stored messages drain one per round
                        // trip.
                        scheduleSendMessage(messageToSendTime);
                    }

                    @Override
                    public void onNack() {
                    	taskBeingSentRetryTime = null;
                    	EventLog.add("Scheduling the RegistrationMessage for later.");
                        // A nacked message stays stored and is first again, so the same message is
                        // retried in 2 s.
                        scheduleSendMessage(messageToSendTime);
                    }

                    @Override
                    public void onAbort() {
                    	taskBeingSentRetryTime = null;
                    	EventLog.add("ABOrt Scheduling the RegistrationMessage for later.");
                        // An abort waits the longer queueCheckInterval instead of the 2 s retry.
                        scheduleNewSend();
                    }
                });
            }
        }
    }

    void scheduleSendMessage(long time) {
        // Cancelling first keeps at most one pending timer task referenced by timerTask.
        cancelNewSendTimer();
        timerTask = new TimerTask() {

            @Override
            public final void run() {
                checkAndsendMessage();
            }
        };
        timer.schedule(timerTask, time);
    }

    void scheduleNewSend() {
        cancelNewSendTimer();
        timerTask = new TimerTask() {

            @Override
            public final void run() {
                checkAndsendMessage();
            }
        };
        timer.schedule(timerTask, queueCheckInterval);
    }

    public void cancelNewSendTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void sendMessageAfterDelay() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndsendMessage();
            }

        }, 1000);
    }
}
