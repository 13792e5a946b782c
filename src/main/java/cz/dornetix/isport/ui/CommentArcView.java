/*
 * Draws one decorative curved line, 2 dp wide in the drawer_line colour, using the system display
 * density for the width.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.selratec.iSport.R;

public class CommentArcView extends View
{
    public Paint strokePaint;
    public float strokeWidth = 1;

    public CommentArcView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    public final void initPaint()
    {
        strokeWidth = 2 * Resources.getSystem().getDisplayMetrics().density;
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(strokeWidth);
        this.strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.drawer_line));
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The oval's centre lies near the top-right corner: it reaches from half a stroke at the
        // left to twice the width, and from one height above to the bottom. Angles 70 to 180 trace
        // its lower-left quarter, from the bottom edge up to the left edge.
        canvas.drawArc(strokeWidth / 2, 0 - getHeight(), getWidth() * 2, getHeight() - strokeWidth / 2, 70, 110, false, strokePaint);
    }
}
