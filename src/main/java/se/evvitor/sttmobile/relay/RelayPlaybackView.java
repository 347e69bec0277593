/*
 * Manages the sound message section of the visit notes. It asks the server for the latest relay of
 * the active visit's consumer and shows one of four panels: checking, unavailable, player or
 * acknowledge. An AttachmentPlayback subclass bound to the play button handles playback, and its
 * completion switches to the acknowledge panel. A confirmed acknowledgement is posted to the
 * server and then switches to the unavailable panel. Responses arrive on callbacks, so view
 * changes are posted to the UI thread, and fetchRelayInfo must succeed before a play click because
 * the download uses the fetched relay.
 */
package se.evvitor.sttmobile.relay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.activity.VisitActivity;
import se.evvitor.sttmobile.data.PerformerRelay;
import se.evvitor.sttmobile.dm80.ListRequest;
import se.evvitor.sttmobile.dm80.RegistrationPost;

public class RelayPlaybackView {

    /**
     * Panel ids passed to showSoundMessageView; each selects which panels and whether the relay
     * icon stay visible.
     */
    private static final int VIEW_WRAPPER = 1;
    private static final int VIEW_UNAVAIL = 2;
    private static final int VIEW_CHECKER = 3;
    private static final int VIEW_ACK = 4;

    private Session session;
    private Activity activity;

    /**
     * Set by the LatestRelay response and null until fetchRelayInfo gets an answer.
     */
    private PerformerRelay relay;
    private AttachmentPlayback attachmentPlayback;

    private final View relayIcon;
    private final View soundMessageChecker;
    private final View soundMessageUnavail;
    private final View soundMessageWrapper;
    private final View soundMessageAck;
    private TextView from;
    private final ProgressBar loadingSpinner;
    private final ImageButton playButton;
    private final ImageButton ackButton;

    public RelayPlaybackView(final VisitActivity visitActivity, View notesView) {
        this.session = visitActivity.session();
        this.activity = visitActivity;

        // The relay icon is looked up in the activity layout, the panels in the notes view.
        relayIcon = visitActivity.findViewById(R.id.relayAvailable);
        soundMessageChecker = notesView.findViewById(R.id.soundmessage_checking);
        soundMessageUnavail = notesView.findViewById(R.id.soundmessage_unavailable);
        soundMessageWrapper = notesView.findViewById(R.id.visit_notes_soundmessage);
        soundMessageAck = notesView.findViewById(R.id.soundmessage_ack);

        from = (TextView) soundMessageWrapper.findViewById(R.id.soundmessage_from);
        loadingSpinner = (ProgressBar) soundMessageWrapper.findViewById(R.id.visit_notes_audionote_downloading);
        playButton = (ImageButton) soundMessageWrapper.findViewById(R.id.visit_notes_play_audionote);

        // The hooks tie playback to this view: a download shows the spinner, any button change
        // hides it, and completion shows the acknowledge panel.
        attachmentPlayback = new AttachmentPlayback(visitActivity.session(), visitActivity, playButton){
            @Override
            protected void onPlaybackComplete() {
                visitActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSoundMessageView(VIEW_ACK);
                    }
                });
            }

            @Override
            protected void hideLoading() {
                isLoading(false);
            }

            @Override
            protected void onDownloadNeeded() {
                isLoading(true);
                // Uses the attachment id of the relay stored by fetchRelayInfo.
                downloadAttachment(relay.attachmentId);
            }
        };

        playButton.setOnClickListener(attachmentPlayback);

        ackButton = (ImageButton) soundMessageAck.findViewById(R.id.soundmessage_ack_btn);
        ackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ackButtonClick();
            }
        });

        // Starts with the play button shown and the spinner hidden.
        isLoading(false);
    }

    public void fetchRelayInfo() {
        // The checking panel is shown first; with no active visit or consumer no request is sent
        // and it stays shown.
        showSoundMessageView(VIEW_CHECKER);

        if(session.getActiveVisit() != null && session.getActiveVisit().consumer != null) {
            // Requests the LatestRelay list filtered by PersonID equal to the consumer's server
            // id; the response is cast to PerformerRelay.
            session.getDm80Facade().send(new ListRequest("LatestRelay", "PersonID", session.getActiveVisit().consumer.serverId) {
                @Override
                public void onResponse(Object response) {
                    relay = (PerformerRelay) response;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateRelayView();
                        }
                    });
                }
            });
        }
    }

    private boolean hasRelay() {
        // An attachment id of 0 or below means there is no sound message, so an id of 0 leads to
        // the unavailable panel.
        return relay.attachmentId > 0;
    }

    private void updateRelayView() {
        if(!hasRelay())
            showSoundMessageView(VIEW_UNAVAIL);
        else {
            // The header shows the sender, a dash, and the creation time in the pattern yyyy-MM-dd
            // HH:mm in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            from.setText(relay.from + " - " + sdf.format(relay.created));
            showSoundMessageView(VIEW_WRAPPER);
        }
    }

    /**
     * Every panel and the icon are hidden first, then only the chosen ones are shown, so panels
     * overlap only in VIEW_ACK; an unknown id leaves everything hidden.
     */
    private void showSoundMessageView(int view){
        soundMessageChecker.setVisibility(View.GONE);
        soundMessageUnavail.setVisibility(View.GONE);
        soundMessageWrapper.setVisibility(View.GONE);
        soundMessageAck.setVisibility(View.GONE);
        relayIcon.setVisibility(View.GONE);

        switch(view) {
            case VIEW_WRAPPER:
                soundMessageWrapper.setVisibility(View.VISIBLE);
                relayIcon.setVisibility(View.VISIBLE);
                break;

            case VIEW_UNAVAIL:
                soundMessageUnavail.setVisibility(View.VISIBLE);
                break;

            case VIEW_CHECKER:
                soundMessageChecker.setVisibility(View.VISIBLE);
                break;

            case VIEW_ACK:
                // The acknowledge panel slides in with the bottom_up animation each time it is
                // shown.
                Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
                soundMessageAck.startAnimation(slideUp);
                soundMessageAck.setVisibility(View.VISIBLE);
                // the player stays visible under the ack prompt
                soundMessageWrapper.setVisibility(View.VISIBLE);
                relayIcon.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Swaps the play button and spinner so that exactly one of them is visible.
     */
    private void isLoading(boolean bool) {
        playButton.setVisibility(bool ? View.GONE : View.VISIBLE);
        loadingSpinner.setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    private void ackButtonClick() {
        // The acknowledgement is sent only after the user confirms; choosing no just closes the
        // dialog.
        new AlertDialog.Builder(activity)
            .setMessage(R.string.soundmessage_ack_confirm)
            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendAck();
                }
            })
            .setNegativeButton(R.string.button_no, null)
            .show();
    }

    private void sendAck() {

        // The ack carries the current time as its visit start time and the same personnel, person
        // and team ids as a recording message.
        session.getDm80Facade().send(new RegistrationPost(RelayManager.createRelayAck(session)) {
            @Override
            public void onAck() {
                // onAck arrives on a server callback, so the toast and panel switch are posted to
                // the UI thread; the unavailable panel then stays until the next fetch.
                Log.d("RELAY_PLAYBACK", "Relay acked to server!");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), R.string.soundmessage_ack, Toast.LENGTH_LONG).show();
                        showSoundMessageView(VIEW_UNAVAIL);
                    }
                });
            }
        });
    }
}
