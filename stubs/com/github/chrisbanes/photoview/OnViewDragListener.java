package com.github.chrisbanes.photoview;

/**
 * Stand-in for PhotoView 2's interface of the same name (com.github.chrisbanes:PhotoView, not
 * served here): told of each one-finger drag step, in pixels.
 */
public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
