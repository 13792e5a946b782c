package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for PhotoView 2 (com.github.chrisbanes:PhotoView), which is not served here. An
 * ImageView that fits its drawable into the view (centred) and zooms it by a scale kept between
 * the minimum and maximum level: a pinch zooms, a drag pans the zoomed photo, a double tap steps
 * through the levels unless another double-tap listener is set. As in the library, a touch keeps
 * the parent out until a drag reaches the photo's edge, so a pager gets the swipe only then.
 */
public class PhotoView extends AppCompatImageView {
    private static final int ZOOM_DURATION = 200;
    private static final int EDGE_NONE = -1;
    private static final int EDGE_START = 0;
    private static final int EDGE_END = 1;
    private static final int EDGE_BOTH = 2;

    private float minScale = 1.0f;
    private float midScale = 1.75f;
    private float maxScale = 3.0f;

    // The fitted photo (base) and the user's zoom and pan on top of it (supp).
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];
    private final Interpolator zoomInterpolator = new AccelerateDecelerateInterpolator();

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final float touchSlop;
    private OnSingleFlingListener singleFlingListener;
    private OnViewDragListener viewDragListener;

    private int activePointerId = -1;
    private float lastTouchX;
    private float lastTouchY;
    private boolean dragging = false;
    private boolean blockParentIntercept = false;
    private int horizontalEdge = EDGE_BOTH;
    private int verticalEdge = EDGE_BOTH;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
        super.setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                scaleBy(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Reported only for one finger on a photo that is not zoomed in.
                if (singleFlingListener != null && e1 != null && getScale() <= 1.0f
                        && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                    return singleFlingListener.onFling(e1, e2, velocityX, velocityY);
                }
                return false;
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Steps minimum, medium, maximum and back to the minimum.
                float scale = getScale();
                if (scale < midScale) {
                    setScale(midScale, e.getX(), e.getY(), true);
                } else if (scale < maxScale) {
                    setScale(maxScale, e.getX(), e.getY(), true);
                } else {
                    setScale(minScale, e.getX(), e.getY(), true);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    /**
     * Sets the zoom levels; they must rise strictly. The current zoom is left as it is.
     */
    public void setScaleLevels(float minimumScale, float mediumScale, float maximumScale) {
        if (minimumScale >= mediumScale || mediumScale >= maximumScale) {
            throw new IllegalArgumentException("Scale levels must rise: minimum < medium < maximum");
        }
        minScale = minimumScale;
        midScale = mediumScale;
        maxScale = maximumScale;
    }

    /**
     * The user's zoom, 1 for the fitted photo.
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * Zooms to scale around the focal point (view coordinates), over 200 ms when animate is set.
     * The scale must lie within the minimum and maximum level.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (scale < minScale || scale > maxScale) {
            throw new IllegalArgumentException("Scale must be within the range of minScale and maxScale");
        }
        if (animate) {
            post(new AnimatedZoom(getScale(), scale, focalX, focalY));
        } else {
            suppMatrix.setScale(scale, scale, focalX, focalY);
            checkAndDisplayMatrix();
        }
    }

    /**
     * Replaces the built-in double-tap zoom (and single-tap click) with the given listener.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        singleFlingListener = listener;
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        viewDragListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor sets the drawable before the matrices exist.
        if (gestureDetector != null) {
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getDrawable() == null) {
            return false;
        }
        ViewParent parent = getParent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The photo keeps the touch until a drag reaches its edge.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A pinch that ended beyond a limit springs back to it.
                RectF rect = getDisplayRect();
                float scale = getScale();
                if (rect != null && scale < minScale) {
                    post(new AnimatedZoom(scale, minScale, rect.centerX(), rect.centerY()));
                } else if (rect != null && scale > maxScale) {
                    post(new AnimatedZoom(scale, maxScale, rect.centerX(), rect.centerY()));
                }
                break;
            default:
                break;
        }
        boolean wasScaling = scaleDetector.isInProgress();
        boolean wasDragging = dragging;
        scaleDetector.onTouchEvent(ev);
        trackDrag(ev);
        blockParentIntercept = !wasScaling && !scaleDetector.isInProgress() && !wasDragging && !dragging;
        gestureDetector.onTouchEvent(ev);
        return true;
    }

    private void trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = Math.max(0, ev.findPointerIndex(activePointerId));
                float x = ev.getX(index);
                float y = ev.getY(index);
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                if (!dragging) {
                    dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (dragging) {
                    onDrag(dx, dy);
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked finger lifts, another one takes over.
                int index = ev.getActionIndex();
                if (ev.getPointerId(index) == activePointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newIndex);
                    lastTouchX = ev.getX(newIndex);
                    lastTouchY = ev.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                dragging = false;
                break;
            default:
                break;
        }
    }

    private void onDrag(float dx, float dy) {
        if (scaleDetector.isInProgress()) {
            return;
        }
        if (viewDragListener != null) {
            viewDragListener.onDrag(dx, dy);
        }
        suppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
        ViewParent parent = getParent();
        if (parent == null) {
            return;
        }
        // At the edge the drag is handed to the parent, e.g. a pager turning the page.
        if (!blockParentIntercept && (horizontalEdge == EDGE_BOTH
                || (horizontalEdge == EDGE_START && dx >= 1f)
                || (horizontalEdge == EDGE_END && dx <= -1f)
                || (verticalEdge == EDGE_START && dy >= 1f)
                || (verticalEdge == EDGE_END && dy <= -1f))) {
            parent.requestDisallowInterceptTouchEvent(false);
        } else {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        if (getScale() < maxScale || factor < 1f) {
            suppMatrix.postScale(factor, factor, focusX, focusY);
            checkAndDisplayMatrix();
        }
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // A new photo or size starts unzoomed.
        suppMatrix.reset();
        checkAndDisplayMatrix();
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return displayRect;
    }

    private void checkAndDisplayMatrix() {
        checkMatrixBounds();
        setImageMatrix(getDrawMatrix());
    }

    /**
     * Centres a photo smaller than the view and keeps a larger one covering it, noting which
     * edges are reached.
     */
    private void checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float deltaX = 0;
        float deltaY = 0;
        if (rect.height() <= viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            verticalEdge = EDGE_BOTH;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
            verticalEdge = EDGE_START;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
            verticalEdge = EDGE_END;
        } else {
            verticalEdge = EDGE_NONE;
        }
        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            horizontalEdge = EDGE_BOTH;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
            horizontalEdge = EDGE_START;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
            horizontalEdge = EDGE_END;
        } else {
            horizontalEdge = EDGE_NONE;
        }
        suppMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Steps the zoom from one scale to another around a focal point, one step per frame.
     */
    private class AnimatedZoom implements Runnable {
        private final float focalX;
        private final float focalY;
        private final long startTime;
        private final float zoomStart;
        private final float zoomEnd;

        AnimatedZoom(float currentZoom, float targetZoom, float focalX, float focalY) {
            this.focalX = focalX;
            this.focalY = focalY;
            this.startTime = System.currentTimeMillis();
            this.zoomStart = currentZoom;
            this.zoomEnd = targetZoom;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
            t = zoomInterpolator.getInterpolation(t);
            float delta = (zoomStart + t * (zoomEnd - zoomStart)) / getScale();
            suppMatrix.postScale(delta, delta, focalX, focalY);
            if (t < 1f) {
                checkAndDisplayMatrix();
                postOnAnimation(this);
            } else {
                // The last step lands exactly on the target, so a later getScale() == target holds.
                suppMatrix.getValues(matrixValues);
                matrixValues[Matrix.MSCALE_X] = zoomEnd;
                matrixValues[Matrix.MSCALE_Y] = zoomEnd;
                suppMatrix.setValues(matrixValues);
                checkAndDisplayMatrix();
            }
        }
    }
}
