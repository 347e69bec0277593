/*
 * Drives playback of a downloaded relay audio attachment from one image button. The first click
 * asks the subclass to start a download and sets autoPlay. Once the file is saved, the player is
 * given the file and prepared asynchronously, and onPrepared starts playback if autoPlay is still
 * set. Later clicks toggle between stop and play, and every stop or completion replaces the
 * MediaPlayer with a fresh one prepared on the same file.
 */
package se.evvitor.sttmobile.relay;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;

public abstract class AttachmentPlayback implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * needsDownload stays true until a download is saved. readyToPlay is true from onPrepared
     * until the next setup, and autoPlay records a click that came before the player was ready.
     */
    private boolean isPlaying = false;
    private boolean readyToPlay = false;
    private boolean autoPlay = false;
    private boolean needsDownload = true;
    private MediaPlayer mediaPlayer;

    private Activity activity;
    private ImageButton imageButton;
    private Session session;

    public AttachmentPlayback(Session session, Activity activity, ImageButton imageButton) {
        this.session = session;
        this.activity = activity;
        this.imageButton = imageButton;
        initializeMediaPlayer();
    }

    private void initializeMediaPlayer() {
        // A previous player is released before it is replaced, so its native resources are freed.
        if(mediaPlayer != null) mediaPlayer.release();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click that neither stops nor plays ends by setting autoPlay, so playback starts as
        // soon as preparation finishes.
        if(needsDownload)
            onDownloadNeeded();
        else if(isPlaying) {
            stopPlayer();
            return;
        }
        else if(readyToPlay) {
            playAttachment();
            return;
        }

        autoPlay = true;
    }

    private void setupMediaPlayer(){
        try {
            mediaPlayer.setDataSource(RelayManager.getAttachmentPath());
        } catch (IOException e) {
            Log.d("AUDIO_PLAYBACK", "File not found?");
        }

        // readyToPlay is cleared before preparing, so clicks wait for the new onPrepared.
        this.readyToPlay = false;
        mediaPlayer.prepareAsync();
    }

    protected void downloadAttachment(int attachmentId) {
        // onSaved runs after the downloader has written the file to the attachment path; it marks
        // the download done and prepares the player.
        session.getDm80Facade().send(new RelayManager.AttachmentDownloader(attachmentId) {
            @Override
            public void onSaved() {
                needsDownload = false;
                setupMediaPlayer();
            }
        });
    }

    private void playAttachment() {
        stopButton();

        isPlaying = true;
        autoPlay = false;
        mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        readyToPlay = true;
        // The autoPlay check runs on the UI thread because playAttachment changes the button
        // image.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(autoPlay) playAttachment();
            }
        });
    }

    private void stopPlayer() {
        mediaPlayer.stop();
        reInitMP();
    }

    /**
     * A stopped or finished player is not reused: a fresh one is built and prepared on the same
     * file. autoPlay is false at this point, so the player waits for the next click.
     */
    private void reInitMP() {
        initializeMediaPlayer();
        setupMediaPlayer();
        isPlaying = false;
        playButton();
    }

    private void playButton() {
        hideLoading();
        imageButton.setImageResource(R.drawable.ic_action_play);
    }

    private void stopButton() {
        hideLoading();
        imageButton.setImageResource(R.drawable.ic_action_stop);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is reset before the subclass is notified, so the hook sees the play button
        // again.
        reInitMP();
        onPlaybackComplete();
    }

    /**
     * Subclass hooks; hideLoading is called every time the button image changes.
     */
    protected void hideLoading() {
    }

    protected void onPlaybackComplete() {
    }

    protected abstract void onDownloadNeeded();
}
