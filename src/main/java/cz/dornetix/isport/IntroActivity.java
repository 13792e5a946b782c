/*
 * Runs a six-page onboarding pager that the user moves through only with the Next button, because
 * every touch on the pager is consumed. Scroll callbacks drive the dot indicator. When the last
 * page is reached, the Next label changes to login and Skip may appear. Next on the second-to-last
 * page asks for notification permission, and the permission result then advances the pager. Next
 * on the last page starts login, and the saved loginStarted flag lets onResume check whether login
 * finished. The activity finishes with RESULT_OK after a skip or a completed login, and with
 * RESULT_CANCELED on back.
 */
package cz.dornetix.isport;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cd.Analytics;
import cd.EventTracker;
import common.FeatureFlags;
import cd.OnboardingTracker;

import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;

import java.lang.reflect.Field;

import util.PanelHelper;

import yc.BaseActivity;
import base.InsetsListener;

import onboarding.OnboardingPages;

public class IntroActivity extends BaseActivity implements InsetsListener, ViewPager.OnPageChangeListener {

    /**
     * Bundle key under which loginStarted survives activity recreation.
     */
    private static final String KEY_LOGIN_STARTED = "lgn_srt";
    /**
     * The caller's onActivityResult receives this code along with the result set in
     * finishWithResult.
     */
    private static final int REQUEST_CODE_INTRO = 7003;
    private static final int REQUEST_CODE_NOTIFICATIONS = 100;

