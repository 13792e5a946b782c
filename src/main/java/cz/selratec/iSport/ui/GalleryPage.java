/*
 * Full-screen gallery page that shows one zoomable photo with an optional caption and a progress
 * bar. init must run first, after the layout is inflated, because it looks up the child views that
 * showImage, clearImage and setBarsVisible use. showImage loads the bitmap from the app memory
 * cache on a background task and sets it on the photo view on the UI thread. Taps and downward
 * flings on an unzoomed photo go to the Listener, and setBarsVisible slides the caption in or out.
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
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

import cz.selratec.iSport.App;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.DeviceUtils;

import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import fd.ActivityUtils;

public class GalleryPage extends RelativeLayout
{
	private PhotoView photoView;
	private TextView description;
	private ProgressBar progressBar;

	public GalleryPage(Context context)
	{
		super(context);
	}

	public GalleryPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GalleryPage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void init(final Listener listener, final boolean shouldDisplayTitle)
	{
		description = (TextView) findViewById(R.id.photo_desc);
		if (!shouldDisplayTitle)
		{
			description.setVisibility(View.GONE);
		}
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		photoView = (PhotoView) findViewById(R.id.photo_view);
		// Minimum, medium and maximum zoom; the double-tap handler below toggles between the 1 and
		// 4 levels.
		photoView.setScaleLevels(1, 4, 5);
		photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (listener != null)
				{
					listener.onTap(GalleryPage.this);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// Any zoom above 1 resets to 1, otherwise it zooms to 4, both animated around the
				// tap point.
				if (photoView.getScale() > 1)
				{
					photoView.setScale(1, e.getX(), e.getY(), true);
				}
				else
				{
					photoView.setScale(4, e.getX(), e.getY(), true);
				}
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e)
			{
				return false;
			}
		});
		// a mostly vertical downward fling on an unzoomed image counts as swipe down
		photoView.setOnSingleFlingListener(new OnSingleFlingListener()
		{
			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
			{
				if (photoView.getScale() == 1)
				{
					float distanceX = end.getX() - start.getX();
					float distanceY = end.getY() - start.getY();
					// Example: dx 100, dy 200 passes because 200 > 150; an upward fling (dy < 0)
					// or dx 150, dy 200 (limit 225) does not.
					if (distanceY > 0 && Math.abs(distanceY) > Math.abs(distanceX) * 1.5f)
					{
						if (listener != null)
						{
							listener.onSwipeDown();
						}
					}
				}

				// Returning false leaves the fling unconsumed whether or not the listener was
				// told.
				return false;
			}
		});
	}

	public void clearImage()
	{
		photoView.setImageBitmap(null);
	}

	public void showImage(final String urlString, final String desc, final Context context)
	{
		if (!TextUtils.isEmpty(desc))
		{
			description.setText(desc);
		}
		else
		{
			description.setVisibility(View.GONE);
		}

		// Checked before the load starts, so a bitmap already in memory appears without the
		// fade-in.
		final boolean cached = App.getMemoryCache().contains(urlString);

		AsyncTask<Void, Bitmap, Bitmap> asyncTask = new AsyncTask<Void, Bitmap, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				return App.getMemoryCache().get(urlString, context);
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				progressBar.setVisibility(GONE);
				photoView.setImageBitmap(result);

				if (!cached)
				{
					Animation animNew = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
					photoView.startAnimation(animNew);
				}

				super.onPostExecute(result);
			}
		};

		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool lets
		// several pages load at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			asyncTask.execute();
		}
	}

	public interface Listener
	{
		void onSwipeDown();

		void onTap(GalleryPage view);
	}

	public void setBarsVisible(final boolean visible)
	{
		// Measures the caption at full screen width with unbounded height to learn its height even
		// while it is hidden.
		description.measure(MeasureSpec.makeMeasureSpec(ActivityUtils.getScreenWidth(getContext()), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		final int descriptionHeight = description.getMeasuredHeight();

		// Example with a 60px caption: showing slides it from 60px below up to its place, hiding
		// slides it from its place down by 60px.
		Animation animation = new TranslateAnimation(0, 0, (visible) ? descriptionHeight : 0, (visible) ? 0 : descriptionHeight);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(250);
		// Without fill-after the view jumps back when the animation ends, so onAnimationEnd sets
		// INVISIBLE to keep a hidden caption out of sight.
		animation.setFillAfter(false);
		description.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(final Animation animation)
			{
				description.setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationEnd(final Animation animation)
			{
				description.setVisibility(visible ? VISIBLE : INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation animation)
			{
			}
		});
	}
}
