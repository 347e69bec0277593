/*
 * Shows the session's active message with its sender, sent time, subject and body, and marks it as
 * read on the server when it is opened. If the message has an attachment, a play button appears,
 * and its AttachmentPlayback handler swaps the button for a spinner while downloading. The local
 * read flag is set at once and reset if the server post aborts or is refused, so a later opening
 * tries again.
 */
package se.evvitor.sttmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.TesMessage;
import se.evvitor.sttmobile.dm80.TesMessageReadPost;
import se.evvitor.sttmobile.relay.AttachmentPlayback;
import se.evvitor.sttmobile.util.CalendarUtil;

public class TesMessageActivity extends SttMobileActivity {
	
	/**
	 * Taken from the session in onCreate; the read flag is changed on this same object.
	 */
	private TesMessage message;
	private ProgressBar loadingSpinner;
	private ImageButton attachBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tesmessagelayout);
		
		message = session().getActiveMessage();
		
		TextView from = (TextView) findViewById(R.id.from_person);
		TextView sentTime = (TextView) findViewById(R.id.sent_time);
		TextView subject = (TextView) findViewById(R.id.activity_title_text);
		TextView mBodyText = (TextView) findViewById(R.id.body);
		Button okButton = (Button) findViewById(R.id.ok_btn);
		TextView attach = (TextView) findViewById(R.id.attachment);
		attachBtn = (ImageButton) findViewById(R.id.attachment_play);
		loadingSpinner = (ProgressBar) findViewById(R.id.attachment_loading);
		
		// An attachment id above zero means there is something to play; otherwise both attachment
		// views keep their layout visibility.
		if (message.attachmentId > 0) {
			attach.setVisibility(View.VISIBLE);
			attachBtn.setVisibility(View.VISIBLE);
			// The playback handler calls onDownloadNeeded when the file must be fetched, which
			// shows the spinner, and calls hideLoading to bring the button back.
			attachBtn.setOnClickListener(new AttachmentPlayback(session(), this, attachBtn) {
				@Override
				protected void hideLoading() {
					isLoading(false);
				}
				
				@Override
				protected void onDownloadNeeded() {
					isLoading(true);
					downloadAttachment(message.attachmentId);
				}
			});
		}
		
		from.setText(message.from);
		sentTime.setText(CalendarUtil.getFormattedTime(CalendarUtil.parseDate(message.date)));
		subject.setText(message.subject);
		mBodyText.setText(message.body);
		
		markAsRead();
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Toggles between the play button and the spinner, so exactly one of the two is visible.
	 */
	private void isLoading(boolean loading) {
		attachBtn.setVisibility(loading ? View.GONE : View.VISIBLE);
		loadingSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void markAsRead() {
		// Skipped for messages already marked read, so reopening a message does not post again.
		if (!message.isRead) {
			message.isRead = true;
			// onAck needs no action because the flag is already set; abort and nack undo it and
			// show a short toast.
			session().getDm80Facade().send(new TesMessageReadPost(message.GUID, session().getPersonnelId()) {
				@Override
				public void onAck() {
				}
				@Override
				public void onAbort() {
					message.isRead = false;
					Toast.makeText(TesMessageActivity.this, "Kunde inte markera som l\u00e4st.", 0).show();
				}
				@Override
				public void onNack() {
					message.isRead = false;
					Toast.makeText(TesMessageActivity.this, "Kunde inte markera som l\u00e4st.", 0).show();
				}
			});
		}
	}
}
