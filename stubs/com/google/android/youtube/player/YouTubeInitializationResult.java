package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the API is not served
 * here).
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
