/*
 * A frame around a PhotoView that decides when its scrolling parent may take touch events. The
 * child's latest drag offsets are recorded, and the parent is kept from intercepting during
 * multi-touch or while the child asks for it; the block is lifted only for a mostly horizontal
 * drag.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;

public class PhotoViewWrapper extends FrameLayout {
	public float dragX = 0;
	public float dragY = 0;
	public boolean disallowIntercept = false;

	public PhotoViewWrapper(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public final void setDragOffset(float x, float y) {
		dragX = x;
		dragY = y;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// The first child must be a PhotoView, whose drag callbacks feed dragX and dragY.
		if (this.getChildCount() > 0)
			((PhotoView) this.getChildAt(0)).setOnViewDragListener(this::setDragOffset);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts itself; on each event it only re-asserts or lifts the parent's block.
		boolean multiTouch = ev.getPointerCount() > 1;

		ViewParent parent = this.getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallowIntercept || multiTouch);
		}
		return false;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		disallowIntercept = disallow;

		ViewParent parent = this.getParent();
		if (disallow) {
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		} else {
			// A release is passed up only after a horizontal drag of at least 10 that outweighs
			// the vertical one; otherwise the parent is not told and keeps the earlier block.
			if (Math.abs(dragX) >= 10 && Math.abs(dragX) > Math.abs(dragY)) {
				if (parent != null)
					parent.requestDisallowInterceptTouchEvent(false);
			}
		}
	}
}
