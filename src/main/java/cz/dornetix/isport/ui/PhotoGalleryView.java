/*
 * A preview strip for a photo gallery showing up to three thumbnails, lock icons and a photo
 * count, where a tap reports the index of the tapped thumbnail to an OnItemClickListener.
 * initViews must run first, since it finds the children, tags each clickable with its index and
 * registers itself as their click handler. bindGallery then fills the strip from a PhotoGallery
 * and loads thumbnails, while updateGallery shows the same layout from a bare count with empty
 * images. On screens narrower than 360dp the third thumbnail is always removed.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dornetix.isport.model.GalleryItem;
import cz.dornetix.isport.model.PhotoGallery;
import cz.selratec.iSport.R;

import fd.ActivityUtils;
import fd.ImageLoader;

public class PhotoGalleryView extends LinearLayout implements View.OnClickListener {
    public interface OnItemClickListener {
        void onItemSelected(int index);
    }

    public FrameLayout panel1;
	public FrameLayout panel2;
	public FrameLayout panel3;
	public ImageView image1;
	public ImageView image2;
	public ImageView image3;
	public TextView titleView;
	public TextView subtitleView;
	public ImageView lockView1;
	public ImageView lockView2;
	public ImageView lockView3;
	public OnItemClickListener listener;

	public PhotoGalleryView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * For positive values the first icon shows only at exactly 1 and each other icon for values up
	 * to its position: 1 shows all three, 2 the second and third, 3 just the third; 0 or less, or
	 * above 3, hides all of them.
	 */
	private void setLocks(int locks) {
		if (locks > 0) {
			lockView1.setVisibility(locks == 1 ? View.VISIBLE : View.GONE);
			lockView2.setVisibility(locks <= 2 ? View.VISIBLE : View.GONE);
			lockView3.setVisibility(locks <= 3 ? View.VISIBLE : View.GONE);
		} else {
			lockView1.setVisibility(View.GONE);
			lockView2.setVisibility(View.GONE);
			lockView3.setVisibility(View.GONE);
		}
	}

	public void initViews() {
		this.panel1 = (FrameLayout) this.findViewById(R.id.panel_1);
		this.panel2 = (FrameLayout) this.findViewById(R.id.panel_2);
		this.panel3 = (FrameLayout) this.findViewById(R.id.panel_3);

		this.image1 = (ImageView) this.findViewById(R.id.image_1);
		this.image2 = (ImageView) this.findViewById(R.id.image_2);
		this.image3 = (ImageView) this.findViewById(R.id.image_3);

		this.lockView1 = (ImageView) this.findViewById(R.id.gallery_lock_1);
		this.lockView2 = (ImageView) this.findViewById(R.id.gallery_lock_2);
		this.lockView3 = (ImageView) this.findViewById(R.id.gallery_lock_3);

		this.titleView = (TextView) this.findViewById(R.id.gallery_title);
		this.subtitleView = (TextView) this.findViewById(R.id.gallery_subtitle);

		// The whole strip carries index 0, so a tap outside the three panels opens the first
		// photo.
		this.setTag(0);
		this.setOnClickListener(this);
		this.panel1.setTag(0);
		this.panel1.setOnClickListener(this);
		this.panel2.setTag(1);
		this.panel2.setOnClickListener(this);
		this.panel3.setTag(2);
		this.panel3.setOnClickListener(this);

		// Any value above 3 hides all three lock icons until a gallery is bound.
		setLocks(0x7FFF);
		
		// On phones the count panel is pinned to the right edge with dp_10 horizontal padding;
		// tablets keep the inflated layout.
		if (!ActivityUtils.isTablet(this.getContext())) {
			final LinearLayout countPanel = (LinearLayout) this.findViewById(R.id.gallery_count_panel);
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) countPanel.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			final int padding = (int) this.getResources().getDimension(R.dimen.dp_10);
			countPanel.setPadding(padding, 0, padding, 0);
		}
	}

	/**
	 * A missing item leaves its panel INVISIBLE so the remaining thumbnails keep their positions.
	 */
	public final void showPreview(int index, View panel, ImageView image, PhotoGallery gallery) {
		GalleryItem item = gallery.getItem(index);

		if (item != null) {
			panel.setVisibility(View.VISIBLE);
			ImageLoader.load(item.getThumb()).into(image);
		} else {
			panel.setVisibility(View.INVISIBLE);
		}
	}

	public void bindGallery(PhotoGallery gallery, int color) {
		if (gallery != null) {
			setLocks(gallery.getLock());

			// First img
			showPreview(0, panel1, image1, gallery);
			showPreview(1, panel2, image2, gallery);
			// Below 360dp wide the third panel is removed from the layout entirely rather than
			// just hidden.
			if (ActivityUtils.getScreenWidthDp(getContext()) >= 360) {
				showPreview(2, panel3, image3, gallery);
			} else {
				panel3.setVisibility(View.GONE);
			}

			// Photos count
			int count = gallery.getPhotoCount();
			titleView.setText(Integer.toString(count));
			titleView.setTextColor(color);
			// Plural form chosen by the count, so 1 and 5 photos can use different words.
			subtitleView.setText(this.getResources().getQuantityString(R.plurals.gallery_photo, count));
			subtitleView.setTextColor(color);
			titleView.setVisibility(View.VISIBLE);
			subtitleView.setVisibility(View.VISIBLE);
		} else {
			// With no gallery, all three panels keep their space but the count disappears.
			panel1.setVisibility(View.INVISIBLE);
			panel2.setVisibility(View.INVISIBLE);
			panel3.setVisibility(View.INVISIBLE);
			subtitleView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets visibility from the count alone and clears any earlier thumbnails without loading new
	 * ones; count 2 shows the first two panels empty and leaves the third INVISIBLE.
	 */
	public void updateGallery(int count, int lock, int color) {
		setLocks(lock);

		// First img
		panel1.setVisibility(count >= 1 ? View.VISIBLE : View.INVISIBLE);
		image1.setImageBitmap(null);
		panel2.setVisibility(count >= 2 ? View.VISIBLE : View.INVISIBLE);
		image2.setImageBitmap(null);
		if (ActivityUtils.getScreenWidthDp(getContext()) >= 360) {
			panel3.setVisibility(count >= 3 ? View.VISIBLE : View.INVISIBLE);
			image3.setImageBitmap(null);
		} else {
			panel3.setVisibility(View.GONE);
		}

		// Photos count
		titleView.setText(Integer.toString(count));
		titleView.setTextColor(color);
		subtitleView.setText(this.getResources().getQuantityString(R.plurals.gallery_photo, count));
		subtitleView.setTextColor(color);
		titleView.setVisibility(View.VISIBLE);
		subtitleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Falls back to 0 when the tag is missing or not an Integer, because the failed cast or
		// unboxing is caught.
		int position = 0;
		try {
			position = (Integer) v.getTag();
		} catch (Exception ex) {}
		if (listener != null)
			listener.onItemSelected(position);
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}
}
