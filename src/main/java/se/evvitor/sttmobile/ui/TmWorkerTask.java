/*
 * Base for background work: subclasses put their work in runProtected, and run logs any Error or
 * Exception it throws instead of letting it escape the thread.
 */
package se.evvitor.sttmobile.ui;

import se.evvitor.sttmobile.log.EventLog;

public abstract class TmWorkerTask implements Runnable {

    public abstract void runProtected();

    public void run() {
        try {
            runProtected();
        } catch (Error er) {
            EventLog.addError(er.getMessage(), er);
        } catch (Exception ex) {
            EventLog.addError(ex.getMessage(), ex);
        }
    }
}
