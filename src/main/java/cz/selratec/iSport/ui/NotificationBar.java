/*
 * Notification strip that starts hidden, and on show sets its text, becomes visible and plays the
 * notification_bar animation with itself as listener. When that animation ends it hides itself
 * again, so the bar is on screen only while the animation runs.
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.selratec.iSport.R;

public class NotificationBar extends RelativeLayout implements Animation.AnimationListener
{
    public NotificationBar(Context context) {
    	super(context);
    	hide();
    }
    
    public NotificationBar(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	hide();
    }
    
    public NotificationBar(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	hide();
    }
    
    private void hide()
    {
    	setVisibility(GONE);
    }
    
    public void show(String text, Context context)
    {
    	TextView textView = (TextView) findViewById(R.id.notification_text);
    	textView.setText(text);
    	// Visibility is set before the animation starts, since a GONE view is not drawn and the
    	// animation would not show.
    	setVisibility(VISIBLE);
    	Animation animSlide = AnimationUtils.loadAnimation(context, R.anim.notification_bar);
    	animSlide.setAnimationListener(this);
    	startAnimation(animSlide);
    }

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		setVisibility(GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
