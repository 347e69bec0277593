/*
 * Callback for progress reported in thousandths of completion.
 */
package se.jalrizo.mobile.lock;

public interface ProgressObserver {
	void onProgressChanged(int progressInPermille);
}
