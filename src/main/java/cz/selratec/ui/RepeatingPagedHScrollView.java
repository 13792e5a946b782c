package cz.selratec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import fd.ActivityUtils;

/**
 * Scroller with paging and repeated pages.
 */
public class RepeatingPagedHScrollView extends HorizontalScrollView {

	/*
	 * Interface
	 */
	
	public LinearLayout getPageView(int i) {
		// Valid indexes are 0 to 2 only; anything else throws ArrayIndexOutOfBoundsException.
		return pageViews[i];
	}
	
	/**
	 * Three pages: the middle one is shown at rest and the outer two are scroll targets that get
	 * re-centred.
	 */
	private LinearLayout[] pageViews = new LinearLayout[3];

	public void setPageWidth(int width) {
		pageWidth = width;
		// Only resizes the pages and does not re-centre the scroll, so callers usually follow with
		// centerPage().
		for (int i = 0; i<pageViews.length; i++) {
			pageViews[i].setLayoutParams(new LinearLayout.LayoutParams(pageWidth, LinearLayout.LayoutParams.FILL_PARENT));
		}
	}

	public void setScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void centerPage() {
		// scrollTo lands immediately at the final position, and the flag makes onMeasure keep the
		// middle page until the next draw.
		smoothScrollTo(pageWidth, 0);
		scrollTo(pageWidth, 0);
        currentPage = 1;
        needsInitialScroll = true;
	}

	public void goToPage(int i, boolean smooth) {
		// With smooth false, scrollTo jumps at once to the target. No bounds check here, so the
		// base class clamps the position.
		smoothScrollTo(pageWidth*i, 0);
		if (!smooth) scrollTo(pageWidth*i, 0);
	}
	
	/*
	 * implementation
	 */
	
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

	
	private int currentPage = 0;
	
	/** Used to remember what page we started dragging from. */
	private int pageAtDown = 0;

	/** Temporarily disable scrolling. */
	private boolean scrollEnabled = true;

	boolean needsInitialScroll = true;
	boolean wasScrolling = false;
	boolean pagingDisabled = false;


	private long downTime;
	private int pageWidth;

	public RepeatingPagedHScrollView(Context context) {
		super(context);
		
		initViews();
	}

	public RepeatingPagedHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}
	
	public RepeatingPagedHScrollView(Context context, AttributeSet attrs,
            int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}
	
	private void initViews() {
        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        
        // Default page width until setPageWidth is called.
        pageWidth = ActivityUtils.getScreenWidth(getContext());
        
        pageContainer = new LinearLayout(getContext());
        pageContainer.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT));
        pageContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(pageContainer);
        
        for (int i = 0; i<pageViews.length; i++) {
        	LinearLayout pageView = new LinearLayout(getContext());
        	pageView.setLayoutParams(new FrameLayout.LayoutParams(
                    pageWidth, LinearLayout.LayoutParams.FILL_PARENT));
        	pageView.setOrientation(LinearLayout.VERTICAL);
            pageContainer.addView(pageView);
            pageViews[i] = pageView;
        }
	}

	
	/* ====== interface ====== */
	
	/** Interface for implementation of the OnPageChanged actions. */
	public interface OnPageChangedListener {
		/** Page changed to the given integer. */
		public void onPageChanged(int pageNum);
	}
	
	private OnPageChangedListener pageChangedListener = null;

	/** Set your OnPageChanged method as listener. */
	public void setOnPageChangedListener(OnPageChangedListener listener) {
		pageChangedListener = listener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// While scrolling is disabled, every scroll is pulled back to the middle page.
		if( !scrollEnabled ) {
			/* eat scroll */
			scrollTo(pageWidth, 0);
			smoothScrollTo(pageWidth, 0);
		}else {
		
			// Rounds to the nearest page. For example, with pageWidth 400 and l 250: 250/400 is 0,
			// and the remainder 250 is at least 200, so the page is 1. A pageWidth of 0 throws
			// ArithmeticException.
			currentPage = l/pageWidth;
			if( (l-currentPage*pageWidth)>=pageWidth/2 ) currentPage++;
			
			/* implement repeating pages */
	
	    	// jumped from the middle page straight to the last one. jumps back to the middle page
			if (l == pageWidth*2 && oldl == pageWidth) {
				// Snaps back without telling the listener. The nested scrollTo re-enters here with
				// l equal to pageWidth, which matches no branch.
				scrollTo(pageWidth, 0);
			}
			
			// jumped from the middle page straight to the first one. jumps back to the middle page
			else if (l == 0 && oldl == pageWidth) {
				scrollTo(pageWidth, 0);
			}
			
			// scrolled onto the first page. recenters and reports page 0
			else if (l == 0 && oldl != pageWidth) {
				// Reports 0 only when the first page was reached from somewhere other than a
				// direct jump from the middle.
				smoothScrollTo(pageWidth, 0);
				scrollTo(pageWidth, 0);
				if (pageChangedListener != null) {
					pageChangedListener.onPageChanged(0);
				}
			}
			
			// scrolled onto the last page. recenters and reports page 2
			else if (l == pageWidth*2 && oldl != pageWidth*2 && oldl != pageWidth) {
				// Comparing oldl against both positions keeps a direct jump or a repeated callback
				// at the same spot from reporting twice.
				smoothScrollTo(pageWidth, 0);
				scrollTo(pageWidth, 0);
				if (pageChangedListener != null) {
					pageChangedListener.onPageChanged(2);
				}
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
						// own fling does not override the paging scroll.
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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the content on the middle page during layout passes until the first draw clears
		// the flag.
		if (needsInitialScroll) {
			scrollTo(pageWidth, 0);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (needsInitialScroll) {
			needsInitialScroll = false;
		}
		super.onDraw(canvas);
	}

}
