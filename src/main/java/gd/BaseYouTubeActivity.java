/*
 * Sets up a full screen window and adds a YouTubePlayerView to the youtube_panel container in
 * code. It then starts the player with the API key, with the activity as the listener. On success
 * it loads the video id from the intent. An empty id or a failed start shows a text in the message
 * view instead.
 */
package gd;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import cz.selratec.iSport.R;

/**
 * Plays the YouTube video whose id is in the "vid" extra, full screen, in a YouTube player view.
 * When the player cannot start, a message says so.
 */
public class BaseYouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    // YouTube android API key
    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    private TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_youtube);
        messageView = findViewById(R.id.youtube_message);

        // The player view is made here in code and sized to fill its container.
        YouTubePlayerView youTubeView = new YouTubePlayerView(this);
        ((ViewGroup) findViewById(R.id.youtube_panel)).addView(youTubeView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The result comes later, through one of the two listener methods below.
        youTubeView.initialize(API_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        String videoId = getIntent().getStringExtra("vid");
        if (TextUtils.isEmpty(videoId)) {
            showMessage(R.string.youtube_no_video);
        } else if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        showMessage(R.string.youtube_unavailable);
    }

    /**
     * Both failure paths use this. The message view is shown only when one of them runs.
     */
    private void showMessage(int textRes) {
        messageView.setText(textRes);
        messageView.setVisibility(View.VISIBLE);
    }
}
