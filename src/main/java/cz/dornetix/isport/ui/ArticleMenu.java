/*
 * Popup menu over an article with share, save and font-size controls, shown and hidden by
 * animations over a dimmed fade panel. init must run once after the children exist: it measures
 * the view unconstrained and freezes the content panel's natural size. The arrow and outer panels
 * are then sized to that width. Clicks are forwarded to a MenuListener. The animating flag makes
 * isOpen false during either animation, so taps on the fade panel in mid-transition are ignored.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cd.ArticleFormat;

import cz.selratec.iSport.R;

public class ArticleMenu extends RelativeLayout
{
    public View fadePanel;
    public View rootPanel;
    public LinearLayout fontSizeMeter;
    public ImageView saveIcon;
    public TextView saveLabel;
    public MenuListener listener;
    /**
     * True only between an animation's start and end callbacks.
     */
    public boolean animating = false;

    public interface MenuListener
    {
        void onShare();

        void onSizeDecrease();

        void onSizeIncrease();

        void onSave();
    }

    public ArticleMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void init()
    {
        // Starts hidden; only show makes it visible.
        setVisibility(GONE);
        ArticleFormat.apply(this);
        // Unconstrained measure specs let each child report its wrap-content size, which the next
        // lines read from the content panel.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        fadePanel = findViewById(R.id.menu_fade_panel);
        fadePanel.setOnClickListener(this::onFadeClicked);

        rootPanel = findViewById(R.id.menu_root_panel);
        View contentPanel = rootPanel.findViewById(R.id.menu_content_panel);
        int w = contentPanel.getMeasuredWidth();
        int h = contentPanel.getMeasuredHeight();
        // The measured size becomes fixed. The divider lines are then set to MATCH_PARENT, so they
        // span that fixed panel.
        contentPanel.getLayoutParams().width = w;
        contentPanel.getLayoutParams().height = h;
        contentPanel.findViewById(R.id.menu_line_h).getLayoutParams().width = LayoutParams.MATCH_PARENT;
        contentPanel.findViewById(R.id.menu_line_v).getLayoutParams().height = LayoutParams.MATCH_PARENT;

        View arrowPanel = findViewById(R.id.menu_arrow_panel);
        // The arrow panel and menu panel take the same width w, and the arrow is pinned to the
        // right edge, so it lines up with the content panel's right side.
        arrowPanel.getLayoutParams().width = w;
        View arrow = findViewById(R.id.menu_arrow);
        ((LayoutParams)arrow.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT);
        findViewById(R.id.menu_panel).getLayoutParams().width = w;

        fontSizeMeter = (LinearLayout)findViewById(R.id.font_size_meter);
        saveIcon = (ImageView)findViewById(R.id.menu_icon_save);
        saveLabel = (TextView)findViewById(R.id.menu_save_label);
        findViewById(R.id.menu_share).setOnClickListener(this::onShareClicked);
        findViewById(R.id.menu_save).setOnClickListener(this::onSaveClicked);
        findViewById(R.id.menu_size_minus).setOnClickListener(this::onSizeDecreaseClicked);
        findViewById(R.id.menu_size_plus).setOnClickListener(this::onSizeIncreaseClicked);
    }

    public boolean isOpen()
    {
        return getVisibility() == VISIBLE && !animating;
    }

    /**
     * Tapping the dimmed area closes the menu, but only when it is fully shown.
     */
    public final void onFadeClicked(View v)
    {
        if(isOpen())
        {
            animateHide();
        }
    }

    public final void onShareClicked(View v)
    {
        if(listener != null)
        {
            listener.onShare();
        }
    }

    public final void onSaveClicked(View v)
    {
        if(listener != null)
        {
            listener.onSave();
        }
    }

    public final void onSizeDecreaseClicked(View v)
    {
        if(listener != null)
        {
            listener.onSizeDecrease();
        }
    }

    public final void onSizeIncreaseClicked(View v)
    {
        if(listener != null)
        {
            listener.onSizeIncrease();
        }
    }

    /**
     * Needs rootPanel, so only valid after init. Left and bottom margins are reset to 0.
     */
    public void setMargins(int right, int top)
    {
        LayoutParams params = (LayoutParams)rootPanel.getLayoutParams();
        params.setMargins(0, top, right, 0);
    }

    /**
     * The view becomes visible before the animation starts. When the animation ends, focus and an
     * accessibility focus event go to the fade panel.
     */
    public void show()
    {
        setVisibility(VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.menu_show);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animating = false;
                fadePanel.requestFocus();
                fadePanel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        rootPanel.startAnimation(animation);
    }

    /**
     * The view stays visible while the animation runs and becomes GONE only in onAnimationEnd.
     */
    public void animateHide()
    {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.menu_hide);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                ArticleMenu.this.setVisibility(GONE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        rootPanel.startAnimation(animation);
    }

    public void setArticleSaved(boolean saved)
    {
        saveIcon.setImageResource(saved ? R.drawable.ic_menu_saved : R.drawable.ic_save);
        saveLabel.setText(saved ? R.string.saved : R.string.save);
    }

    /**
     * Enables children 0 through size and disables the rest: size 2 lights indices 0, 1 and 2, and
     * a negative size lights none.
     */
    public void setFontSize(int size)
    {
        for(int i = 0; i < fontSizeMeter.getChildCount(); i++)
        {
            View child = fontSizeMeter.getChildAt(i);
            child.setEnabled(i <= size);
        }
    }

    public void setListener(MenuListener listener)
    {
        this.listener = listener;
    }
}
