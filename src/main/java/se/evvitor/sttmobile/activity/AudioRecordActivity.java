/*
 * Records a short voice note from the microphone, lets the user play it back, and then sends it or
 * discards it. Recording starts each time the activity starts and always uses the single file path
 * from RelayManager.getRecordPath. A background AsyncTask updates an mm:ss counter every 500 ms
 * during both recording and playback. The recording and playing flags drive the one stop/play
 * button: while either is active it stops, otherwise it starts playback. Sending posts a
 * RegistrationMessage through the DM80 facade, and any pause stops everything and finishes the
 * screen.
 */
package se.evvitor.sttmobile.activity;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.RegistrationMessage;
import se.evvitor.sttmobile.dm80.RegistrationPost;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.relay.RelayManager;

public class AudioRecordActivity extends SttMobileActivity implements View.OnClickListener {

    private static final String LOG_TAG = "AudioRecordActivity";

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * Only one counter task is meant to run at a time; cancelTimerTask stops it and nulls the
     * field.
     */
    private TimeCounterTask mTimerCounterTask = null;
    private TextView mTimeTexView;
    private ImageButton stopPlayButton, sendButton;
    /**
     * Counter text frozen when recording stops; it is shown again whenever playback stops.
     */
    private String recordedDuration;
    /**
     * True while the recorder runs; startRecording clears it if prepare fails.
     */
    private boolean recording = true;
    private boolean playing = false;
    /**
     * Set only after a successful send, so the resulting onPause skips the aborted toast.
     */
    private boolean plannedShutdown = false;
    private TextView recordingText;

