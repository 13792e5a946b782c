package id;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

/**
 * Chrome client for web views that play HTML5 video. When a page asks for full screen
 * (onShowCustomView), the video view moves into the video panel and the content panel is hidden;
 * leaving full screen or pressing back puts everything back.
 */
public class PlayerPanel extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private final View contentPanel;
    private final ViewGroup videoPanel;
    private View customView;
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;

    public PlayerPanel(View contentPanel, View videoPanel) {
        this.contentPanel = contentPanel;
        this.videoPanel = (ViewGroup) videoPanel;
    }

    /**
     * A panel whose full screen also switches the activity's window: system bars hidden, screen
     * kept on and free rotation while the video is full screen.
     */
    public static PlayerPanel create(View contentPanel, View videoPanel, Activity activity) {
        PlayerPanel panel = new PlayerPanel(contentPanel, videoPanel);
        panel.setFullscreenListener(fullscreen -> setWindowFullscreen(activity, fullscreen));
        return panel;
    }

    private static void setWindowFullscreen(Activity activity, boolean fullscreen) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null || videoPanel == null) {
            // Already full screen (or nowhere to show it): the page gets its view back at once.
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        videoPanel.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoPanel.setVisibility(View.VISIBLE);
        if (contentPanel != null) {
            contentPanel.setVisibility(View.GONE);
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        videoPanel.removeView(customView);
        videoPanel.setVisibility(View.GONE);
        if (contentPanel != null) {
            contentPanel.setVisibility(View.VISIBLE);
        }
        customView = null;
        CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    /**
     * Returns true when back was used to leave full screen video, false when the caller should
     * handle it.
     */
    public boolean handleBack() {
        if (customView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
