package cz.selratec.iSport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import cz.dornetix.ads.VideoAdLoader;
import cz.selratec.iSport.billing.ProModeManager;

/**
 * Video player activity
 */
@SuppressLint("NewApi")
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    // Current video object, related to adverts
    private VideoAdLoader.VideoAd currentVideo;

    // Video view.
    private VideoView videoView;

    // Video url
    private String videoUrl;

    // Progress bar.
    private ProgressBar progressBar;

    // Close button.
    private Button closeButton;

    // Skip button.
    private Button skipButton;

    // Button making possible to click on the ad.
    private Button adButton;

    // Text showing skip duration (countdown time). Supposed to show until skip button is shown.
    private TextView skipDurationView;

    // Media controller.
    private PlayerMediaController controller;

    // Flag showing if video is ad (play mode: 0) or real video (play mode: 1).
    private int mode;

    // Flag showing if ad start event already happened. When video gets to the end and is replayed,
    // this event should not be fired second time.
    private boolean adStartReported = false;

    // Flag showing if playback starter. Used to be sure we should send verify url for ad skip.
    private boolean playbackStarted = false;

    // Saved position used on app pause/continue.
    private int resumePosition = 0;

    // Handler
    private Handler handler;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_videoplayer);

        // Set video url
        videoUrl = getIntent().getStringExtra("video_url");
        String videoName = getIntent().getStringExtra("video_name");

        // Set video player.
        videoView = (VideoView) findViewById(R.id.videoview);
        // Focus goes to the video view so it receives key events for the attached controller.
        videoView.requestFocus();
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);

        // Set media controller.
        controller = new PlayerMediaController(this);

        // Set progress bar object.
        progressBar = (ProgressBar) findViewById(R.id.activity_indicator);

        // Set close button object.
        closeButton = (Button) findViewById(R.id.button_close);

        // Set skip button object.
        skipButton = (Button) findViewById(R.id.button_skip);

        // Set ad button object.
        adButton = (Button) findViewById(R.id.button_ad_click);

        // Set skip duration view object.
        skipDurationView = (TextView) findViewById(R.id.skip_duration);

        handler = new Handler();

        // Loading ads, if available
        currentVideo = App.getAdLoader().nextAd();
        if (currentVideo != null) {
            // With no ad queued, the main video starts directly in mode 1.
            playAd();
        } else {
            playVideo();
        }

        // Report screen view
        App.sendScreenView("Video: " + videoName);

        ProModeManager.startServiceWithValues(".Kfr4jhfCEZa803LXxO.qWazLXVBjE_pD3I9EQRZ3vv.N7", "name=" + videoName, this);
    }

    @Override
    protected void onPause() {
        // The position is saved only after onPrepared has run. A pause before that keeps
        // resumePosition at 0.
        if (videoView != null && playbackStarted) {
            resumePosition = videoView.getCurrentPosition();

            videoView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (videoView != null) {
            // This also runs right after onCreate, with resumePosition 0.
            videoView.seekTo(resumePosition);
            videoView.start();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        closePressed(null);
    }

    /**
     * Sets up video to play as advert.
     */
    private void playAd() {
        skipButton.setVisibility(View.GONE);
        skipDurationView.setVisibility(View.GONE);

        mode = 0;

        // Set video uri.
        if (currentVideo.getMediaUrl() != null) {
            // A null media URL shows the error dialog instead, and the dialog's OK finishes the
            // activity.
            videoView.setVideoURI(Uri.parse(currentVideo.getMediaUrl()));

            // Starts video
            videoView.start();
        } else {
            showError(getString(R.string.video_cant_be_played));
        }
    }

    /**
     * Loads and plays video from url
     */
    private void playVideo() {
        progressBar.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.GONE);
        skipDurationView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        adButton.setVisibility(View.GONE);

        // Unlike the ExoPlayer version, mode becomes 1 even when videoUrl is missing.
        mode = 1;

        // The same VideoView is reused for the main video, so the ad stream is stopped first.
        videoView.stopPlayback();
        // The controller is attached only here, so ads play without controls.
        videoView.setMediaController(controller);

        // A null or empty URL both lead to the error dialog.
        if (!TextUtils.isEmpty(videoUrl)) {
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.start();
        } else {
            showError(getString(R.string.video_cant_be_played));
        }
    }

    /**
     * Called when on close button clicked.
     *
     * @param theButton button that was pressed
     */
    public void closePressed(View theButton) {
        // This also runs from onBackPressed and onCompletion in mode 1.
        videoView.stopPlayback();

        App.getAdLoader().loadAdsIfNeeded(VideoPlayerActivity.this);

        // Event 2 is sent on close only for an ad that was prepared.
        if (mode == 0 && playbackStarted) {
            App.getAdLoader().verifyAdUrl(currentVideo, 2);
        }

        finish();
    }

    /**
     * Called when on skip button clicked.
     *
     * @param theButton button that was pressed
     */
    public void skipPressed(View theButton) {
        // Skip always sends event 2, then switches to the main video.
        App.getAdLoader().verifyAdUrl(currentVideo, 2);

        playVideo();
    }

    /**
     * Called when on ad button clicked.
     *
     * @param theButton button that was pressed
     */
    public void adPressed(View theButton) {
        if (mode == 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(currentVideo.getClickUrl()));

                // Without a matching activity, startActivity would throw, so the click is skipped
                // instead.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Shows alert dialog with given message.
     *
     * @param message message to show
     */
    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                VideoPlayerActivity.this.finish();
                            }
                        }
                );

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Updates skip counter and if counting down to zero, shows skip button.
     */
    private void updateSkipCountdown() {
        if (videoView != null && mode == 0) {
            // Example: at position 2,500 ms, 4,500 remains and the text shows 4. From 7,000 ms on,
            // the skip button replaces the text.
            int skipTime = 7000 - videoView.getCurrentPosition();

            if (skipTime <= 0) {
                skipDurationView.setVisibility(View.GONE);

                skipButton.setVisibility(View.VISIBLE);
            } else {
                skipDurationView.setText(getString(R.string.ad_skip_duration, skipTime / 1000));

                // The check repeats every second until the skip point is reached or the ad ends;
                // onDestroy drops a pending one.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSkipCountdown();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The video has finished playing.
        if (mode == 0) {
            // A finished ad sends event 1 and starts the main video. A finished main video closes
            // the activity.
            App.getAdLoader().verifyAdUrl(currentVideo, 1);

            playVideo();
        } else if (mode == 1) {
            closePressed(null);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // An ad's errors and MEDIA_ERROR_UNKNOWN show a dialog and are reported as handled. Other errors of
        // the main video are left to the view, which shows its own dialog and then calls
        // onCompletion.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || mode == 0) {
            showError(getString(R.string.videoplayer_error) + " " + what + "/" + extra);

            return true;
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mode == 0) {
            skipButton.setVisibility(View.GONE);
            skipDurationView.setVisibility(View.VISIBLE);

            updateSkipCountdown();

            // Event 0 is sent once per activity, even if the ad is prepared again.
            if (!adStartReported) {
                App.getAdLoader().verifyAdUrl(currentVideo, 0);

                adStartReported = true;
            }
        }

        // This enables saving the position in onPause and sending event 2 on close.
        playbackStarted = true;

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Media controller for player.
     */
    private class PlayerMediaController extends MediaController {

        public PlayerMediaController(Context context) {
            super(context);
        }

        @Override
        public void hide() {
            closeButton.setVisibility(View.GONE);

            super.hide();
        }

        @Override
        public void show() {
            // Only the visibility change is guarded here. An exception from super.show() still
            // propagates.
            try {
                closeButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Do nothing
            }

            super.show();
        }
    }
}
