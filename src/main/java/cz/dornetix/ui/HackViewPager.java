package cz.dornetix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that never lets touch handling throw (zoomable pages can hand it broken pointer
 * sequences). AndroidX twin of cz.selratec.iSport.ui.HackViewPager.
 */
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
