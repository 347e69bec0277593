/*
 * Lets the user write a message and send the app log with it, or cancel. Sending runs LogHandler
 * on a worker thread behind a progress dialog, then finishes the screen. Cancel and back delete
 * picture.jpg, the screenshot LoginActivity writes to the files directory before opening this
 * screen.
 */
package se.evvitor.sttmobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;

public class MailActivity extends SttMobileActivity implements
		View.OnClickListener {
	private Button sendButton;
	private Button cancelButton;
	private EditText mailText;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mail_reason);
		TitleBarHelper.setTitle(this, getString(R.string.menu_send_log));

		this.sendButton = (Button) findViewById(R.id.send_mail);
		this.cancelButton = (Button) findViewById(R.id.cancel_mail);
		this.mailText = (EditText) findViewById(R.id.sendmailtext);
		sendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden before either button acts.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mailText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		if (view.getId() == R.id.send_mail) {

			sendLogAsMail(this);
		} else if (view.getId() == R.id.cancel_mail) {
			String path = getFilesDir().toString()
					+ "/picture.jpg";
			if (path != null) {
				File f = new File(path);
				if (f != null) {
					f.delete();
				}
			}

			finish();
		}

	}

	private void sendLogAsMail(final MailActivity activity) {
		final ProgressDialog dialog = ProgressDialog.show(activity, "",
				getText(R.string.ALERT_SENDING_DATA), true);

		// The message text is read and the log sent on this thread. The dialog is dismissed and
		// the activity finished only after LogHandler returns.
		Thread logSenderThread = new Thread() {
			public void run() {
				LogHandler.sendLogAsMailWithText(activity, mailText.getText()
						.toString());

				dialog.dismiss();
				finish();
			}
		};
		logSenderThread.start();
	}
	   /**
	    * Back also removes the saved screenshot before the normal back handling closes the screen.
	    */
	   public void onBackPressed() {
		   String path = getFilesDir().toString()
					+ "/picture.jpg";
			if (path != null) {
				File f = new File(path);
				if (f != null) {
					f.delete();
				}
			}
	      super.onBackPressed();

	   }
}
