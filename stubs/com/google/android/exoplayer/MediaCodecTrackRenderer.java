package com.google.android.exoplayer;

import android.media.MediaCodec;

/**
 * Stand-in for ExoPlayer r1's decoding renderer (see ExoPlayer).
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    protected final SampleSource source;

    /**
     * This stub only keeps the source; no decoder is set up.
     */
    protected MediaCodecTrackRenderer(SampleSource source) {
        this.source = source;
    }
}
