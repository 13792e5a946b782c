package cz.selratec.iSport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;

import cz.dornetix.ads.VideoAdLoader;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.billing.ProModeManager;
import fd.ActivityUtils;

/**
 * Video player activity
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoExoPlayerActivity extends Activity implements SurfaceHolder.Callback, ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

    // Video url
    private String videoUrl;

    // Current video object, related to adverts
    private VideoAdLoader.VideoAd currentVideo;

    // Player view.
    private SurfaceView surfaceView;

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
    private ExoMediaController controller;

    // Flag showing if video is ad (play mode: 0) or real video (play mode: 1).
    private int mode;

    // Flag showing if ad start event already happened. When video gets to the end and is replayed,
    // this event should not be fired second time.
    private boolean adStartReported = false;

    // ExoPlayer internals
    private View shutter;
    /**
     * Set to null by releasePlayer. Every later use checks for null, so the pause, resume, surface
     * and countdown paths do nothing after close or destroy.
     */
    private ExoPlayer player;
    private MediaCodecVideoTrackRenderer videoRenderer;

    // Flag showing if playback starter. Used to be sure we should send verify url for ad skip.
    private boolean playbackStarted = false;

    // Saved position used on app pause/continue.
    private long resumePosition = 0;

    // Video size needed for resizing view.
    private int videoWidth = 1;
    /**
     * Both sizes start at 1, not 0, so updateSurfaceLayout can divide by them before
     * onVideoSizeChanged reports the real size. Until then the surface is laid out as a square.
     */
    private int videoHeight = 1;

    // Handler
    private Handler handler;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_video_exoplayer);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set video url
        videoUrl = getIntent().getStringExtra("video_url");
        String videoName = getIntent().getStringExtra("video_name");

        View root = findViewById(R.id.exoplayer_root);
        shutter = findViewById(R.id.shutter);

        // Set surface view object.
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // This activity gets the surface lifecycle so it can pass the surface to the player when
        // it appears and withdraw it when it goes.
        surfaceView.getHolder().addCallback(this);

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

        // Set media controller.
        controller = new ExoMediaController(this);
        controller.setAnchorView(root);

        handler = new Handler();

        // Touches land on the root view, not the surface, so the whole screen acts as the tap
        // target.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The controller toggles only for the main video (mode 1). During an ad a tap
                    // does nothing here.
                    if (mode == 1) {
                        if (controller.isShowing()) {
                            controller.hide();
                        } else {
                            controller.show();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // All events are consumed below, so performClick is called on ACTION_UP to
                    // keep click handling and accessibility working.
                    v.performClick();
                }

                return true;
            }
        });

        player = ExoPlayer.Factory.newInstance(2, 1000, 5000);
        // The activity is passed to the player here, before the first preparePlayback in playAd or
        // playVideo.
        player.addListener(this);

        // Loading ads, if available
        currentVideo = App.getAdLoader().nextAd();
        // With no ad queued, the main video starts directly and mode goes straight to 1.
        if (currentVideo != null) {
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
        // The position is saved only after the first STATE_READY callback. A pause before that keeps
        // resumePosition at 0.
        if (player != null && playbackStarted) {
            resumePosition = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }

        // This pairs with addFlags in onResume, so the screen stays on only while the activity is
        // in front.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (player != null) {
            // This also runs right after onCreate, when resumePosition is still 0.
            player.seekTo(resumePosition);
            player.setPlayWhenReady(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen width and height swap on rotation, so the surface size and offset are recomputed.
        updateSurfaceLayout();
    }

    @Override
    protected void onDestroy() {
        // closePressed may already have released the player. The null check makes this second call
        // a no-op.
        releasePlayer();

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
        shutter.setVisibility(View.VISIBLE);

        // Mode is set before preparePlayback so player callbacks for this stream are handled as an
        // ad.
        mode = 0;

        // Set video uri.
        if (currentVideo.getMediaUrl() != null) {
            preparePlayback(currentVideo.getMediaUrl());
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
        shutter.setVisibility(View.VISIBLE);

        if (videoUrl != null) {
            // Mode switches to 1 only when videoUrl is present. Otherwise the error dialog is
            // shown and mode keeps its old value (0 after an ad).
            mode = 1;

            // The controller gets the player only for the main video, so ads never show playback
            // controls.
            controller.setMediaPlayer(new PlayerControl(player));
            controller.setEnabled(true);

            // Set video uri.
            preparePlayback(videoUrl);
        } else {
            showError(getString(R.string.video_cant_be_played));
        }
    }

    /**
     * Prepares playback.
     *
     * @param url Url of video to play.
     */
    private void preparePlayback(String url) {
        Uri uri = Uri.parse(url);
        String userAgent = Util.getUserAgent(VideoExoPlayerActivity.this, null);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // 64 * 1024 = 65,536 and 20 * 1024 * 1024 = 20,971,520.
        DefaultAllocator allocator = new DefaultAllocator(64 * 1024);
        DefaultUriDataSource dataSource = new DefaultUriDataSource(VideoExoPlayerActivity.this, bandwidthMeter, userAgent);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, 20 * 1024 * 1024);

        videoRenderer = new MediaCodecVideoTrackRenderer(this, sampleSource, MediaCodecSelector.DEFAULT, 1,
                5000, handler, VideoExoPlayerActivity.this, 50);

        // The audio renderer reads from the same sampleSource as videoRenderer.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

        // The same player is used for the ad and then for the main video. These calls come before
        // the new renderers are passed in.
        player.stop();
        player.seekTo(0L);

        player.prepare(videoRenderer, audioRenderer);
        // The holder's surface may not exist yet when this runs from onCreate. surfaceCreated
        // passes it again once it does.
        player.sendMessage(videoRenderer,
                MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                surfaceView.getHolder().getSurface());

        player.setPlayWhenReady(true);
    }

    /**
     * Releases player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();

            if (videoRenderer != null) {
                player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
            }

            player = null;
        }
    }

    /**
     * Updates surface layout to fit the player.
     */
    private void updateSurfaceLayout() {
        // Example: a 1920x1080 screen with a 720x720 video gives adjustedHeight 1920. That is
        // above 1080, so the size becomes 1080x1080 with x = 420 and y = 0.
        int width = ActivityUtils.getScreenWidth(this);
        int height = ActivityUtils.getScreenHeight(this);

        int adjustedWidth = width;
        int adjustedHeight = (videoHeight * width) / videoWidth;

        if (adjustedHeight > height) {
            adjustedHeight = height;
            adjustedWidth = (videoWidth * height) / videoHeight;
        }

        // The division is integer division before conversion to float, so an odd margin drops half
        // a pixel.
        float x = (width - adjustedWidth) / 2;
        float y = (height - adjustedHeight) / 2;

        surfaceView.getLayoutParams().width = adjustedWidth;
        surfaceView.getLayoutParams().height = adjustedHeight;

        surfaceView.setX(x);
        surfaceView.setY(y);
    }

    /**
     * Called when on close button clicked.
     *
     * @param theButton button that was pressed
     */
    public void closePressed(View theButton) {
        releasePlayer();

        // Ads are requested before finishing, so the next video can use them.
        App.getAdLoader().loadAdsIfNeeded(VideoExoPlayerActivity.this);

        // Event 2 is sent on close only for an ad whose playback had started.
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
        // Skip always sends event 2, then switches the same player to the main video.
        App.getAdLoader().verifyAdUrl(currentVideo, 2);

        playVideo();
    }

    /**
     * Called when on ad button clicked.
     *
     * @param theButton button that was pressed
     */
    public void adPressed(View theButton) {
        // Clicks count only while an ad is playing.
        if (mode == 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(currentVideo.getClickUrl()));

                // Without a matching activity, startActivity would throw. A missing one simply
                // skips the click.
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
        // The dialog can't be cancelled, so OK is the only way out, and it finishes the activity.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                VideoExoPlayerActivity.this.finish();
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
        if (player != null && mode == 0) {
            // Example: at position 2,500 ms, skipTime is 4,500 and the text shows 4, because the
            // division is integer division. At 7,000 ms or later, the skip button appears.
            int skipTime = (int) (7000L - player.getCurrentPosition());

            if (skipTime <= 0) {
                skipDurationView.setVisibility(View.GONE);

                skipButton.setVisibility(View.VISIBLE);
            } else {
                skipDurationView.setText(getString(R.string.ad_skip_duration, skipTime / 1000));

                // The check repeats every second until the skip point is reached, the ad ends or
                // releasePlayer sets player to null.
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
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null
                && videoRenderer != null) {
            // The surface is handed over again whenever it is recreated, for example after
            // returning from the background.
            player.sendMessage(videoRenderer,
                    MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                    holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateSurfaceLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null
                && videoRenderer != null) {
            // The SurfaceHolder.Callback contract forbids using the surface after this returns, so
            // null replaces it here.
            player.blockingSendMessage(videoRenderer,
                    MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                    null);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // STATE_READY marks playback as started and hides the progress bar. For an ad it also starts
        // the skip countdown.
        if (playbackState == ExoPlayer.STATE_READY) {
            if (mode == 0) {
                skipButton.setVisibility(View.GONE);
                skipDurationView.setVisibility(View.VISIBLE);

                updateSkipCountdown();

                // Event 0 is sent once per activity, even if STATE_READY is reached again for the same
                // ad.
                if (!adStartReported) {
                    App.getAdLoader().verifyAdUrl(currentVideo, 0);

                    adStartReported = true;
                }
            }

            playbackStarted = true;

            progressBar.setVisibility(View.GONE);
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            // The video has finished playing.
            if (mode == 0) {
                // A finished ad sends event 1 and hands over to the main video. A finished main
                // video closes the activity the same way the close button does.
                App.getAdLoader().verifyAdUrl(currentVideo, 1);

                playVideo();
            } else if (mode == 1) {
                closePressed(null);
            }
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Not used.
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Not used.
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The reported size replaces the 1x1 defaults before the layout is recomputed.
        videoWidth = width;
        videoHeight = height;

        updateSurfaceLayout();
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // The shutter shown by playAd or playVideo stays visible until this callback.
        shutter.setVisibility(View.GONE);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // Not used.
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // Not used.
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        // Not used.
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        // Not used.
    }

    /**
     * Media controller for player.
     */
    private class ExoMediaController extends MediaController {

        public ExoMediaController(Context context) {
            super(context);
        }

        /**
         * The close button is tied to the controller, so it is visible only while the controls
         * are.
         */
        @Override
        public void hide() {
            closeButton.setVisibility(View.GONE);

            super.hide();
        }

        @Override
        public void show() {
            // Errors from showing the controller, including those from super.show(), are ignored.
            try {
                closeButton.setVisibility(View.VISIBLE);

                super.show();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }
}
