/*
 * Overlay that blocks an article behind a purchase and login prompt. setupViews must run once the
 * child views exist. It binds the login views and shows the login state, then overrides the title,
 * text and button label from the "article_lock" object of the feature-flag JSON. Button clicks are
 * forwarded to a PurchaseListener, and attaching to a window notifies a LockListener.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cd.ArticleFormat;
import common.FeatureFlags;

import cz.dornetix.isport.PurchaseActivity;
import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;

import org.json.JSONObject;

public class ArticleLock extends FrameLayout
{
    public PurchaseListener purchaseListener;
    public LockListener lockListener;
    public View loginPanel;
    public TextView loggedView;

    public interface PurchaseListener
    {
        void onLoginRequested();

        void onPurchaseRequested();
    }

    public interface LockListener
    {
        void onLockAttached();
    }

    public ArticleLock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setupViews()
    {
        // updateLoginState uses both of these views, so they must be looked up before the call
        // just below.
        loginPanel = findViewById(R.id.login_panel);
        loggedView = (TextView)findViewById(R.id.logged_view);
        updateLoginState();
        ArticleFormat.apply(this);

        Button lockButton = (Button)findViewById(R.id.lock_button);
        lockButton.setOnClickListener(this::onLockButtonClick);

        View loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(this::onLoginButtonClick);

        // If the feature-flag JSON fails to parse or lacks "article_lock", the empty catch leaves
        // the layout's texts as they are. A missing "title" key falls back to the purchase_title
        // string.
        try
        {
            JSONObject ff = new JSONObject(FeatureFlags.getJson());
            JSONObject articleLock = ff.getJSONObject("article_lock");

            TextView tv;
            tv = (TextView)findViewById(R.id.lock_title);
            tv.setText(articleLock.optString("title", getContext().getString(R.string.purchase_title)));

            String lockTextKey = "text";
            String lockText = articleLock.optString(lockTextKey);
            // The text view is made visible only when a non-empty text is configured; otherwise
            // its layout visibility stays.
            if(!TextUtils.isEmpty(lockText))
            {
                tv = (TextView)findViewById(R.id.lock_text);
                PurchaseActivity.setColoredText(lockText, tv, tv.getCurrentTextColor());
                tv.setVisibility(VISIBLE);
            }

            String lockButtonKey = "button";
            String lockButtonText = articleLock.optString(lockButtonKey);
            if(!TextUtils.isEmpty(lockButtonText))
            {
                lockButton.setText(lockButtonText);
            }
        }
        catch(Exception e)
        {
        }
    }

    public final void onLockButtonClick(View v)
    {
        if(purchaseListener != null)
        {
            purchaseListener.onPurchaseRequested();
        }
    }

    public final void onLoginButtonClick(View v)
    {
        if(purchaseListener != null)
        {
            purchaseListener.onLoginRequested();
        }
    }

    /**
     * Shows exactly one of two states: the "logged as" line with the user name, or the login
     * panel.
     */
    public void updateLoginState()
    {
        if(LoginManager.isLoggedIn())
        {
            loggedView.setVisibility(VISIBLE);
            loginPanel.setVisibility(GONE);
            loggedView.setText(getResources().getString(R.string.menu_logged_as, LoginManager.getUserName()));
        }
        else
        {
            loggedView.setVisibility(GONE);
            loginPanel.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if(lockListener != null)
        {
            lockListener.onLockAttached();
        }
    }

    /**
     * A null or empty title is ignored, so the current title text stays.
     */
    public void setTitle(String title)
    {
        if(!TextUtils.isEmpty(title))
        {
            TextView titleView = findViewById(R.id.lock_title);
            titleView.setText(title);
        }
    }

    public void setLockListener(LockListener listener)
    {
        lockListener = listener;
    }

    public void setPurchaseListener(PurchaseListener listener)
    {
        purchaseListener = listener;
    }
}
