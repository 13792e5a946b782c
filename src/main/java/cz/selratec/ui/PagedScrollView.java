package cz.selratec.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import fd.ActivityUtils;

public class PagedScrollView extends HorizontalScrollView {

	private float downX;
	private float downY;
	private float currentX;
	private float currentY;
	private LinearLayout pageContainer;

	/* touch event handling */
	private float lastX;
	private float lastY;
	private float totalDeltaX;
	private float totalDeltaY;

	private int scrollPosition;
	
	/**
	 * Derived from the scroll offset in onScrollChanged, not from goToPage.
	 */
	private int currentPage = 0;
	/** Used to remember what page we started dragging from. */
	private int pageAtDown = 0;

	boolean wasScrolling = false;
	boolean pagingDisabled = false;

	private long downTime;
	private int pageWidth;
	
	/**
	 * Listener for page scrolled (and changed) events.
	 */
	public interface OnPageScrolledListener {
		/**
		 * Page changed to the given integer.
		 * 
		 * @param newPageIndex page scrolled to
		 * @param oldPageIndex page scrolled from
		 */
		public void onPageScrolled(int newPageIndex, int oldPageIndex);
	}

	private OnPageScrolledListener pageChangedListener = null;

	/*
	 * Class implementation
	 */
	
	public PagedScrollView(Context context) {
		super(context);

		initViews();
	}

	/**
	 * Only changes the page math. It does not resize the pages, so it must match the width of the
	 * views passed to addPage.
	 */
	public void setPageWidth(int width) {
		pageWidth = width;
	}

	private void initViews() {
		setHorizontalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);

		pageContainer = new LinearLayout(getContext());
		pageContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		pageContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(pageContainer);

		// Default page width until setPageWidth is called.
		pageWidth = ActivityUtils.getScreenWidth(getContext());
	}
	

	/** Remove all pages. */
	public void clearPages() {
		pageContainer.removeAllViews();
	}
	
	/** Add page. */
	public void addPage(View pageView) {
		// Pages are laid out left to right in the order added, and that order gives the page
		// index.
		pageContainer.addView(pageView);
	}
	
	public LinearLayout getMainPanel() {
		return pageContainer;
	}

	public int getPagesCount() {
		return pageContainer.getChildCount();
	}

	public void scrollToStart() {
		scrollTo(0, 0);
	}

	public void goToPage(int i, boolean smooth) {
		// No range check. Moving before page 0 or past the last page relies on the base class
		// clamping the scroll.
		smoothScrollTo(pageWidth * i, 0);
		if (!smooth)
			scrollTo(pageWidth * i, 0);
	}

	/* ====== interface ====== */

	/** Set your OnPageChanged method as listener. */
	public void setOnPageChangedListener(OnPageScrolledListener listener) {
		pageChangedListener = listener;
	}

	/**
	 * Scroll changed - high frequency and low level.
	 * Tracks the scroll position and tells the listener when the page changed.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		scrollPosition = l;
		
		int oldPage = currentPage;
		
		// Rounds to the nearest page. For example, with pageWidth 400 and l 650: 650/400 is 1, and
		// the remainder 250 is at least 200, so the page is 2. A pageWidth of 0 throws
		// ArithmeticException.
		currentPage = l / pageWidth;
		if ( (l - currentPage * pageWidth) >= pageWidth / 2)
			currentPage++;
		
		if (currentPage != oldPage) {
			// tell listener
			if (pageChangedListener != null) {
				// A fast scroll can skip pages, so the old index is passed along for the listener
				// to reset.
				pageChangedListener.onPageScrolled(currentPage, oldPage);
			}
		}
	}

	/* ======= touch events ======= */

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {

		// The action is not masked, so multi-touch pointer actions fall through to the base class.
		switch (e.getAction()) {

		case MotionEvent.ACTION_DOWN:
			totalDeltaX = totalDeltaY = 0;
			lastX = e.getX();
			lastY = e.getY();
			downX = e.getX();
			downY = e.getY();
			currentX = e.getX();
			currentY = e.getY();
			pageAtDown = currentPage;
			downTime = System.currentTimeMillis();
			break;

		case MotionEvent.ACTION_MOVE:

			float curX = e.getX();
			float curY = e.getY();
			// Adds up absolute path lengths, so back-and-forth wiggles count in full toward
			// deciding the direction.
			totalDeltaX += Math.abs((curX - lastX));
			totalDeltaY += Math.abs((curY - lastY));
			lastX = curX;
			lastY = curY;

			// mostly vertical movement: leave the event to the children
			if (totalDeltaX < totalDeltaY)
				return false;
			break;
		}
		return super.onInterceptTouchEvent(e);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			currentX = ev.getX();
			currentY = ev.getY();
			pageAtDown = currentPage;
			downTime = System.currentTimeMillis();

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:

			currentX = ev.getX();
			currentY = ev.getY();

			// Negative means the finger ended to the right of where it went down, which moves to
			// the previous page.
			float diffX = downX - currentX;
			float diffY = downY - currentY;

			long dt = System.currentTimeMillis() - downTime;
			downTime = 0;
			downX = 0;
			downY = 0;

			if (!pagingDisabled) {
				// if swipe, then do the paging, else snap back
				if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 20) {

					// moving left
					if (diffX < 0) {

						// ..and started on the current page within 500 ms
						if (currentPage == pageAtDown && dt < 500) {
							goToPage(currentPage - 1, true);

							// ..else snap to the current page
						} else {
							goToPage(currentPage, true);

						}
						// Returning false keeps the base class from handling this up event, so its
						// fling does not override the paging scroll.
						return false;

						// moving right
					} else if (diffX > 0) {

						// ..and started on the current page within 500 ms
						if (currentPage == pageAtDown && dt < 500) {
							goToPage(currentPage + 1, true);

							// ..else snap to the current page
						} else {
							goToPage(currentPage, true);
						}
						return false;
					}

				} else {
					// if the gesture was not a horizontal swipe at all then
					// lets snap the user to a page.
					goToPage(currentPage, true);
					return false;
				}

				// reset the touch state
				downTime = 0;

				downX = 0;
				downY = 0;
				break;
			} else {

				// clear just in case
				downTime = 0;

				downX = 0;
				downY = 0;
			}
		}

		return super.onTouchEvent(ev);

	}

}
