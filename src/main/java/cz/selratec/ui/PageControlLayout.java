/*
 * Shows a horizontally paged scroller with a row of page dots overlaid at its bottom centre. Pages
 * are added through the methods that pass through to the scroller, and then rebuildDots must be
 * called so the dot count matches the page count. The scroller reports each page change back
 * through onPageScrolled, which updates the dots.
 */
package cz.selratec.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.selratec.iSport.R;

public class PageControlLayout extends RelativeLayout implements PagedScrollView.OnPageScrolledListener {

	public PageControlLayout(Context context) {
		super(context);
		
		initViews();
	}
	
	private PagedScrollView pagedScroller;
	private LinearLayout pageDots;
	
	
	private void initViews() {
		// create the pager view
		pagedScroller = new PagedScrollView(getContext());
        pagedScroller.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Registering this layout is what lets page changes in the scroller dim and highlight the
        // dots.
        pagedScroller.setOnPageChangedListener(this);
        addView(pagedScroller);
        
        // scroll behind the dots
        LinearLayout scrollBuffer = new LinearLayout(getContext());
        scrollBuffer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        scrollBuffer.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        addView(scrollBuffer);

        // create the dots. no views yet so they're invisible
        int dotsPadding = (int) getResources().getDimension(R.dimen.dp_5);
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
        pageDots = new LinearLayout(getContext());
        pageDots.setLayoutParams(layoutParams);
        pageDots.setOrientation(LinearLayout.HORIZONTAL);
        pageDots.setPadding(dotsPadding, dotsPadding, dotsPadding, dotsPadding);
        // The dots are added last, so the RelativeLayout draws them above the scroller.
        addView(pageDots);

	}
	
	public void setPageWidth(int pageWidth) {
		pagedScroller.setPageWidth(pageWidth);
	}
	
	public void addPage(View view) {
		pagedScroller.addPage(view);
	}
	
	public void clearPages() {
		pagedScroller.clearPages();
	}
	
	/**
	 * This returns the scroller's own page container, so views added to it directly are also
	 * counted by rebuildDots.
	 */
	public LinearLayout getMainPanel() {
		return pagedScroller.getMainPanel();
	}

	/**
	 * Rebuild page dots.
	 */
	public void rebuildDots() {

		// create the layout params programatically...
		int dotSize = (int) getResources().getDimension(R.dimen.pagecontrol_dot_size);
		int dotsMargin = (int) getResources().getDimension(R.dimen.dp_5);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
		layoutParams.setMargins(dotsMargin, 0, dotsMargin, 0);
		
		// clear previous dots, if any
		pageDots.removeAllViews();
		
		// create dots
		int pages = pagedScroller.getPagesCount();
		// Only dot 0 keeps its drawable's alpha, matching the scroll back to page 0 below; with 3
		// pages the alphas are unchanged, 100, 100.
		for (int i = 0; i<pages; i++) {
			LinearLayout dotView = new LinearLayout(getContext());
			dotView.setLayoutParams(layoutParams);
			dotView.setBackgroundResource(R.drawable.pagecontrol_dot);
			pageDots.addView(dotView);
			if (i>0) {
				dotView.getBackground().setAlpha(100);
			}
		}
		
		// go to beginning
		pagedScroller.scrollToStart();
	}

	/** Dim the dot of the previous page and highlight the dot of the current one. */
	@Override
	public void onPageScrolled(int page, int previousPage) {
		// getChildAt returns null for an index with no dot, for example before rebuildDots has
		// run. The resulting exception is swallowed, which leaves the remaining dots unchanged.
		try {
			pageDots.getChildAt(previousPage).getBackground().setAlpha(100);
			pageDots.getChildAt(page).getBackground().setAlpha(255);
		} catch (Exception e) {
		}
	}
}
