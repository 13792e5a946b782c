package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's bandwidth meter (see com.google.android.exoplayer.ExoPlayer).
 */
public class DefaultBandwidthMeter {
}
