/*
 * Circular progress ring: a full track circle with a fill arc on top, plus an optional TextView
 * that shows the whole percent. Progress is kept in hundredths of a percent, so animated steps are
 * finer than one percent. setup must be called before the view draws, because it creates the paint
 * and bounds that onDraw uses. setProgressPercent either applies the value at once or runs
 * ProgressAnimation, which calls applyProgress on every frame.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.selratec.iSport.R;

public class CirclePercentProgressbar extends View
{
    public Paint strokePaint;
    public RectF arcBounds;
    public int trackColor;
    public int fillColor;
    public TextView percentView;
    public int progress; // hundredth of percent

    /**
     * A 500 ms linear tween from the progress at construction time to the target, both in
     * hundredths of a percent.
     */
    public static class ProgressAnimation extends Animation
    {
        public final CirclePercentProgressbar target;
        public final int startValue;
        public final int endValue;

        public ProgressAnimation(CirclePercentProgressbar progressbar, int toValue)
        {
            target = progressbar;
            startValue = progressbar.getProgress();
            endValue = toValue;
            setDuration(500);
            setInterpolator(new LinearInterpolator());
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            final float factor = getInterpolator().getInterpolation(interpolatedTime);
            // Example: from 0 to 7500 at factor 0.5 the value is 3750, and the label reads 37.
            final int value = (int)(startValue + (endValue - startValue) * factor);
            target.applyProgress(value);
        }
    }

    public CirclePercentProgressbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setup(TextView percentView, int sizePx)
    {
        this.percentView = percentView;
        getLayoutParams().width = sizePx;
        getLayoutParams().height = sizePx;

        final float strokeWidth = getResources().getDimension(R.dimen.circle_percent_progress_stroke);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.trackColor = ContextCompat.getColor(getContext(), R.color.circle_percent_progress_bg);
        this.fillColor = ContextCompat.getColor(getContext(), R.color.circle_percent_progress_fill);

        // The bounds are inset by the stroke width on every side, so the stroke, which is centred
        // on the arc, stays inside the square view.
        arcBounds = new RectF(strokeWidth, strokeWidth, sizePx - strokeWidth, sizePx - strokeWidth);
    }

    public void setProgressPercent(int percent, boolean animate)
    {
        // Converts a whole percent to hundredths: 75 becomes 7500.
        final int target = percent * 100;
        if(animate)
        {
            startAnimation(new ProgressAnimation(this, target));
        }
        else
        {
            applyProgress(target);
        }
    }

    public final void applyProgress(int value)
    {
        this.progress = value;
        if(this.percentView != null)
        {
            // Integer division drops the hundredths, so 7599 shows as 75.
            this.percentView.setText(this.percentView.getResources().getString(R.string.percent_value, value / 100));
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        strokePaint.setColor(trackColor);
        // An angle of -90 starts at twelve o'clock, and positive sweeps run clockwise.
        canvas.drawArc(arcBounds, -90, 360, false, strokePaint);

        // 10000 hundredths make a full 360 degrees: 7500 sweeps 270 degrees.
        float sweep = 360 * progress / 10000f;
        strokePaint.setColor(fillColor);
        canvas.drawArc(arcBounds, -90, sweep, false, strokePaint);
    }

    public int getProgress()
    {
        return progress;
    }
}
