package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

/**
 * Stand-in for PhotoView 2's interface of the same name (com.github.chrisbanes:PhotoView, not
 * served here): told of a one-finger fling while the photo is not zoomed in.
 */
public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
