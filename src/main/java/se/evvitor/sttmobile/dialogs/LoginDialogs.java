/*
 * Builds each LoginActivity dialog from the integer id stored in the fragment's arguments, so a
 * dialog recreated after rotation gets the same content back. onCreateDialog turns the three
 * progress ids into ProgressDialogs that cannot be cancelled. Every other id becomes an OK alert
 * whose text comes from messageFor, and unknown ids fall back to the server-contact message. The
 * Cancel button of the login progress dialog is wired in onStart, after the dialog exists, and it
 * calls back into LoginActivity, as does the send-log button, so the host must be a LoginActivity.
 */
package se.evvitor.sttmobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.activity.LoginActivity;

/**
 * The dialogs of LoginActivity, one per id: errors and missing fields (2-10, 14, 1337) with an OK
 * button, and progress while logging in (11), logging out (12) or sending the log (13).
 * LoginActivity adds and dismisses them itself.
 */
public class LoginDialogs extends DialogFragment {

	private static final String ARG_ID = "id";

	public static final int DIALOG_COULD_NOT_CONTACT_SERVER = 2, DIALOG_BAD_CREDENTIALS = 3,
			DIALOG_BAD_PHONE_NUMBER = 4, DIALOG_NO_DATA_CONNECTION = 5, DIALOG_MISSING_PASSWORD = 6,
			DIALOG_MISSING_USERNAME = 7, DIALOG_MISSING_DM80_ADDRESS = 8, DIALOG_MISSING_PHONE_NUMBER = 9,
			DIALOG_COULD_NOT_CONNECT_DM80 = 10, DIALOG_LOGGING_IN = 11, DIALOG_LOGGING_OUT = 12,
			DIALOG_SENDING_LOG = 13, DIALOG_NO_PERMISSIONS = 14, DIALOG_INVALID_SESSION = 1337;

	/**
	 * Use this instead of the constructor: the id goes into the arguments, which the framework
	 * restores when it recreates the fragment.
	 */
	public static LoginDialogs newInstance(int dialogId) {
		LoginDialogs dialog = new LoginDialogs();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, dialogId);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public LoginDialogs() {
	}

	private int getDialogId() {
		// Works only for instances made by newInstance; otherwise getArguments is null.
		return getArguments().getInt(ARG_ID);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int id = getDialogId();
		switch (id) {
		case DIALOG_LOGGING_IN:
			// The back key and touches outside cannot dismiss the dialog; only LoginActivity
			// closes it.
			setCancelable(false);
			ProgressDialog loggingIn = new ProgressDialog(getActivity());
			loggingIn.setIndeterminate(true);
			loggingIn.setMessage(getText(R.string.ALERT_LOGGING_IN));
			// The listener is replaced in onStart, so the click does not close the dialog.
			loggingIn.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_cancel),
					(DialogInterface.OnClickListener) null);
			return loggingIn;
		case DIALOG_LOGGING_OUT:
			setCancelable(false);
			// Has no buttons, so it stays until LoginActivity dismisses it.
			return progress(R.string.log_out, R.string.please_wait);
		case DIALOG_SENDING_LOG:
			setCancelable(false);
			return progress(R.string.menu_send_log, R.string.sending);
		default:
			return message(id);
		}
	}

	/**
	 * Cancelling the login logs the half logged in user out; the dialog stays, now saying that the
	 * login is being cancelled, until LoginActivity gets the login result or its timeout.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// super.onStart shows the dialog, and before that getButton returns null, so this lookup
		// must come after it.
		if (getDialogId() == DIALOG_LOGGING_IN) {
			final ProgressDialog dialog = (ProgressDialog) getDialog();
			Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the button stops a second tap from logging out again.
					v.setEnabled(false);
					dialog.setMessage(getText(R.string.ALERT_CANCELLING_LOGIN));
					((LoginActivity) getActivity()).logoutUser();
				}
			});
		}
	}

	private Dialog progress(int title, int message) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setTitle(getText(title));
		dialog.setMessage(getText(message));
		return dialog;
	}

	private Dialog message(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getText(messageFor(id)));
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// When the server or DM80 cannot be reached, the user may send the log from here.
		if (id == DIALOG_COULD_NOT_CONTACT_SERVER || id == DIALOG_COULD_NOT_CONNECT_DM80) {
			builder.setNeutralButton(R.string.menu_send_log, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((LoginActivity) getActivity()).sendLogAsMail();
				}
			});
		}
		// Alert dialogs stay cancellable, so the back key also closes them.
		return builder.create();
	}

	private static int messageFor(int id) {
		switch (id) {
		case DIALOG_BAD_CREDENTIALS:
			return R.string.ALERT_ERROR_BAD_CREDENTIALS;
		case DIALOG_BAD_PHONE_NUMBER:
			return R.string.ALERT_ERROR_BAD_PHONE_NUMBER;
		case DIALOG_NO_DATA_CONNECTION:
			return R.string.ALERT_MISSING_DATA_CONNECTION;
		case DIALOG_MISSING_PASSWORD:
			return R.string.missing_password;
		case DIALOG_MISSING_USERNAME:
			return R.string.missin_username;
		case DIALOG_MISSING_DM80_ADDRESS:
			return R.string.missing_dm80_address;
		case DIALOG_MISSING_PHONE_NUMBER:
			return R.string.missing_phonenumber;
		case DIALOG_COULD_NOT_CONNECT_DM80:
			return R.string.could_not_connectDm80;
		case DIALOG_NO_PERMISSIONS:
			return R.string.login_no_permissions;
		case DIALOG_INVALID_SESSION:
			return R.string.ALERT_ERROR_INVALID_SESSION;
		default:
			// Covers DIALOG_COULD_NOT_CONTACT_SERVER (2) and any id not listed above.
			return R.string.could_not_contact_server;
		}
	}
}
