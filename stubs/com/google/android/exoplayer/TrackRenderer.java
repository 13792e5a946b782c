package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's renderer of one track (see ExoPlayer).
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
