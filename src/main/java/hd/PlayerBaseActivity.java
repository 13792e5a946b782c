package hd;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import cz.dornetix.videoplayer.VideoFile;
import cz.selratec.iSport.R;

import java.util.ArrayList;

/**
 * Full screen video player. It reads the video from the extras a subclass's launcher writes
 * ("vifi" files, "vina"/"vitx" name and text, "lvst" live, "vstu" pre-roll ad tag when ads are
 * shown, "maac" class name of the main screen) and plays the best file in a VideoView. Subclasses choose the theme and track
 * the playback.
 */
public abstract class PlayerBaseActivity extends Activity {

    /** Preferred height of the played file; a higher one is used only when nothing else exists. */
    private static final int PREFERRED_RESOLUTION = 720;

    /** The starting intent, read by subclasses. */
    public Intent intent;

    private VideoView videoView;
    private ProgressBar progressBar;
    private TextView errorView;
    private View adPanel;
    private boolean live;
    private boolean playbackTracked = false;
    private int position = 0;

    /** Style resource of the player window, 0 keeps the manifest theme. */
    public abstract int getPlayerTheme();

    /** Called once, when the video starts playing. */
    public abstract void trackPlayback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = getPlayerTheme();
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        intent = getIntent();
        live = intent.getBooleanExtra("lvst", false);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("pos", 0);
        }

        videoView = findViewById(R.id.video_view);
        progressBar = findViewById(R.id.player_progress);
        errorView = findViewById(R.id.player_error);
        adPanel = findViewById(R.id.player_ad);
        TextView titleView = findViewById(R.id.player_title);

        String name = intent.getStringExtra("vina");
        titleView.setText(TextUtils.isEmpty(name) ? intent.getStringExtra("vitx") : name);
        // Without ads there is no pre-roll ad tag; with one, the ad slot shows while the video is
        // prepared.
        adPanel.setVisibility(TextUtils.isEmpty(intent.getStringExtra("vstu")) ? View.GONE : View.VISIBLE);

        String path = selectPath(intent.getParcelableArrayListExtra("vifi"));
        if (path == null) {
            showError();
            return;
        }

        if (!live) {
            // A live stream cannot be sought, so it gets no controls.
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
        }
        videoView.setOnPreparedListener(this::onPrepared);
        videoView.setOnErrorListener((mp, what, extra) -> {
            showError();
            return true;
        });
        videoView.setOnCompletionListener(mp -> {
            if (!live) {
                finish();
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(path));
    }

    /**
     * The highest resolution up to PREFERRED_RESOLUTION, otherwise the lowest one above it.
     * Returns null when there is no playable file.
     */
    static String selectPath(ArrayList<VideoFile> files) {
        VideoFile best = null;
        if (files != null) {
            for (VideoFile file : files) {
                if (file == null || TextUtils.isEmpty(file.getPath())) {
                    continue;
                }
                if (best == null) {
                    best = file;
                } else if (file.getResolution() <= PREFERRED_RESOLUTION) {
                    if (best.getResolution() > PREFERRED_RESOLUTION || file.getResolution() > best.getResolution()) {
                        best = file;
                    }
                } else if (best.getResolution() > PREFERRED_RESOLUTION && file.getResolution() < best.getResolution()) {
                    best = file;
                }
            }
        }
        return best != null ? best.getPath() : null;
    }

    private void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
        adPanel.setVisibility(View.GONE);
        if (position > 0 && !live) {
            videoView.seekTo(position);
        }
        videoView.start();
        if (!playbackTracked) {
            playbackTracked = true;
            trackPlayback();
        }
    }

    private void showError() {
        progressBar.setVisibility(View.GONE);
        adPanel.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null && playbackTracked && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pos", position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * A player opened on its own (e.g. from a notification) leads back to the main screen named
     * in "maac".
     */
    @Override
    public void finish() {
        String mainClass = intent != null ? intent.getStringExtra("maac") : null;
        if (isTaskRoot() && !TextUtils.isEmpty(mainClass)) {
            try {
                startActivity(new Intent(this, Class.forName(mainClass)));
            } catch (ClassNotFoundException e) {
                // nothing to go back to
            }
        }
        super.finish();
    }
}
