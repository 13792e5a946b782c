package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (the API is not served here).
 * The player service behind the real view does not exist: initialization succeeds, after the call
 * returns as the real view reports its result, with a player that streams nothing and shows the id
 * of the video it is given in plain text.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        post(() -> listener.onInitializationSuccess(this, this::show, false));
    }

    private void show(String videoId) {
        final TextView text = new TextView(getContext());
        text.setText(videoId);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        removeAllViews();
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
