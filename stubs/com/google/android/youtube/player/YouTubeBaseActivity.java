package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the API is not served here).
 * Like the real one it is a plain Activity that hosts YouTubePlayerViews.
 */
public class YouTubeBaseActivity extends Activity {
}
