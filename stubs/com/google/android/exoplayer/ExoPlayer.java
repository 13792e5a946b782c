package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served here). It decodes nothing:
 * prepared with its renderers it reports that it is ready, and while it plays, its position moves
 * on with the clock. Messages for a renderer (such as the surface) are handed to that renderer.
 * Listeners hear of state changes on the main thread.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    void stop();

    void release();

    long getCurrentPosition();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            // The renderer count and buffer sizes are ignored in this stub.
            return new ClockPlayer();
        }
    }

    /**
     * The player that Factory hands out.
     */
    final class ClockPlayer implements ExoPlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<Listener> listeners = new ArrayList<>();
        private int state = STATE_IDLE;
        private boolean playWhenReady;
        private long position;
        private long playingSince;

        @Override
        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        @Override
        public void prepare(TrackRenderer... renderers) {
            // Goes straight to ready and ignores the renderers, unlike ExoPlayer r1, which passes
            // through preparing and buffering first.
            setState(STATE_READY);
        }

        @Override
        public void setPlayWhenReady(boolean play) {
            position = getCurrentPosition();
            playWhenReady = play;
            playingSince = SystemClock.uptimeMillis();
            handler.post(() -> {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onPlayWhenReadyCommitted();
                }
            });
            // A state change is reported on every call, even when playWhenReady is unchanged;
            // ExoPlayer r1 reports it only on a change.
            setState(state);
        }

        @Override
        public void seekTo(long positionMs) {
            position = positionMs;
            playingSince = SystemClock.uptimeMillis();
        }

        @Override
        public void stop() {
            position = getCurrentPosition();
            setState(STATE_IDLE);
        }

        @Override
        public void release() {
            stop();
            listeners.clear();
        }

        @Override
        public long getCurrentPosition() {
            boolean playing = playWhenReady && state == STATE_READY;
            return position + (playing ? SystemClock.uptimeMillis() - playingSince : 0);
        }

        @Override
        public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
            handler.post(() -> deliver(target, messageType, message));
        }

        @Override
        public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
            // Runs on the calling thread; ExoPlayer r1 hands the message to its playback thread
            // and waits.
            deliver(target, messageType, message);
        }

        private void deliver(ExoPlayerComponent target, int messageType, Object message) {
            try {
                target.handleMessage(messageType, message);
            } catch (ExoPlaybackException e) {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerError(e);
                }
            }
        }

        private void setState(int newState) {
            position = getCurrentPosition();
            playingSince = SystemClock.uptimeMillis();
            state = newState;
            final boolean play = playWhenReady;
            handler.post(() -> {
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerStateChanged(play, newState);
                }
            });
        }
    }
}
