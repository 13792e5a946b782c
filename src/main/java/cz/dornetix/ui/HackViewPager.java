/*
 * ViewPager whose touch interception and touch handling run inside try blocks, so an exception
 * thrown by the base implementation during a gesture is discarded instead of propagating.
 */
package cz.dornetix.ui;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackViewPager extends ViewPager
{
	public HackViewPager(Context context)
	{
		super(context);
	}

	public HackViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Stays false when the base call throws, so the event is then reported as not intercepted.
		boolean result = false;
		try
		{
			result = super.onInterceptTouchEvent(ev);
		}
		catch (Exception e)
		{
			// exceptions from touch handling are swallowed
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean result = false;
		try
		{
			result = super.onTouchEvent(ev);
		}
		catch (Exception e)
		{
			// exceptions from touch handling are swallowed
		}
		return result;
	}
}
