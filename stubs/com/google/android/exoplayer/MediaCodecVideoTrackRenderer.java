package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

/**
 * Stand-in for ExoPlayer r1's video renderer (see ExoPlayer): it draws nothing, but tells its
 * listener when it is given a surface to draw on.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final Handler handler;
    private final EventListener listener;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler handler, EventListener listener,
            int maxDroppedFrameCountToNotify) {
        super(source);
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void handleMessage(int messageType, final Object message) throws ExoPlaybackException {
        // Only a surface message is handled, and onDrawnToSurface comes at once; ExoPlayer r1
        // calls it after the first frame is drawn.
        if (messageType == MSG_SET_SURFACE && message instanceof Surface && handler != null && listener != null) {
            handler.post(() -> listener.onDrawnToSurface((Surface) message));
        }
    }
}
