/*
 * Receives the outcome of a lock command: success, or failure with an integer reason.
 */
package se.jalrizo.mobile.lock;

public interface LockCommandCallback {
    void onSuccess(Lock lock);
    
    void onFailure(Lock lock, int reason);
}
