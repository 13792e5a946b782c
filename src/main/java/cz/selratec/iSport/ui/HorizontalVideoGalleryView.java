/*
 * setItems rebuilds the video strip panel from a list of videos, recycling the previous cells'
 * thumbnails first, and keeps the new cells so loadImages and recycleImages can later fetch or
 * release their thumbnails together. A null list shows an offline message instead of cells.
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.model.VideoItem;

import java.util.ArrayList;
import java.util.Vector;

public class HorizontalVideoGalleryView extends RelativeLayout
{
	private Vector<HorizontalVideoGalleryCell> cells = new Vector<HorizontalVideoGalleryCell>();

	public HorizontalVideoGalleryView(Context context)
	{
		super(context);
	}

	public HorizontalVideoGalleryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setItems(ArrayList<VideoItem> videos)
	{
		// Must run before cells is cleared, otherwise the old cells could no longer be reached to
		// release their bitmaps.
		recycleImages();
		LinearLayout panel = (LinearLayout) findViewById(R.id.horizontalphotogalerypanel);
		panel.removeAllViews();
		cells.clear();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (videos == null)
		{
			TextView textView = (TextView) inflater.inflate(R.layout.no_items, panel, false);
			textView.setText(getContext().getString(R.string.no_videogallery_offline));
			panel.addView(textView);
		}
		else
		{
			int marginHorizontalPx = (int) getResources().getDimension(R.dimen.dp_5);
			LinearLayout startSpacer = new LinearLayout(getContext());
			startSpacer.setLayoutParams(new RelativeLayout.LayoutParams(marginHorizontalPx, RelativeLayout.LayoutParams.FILL_PARENT));
			panel.addView(startSpacer);

			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(1, getContext()), RelativeLayout.LayoutParams.FILL_PARENT);
			dividerParams.setMargins(marginHorizontalPx, 0, marginHorizontalPx, 0);

			// For two videos the panel holds start spacer, cell, divider, cell, end spacer; an
			// empty list leaves only the start spacer.
			for (int i = 0; i < videos.size(); i++)
			{
				VideoItem video = videos.get(i);
				HorizontalVideoGalleryCell cell = (HorizontalVideoGalleryCell) inflater.inflate(R.layout.horizontalvideogalerycell, panel, false);

				cell.setVideo(video);
				// The video is also stored as the cell tag, apart from the field setVideo keeps.
				cell.setTag(video);
				panel.addView(cell);
				cells.add(cell);

				if (i < videos.size() - 1)
				{
					View divider = new View(getContext());
					divider.setLayoutParams(dividerParams);
					divider.setBackgroundColor(getResources().getColor(R.color.article_separator));
					panel.addView(divider);
				}
				else
				{
					LinearLayout endSpacer = new LinearLayout(getContext());
					// The end spacer width is 5dp converted by dpToPx rather than the dp_5
					// dimension used for the start spacer.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(5, getContext()), LayoutParams.FILL_PARENT);
					endSpacer.setLayoutParams(params);
					panel.addView(endSpacer);
				}
			}
		}
	}

	public void loadImages()
	{
		for (int i = 0; i < cells.size(); i++)
		{
			cells.get(i).loadImage();
		}
	}

	/**
	 * Each cell empties its image view; bitmaps are recycled only for cells whose tag reads "1".
	 */
	public void recycleImages()
	{
		for (int i = 0; i < cells.size(); i++)
		{
			cells.get(i).recycleImage();
		}
	}
}
