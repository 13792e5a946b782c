/*
 * Cell of the horizontal photo strip: initLayout sizes its thumbnail from the screen width and
 * finds the title, setGallery fills the title and stores the gallery as the view tag, and
 * loadImage reads that tag to fetch the thumbnail through the memory cache.
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.selratec.iSport.App;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.model.PhotoGallery;
import fd.ActivityUtils;

public class HorizontalPhotoGalleryCell extends LinearLayout
{
	private ImageView image;
	private TextView title;

	public HorizontalPhotoGalleryCell(Context context)
	{
		super(context);
	}

	public HorizontalPhotoGalleryCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void initLayout() {

		int cellWidth = 0;
		int cellHeight = 0;

		// The thumbnail keeps a 130:80 shape at 130/320 of the screen width; on a 320dp screen it
		// is 130dp by 80dp.
		cellWidth = ActivityUtils.getScreenWidthDp(getContext()) * 130 / 320;
		cellHeight = cellWidth * 80 / 130;

		image = (ImageView) findViewById(R.id.horizontalphotogalerycell_imageview);
		image.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils.dpToPx(cellWidth, getContext()), DeviceUtils.dpToPx(cellHeight, getContext())));

		title = (TextView) findViewById(R.id.horizontalphotogalerycell_textview);

	}

	public void setGallery(PhotoGallery gallery)
	{
		title.setText(gallery.getTitle());
		setTag(gallery);
	}

	public void loadImage()
	{
		PhotoGallery gallery = (PhotoGallery) getTag();
		// Before setGallery the tag is null and nothing loads.
		if (gallery != null)
		{
			App.getMemoryCache().display(gallery.getImageUrl(), image, 2, getContext());
		}
	}
}
