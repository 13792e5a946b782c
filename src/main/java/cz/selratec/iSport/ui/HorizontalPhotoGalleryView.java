/*
 * setItems rebuilds the strip panel from a list of galleries, and loadImages later asks each cell
 * built by the last setItems call to fetch its thumbnail, so image loading can wait until the
 * strip is needed. A null list shows an offline message instead of cells.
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
import cz.selratec.iSport.model.PhotoGallery;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Horizontal strip of gallery cells. The cells shown are kept in cells for loadImages.
 */
public class HorizontalPhotoGalleryView extends RelativeLayout
{
	private Vector<HorizontalPhotoGalleryCell> cells = new Vector<HorizontalPhotoGalleryCell>();

	public HorizontalPhotoGalleryView(Context context)
	{
		super(context);
	}

	public HorizontalPhotoGalleryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setItems(ArrayList<PhotoGallery> galleries)
	{
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout panel = (LinearLayout) findViewById(R.id.horizontalphotogalerypanel);
		panel.removeAllViews();
		// Cleared together with the panel so loadImages never touches cells from an earlier call.
		cells.clear();
		if (galleries == null) // no items
		{
			TextView textView = (TextView) inflater.inflate(R.layout.no_items,
					panel, false);
			textView.setText(getContext().getString(
					R.string.no_photogallery_offline));
			panel.addView(textView);
		}
		else
		{
			// The same pixel margin is used for both spacers and on each side of the 1dp dividers.
			int marginHorizontalPx = (int) getResources().getDimension(
					R.dimen.dp_5);

			LinearLayout startSpacer = new LinearLayout(getContext());
			startSpacer.setLayoutParams(new RelativeLayout.LayoutParams(
					marginHorizontalPx, RelativeLayout.LayoutParams.FILL_PARENT));
			panel.addView(startSpacer);

			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
					DeviceUtils.dpToPx(1, getContext()), RelativeLayout.LayoutParams.FILL_PARENT);
			dividerParams.setMargins(marginHorizontalPx, 0, marginHorizontalPx, 0);

			// For three galleries the panel gets seven children: start spacer, cell, divider,
			// cell, divider, cell, end spacer. An empty list leaves only the start spacer.
			for (int i = 0; i < galleries.size(); i++)
			{
				PhotoGallery gallery = galleries.get(i);
				HorizontalPhotoGalleryCell cell = (HorizontalPhotoGalleryCell) inflater
						.inflate(R.layout.horizontalphotogalerycell, panel,
								false);

				cell.initLayout(); // heigh and width of cell depend on screen
									// resolution. So need init after container
									// panel is created
				cell.setGallery(gallery);
				cell.setTag(gallery);
				panel.addView(cell);
				cells.add(cell);

				// Dividers go only between cells; the last cell is followed by the end spacer
				// instead.
				if (i < galleries.size() - 1)
				{
					View divider = new View(getContext());
					divider.setLayoutParams(dividerParams);
					divider.setBackgroundColor(getResources().getColor(
							R.color.article_separator));
					panel.addView(divider);
				}
				else
				{
					LinearLayout endSpacer = new LinearLayout(getContext());
					endSpacer.setLayoutParams(new RelativeLayout.LayoutParams(
							marginHorizontalPx, RelativeLayout.LayoutParams.FILL_PARENT));
					panel.addView(endSpacer);
				}
			}
		}
	}

	/**
	 * Does nothing before setItems or after a null list, since cells is then empty.
	 */
	public void loadImages()
	{
		for (int i = 0; i < cells.size(); i++)
		{
			cells.get(i).loadImage();
		}
	}
}