    public static boolean consumeTouchEvent(View view, MotionEvent event) {
        // Blocks all touch events on the pager, pages change only via the Next button.
        return true;
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, REQUEST_CODE_INTRO);
    }

    public ViewGroup contentPanel;
    public ViewPager viewPager;
    public IntroPagerAdapter pagerAdapter;
    public Button nextButton;
    public Button skipButton;
    public LinearLayout dotPanel;
    public Animation dotMarkAnim, dotUnmarkAnim, dotNoneAnim;
    /**
     * Starts at -1 so that the first updateDots(0) call does not hit its early return, because no
     * page matches -1.
     */
    public int currentPage = -1;
    /**
     * Set while the login screen is shown, so a second Next press cannot start login twice and
     * onResume knows to check the login state.
     */
    public boolean loginStarted = false;

    // public API

    @Override
    public void onPageSelected(int position) {
        // noop
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, position 2 with offset 0.6 marks dot 3, while offset 0.4 keeps dot 2
        // marked.
        if (positionOffset >= 0.5f) {
            // consider that we part of 'the next page' already if we go to it beyond 50%
            position++;
        }
        updateDots(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // noop
    }

    @Override
    public void onInsetsChanged(int top, int bottom) {
        super.onInsetsChanged(top, bottom);

        // The top inset pads the top panel and the bottom inset pads the content panel, so neither
        // sits under the system bars.
        findViewById(R.id.top_panel).setPadding(0, top, 0, 0);
        contentPanel.setPadding(0, 0, 0, bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        if (savedInstanceState != null) {
            // Restoring the flag means onResume still checks the login result after the activity
            // is recreated while the login screen was open.
            loginStarted = savedInstanceState.getBoolean(KEY_LOGIN_STARTED, false);
        }

        contentPanel = findViewById(R.id.content_panel);
        viewPager = findViewById(R.id.view_pager);
        nextButton = findViewById(R.id.button_next);
        skipButton = findViewById(R.id.button_skip);

        // setup view pager
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        try {
            Field mScroller;
            // Replaces ViewPager's field "mScroller" with a FixedDurationScroller. If the field is absent
            // or inaccessible, the exception is swallowed and the pager keeps its own scrolling.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(viewPager.getContext(), new DecelerateInterpolator());
            // The new scroller is installed before setAdapter, so every smooth setCurrentItem call
            // uses the 500 ms duration.
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {}
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive, so the next page's fragment is
        // already created when Next scrolls to it.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        // The listener returns true for every event, so swiping never changes the page.
        viewPager.setOnTouchListener((view, event) -> consumeTouchEvent(view, event));

        nextButton.setOnClickListener(view -> onNextClicked(view));
        skipButton.setOnClickListener(view -> onSkipClicked(view));

        // prepare buttons
        skipButton.setVisibility(View.INVISIBLE);

        setupInsets(findViewById(R.id.activity_intro));

        // dots
        dotMarkAnim = AnimationUtils.loadAnimation(this, R.anim.dot_mark);
        dotUnmarkAnim = AnimationUtils.loadAnimation(this, R.anim.dot_unmark);
        dotNoneAnim = AnimationUtils.loadAnimation(this, R.anim.dot_none);
        dotPanel = findViewById(R.id.dot_panel);
        // Marks the first dot, and on a recreated activity also resets the dots to page 0.
        updateDots(0);

        // trackers
        OnboardingTracker.track(1, this);
        Analytics.logScreen("Onboarding", this);
        EventTracker.trackScreen("Onboarding", this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Advances whether the permission was granted or denied and whatever the request code, so
        // the user always moves from page 4 to the last page.
        scrollToNextPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loginStarted) {
            // Returning from the login screen lands here. onLoginCompleted clears the flag, and if
            // the user is still not logged in they stay on the last page and can press Next again.
            onLoginCompleted();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOGIN_STARTED, loginStarted);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithResult(false);
    }

    // handlers

    private void onNextClicked(View view) {
        goToNextPage();
    }

    public final void onSkipClicked(View view) {
        skipIntro();
    }

    public final void scrollToNextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    public final void goToNextPage() {
        // This local shadows the currentPage field, and the page is read from the pager, not from
        // the dot state.
        int currentPage = viewPager.getCurrentItem();

        int pagerCount = pagerAdapter.getCount();
        // With six pages, index 5 starts login, index 4 goes through the permission request, and
        // indices 0 to 3 simply advance.
        if (currentPage == pagerCount - 1) {
            // last page, start login
            startLogin();
        } else if (currentPage == pagerCount - 2) {
            requestNotificationPermission();
        } else {
            viewPager.setCurrentItem(currentPage + 1, true);
        }
    }

    // login

    public final void skipIntro() {
        logEvent("login_intro_skip");
        finishWithResult(true);
    }

    public final void startLogin() {
        if (!loginStarted) {
            loginStarted = true;
            logEvent("login_intro_login");
            if(LoginManager.isLoggedIn()){
                // An already logged-in user finishes at once, and onLoginCompleted also clears the
                // flag set just above.
                onLoginCompleted();
            } else {
                LoginManager.showLogin(this);
            }
        }
    }

    public final void onLoginCompleted() {
        loginStarted = false;
        // The flag is cleared before this check, so a cancelled login leaves the activity open and
        // lets startLogin run again.
        if (LoginManager.isLoggedIn()) {
            logEvent("login_intro_completed");
            finishWithResult(true);
        }
    }

    public final void logEvent(String event) {
        Bundle bundle = new Bundle();
        // Every intro event carries whether Skip is enabled, so skip and login rates can be split
        // by that flag.
        bundle.putBoolean("skip_available", FeatureFlags.isSkipAvailable());
        Analytics.logEvent(event, bundle);
    }

    // helpers

    public final void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices and
        // already-granted cases advance directly without a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_CODE_NOTIFICATIONS
                );
            } else {
                scrollToNextPage();
            }
        } else {
            scrollToNextPage();
        }
    }

    public final void finishWithResult(boolean success) {
        if (success) {
            // Onboarding step 2 is tracked only on success; back presses leave it unrecorded.
            OnboardingTracker.track(2, this);
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    // views

    public final void updateDots(int selectedPage) {
        // onPageScrolled fires on every scroll frame, and this check stops the dot animations from
        // restarting for the same page.
        if (selectedPage == currentPage) {
            // already updated
            return;
        }

        for (int i = 0; i < dotPanel.getChildCount(); i++) {
            View dot = dotPanel.getChildAt(i);
            // The new page's dot gets the mark animation, the previously marked dot gets unmark,
            // and every other dot gets the neutral animation.
            if (i == selectedPage) {
                dot.startAnimation(dotMarkAnim);
            } else if (i == currentPage) {
                dot.startAnimation(dotUnmarkAnim);
            } else {
                dot.startAnimation(dotNoneAnim);
            }
        }

        // The last index is count minus 1, which is 5 with six pages.
        if (selectedPage == pagerAdapter.getCount() - 1) {
            // Posting runs showLoginLabel after the current scroll callback finishes; it hides the
            // content panel and relabels Next for login.
            contentPanel.post(this::showLoginLabel);
            if (FeatureFlags.isSkipAvailable()) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            }
            logEvent("login_intro_displayed");
        } else {
            nextButton.setText(R.string.intro_next);
        }

        currentPage = selectedPage;
    }

    public final void showLoginLabel() {
        PanelHelper.hide(contentPanel);
        nextButton.setText(R.string.intro_login);
    }

    // nested classes

    public static class IntroPagerAdapter extends FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // OnboardingPages builds the fragment for each index from 0 to 5.
            return OnboardingPages.create(i);
        }

        @Override
        public int getCount() {
            // goToNextPage and updateDots derive the permission and login pages from this count,
            // so changing it moves those steps too.
            return 6;
        }

    }

    // Scroller with a fixed scroll duration of 500 ms.
    public static class FixedDurationScroller extends Scroller {

        public final int scrollDuration;

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
            this.scrollDuration = 500;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration passed in by the pager is ignored, so every page change takes
            // scrollDuration no matter how far it scrolls.
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

}
