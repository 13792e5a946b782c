package cz.selratec.iSport;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import cz.selratec.iSport.billing.DeviceUtils;

/**
 * Used to play video from YouTube.
 *
 */
public class YouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    // YouTube android API key
    private static final String apiKey = "YOUR_YOUTUBE_API_KEY";

    // Flag indicating the player view has been set up
    private boolean playerReady = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        YouTubePlayerView youTubeView = new YouTubePlayerView(this);

        // Set the in layout usage way
        youTubeView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Initialize the view with the api key
        youTubeView.initialize(apiKey, this);

        // Add the view
        setContentView(youTubeView);

        // Back navigation is allowed only once the view is set up.
        playerReady = true;
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored until onCreate has set up the view and set playerReady.
        if (this.playerReady) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        // Nothing to do yet
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        try {
            // The extra key here is "videoId", not the "video_url" used by the other players.
            String videoId = getIntent().getStringExtra("videoId");

            // A missing or empty id shows an alert instead, unless the activity is already
            // finishing.
            if (!TextUtils.isEmpty(videoId)) {
                player.loadVideo(videoId);
            } else {
                // Video id is not available.
                if (!this.isFinishing()) {
                    // Alert only if activity is not finishing
                    DeviceUtils.showAlert(getString(R.string.video_cant_be_played), this);
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

}
