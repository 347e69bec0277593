/*
 * Handles the callbacks of one lock's firmware upgrade and reports the result to the server. Logs
 * from onLogReceived are held until the next report, which takes them with popLogEntries, so each
 * set is sent at most once. The progress dialog closes at full progress. The alert dialog is shown
 * on success, on firmware failure and on cancel.
 */
package se.jalrizo.mobile.lock;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.log.EventLog;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;

public class LockUpgradeController implements ProgressObserver, LockCommandCallback, LockUpgradeCallback {

  private ProgressDialog firmwareUpgradeDialog;
  private AlertDialog firmwareUpgradeAlertDialog;
  private Context mCtx;
  private Session session;
  private Lock lock;

  private static final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[0];
  /**
   * Starts as a shared empty array, so a report sent before any log arrives carries no entries
   * rather than null.
   */
  private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;

  public void showProgressPopup(){

  }

  public LockUpgradeController(Session session, Lock lock, Context context, ProgressDialog firmwareUpgradeDialog, AlertDialog firmwareUpgradeAlertDialog){
    this.session = session;
    this.lock = lock;
    this.mCtx = context;
    this.firmwareUpgradeDialog = firmwareUpgradeDialog;
    this.firmwareUpgradeAlertDialog = firmwareUpgradeAlertDialog;
  }

  @Override
  public void onFirmwareUpgradeFailure(FirmwareVersion version, int code) {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onFirmwareUpgradeFailure: code:"+code + " version: " + version.toString());

    // On failure the report goes out first, with the pending logs, before the failure is logged
    // and the alert is shown.
    sendFirmwareUpgradeReport(version, lock, false);
    onFailure(lock, code);
    firmwareUpgradeAlertDialog.show();
  }

  @Override
  public void onFirmwareUpgradeSuccess(FirmwareVersion version) {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: "+version);
    sendFirmwareUpgradeReport(version, lock, true);
  }

  private void sendFirmwareUpgradeReport(FirmwareVersion version, Lock lock, boolean upgradeSucceeded) {
    sendFirmwareUpgradeReport(session, version, lock, upgradeSucceeded, popLogEntries());
  }

  /**
   * Static so a report can be sent without a controller, with log entries the caller supplies.
   */
  public static void sendFirmwareUpgradeReport(Session session, FirmwareVersion version, Lock lock, boolean upgradeSucceeded, LogEntry[] logEntries) {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: "+version);
    session.getDm80Facade().send(new FirmwareUpgradeReport(version, lock, upgradeSucceeded, logEntries, session.getPersonnelId()));
  }

  @Override
  public void onLogReceived(LogEntry[] logEntries) {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onLogReceived");
    // Replaces any earlier unsent entries instead of appending to them.
    this.logEntries = logEntries;
  }

  public LogEntry[] popLogEntries() {
    LogEntry[] entries = logEntries;
    // The reset ensures a second report does not resend the same entries.
    logEntries = EMPTY_LOG_ENTRY_ARRAY;
    return entries;
  }

  public void cancelUpgrade() {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: cancelUpgrade");
    firmwareUpgradeAlertDialog.show();
    lock.cancelUpgrade();
  }

  @Override
  public void onSuccess(Lock info) {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onSuccess: "+info.lockAddress);
    firmwareUpgradeAlertDialog.show();
  }

  @Override
  public void onFailure(Lock info, int errorCode) {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onFailure: "+errorCode);
  }

  @Override
  public void onProgressChanged(int progressInPermille) {
    EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onProgressChanged: "+progressInPermille);
    // Progress is in thousandths, so 1000 or more means the transfer is complete.
    if(progressInPermille >= 1000)
    {
      firmwareUpgradeDialog.dismiss();
    }
  }
}
