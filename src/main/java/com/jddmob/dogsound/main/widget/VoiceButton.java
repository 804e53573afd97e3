/*
 * A text button that plays one asset clip through its own MediaPlayer. onClick either releases the
 * current player or builds, prepares and starts a new one. Completion and any failure both go
 * through stop, which frees the player and restores the play label. A non-null player is the only
 * marker that a clip is playing.
 */
package com.jddmob.dogsound.main.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Plays one asset clip on click; a click while playing stops it.
 */
public class VoiceButton extends TextView implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    public String assetPath;
    public MediaPlayer player;

    public VoiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("播放");
        setOnClickListener(this);
    }

    public void setAssetVoice(String path) {
        assetPath = path;
    }

    @Override
    public void onClick(View v) {
        // A non-null player means a clip was started and not yet finished, so this click stops it
        // rather than starting a second one.
        if (player != null) {
            stop();
            return;
        }
        try {
            // openFd works only for assets stored uncompressed in the APK. For others it throws,
            // and the catch resets the button.
            AssetFileDescriptor assetFileDescriptor = getContext().getAssets().openFd(assetPath);
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            // Offset and length select the clip's bytes inside the packed APK file. Closing the
            // descriptor right after setDataSource is allowed because MediaPlayer does not need it
            // after this call returns.
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            // prepare blocks the main thread until the clip is ready.
            player.prepare();
            player.start();
            setText("停止");
        } catch (Exception e) {
            // stop releases a player that may be only half set up, so the next click starts fresh
            // and no player is left open.
            e.printStackTrace();
            stop();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Because each player gets this listener and player is nulled in stop, a finished clip
        // returns the button to its idle state.
        stop();
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        setText("播放");
    }
}
