/*
 * Builds a horizontally scrolling strip of video thumbnails for an article and opens the matching
 * video URL through ArticleViewActivity.openMedia when a thumbnail is tapped. initScrollView must
 * run first: it puts the inner scroll view and its horizontal row into the first child of this
 * layout, and setVideoGallery fills that row with one inflated cell per thumbnail. The scroll view
 * writes its scroll offset into a field of the outer class and reads the cell width stored there.
 * Its touch handlers mark the cell under the finger on down and read that mark back on up. This
 * custom handling runs only while ContentManager.isRefreshPending() is true.
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.selratec.iSport.App;
import cz.selratec.iSport.ArticleViewActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.DeviceUtils;

import java.util.ArrayList;
import fd.ActivityUtils;

public class ArticleVideoGalleryView extends RelativeLayout
{
	public ArticleVideoGalleryView(Context context) {
		super(context);
	}
	public ArticleVideoGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private VideoGalleryScrollView scrollView;
	private ArticleViewActivity activity;
	private ArrayList<String> videoUrls;
	
	/**
	 * Requires the first child of this layout to be a LinearLayout; the 5 dp padding becomes the
	 * scroll view's bottom margin and the row's right margin.
	 */
	public void initScrollView()
	{
		final int padding = (int) (getContext().getResources().getDimension(R.dimen.dp_5));
		scrollView = new VideoGalleryScrollView(getContext());
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams)scrollView.getLayoutParams()).setMargins(0, 0, 0, padding);
		scrollView.setFillViewport(true);
		scrollView.setFadingEdgeLength(0);
		scrollView.setHorizontalScrollBarEnabled(false);
		
		LinearLayout linearlayout = new LinearLayout(getContext());
		linearlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams)linearlayout.getLayoutParams()).setMargins(0, 0, padding, 0);
		linearlayout.setOrientation(LinearLayout.HORIZONTAL);
		
		scrollView.addView(linearlayout);	
		
		((LinearLayout) getChildAt(0)).addView(scrollView);
	}

	/**
	 * Clears the old cells on each call. Both lists must be non-null for cells to be built, or the
	 * offline message is shown. The count comes from thumbUrls, so videoUrls needs at least as
	 * many entries for every tap to find its URL.
	 */
	public void setVideoGallery(ArrayList<String> thumbUrls, ArrayList<String> videoUrls)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
		linearLayout.removeAllViews();
		if ((thumbUrls != null) && (videoUrls != null))
		{
			this.videoUrls = videoUrls;
			TextView title = (TextView) findViewById(R.id.photos_count);
			int count = thumbUrls.size();
			// Picks one of three strings: video for exactly 1, videos1 for counts below 5
			// (including 0), and videos2 for 5 or more.
			if (count == 1)
				title.setText(getResources().getString(R.string.video, count));
			else if (count < 5)
				title.setText(getResources().getString(R.string.videos1, count));
			else
				title.setText(getResources().getString(R.string.videos2, count));
			title.setVisibility(View.VISIBLE);
	
			// Scales 130 dp on a 320 dp screen to the real width, and the height keeps a 130 by 80
			// ratio. A 360 dp screen gives 146 by 89 dp, both then converted to pixels. The width
			// stays in a field because the touch code needs it.
			cellWidth = 130 * ActivityUtils.getScreenWidthDp(getContext()) / 320;
			int cellHeight = cellWidth * 80 / 130;
			cellWidth = DeviceUtils.dpToPx(cellWidth, getContext());
			cellHeight = DeviceUtils.dpToPx(cellHeight, getContext());
			
			for (int i = 0; i < count; i++)
			{
				RelativeLayout relativelayout = (RelativeLayout) inflater.inflate(R.layout.articlevideogallerycell, linearLayout, false);
				ImageView cellImage = (ImageView) relativelayout.findViewById(R.id.article_gallery_cell_image);
				cellImage.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellHeight));	
				App.getMemoryCache().display(thumbUrls.get(i), cellImage, 0, getContext());
				linearLayout.addView(relativelayout);
	
				View touchView = relativelayout.findViewById(R.id.article_gallery_cell_touch);
				touchView.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellHeight));
				// The overlay carries its cell index as a string tag.
				touchView.setTag(Integer.toString(i));
			}
		}
		else
		{
			TextView noItems = (TextView) inflater.inflate(R.layout.no_items, linearLayout, false);
			noItems.setText(getContext().getString(R.string.no_videogallery_offline));
			linearLayout.addView(noItems);
		}
	}	
	
	public void setCallBack(ArticleViewActivity activity)
	{
		// May stay null; taps then still mark cells but open nothing.
		this.activity = activity;
	}
	
	/**
	 * Updated from onScrollChanged so a touch x can be turned into a position along the whole row.
	 */
	private int scrollX;
	
	public class VideoGalleryScrollView extends HorizontalScrollView
	{
		public VideoGalleryScrollView(Context context) {
			super(context);
		}
		
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			scrollX = l;
			super.onScrollChanged(l, t, oldl, oldt);
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) 
		{
			// With no refresh pending, the view acts as a plain HorizontalScrollView and no cell
			// is marked or opened.
			if (!ContentManager.isRefreshPending())
			{
				return super.onInterceptTouchEvent(ev);
			}
			
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// Resets the movement totals and keeps the down point for the tap test. The
				// touched index divides touch x plus scroll offset by cellWidth plus 5 dp: with
				// 438 px cells and a 15 px gap, x 1000 at offset 400 gives 1400/453, which is cell
				// 3.
				totalDx = totalDy = 0;
				lastX = ev.getX();
				lastY = ev.getY();
				downX = (int)ev.getX();
				downY = (int)ev.getY();
				
				// marks the cell under the finger as selected
				int position = (int) (lastX + scrollX) / (cellWidth + DeviceUtils.dpToPx(5, getContext()));
								
				LinearLayout linearlayout = (LinearLayout) getChildAt(0);

				// Stops at the first child that is not a RelativeLayout, so the offline message
				// marks nothing. Each cell's second child is taken as its touch overlay, so the
				// cell layout must keep that order.
				for (int i = 0; i < linearlayout.getChildCount() && linearlayout.getChildAt(i) instanceof RelativeLayout; i++)
				{
					RelativeLayout relativelayout = (RelativeLayout) linearlayout.getChildAt(i);
					View touchView = relativelayout.getChildAt(1);
					
					if (i == position)
						touchView.setSelected(true);
					else
						touchView.setSelected(false);
				}
				break;
			}
			// Returns the default interception so scrolling still takes over once the finger moves
			// far enough.
			return super.onInterceptTouchEvent(ev);
		}
		
		private int downX, downY;
		
		@Override
		public boolean onTouchEvent(MotionEvent ev)
		{
			if (!ContentManager.isRefreshPending())
			{
				return super.onTouchEvent(ev);
			}
			
			// Stays -1 unless a marked cell is found on up or cancel.
			int i = -1;
			boolean tapEvent = false;
			
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				float x = ev.getX();
				float y = ev.getY();
				// Adds absolute steps, so back-and-forth motion counts in full.
				totalDx += Math.abs(x - lastX);
				totalDy += Math.abs(y - lastY);
				
				lastX = x;
				lastY = y;
				// keeps the parent from taking over a mostly horizontal drag
				if (totalDx * 2 > totalDy)
				{
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
				
			// Falls through into ACTION_CANCEL so the mark is cleared in both cases. A tap is a
			// lift within 20 dp of the down point on both axes.
			case MotionEvent.ACTION_UP:
				int dX = Math.abs(downX - (int)ev.getX());
				int dY = Math.abs(downY - (int)ev.getY());
				int clickThrough = DeviceUtils.dpToPx(20, getContext());
				
				tapEvent = ((dX < clickThrough) && (dY < clickThrough));
			case MotionEvent.ACTION_CANCEL:	
				LinearLayout linearlayout = (LinearLayout) getChildAt(0);
				
				// Reads back the cell marked on ACTION_DOWN and clears it; at most one cell is
				// marked.
				for (int j = 0; j < linearlayout.getChildCount() && linearlayout.getChildAt(j) instanceof RelativeLayout; j++)
				{
					RelativeLayout relativelayout = (RelativeLayout) linearlayout.getChildAt(j);
					View touchView = relativelayout.getChildAt(1);
					
					if (touchView.isSelected())
					{
						i = j;
						touchView.setSelected(false);
						break;
					}
				}
				break;
			}
			
			// Only an up within tap distance over a marked cell opens a video.
			if (tapEvent && i >= 0 && activity != null)
			{
				// The cell position equals the thumbUrls index used when the cell was built.
				activity.openMedia(videoUrls.get(i));
			}
			return super.onTouchEvent(ev);
		}
	}
	
	/**
	 * Pixel width of one thumbnail; set by setVideoGallery and zero before it runs.
	 */
	private int cellWidth;
	/**
	 * Touch-tracking state shared by both scroll-view handlers across one gesture.
	 */
	private float lastX, lastY, totalDx, totalDy;
}
