/*
 * Schedules delayed CHECK_MAIL messages on an Android Handler and, when one arrives, asks the
 * VisitController to fetch messages while ignoring the outcome. The checkMailQueued flag keeps at
 * most one check pending. queueMessagePoll sets it and handleMessage clears it, so a new check can
 * be queued only after the pending one has run.
 */
package se.evvitor.sttmobile.visit;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Vector;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.TesMessage;

/**
 * Polls the server for new messages.
 */
public class PollHandler extends Handler {
	
    /** Delay in milliseconds between message polls (15 minutes). */
	public static final int MESSAGE_POLL_DELAY = 1000*60*15;
	
    // Shorter delay in milliseconds (45 seconds).
	public static final int MESSAGE_FETCH_DELAY = 1000*45;
	
	public static final int CHECK_MAIL = 1;
	
	private boolean checkMailQueued = false;
	
	/**
	 * Held weakly so that a pending message does not keep the controller alive; if the controller
	 * has been collected, the message is consumed without a request.
	 */
	private final WeakReference<VisitController> mVisitController;

	public PollHandler(VisitController visitController) {
		mVisitController = new WeakReference<VisitController>(visitController);
	}
	
	@Override
	public void handleMessage(Message msg) {
		VisitController visitController = mVisitController.get();
		switch(msg.what) {			
		case CHECK_MAIL:
			checkMailQueued = false;
			if (visitController != null) {
				visitController.requestTesMessage(new Session.FetchTesMessageListCallback() {
					@Override public void onSuccess(Vector<TesMessage> tesMessageList) {}
					@Override public void onFailure(int reason, String msg) {}
				});
			}
            break;
		}
	}
	
	/**
	 * Queue a mail check, unless one is already queued.
	 * @param delay from now, after which mail will be checked
	 */
	public void queueMessagePoll(int delay) {		
		if(!checkMailQueued) {
		    Message msg = obtainMessage(CHECK_MAIL);
		    // delay is in milliseconds, such as MESSAGE_POLL_DELAY (900,000) or
		    // MESSAGE_FETCH_DELAY (45,000).
		    sendMessageDelayed(msg, delay);
		    checkMailQueued = true;
		}
	}
}
