package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's source of media samples (see ExoPlayer).
 */
public interface SampleSource {
}
