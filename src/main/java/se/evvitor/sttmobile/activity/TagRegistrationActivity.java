/*
 * Lets the user link an NFC tag read by the phone to the consumer of the session's active visit.
 * While resumed, the activity holds NFC foreground dispatch, and resolveIntent stores each tag's
 * address and enables the register button. Pressing the button shows a blocking progress dialog,
 * starts a 40-second timeout message and sends the registration. On success it fetches the updated
 * consumer, which is written back into the session's visit. Each outcome dismisses the progress
 * dialog and shows a result dialog, or writes a status message instead if the activity is not
 * visible.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.storage.RfidMessageStatus;
import se.evvitor.sttmobile.tag.Nfc;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.visit.Visit;

public class TagRegistrationActivity extends SttMobileActivity {
  /**
   * Dialog ids passed to showDialog and handled in onCreateDialog.
   */
  private static final int REGISTER_FAILED_DIALOG = 1;
  private static final int REGISTER_SUCCESS_DIALOG = 2;
  private static final int REGISTER_RFID_DIALOG = 3;
  private static final int REGISTER_TIMED_OUT_DIALOG = 4;
  /**
   * Message code for the timeout in mHandler. It shares the value 4 with
   * REGISTER_TIMED_OUT_DIALOG, but one is a Message.what and the other a dialog id, so they never
   * meet.
   */
  private static final int REGISTER_TIME_OUT = 4;
  /**
   * 40 * 1000 = 40000 ms, the delay passed to sendMessageDelayed.
   */
  private static final int TIMEOUT = 40 * 1000;  // 40 seconds
  private Button registerButton;
  private Button cancelButton;
  private TextView registerText;
  private TextView tagIdtext;
  private TextView foundAt;
  private TextView userText;
  private Visit mActiveVist;
  /**
   * Address of the last tag read; resolveIntent sets it only from a non-empty value, and both the
   * registration and getPersonInfo send it.
   */
  private String mRfidAddress;
  /**
   * True between onResume and onPause; callbacks check it to choose between a dialog and a status
   * message.
   */
  private boolean isVisible;
  /**
   * Assigned when onCreateDialog builds the progress dialog, so callbacks and the timeout handler
   * can dismiss it; null until the first register press.
   */
  ProgressDialog mRegisterRfidDialog;
  private final MyHandler mHandler = new MyHandler(this);
  private NfcIntentHandler nfc;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Its foreground dispatch is switched on in onResume and off in onPause.
    nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_REGISTER_NFC_TAG);
    setContentView(R.layout.register_tag);

    registerButton = (Button) findViewById(R.id.register);
    cancelButton = (Button) findViewById(R.id.cancelreg);
    registerText = (TextView) findViewById(R.id.registeridtext);
    tagIdtext = (TextView) findViewById(R.id.idtextview);
    foundAt = (TextView) findViewById(R.id.tagidat);
    userText = (TextView) findViewById(R.id.usertext);
    // Stays disabled until resolveIntent has a tag address, so mRfidAddress is set before any
    // click.
    registerButton.setEnabled(false);

    // Later code reads mActiveVist.consumer without null checks, so this screen assumes the
    // session has an active visit with a consumer.
    mActiveVist = session().getActiveVisit();

    cancelButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        finish();
      }
    });

    registerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        showDialog(REGISTER_RFID_DIALOG);
        // Only the final callbacks remove this message, so the 40 s window covers both the
        // registration and the follow-up consumer fetch. For example, pressed at time t, the
        // timed-out dialog appears at t + 40000 ms unless a callback removes it first.
        Message msg = mHandler.obtainMessage(REGISTER_TIME_OUT);
        mHandler.sendMessageDelayed(msg, TIMEOUT);
        session().sendRegistrationRFID(new Session.RegisterRFIDCallback() {
          // The timeout keeps running here; getPersonInfo's callbacks cancel it.
          @Override
          public void onSuccess(ServiceConsumer consumer) {
            // fetch the updated consumer info
            getPersonInfo();
          }

          @Override
          public void onFailure() {
            mHandler.removeMessages(REGISTER_TIME_OUT);
            // Dialog work is posted with runOnUiThread so it runs on the UI thread.
            TagRegistrationActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (mRegisterRfidDialog != null) {
                  mRegisterRfidDialog.dismiss();
                }

                // While paused no dialog is shown; the failure is recorded through
                // RfidMessageStatus with the consumer's name.
                if (isVisible) {
                  showDialog(REGISTER_FAILED_DIALOG);
                } else {
                  RfidMessageStatus.WriteStatusMessage(getString(R.string.register_rfid_failed_for) + " " + mActiveVist.consumer.getName() + ".");
                }
              }
            });
          }
        }, mRfidAddress, mActiveVist.consumer.serverId);
      }
    });
  }

  /**
   * Second step after a successful registration. On success it replaces the visit's consumer with
   * the returned one and stores the visit back in the session before reporting. Both branches
   * cancel the timeout first, so a late timeout cannot replace the result dialog.
   */
  public void getPersonInfo() {
    session().getPersonInfo(new Session.RegisterRFIDCallback() {
      @Override
      public void onSuccess(ServiceConsumer consumer) {
        mHandler.removeMessages(REGISTER_TIME_OUT);
        mActiveVist.consumer = consumer;
        session().setActiveVisit(mActiveVist);
        TagRegistrationActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (mRegisterRfidDialog != null) {
              mRegisterRfidDialog.dismiss();
            }

            if (isVisible) {
              showDialog(REGISTER_SUCCESS_DIALOG);
            } else {
              RfidMessageStatus.WriteStatusMessage(getString(R.string.register_rfid_success_for) + " " + mActiveVist.consumer.getName() + ".");
            }
          }
        });
      }

      @Override
      public void onFailure() {
        mHandler.removeMessages(REGISTER_TIME_OUT);
        TagRegistrationActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (mRegisterRfidDialog != null) {
              mRegisterRfidDialog.dismiss();
            }

            if (isVisible) {
              showDialog(REGISTER_FAILED_DIALOG);
            } else {
              RfidMessageStatus.WriteStatusMessage(getString(R.string.register_rfid_failed_for) + " " + mActiveVist.consumer.getName() + ".");
            }
          }
        });
      }
    }, mActiveVist.consumer.serverId, mRfidAddress);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Storing the intent lets onResume, which follows a new intent, resolve the tag through
    // getIntent.
    setIntent(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
    isVisible = false;
    // Releasing foreground dispatch means tags are routed here only while this screen is in front.
    nfc.disableForeground();
  }

  @Override
  public void onResume() {
    super.onResume();
    isVisible = true;
    nfc.enableForeground();
    // Also handles the launching intent on the first resume.
    resolveIntent(getIntent());
  }

  void resolveIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    // 1) Parse the intent and get the action that triggered this intent
    String action = intent.getAction();
    // 2) Check if it was triggered by a tag discovered interruption.
    if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
      String rfidAddress = Nfc.getRfidAddress(intent);
      // A null or empty address leaves the screen unchanged and the button disabled.
      if (!TextUtils.isEmpty(rfidAddress)) {
        this.mRfidAddress = rfidAddress;
        registerButton.setEnabled(true);
        registerText.setText(R.string.found_rfid_tag);
        // 0 is View.VISIBLE; these calls reveal the tag id and consumer labels.
        foundAt.setVisibility(0);
        tagIdtext.setText(rfidAddress);
        tagIdtext.setVisibility(0);
        userText.setText(mActiveVist.consumer.getName());
        userText.setVisibility(0);
      }
    }
  }

  /**
   * Managed dialogs: showDialog calls this once per id and reuses the result afterwards, so
   * mRegisterRfidDialog is assigned only on the first register press.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    switch (id) {
      case REGISTER_FAILED_DIALOG:
        builder.setTitle(getText(R.string.warning)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getText(R.string.register_rfid_failed))
            .setCancelable(true).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
              // Failure's OK only closes the dialog, leaving the tag shown and the button enabled
              // for another try.
              public void onClick(DialogInterface dialog, int id) {
              }
            });
        dialog = builder.create();
        break;
      case REGISTER_TIMED_OUT_DIALOG:
        builder.setTitle(getText(R.string.warning)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(getText(R.string.register_rfid_timedout))
            .setCancelable(true).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Timeout and success both close the activity on OK.
                finish();
              }
            });
        dialog = builder.create();
        break;
      case REGISTER_SUCCESS_DIALOG:
        builder.setMessage(getText(R.string.register_rfid_done)).setCancelable(true).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            finish();
          }
        });
        dialog = builder.create();
        break;
      case REGISTER_RFID_DIALOG:
        mRegisterRfidDialog = new ProgressDialog(this);
        mRegisterRfidDialog.setTitle(getText(R.string.register_rfid_label));
        mRegisterRfidDialog.setMessage(getText(R.string.please_wait));
        mRegisterRfidDialog.setCanceledOnTouchOutside(false);
        // Neither back nor outside touches close it, so only the callbacks or the timeout dismiss
        // it.
        mRegisterRfidDialog.setCancelable(false);
        dialog = mRegisterRfidDialog;
        break;
    }
    return dialog;
  }

  /**
   * Static with a weak reference, so the pending 40 s message does not hold the activity; if it
   * has been collected, the message is ignored.
   */
  private static class MyHandler extends Handler {
    private final WeakReference<TagRegistrationActivity> mActivity;

    public MyHandler(TagRegistrationActivity activity) {
      this.mActivity = new WeakReference<TagRegistrationActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      TagRegistrationActivity activity = mActivity.get();
      if (activity != null) {
        switch (msg.what) {
          case REGISTER_TIME_OUT:
            // Any exception from dismissing or showing is swallowed, so a late timeout cannot
            // crash the app.
            try {
              if (activity.mRegisterRfidDialog != null) {
                activity.mRegisterRfidDialog.dismiss();
              }
              activity.showDialog(REGISTER_TIMED_OUT_DIALOG);
            } catch (Exception e) {
              // bullet proof
            }
            break;
          default:
            super.handleMessage(msg);
        }
      }
    }
  }
}
