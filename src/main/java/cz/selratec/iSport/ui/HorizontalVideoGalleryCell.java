/*
 * Cell of the horizontal video strip that shows a thumbnail, title and play overlay. Its size is
 * computed by the first cell and kept in static fields shared by all cells. setVideo binds a video
 * and marks the thumbnail with the tag "0", loadImage fetches the thumbnail only while that mark
 * is present, and recycleImage empties the image, recycling the bitmap only when the tag is "1".
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.selratec.iSport.App;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.model.VideoItem;
import fd.ActivityUtils;

public class HorizontalVideoGalleryCell extends RelativeLayout
{
	private static int cellHeight = 0;
	private static int cellWidth = 0;
	private VideoItem video;

	public HorizontalVideoGalleryCell(Context context)
	{
		super(context);
		computeSize();
	}

	public HorizontalVideoGalleryCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		computeSize();
	}

	private void computeSize()
	{
		// Zero means not yet computed; later cells reuse the stored size even if the screen width
		// changes.
		if (cellWidth == 0 || cellHeight == 0)
		{
			// On a 360dp screen: 146dp wide and 89dp high, as in the photo cell.
			cellWidth = ActivityUtils.getScreenWidthDp(getContext()) * 130 / 320;
			cellHeight = cellWidth * 80 / 130;
		}
	}

	public void setVideo(VideoItem video)
	{
		this.video = video;
		ImageView image = (ImageView) findViewById(R.id.horizontalvideogalerycell_imageview);
		image.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils.dpToPx(cellWidth, getContext()), DeviceUtils.dpToPx(cellHeight, getContext())));

		image.setTag("0");

		TextView title = (TextView) findViewById(R.id.horizontalvideogalerycell_textview);
		title.setText(video.getTitle());

		ImageView playIcon = (ImageView) findViewById(R.id.horizontalvideogalerycell_play);
		playIcon.measure(0, 0);

		LinearLayout playPanel = (LinearLayout) findViewById(R.id.horizontalvideogalerycell_play_panel);
		// The play panel covers the thumbnail area plus an extra dp_10 of height.
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(cellWidth, getContext()), DeviceUtils.dpToPx(cellHeight, getContext()) + (int) getResources().getDimension(R.dimen.dp_10));
		playPanel.setLayoutParams(lParams);
	}

	public void loadImage()
	{
		ImageView image = (ImageView) findViewById(R.id.horizontalvideogalerycell_imageview);
		// The load runs only while the tag equals "0", the mark setVideo sets.
		if (image.getTag() != null && image.getTag().equals("0"))
		{
			App.getMemoryCache().display(video.getImageUrl(), image, 2, getContext());
		}
	}

	public void recycleImage()
	{
		ImageView image = (ImageView) findViewById(R.id.horizontalvideogalerycell_imageview);
		if (image.getTag() != null && image.getTag().equals("1"))
		{
			BitmapDrawable bmpDrawable = (BitmapDrawable) image.getDrawable();
			if (bmpDrawable != null)
			{
				Bitmap bitmap = bmpDrawable.getBitmap();

				if (bitmap != null)
				{
					bitmap.recycle();
				}
			}
		}
		// Runs on every call, so the view is emptied whatever the tag says.
		image.setImageBitmap(null);
	}
}
