package com.google.android.exoplayer.util;

import android.widget.MediaController;

import com.google.android.exoplayer.ExoPlayer;

/**
 * Stand-in for ExoPlayer r1's bridge to a MediaController (see ExoPlayer): play, pause, seek and
 * position go to the player; the stand-in player knows no duration.
 */
public class PlayerControl implements MediaController.MediaPlayerControl {

    private final ExoPlayer player;
    /**
     * Starts true and follows only calls made here; ExoPlayer r1's version asks the player whether
     * it plays when ready.
     */
    private boolean playing = true;

    public PlayerControl(ExoPlayer player) {
        this.player = player;
    }

    @Override
    public void start() {
        playing = true;
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        playing = false;
        player.setPlayWhenReady(false);
    }

    @Override
    public int getDuration() {
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