    /**
     * Clears the loop flag and also cancels with interrupt, so the background loop exits at its
     * next check or out of an interrupted sleep.
     */
    private void cancelTimerTask() {
        if (mTimerCounterTask != null) {
            mTimerCounterTask.isUpdating = false;
            mTimerCounterTask.cancel(true);
            mTimerCounterTask = null;
        }
    }

    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(RelayManager.getRecordPath());
            mPlayer.prepare();
            mPlayer.start();
            // On completion the counter is stopped and playOrStop is called; because playing is
            // still true, that takes the stop branch and restores the recorded duration.
            mPlayer.setOnCompletionListener(new OnCompletionListener() {

                public void onCompletion(final MediaPlayer mp) {
                    cancelTimerTask();
                    playOrStop();
                }
            });
        } catch (final IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
        // This is set even when prepare fails, so the next stop/play tap goes to the stop branch
        // and releases the player.
        playing = true;
    }

    private void stopPlaying() {
        if (playing) {
            cancelTimerTask();
            stopPlayButton.setImageResource(R.drawable.ic_action_play);
            playing = false;
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void startRecording() {
        // A recorder left from an earlier start is stopped and released before a new one is built.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Record into a 3gp container
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(RelayManager.getRecordPath());
        // AMR narrowband keeps the file small
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Reduce channel to mono
        mRecorder.setAudioChannels(1);
        // Set quality in bitrates
        mRecorder.setAudioEncodingBitRate(4750);
        // Stop recording when filesize reaches 100kB
        mRecorder.setMaxFileSize(1600 * 64);

        // At the limit of 1600 * 64 = 102400 bytes, which is roughly 170 seconds at 4750 bit/s
        // before container overhead, the recorder stops itself. onStopRecording then clears
        // recording, so a later stopRecording skips stop and release.
        mRecorder.setOnInfoListener(new OnInfoListener() {
            @Override
            public void onInfo(final MediaRecorder mediaRecorder, final int what, final int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    Toast.makeText(AudioRecordActivity.this, "Recording reached max size.", Toast.LENGTH_SHORT).show();
                    onStopRecording();
                }
            }
        });

        // If prepare fails, the recorder is released and recording is cleared, so stopRecording
        // does nothing; the timer that startRecord starts still runs.
        try {
            mRecorder.prepare();
        } catch (final IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            recording = false;
            return;
        }
        mRecorder.start();
        recording = true;
    }

    /**
     * Guarded by recording, so repeated calls from pause, abort and back do nothing after the
     * first.
     */
    private void stopRecording() {
        if (recording) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            onStopRecording();
        }
    }

    /**
     * Shared end-of-recording step for a manual stop and the size limit: it enables send, removes
     * the grey filter, stops the counter and freezes its text as the recorded duration.
     */
    private void onStopRecording() {
        recording = false;
        sendButton.setEnabled(true);
        sendButton.getBackground().setColorFilter(null);
        cancelTimerTask();
        recordedDuration = mTimeTexView.getText().toString();
        stopPlayButton.setImageResource(R.drawable.ic_action_play);
        recordingText.setTextColor(Color.BLACK);
        recordingText.setText(getString(R.string.relay_recorded));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start, so a later pause shows the aborted toast unless a send succeeded.
        plannedShutdown = false;
        // Deletes any earlier file and begins recording as soon as the screen starts.
        startRecord();
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_rec_play);

        stopPlayButton = (ImageButton) findViewById(R.id.stop_play_button);
        sendButton = (ImageButton) findViewById(R.id.sendsound);
        Button cancelButton = (Button) findViewById(R.id.abort_button);
        mTimeTexView = (TextView) findViewById(R.id.timetext);
        mTimeTexView.setText("00:00");
        recordingText = (TextView) findViewById(R.id.recording_text);

        stopPlayButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Send starts disabled and greyed; onStopRecording re-enables it and clears the filter
        // once there is something to send.
        sendButton.getBackground().setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause stops the recorder and the player and then finishes the screen, so a recording
        // session never outlives the screen being visible.
        stopRecording();
        stopPlaying();
        if (!plannedShutdown) {
            Toast.makeText(getApplicationContext(), R.string.recording_aborted, Toast.LENGTH_LONG).show();
        }
        this.finish();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.stop_play_button:
            playOrStop();
            break;
        case R.id.abort_button:
            abortButton();
            break;
        case R.id.sendsound:
            sendFileToTes();
            break;
        }
    }

    /**
     * Discards the recording: the recorder and player are released before the file is deleted.
     */
    private void abortButton() {
        stopRecording();
        stopPlaying();
        deleteFile();
        this.finish();
    }


    /**
     * Starts playback only when idle; otherwise a tap stops whichever of recording or playback is
     * active and shows the recorded duration.
     */
    private void playOrStop() {
        if (!recording && !playing) {
            stopPlayButton.setImageResource(R.drawable.ic_action_stop);
            mTimeTexView.setText("00:00");
            mTimerCounterTask = new TimeCounterTask();
            mTimerCounterTask.execute(new TimeCounter());
            recordingText.setText(getString(R.string.relay_record_playing));
            startPlaying();
        } else {
            stopRecording();
            stopPlaying();
            recordingText.setText(getString(R.string.relay_recorded));
            mTimeTexView.setText(recordedDuration);
        }
    }

    /**
     * The old file is removed before the recorder reopens the same path; send stays disabled until
     * recording stops.
     */
    private void startRecord() {
        deleteFile();
        startRecording();
        mTimeTexView.setText("00:00");
        mTimerCounterTask = new TimeCounterTask();
        mTimerCounterTask.execute(new TimeCounter());
        sendButton.setEnabled(false);
    }

    private void deleteFile() {
        final File f = new File(RelayManager.getRecordPath());
        f.delete();
    }

    private void sendFileToTes() {

        stopPlaying();
        // This progress dialog cannot be cancelled; it is closed by the ack or nack callback, or
        // by the exception path below.
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.sending), true, false);
        RegistrationMessage message;
        try {
            // A RuntimeException while building the message is reported to the user as the size
            // limit being reached.
            message = RelayManager.createRegistrationMessage(session());
        } catch (final RuntimeException e) {
            dialog.dismiss();
            Toast.makeText(this, "Recording reached max size.", Toast.LENGTH_SHORT).show();
            EventLog.addError("Recording reached max size", e);
            return;
        }
        // Both callbacks post their UI work through runOnUiThread; a nack leaves the screen open
        // with the recording intact, so it can be sent again.
        session().getDm80Facade().send(new RegistrationPost(message) {
            @Override
            public void onNack() {
                // On a negative ack the progress dialog is closed and the user is told.
                Log.d("NOTE_SENT", "AUDIO NOTE FAILED!!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Sending failed.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onAck() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.recording_sent), Toast.LENGTH_LONG);
                        toast.show();
                        dialog.dismiss();
                    }
                });
                // Set before finish so that the onPause which follows does not show the aborted
                // toast.
                plannedShutdown = true;
                AudioRecordActivity.this.finish();
            }
        });

    }

    /**
     * Records its creation time, and countTime returns the milliseconds elapsed since then; a new
     * instance is made for each recording or playback.
     */
    private static class TimeCounter {

        private long startTime = new Date().getTime();

        public TimeCounter() {
        }

        public long countTime() {
            final long currentTime = new Date().getTime();
            return currentTime - startTime;
        }
    }

    @Override
    public void onBackPressed() {
        // abortButton already finishes the screen; the super call then runs the default back
        // handling.
        abortButton();
        super.onBackPressed();
    }

    /**
     * Loop that publishes elapsed time every 500 ms until isUpdating is cleared or cancel(true)
     * interrupts its sleep.
     */
    private class TimeCounterTask extends AsyncTask<TimeCounter, Long, Void> {

        /**
         * Written on the UI thread by cancelTimerTask and read by the background loop.
         */
        public boolean isUpdating;

        public TimeCounterTask() {
            this.isUpdating = true;
        }

        @Override
        protected Void doInBackground(final TimeCounter... params) {
            final TimeCounter tc = params[0];
            while (isUpdating) {
                publishProgress(tc.countTime());
                try {
                    Thread.sleep(500);
                } catch (final InterruptedException e) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Long... values) {
            super.onProgressUpdate(values);
            // Example: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as 02:05; minutes
            // do not wrap at an hour.
            final long millis = values[0];
            final int minutes = (int) (millis / 1000 / 60);
            final int seconds = (int) ((millis / 1000) % 60);
            mTimeTexView.setText(String.format("%02d:%02d", minutes, seconds));
        }
    }
}
