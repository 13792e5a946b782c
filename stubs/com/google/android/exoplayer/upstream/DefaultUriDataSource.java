package com.google.android.exoplayer.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer r1's data source for http and file URIs (see
 * com.google.android.exoplayer.ExoPlayer).
 */
public class DefaultUriDataSource {
    public DefaultUriDataSource(Context context, DefaultBandwidthMeter listener, String userAgent) {
    }
}
