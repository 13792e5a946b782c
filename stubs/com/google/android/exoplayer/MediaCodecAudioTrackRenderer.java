package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's audio renderer (see ExoPlayer).
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector) {
        super(source);
    }
}
