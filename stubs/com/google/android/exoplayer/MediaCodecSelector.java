package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's choice of decoder (see ExoPlayer).
 */
public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
