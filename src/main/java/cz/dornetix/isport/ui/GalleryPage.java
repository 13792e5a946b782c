/*
 * A full-screen gallery page that shows one zoomable photo with a caption, loads its bitmap off
 * the UI thread and reports taps, downward flings and load failures to a PageListener. setup must
 * run first, because it finds the child views that every other method uses and installs the
 * gesture handlers. showItem then sets the caption and starts an ImageLoadTask, whose result on
 * the UI thread swaps the spinner for the image or the empty view; cancelLoad stops that task.
 * setBarsVisible slides the caption in or out.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import cz.dornetix.isport.model.GalleryItem;
import cz.selratec.iSport.R;

import fd.ActivityUtils;
import fd.AsyncLoadTask;
import fd.ImageLoader;

import java.lang.ref.WeakReference;

public class GalleryPage extends RelativeLayout {
	public interface PageListener {
		void onFlingDown();
		void onTap();
		void onLoadFailed(GalleryPage page, GalleryItem item);
	}

	public PhotoView photoView;
	public TextView descView;
	public ProgressBar progressBar;
	public View emptyView;
	public ImageLoadTask loadTask;
	public PageListener listener;

	/**
	 * Caption padding as inflated, captured in setup so later insets are added on top of it rather
	 * than replacing it.
	 */
	public int topPadding = 0;
	public int leftPadding = 0;

	public GalleryPage(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public void setup(PageListener listener, int[] padding) {
		this.listener = listener;
		descView = (TextView) this.findViewById(R.id.photo_desc);
		progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
		emptyView = this.findViewById(R.id.empty);

		// Read before setDescPadding overwrites them; padding must hold left, top, right and
		// bottom, and its top value is not used.
		leftPadding = descView.getPaddingLeft();
		topPadding = descView.getPaddingTop();
		setDescPadding(padding[0], padding[1], padding[2], padding[3]);

		photoView = (PhotoView) this.findViewById(R.id.photo_view);
		// Minimum, medium and maximum zoom; the double-tap toggle below jumps between the first
		// two.
		photoView.setScaleLevels(1.0f, 4.0f, 5.0f);
		photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null)
					listener.onTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above 1x double-taps back to fit, otherwise it zooms to 4x around the
				// tap point.
				if (photoView.getScale() > 1.0f) {
					photoView.setScale(1.0f, e.getX(), e.getY(), true);
				} else {
					photoView.setScale(4.0f, e.getX(), e.getY(), true);
				}
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
		});
		photoView.setOnSingleFlingListener((e1, e2, x, y) -> handleFling(listener, e1, e2, x, y));

	}

	/**
	 * Fires onFlingDown only at exactly 1x zoom, for a fling that starts in the lower half of the
	 * screen, moves down and is more than 1.5 times as vertical as horizontal: diffX 100 with
	 * diffY 160 passes (160 > 150), diffY 140 does not. Always returns false, so the fling is
	 * reported as not handled.
	 */
	public final boolean handleFling(PageListener pageListener, MotionEvent e1, MotionEvent e2, float x, float y) {
		if (photoView.getScale() == 1.0f) {
			final float diffX = e2.getX() - e1.getX();
			final float diffY = e2.getY() - e1.getY();
			int appHalfH = ActivityUtils.getScreenHeight(this.getContext()) / 2;

			if (e1.getY() > appHalfH && diffY > 0 && (Math.abs(diffY) > Math.abs(diffX) * 1.5f) && pageListener != null) {
				pageListener.onFlingDown();
			}
		}
		return false;
	}

	public void setDescPadding(int left, int top, int right, int bottom) {
		// Uses the larger side inset on both sides so the caption stays centred: base left padding
		// 16 with insets 0 and 48 gives 64 left and right, and a bottom inset of 24 over base top
		// 8 gives 32.
		int xPadding = leftPadding + Math.max(left, right);
		int bottomOffset = topPadding + bottom;

		descView.setPadding(xPadding, this.topPadding, xPadding, bottomOffset);
	}

	/**
	 * Cancels with interruption and drops the reference, then clears the shown bitmap.
	 */
	public void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		photoView.setImageBitmap(null);
	}

	/**
	 * Holds the page and context weakly so a pending decode does not keep a discarded page alive;
	 * if either is gone when the work starts it returns null without decoding.
	 */
	public static class ImageLoadTask extends AsyncLoadTask<Void, Void, Bitmap> {
		public final WeakReference<GalleryPage> pageRef;
		public final WeakReference<Context> contextRef;
		public final GalleryItem item;
		public boolean fromCache;

		public ImageLoadTask(GalleryPage page, GalleryItem item, Context context) {
			this.pageRef = new WeakReference<>(page);
			this.contextRef = new WeakReference<>(context);
			this.item = item;
		}

		@Override
		public Bitmap doInBackground(Void... params) {
			GalleryPage page = pageRef.get();
			Context ctx = contextRef.get();
			if (page != null && ctx != null) {
				// Checked before decoding, since decoding may fill the cache; only images that
				// were not already cached fade in.
				fromCache = ImageLoader.getInstance().getCachedPath(item.getImage()) != null;
				return ImageLoader.decodeBitmap(item.getImage());
			}
			return null;
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			GalleryPage page = pageRef.get();

			// A null bitmap counts as a failure: the image is cleared, the empty view is shown and
			// the listener is told which item failed. In both cases the page's task reference is
			// cleared afterwards.
			if (page != null) {
				getProgressBar(page).setVisibility(View.GONE);
				getPhotoView(page).setImageBitmap(bitmap);

				if (bitmap != null) {
					if (!fromCache) {
						Animation anim = AnimationUtils.loadAnimation(page.getContext(), android.R.anim.fade_in);
						getPhotoView(page).startAnimation(anim);
					}
				} else {
					getEmptyView(page).setVisibility(View.VISIBLE);

					if (getListener(page) != null) {
						getListener(page).onLoadFailed(page, this.item);
					}
				}
				setLoadTask(page, null);
			}
		}
	}

	/**
	 * Static accessors through which the nested static task and the anonymous listeners reach the
	 * page's fields.
	 */
	public static PhotoView getPhotoView(GalleryPage page) {
		return page.photoView;
	}
	public static PageListener getListener(GalleryPage page) {
		return page.listener;
	}
	public static TextView getDescView(GalleryPage page) {
		return page.descView;
	}
	public static ProgressBar getProgressBar(GalleryPage page) {
		return page.progressBar;
	}
	public static View getEmptyView(GalleryPage page) {
		return page.emptyView;
	}
	public static ImageLoadTask setLoadTask(GalleryPage page, ImageLoadTask task) {
		page.loadTask = task;
		return task;
	}

	public void showItem(GalleryItem item, boolean barsVisible) {
		descView.setText(item.getText());
		// INVISIBLE rather than GONE keeps the caption's layout space; an empty caption stays
		// hidden even when the bars are shown.
		if (!TextUtils.isEmpty(item.getText()) && barsVisible) {
			descView.setVisibility(View.VISIBLE);
		} else {
			descView.setVisibility(View.INVISIBLE);
		}

		// The application context is passed so the task does not hold the page's own context.
		loadTask = new ImageLoadTask(this, item, this.getContext().getApplicationContext());
		loadTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
	}

	public void setBarsVisible(final boolean visible) {
		// Does nothing for an empty caption, leaving its visibility as it was.
		if (descView.getText() != null && descView.getText().length() > 0) {
			// Measured at full screen width with an unspecified height (a spec of 0) to get the
			// caption's full height as the slide distance.
			int measureSpec = View.MeasureSpec.makeMeasureSpec(ActivityUtils.getScreenWidth(this.getContext()), View.MeasureSpec.EXACTLY);
			descView.measure(measureSpec, 0);
			int offset = descView.getMeasuredHeight();

			float toTranslate = visible ? offset : 0;
			float fromTranslate = visible ? 0 : offset;

			// Y moves from the measured height to 0 when showing, sliding the caption up into
			// place, and from 0 to that height when hiding; fill-after is off, so the end
			// listener's visibility decides the final state.
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, toTranslate, Animation.ABSOLUTE, fromTranslate);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setDuration(250);
			anim.setFillAfter(false);
			descView.startAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Made visible at the start in both directions so a hiding caption is seen
					// sliding out.
					getDescView(GalleryPage.this).setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					getDescView(GalleryPage.this).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
		}
	}
}
