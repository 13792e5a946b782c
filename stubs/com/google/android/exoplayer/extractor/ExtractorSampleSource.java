package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Stand-in for ExoPlayer r1's source of a media file's samples (see ExoPlayer): it keeps where the
 * media is.
 */
public class ExtractorSampleSource implements SampleSource {

    private final Uri uri;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator, int requestedBufferSize) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
