/*
 * A card that joins neighbouring cards into one visual group by adjusting its margins, corner
 * radius and content padding, and its parent's bottom padding, according to its position in the
 * group. setBaseMargin and setCornerRadius only store values, so they must be called before
 * setCardStyle reads them.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

public class GroupedCardView extends CardView {
    /**
     * 4dp in pixels from the system density, e.g. 8 at density 2.
     */
    public static final int baseSpacing = (int) (4 * Resources.getSystem().getDisplayMetrics().density );

	public GroupedCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public int cardStyle = -1;
    public int baseMargin = 0;
    public float cornerRadius = 0;

    // 0: single card, 1: first card of a group, 2: card inside a group, 3: last card of a group
    public void setCardStyle(int style) {
        // Skipped when the style is unchanged; cardStyle starts at -1 so the first call always
        // applies. The parent must be a View and the layout params MarginLayoutParams. A style
        // outside 0 to 3 only clears the parent's padding.
        if (style != cardStyle) {
            cardStyle = style;
            int bottom = style == 0 ? baseSpacing : 0;
			((View)this.getParent()).setPadding(0, 0, 0, bottom);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();

            if (style == 0) {
                lp.topMargin = baseMargin;
                // The parent's baseSpacing bottom padding makes up the difference: baseMargin 16
                // with spacing 8 gives an 8 margin plus 8 padding.
                lp.bottomMargin = baseMargin - baseSpacing;

                this.setRadius(cornerRadius);
                setContentPadding(0, 0, 0, 0);
            } else if (style == 1) {
                lp.topMargin = baseMargin;
                // The negative margin lets the next card overlap this card's bottom corner strip,
                // and the matching content padding keeps content out of it; radius 12 gives margin
                // -12 and padding 12.
                lp.bottomMargin = -(int) cornerRadius;

                this.setRadius(cornerRadius);
                setContentPadding(0, 0, 0, (int) cornerRadius);
            } else if (style == 2) {
                lp.topMargin = 0;
                lp.bottomMargin = 0;

                this.setRadius(0);
                setContentPadding(0, 0, 0, 0);
            } else if (style == 3) {
                // Mirror of the first card: pulled up by the radius to cover the previous card's
                // rounded bottom, with top content padding clearing the overlap.
                lp.topMargin = -(int) cornerRadius;
                lp.bottomMargin = baseMargin;

                this.setRadius(cornerRadius);
                setContentPadding(0, (int) cornerRadius, 0, 0);
            }
        }
    }

	public void setBaseMargin(int baseMargin) {
		this.baseMargin = baseMargin;
	}

	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}
}
