package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's buffer allocator (see com.google.android.exoplayer.ExoPlayer).
 */
public class DefaultAllocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
