/*
 * Full-screen photo gallery screen that receives a PhotoGallery through its launch intent, fetches
 * its photos with GalleryLoadTask when asked to, and then pages through them in a ViewPager.
 * setupAdapter lays the photos out as one block of pages, with an ad page at every adInterval-th
 * slot or a final lock page, and for unlocked galleries repeats that block 200 times so swiping
 * feels endless. wrapPosition, getPageType and toPhotoIndex turn a raw pager position back into a
 * block position, a page kind and a photo index. Each selected page updates the counter, logs
 * analytics and may bring up the login panel. Reading time and the viewed-photo count carry over
 * pause, resume and saved state, and are reported when the screen closes.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ads.AdView;

import base.InsetsListener;

import cd.Analytics;
import cd.Api;
import cd.ArticleFormat;
import cd.EventTracker;
import common.FeatureFlags;
import cd.SubscriptionUtils;

import cz.dornetix.isport.model.GalleryItem;
import cz.dornetix.isport.model.PhotoGallery;
import cz.dornetix.isport.ui.GalleryLock;
import cz.dornetix.isport.ui.GalleryPage;
import cz.dornetix.login.LoginManager;
import cz.dornetix.ui.HackViewPager;
import cz.selratec.iSport.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import fd.ActivityUtils;
import fd.AsyncLoadTask;
import cd.Connectivity;

public class PhotoGalleryActivity extends AppCompatActivity implements InsetsListener, ViewPager.OnPageChangeListener, GalleryPage.PageListener, GalleryLock.OnLockClickListener, Connectivity.ConnectivityListener {
    private static final String EXTRA_INDEX = "pix";
    private static final String EXTRA_ARTICLE_ID = "aid";
    private static final String EXTRA_GALLERY = "gal";
    private static final String EXTRA_LOCK = "ild";
    private static final String STATE_GALLERY = "gal";
    private static final String STATE_INDEX = "iix";
    private static final String STATE_DURATION = "drt";
    private static final String STATE_VIEWED = "phv";
    /**
     * Request code that startGalleryFull launches this screen with and that onActivityResult
     * checks after a purchase.
     */
    private static final int REQ_SUBSCRIBE = 7001;
    
    public PhotoGallery gallery;
    /**
     * Latest display-cutout safe insets in left, top, right, bottom order, kept so pages created
     * later by the adapter get the same padding as pages already on screen.
     */
    public final int [] pageInsets = new int[4];
    public View topPanel;
    public TextView photoIndexView;
    public HackViewPager viewPager;
    public ProgressBar progressBar;
    public View emptyView;
    
    public final Connectivity connectivity = Connectivity.getInstance();
    public final ArrayList<AdView> adViews = new ArrayList<AdView>();
    public View loginPanel;
    public GalleryLoadTask loadTask = null;
    /**
     * Photo pages in one block: the item count, or gallery.getLock() for a locked gallery.
     */
    public int pageCount = 0;
    /**
     * Pages in one block counting ad pages; wrapPosition divides by it, so it must be above 0
     * first.
     */
    public int pagesPerBlock = 0;
    /**
     * Adapter page count, which is pagesPerBlock times 200 when the gallery repeats.
     */
    public int totalCount = 0;
    public int adInterval = 0;
    public int lockInterval = 0;
    /**
     * Photo index requested by the caller; restoredIndex is instead a page position inside a
     * block.
     */
    public int initialIndex = -1;
    public int lastViewedIndex = -1;
    public int restoredIndex = -1;
    public int articleId = 0;
    public long resumeTimeMillis;
    public int viewedCount = 0;
    /**
     * Raw pager position of the last photo page shown, compared with the next one to log next or
     * previous.
     */
    public int currentPosition = 0;
    public boolean barsVisible = true;
    
    public GalleryPagerAdapter pagerAdapter;
    public boolean needsAdapterReset = false;
    
    public final WindowInsetsCompat onApplyInsets(View rootView, WindowInsetsCompat insets) {
        applyWindowInsets(insets);
        return insets;
    }
    
    /**
     * Locked galleries pass true as the EXTRA_LOCK flag, which makes onCreate fetch the photos
     * before showing them.
     */
    public static void startGalleryAtArticle(PhotoGallery gallery, int index, int articleId, Activity activity) {
        startGalleryFull(gallery, index, gallery.isLocked(), articleId, activity);
    }

    public static void startGalleryAt(PhotoGallery gallery, int index, Activity activity) {
        startGalleryFull(gallery, index, false, 0, activity);
    }

    /**
     * Galleries with more than 300 items are sent as gallery.copy() with the flag forced to true,
     * so the photos are fetched again in the new screen.
     */
    public static void startGalleryFull(PhotoGallery gallery, int index, boolean isLocked, int articleId, Activity activity) {
        if (ArticleFormat.canLaunch(activity)) {
            Intent intent = new Intent(activity, PhotoGalleryActivity.class);
            if (gallery.getItemCount() > 300) {
                intent.putExtra(EXTRA_GALLERY, gallery.copy());
                intent.putExtra(EXTRA_LOCK, true);
            } else {
                intent.putExtra(EXTRA_GALLERY, gallery);
                intent.putExtra(EXTRA_LOCK, isLocked);
            }
            intent.putExtra(EXTRA_INDEX, index);
            intent.putExtra(EXTRA_ARTICLE_ID, articleId);
            activity.startActivityForResult(intent, REQ_SUBSCRIBE);
        }
    }

    public long readDurationMs = 0L;

    /**
     * The EXTRA_LOCK boolean decides whether photos are fetched before the adapter is built. A
     * missing gallery finishes the screen at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        getWindow().getDecorView();
        super.onCreate(bundle);
        setContentView(R.layout.activity_gallery);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_gallery), this::onApplyInsets);
        Intent intent = getIntent();
        initialIndex = intent.getIntExtra(EXTRA_INDEX, 0);
        gallery = (PhotoGallery) intent.getParcelableExtra(EXTRA_GALLERY);
        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0);
        boolean loadPhotos = intent.getBooleanExtra(EXTRA_LOCK, false);
        // On recreation, a gallery saved in the bundle replaces the intent one. If its first item
        // already has an image, the fetch is skipped.
        if (bundle != null) {
            restoredIndex = bundle.getInt(STATE_INDEX, -1);
            if (bundle.containsKey(STATE_GALLERY)) {
                gallery = (PhotoGallery) bundle.getParcelable(STATE_GALLERY);
            }
            if (gallery != null && loadPhotos) {
                GalleryItem galleryItem = gallery.getItem(0);
                if (galleryItem != null && !TextUtils.isEmpty(galleryItem.getImage())) {
                    loadPhotos = false;
                }
            }
        }
        if (gallery != null) {
            topPanel = findViewById(R.id.gallery_top_panel);
            photoIndexView = (TextView) findViewById(R.id.gallery_photo_index);
            viewPager = (HackViewPager) findViewById(R.id.view_pager);
            progressBar = (ProgressBar) findViewById(R.id.progressbar);
            emptyView = findViewById(R.id.empty_view);
            emptyView.findViewById(R.id.button).setOnClickListener(v -> onRetryClicked(v));
            loginPanel = findViewById(R.id.login_panel);
            loginPanel.setVisibility(View.GONE);
            // Login panel texts come from a JSON config. Each optString falls back to the layout
            // text, so a missing key keeps the default, and a parse failure leaves every text as
            // it was.
            try {
                JSONObject json = new JSONObject(FeatureFlags.getLoginLockConfig());
                TextView txt = loginPanel.findViewById(R.id.lock_title);
                txt.setText(json.optString("title", txt.getText().toString()));
                txt = loginPanel.findViewById(R.id.lock_text);
                txt.setText(json.optString("text", txt.getText().toString()));
                Button btn = loginPanel.findViewById(R.id.button_login);
                btn.setText(json.optString("button", btn.getText().toString()));
                btn = loginPanel.findViewById(R.id.button_skip);
                btn.setText(json.optString("cancel", btn.getText().toString()));
            } catch (Exception ignored) {
            }
            findViewById(R.id.close).setOnClickListener(v -> onCloseClicked(v));
            // The open is logged only on first creation; after recreation the saved read time and
            // viewed count are restored instead.
            if (bundle == null) {
                Analytics.logContent("gallery", gallery.getIdText(), ArticleFormat.formatTitle(gallery.getTitle()));
                logOpen(initialIndex);
            } else {
                readDurationMs = bundle.getLong(STATE_DURATION, 0);
                viewedCount = bundle.getInt(STATE_VIEWED, 0);
            }
            if (loadPhotos) {
                loadPhotos();
            } else {
                setupAdapter();
            }
        } else {
            finish();
        }
    }

    /**
     * Cancels a running fetch and destroys the pooled ad views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        for (AdView ad : adViews) {
            ad.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Adds this foreground stretch to the total; onResume resets the start time, so only
        // visible time is counted.
        readDurationMs += System.currentTimeMillis() - resumeTimeMillis;
        for (AdView ad : adViews) {
            ad.pause();
        }
        connectivity.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTimeMillis = System.currentTimeMillis();
        // Immersive full screen is applied except in multi-window mode, which exists only from API
        // level N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        for (AdView ad : adViews) {
            ad.resume();
        }
        connectivity.addListener(this);
        Analytics.logScreen("Gallery", this);
        if (gallery != null) {
            EventTracker.trackScreen("Gallery (" + gallery.getId() + "): " + gallery.getTitle(), this);
        }
        // If the user logged in while away, for example from the login panel, the panel is hidden
        // and the completion is logged.
        if (loginPanel.getVisibility() == View.VISIBLE && LoginManager.isLoggedIn()) {
            loginPanel.setVisibility(View.GONE);
            Analytics.logEvent("login_gallery_completed", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Galleries of 300 or more items are not put in the bundle and come back from the intent
        // instead.
        if (gallery != null && gallery.getItemCount() < 300) {
            bundle.putParcelable(STATE_GALLERY, gallery);
        }
        // The saved index is a position within one block. With no pages yet, -1 makes setupAdapter
        // fall back to initialIndex.
        if (pageCount > 0) {
            bundle.putInt(STATE_INDEX, wrapPosition(viewPager.getCurrentItem()));
        } else {
            bundle.putInt(STATE_INDEX, -1);
        }
        bundle.putInt(STATE_VIEWED, viewedCount);
        bundle.putLong(STATE_DURATION, readDurationMs);
    }

    @Override
    public void onBackPressed() {
        if (loginPanel.getVisibility() == View.VISIBLE) {
            Analytics.logEvent("login_gallery_cancel", null);
        }
        logClose("back");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        for (AdView ad : adViews) {
            ad.onConfigChanged();
        }
    }

    /**
     * The task's constructor shows the progress bar and hides the pager and the empty view before
     * the background fetch starts.
     */
    private void loadPhotos() {
        loadTask = new GalleryLoadTask(gallery, this);
        loadTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    @Override
    public void onPageSelected(int i) {
        updatePhotoIndex(i);
    }

    @Override
    public void onPageScrolled(int pos, float ratio, int offset) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * A page failed to load its photo; the next time the network comes back, the adapter is set
     * again.
     */
    @Override
    public void onLoadFailed(GalleryPage page, GalleryItem item) {
        needsAdapterReset = true;
    }

    @Override
    public void onNetworkStateChanged(boolean online) {
        if (online) {
            // No adapter means the first load never succeeded, so the whole load is retried unless
            // it is still running.
            if (viewPager.getAdapter() == null) {
                if (loadTask == null) {
                    loadPhotos();
                }
                return;
            }
            // Setting the same adapter again makes the ViewPager rebuild its pages, so failed
            // photos are loaded again, while the current item is kept.
            if (needsAdapterReset) {
                needsAdapterReset = false;
                int currentItem = viewPager.getCurrentItem();
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(currentItem);
            }
        }
    }

    @Override
    public void onLockClick() {
        PurchaseActivity.start(this);
    }

    /**
     * After a successful subscription, the current block position is remembered, the gallery is
     * fetched again and rebuilt at that page, and RESULT_OK is passed back to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SUBSCRIBE && resultCode == RESULT_OK && SubscriptionUtils.isSubscribed(this)) {
            restoredIndex = wrapPosition(viewPager.getCurrentItem());
            loadPhotos();
            setResult(RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFlingDown() {
        logClose("swipe");
        finish();
    }

    private void closeActivity() {
        logClose("close");
        finish();
    }

    /**
     * Toggles the top panel and the bars of every attached page. barsVisible changes at once, so
     * pages created during the animation already get the new state.
     */
    @Override
    public void onTap() {
        if (ActivityUtils.isAlive(this)) {
            boolean isBarsVisible = !barsVisible;
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View child = viewPager.getChildAt(i);
                if (child instanceof GalleryPage) {
                    ((GalleryPage) child).setBarsVisible(isBarsVisible);
                }
            }
            Animation trans;
            if (isBarsVisible) {
                // The panel slides by its own measured height: in from above when shown, up out of
                // view when hidden.
                trans = new TranslateAnimation(0, 0, -topPanel.getMeasuredHeight(), 0);
            } else {
                trans = new TranslateAnimation(0, 0, 0, -topPanel.getMeasuredHeight());
            }
            trans.setInterpolator(new AccelerateDecelerateInterpolator());
            trans.setDuration(250);
            // Since the animation does not fill after, visibility is set when it ends. Otherwise a
            // hidden panel would jump back into place.
            trans.setFillAfter(false);
            topPanel.startAnimation(trans);
            trans.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    topPanel.setVisibility(isBarsVisible ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel must be visible while it slides, including while it slides out.
                    topPanel.setVisibility(View.VISIBLE);
                }
            });
            barsVisible = isBarsVisible;
        }
    }

    public final void applyWindowInsets(WindowInsetsCompat windowInsets) {
        int leftCutout = 0;
        int topCutout = 0;
        int rightCutout = 0;
        int bottomCutout = 0;
        DisplayCutoutCompat displayCutoutCompat = windowInsets.getDisplayCutout();
        if (displayCutoutCompat != null) {
            leftCutout = displayCutoutCompat.getSafeInsetLeft();
            topCutout = displayCutoutCompat.getSafeInsetTop();
            rightCutout = displayCutoutCompat.getSafeInsetRight();
            bottomCutout = displayCutoutCompat.getSafeInsetBottom();
        }
        // The larger side cutout is used on both sides, so the panel's padding stays the same on
        // left and right.
        int horizontal = Math.max(leftCutout, rightCutout);
        topPanel.setPadding(horizontal, topCutout, horizontal, 0);
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            if (child instanceof GalleryPage) {
                ((GalleryPage) child).setDescPadding(leftCutout, topCutout, rightCutout, bottomCutout);
            }
        }
        // Stored for pages that instantiateItem creates later.
        pageInsets[0] = leftCutout;
        pageInsets[1] = topCutout;
        pageInsets[2] = rightCutout;
        pageInsets[3] = bottomCutout;
    }

    /**
     * Builds the page layout and adapter. Ads are turned off for locked, single-page or subscribed
     * galleries and when ads are not shown. The login lock interval is turned off for locked
     * galleries and logged-in users.
     */
    public final void setupAdapter() {
        int itemCount = gallery.getItemCount();
        // A locked gallery shows only gallery.getLock() pages, and the requested photo is clamped
        // into that range.
        if (gallery.isLocked()) {
            itemCount = gallery.getLock();
            if (initialIndex < 0) {
                initialIndex = 0;
            }
            if (initialIndex >= itemCount && itemCount > 0) {
                initialIndex = itemCount - 1;
            }
        }
        pageCount = itemCount;
        adInterval = FeatureFlags.getAdInterval();
        lockInterval = FeatureFlags.getLockInterval();
        if (!SubscriptionUtils.showsAds(this) || pageCount <= 1 || gallery.isLocked() || SubscriptionUtils.isSubscribed(this) || !ActivityUtils.isAlive(this)) {
            adInterval = 0;
        }
        if (gallery.isLocked() || LoginManager.isLoggedIn() || !ActivityUtils.isAlive(this)) {
            lockInterval = 0;
        }
        // A pool of three ad views is used; the pager keeps at most three pages with an offscreen
        // limit of 1.
        if (adInterval > 0) {
            for (int i = 0; i < 3; i++) {
                AdView adView = new AdView(this);
                adView.setOnClickListener(v -> onAdClicked(v));
                adViews.add(adView);
            }
        }
        // Adds one ad slot per adInterval-1 photos, plus a trailing ad when there are fewer photos
        // than that. With 10 photos and an interval of 4 this gives 10 + 10/3 = 13 pages. With 2
        // photos it gives 2 + 0 + 1 = 3, and the last page is the ad.
        pagesPerBlock = pageCount;
        if (adInterval > 0) {
            pagesPerBlock += pageCount / Math.max(1, adInterval - 1);
            if (pageCount < adInterval - 1) {
                pagesPerBlock++;
            }
        }
        totalCount = pagesPerBlock;
        // A restored index is already a page position. A requested photo index must be mapped past
        // the ad slots, so in the 13-page example photo 4 lands on page 5.
        int i = restoredIndex >= 0 ? restoredIndex : initialIndex;
        if (adInterval > 0 && restoredIndex < 0) {
            // Find the page that shows the initial photo, skipping ad pages
            int j = 0;
            i = 0;
            while (i < totalCount) {
                if (getPageType(i) == 0) {
                    if (j == initialIndex) {
                        break;
                    }
                    j++;
                }
                i++;
            }
            if (i >= totalCount) {
                i = 0;
            }
        }
        if (!gallery.isLocked() && totalCount > 1) {
            // Repeat the pages so the gallery can be swiped endlessly in both directions
            int count = totalCount;
            totalCount = count * 200;
            i += count * 100;
        }
        // Starting in the middle block, at 100 blocks in, leaves room to swipe backwards. With 13
        // pages per block, page 5 becomes position 1305.
        currentPosition = i;
        pagerAdapter = new GalleryPagerAdapter();
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(i);
        viewPager.addOnPageChangeListener(this);
        viewPager.setVisibility(View.VISIBLE);
        updatePhotoIndex(i);
    }

    /**
     * Position modulo pagesPerBlock for non-negative i, e.g. 1305 with 13 per block gives 5.
     * pagesPerBlock must be above 0, which holds only after setupAdapter ran on a non-empty
     * gallery.
     */
    public final int wrapPosition(int i) {
        return i - (i / pagesPerBlock) * pagesPerBlock;
    }

    // Returns 0 for a photo page, -1 for an ad page and -2 for the lock page
    public final int getPageType(int i) {
        if (adInterval <= 0) {
            return (gallery.isLocked() && i == gallery.getLock() - 1) ? -2 : 0;
        } else if (i == 0 || (i + 1) % adInterval != 0) {
            return (i == 0 || i != pagesPerBlock - 1 || pagesPerBlock >= adInterval) ? 0 : -1;
        } else {
            return -1;
        }
    }

    /**
     * Subtracts the ad slots before a photo page. With an interval of 4, page 5 has 5/4 = 1 ad
     * before it and shows photo 4, and the last page 12 in the 13-page example shows photo 9.
     */
    public final int toPhotoIndex(int i) {
        return adInterval > 0 ? i - (i / adInterval) : i;
    }

    /**
     * Ad pages only show the ad label and change neither the logs nor currentPosition. Photo pages
     * show a one-based index out of the photo count.
     */
    public final void updatePhotoIndex(int position) {
        if (gallery != null) {
            int i = wrapPosition(position);
            if (getPageType(i) == -1) {
                this.photoIndexView.setText(R.string.ad_label);
                this.photoIndexView.setContentDescription(null);
                return;
            }
            i = toPhotoIndex(i);
            this.photoIndexView.setText(getString(R.string.photo_index, i + 1, this.gallery.getPhotoCount()));
            this.photoIndexView.setContentDescription(getString(R.string.talkback_photo_index, i + 1, this.gallery.getPhotoCount()));
            logPhotoView(i);
            // Raw pager positions are compared, not wrapped ones, so direction stays right across
            // block boundaries. The first call from setupAdapter has equal positions and logs
            // neither event.
            if (currentPosition < position) {
                logNext(i);
            } else if (currentPosition > position) {
                logPrevious(i);
            }
            currentPosition = position;
            // Show the login panel once enough photos have been viewed
            if (lockInterval > 0 && i >= lockInterval - 1 && !LoginManager.isLoggedIn()) {
                showLoginPanel();
            }
        }
    }

    /**
     * Does nothing when the panel is already visible, so the buttons are bound and the event
     * logged only once per showing.
     */
    public final void showLoginPanel() {
        if (loginPanel.getVisibility() != View.VISIBLE) {
            loginPanel.setVisibility(View.VISIBLE);
            loginPanel.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            Button btnSkip = loginPanel.findViewById(R.id.button_skip);
            Button btnLogin = loginPanel.findViewById(R.id.button_login);
            btnSkip.setOnClickListener(v -> onLoginSkipped(v));
            btnLogin.setOnClickListener(v -> onLoginClicked(v));
            Analytics.logEvent("login_gallery_displayed", null);
        }
    }

    /**
     * Prefers a detached ad view whose isUsable holds, then any detached one. It returns null when
     * all three are attached, and the adapter then uses a blank page.
     */
    public final AdView findReusableAdView() {
        Iterator<AdView> it = adViews.iterator();
        while (it.hasNext()) {
            AdView next = it.next();
            if (next.getParent() == null && next.isUsable()) {
                return next;
            }
        }
        Iterator<AdView> it2 = adViews.iterator();
        while (it2.hasNext()) {
            AdView next2 = it2.next();
            if (next2.getParent() == null) {
                return next2;
            }
        }
        return null;
    }

    public final void logClose(String type) {
        // Adds the time since the last resume to the accumulated time, then rounds to whole
        // seconds: 12,400 ms stored plus 3,300 ms now gives 15.7, which becomes 16.
        int duration = Math.round((System.currentTimeMillis() - resumeTimeMillis + readDurationMs) / 1000.0f);
        Bundle bundle = createAnalyticsBundle(initialIndex);
        bundle.putString("duration_ms", Integer.toString(duration));
        bundle.putString("photos_viewed", Integer.toString(viewedCount));
        bundle.putString("photos_count", Integer.toString(gallery.getPhotoCount()));
        bundle.putString("type", type);
        Analytics.logEvent("gallery_close", bundle);
    }

    public final void logOpen(int position) {
        Bundle bundle = createAnalyticsBundle(position);
        bundle.putString("title", ArticleFormat.formatTitle(this.gallery.getTitle()));
        Analytics.logEvent("gallery_open", bundle);
    }

    public final void logNext(int position) {
        Bundle bundle = createAnalyticsBundle(position);
        Analytics.logEvent("gallery_next", bundle);
    }

    public final void logPrevious(int position) {
        Bundle bundle = createAnalyticsBundle(position);
        Analytics.logEvent("gallery_previous", bundle);
    }

    /**
     * Sends the previous photo as a one-based number. Every photo page shown, repeats included,
     * adds to viewedCount.
     */
    public final void logPhotoView(int position) {
        Bundle bundle = createAnalyticsBundle(position);
        if (lastViewedIndex >= 0) {
            bundle.putString("previous", Integer.toString(lastViewedIndex + 1));
        }
        Analytics.logEvent("gallery_photo_view", bundle);
        lastViewedIndex = position;
        viewedCount++;
    }

    /**
     * Positions are sent one-based. The article id is added only when it is positive, and it is 0
     * for galleries not opened from an article.
     */
    public final Bundle createAnalyticsBundle(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("gallery_id", this.gallery.getIdText());
        if (articleId > 0) {
            bundle.putString("article_id", Integer.toString(this.articleId));
        }
        bundle.putString("gallery_position", Integer.toString(position + 1));
        return bundle;
    }

    private void onRetryClicked(View view) {
        loadPhotos();
    }

    private void onCloseClicked(View view) {
        closeActivity();
    }

    /**
     * Clicking an ad toggles the bars, just like tapping a photo.
     */
    public final void onAdClicked(View view) {
        onTap();
    }

    public final void onLoginSkipped(View view) {
        Analytics.logEvent("login_gallery_cancel", null);
        closeActivity();
    }

    /**
     * If the user is already logged in when the button is clicked, the panel is just hidden.
     * Otherwise the login screen opens, and onResume hides the panel afterwards.
     */
    public final void onLoginClicked(View view) {
        if (!LoginManager.isLoggedIn()) {
            Analytics.logEvent("login_gallery_login", null);
            LoginManager.showLogin(this);
        } else {
            loginPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the gallery's photos in the background and then builds the adapter or shows the
     * retry view on the activity.
     */
    public static class GalleryLoadTask extends AsyncLoadTask<Void, Void, Integer> {
        public final PhotoGallery gallery;
        /**
         * A weak reference, so a pending task does not keep a closed activity in memory; each step
         * first checks that the activity is still alive.
         */
        public final WeakReference<PhotoGalleryActivity> activityRef;

        public GalleryLoadTask(PhotoGallery gallery, PhotoGalleryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.gallery = gallery;
            activity.viewPager.setVisibility(View.GONE);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            PhotoGalleryActivity activity = activityRef.get();
            // Returns -1 without fetching if the activity is already gone. Otherwise it returns
            // the Api result code, where 0 means success.
            if (ActivityUtils.isAlive(activity)) {
                return Api.getInstance().cacheGallery(gallery);
            }
            return -1;
        }

        @Override
        public void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            PhotoGalleryActivity activity = activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                // Clearing loadTask lets onNetworkStateChanged start a new fetch if this one
                // failed.
                activity.loadTask = null;
                activity.progressBar.setVisibility(View.GONE);
                if (errorCode == 0) {
                    activity.setupAdapter();
                } else {
                    activity.emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Adapter over totalCount positions that folds each position back into one block to decide
     * what to show.
     */
    public class GalleryPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return totalCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The tag holds the raw position. A photo page whose item is missing is still added, but
         * it stays empty.
         */
        @Override
        public View instantiateItem(ViewGroup container, int index) {
            int position = wrapPosition(index);
            int pageType = getPageType(position);
            if (pageType == 0) {
                GalleryPage page = (GalleryPage) getLayoutInflater().inflate(R.layout.gallery_page, container, false);
                page.setup(PhotoGalleryActivity.this, pageInsets);
                page.setTag(index);
                GalleryItem item = gallery.getItem(toPhotoIndex(position));
                if (item != null) {
                    page.showItem(item, barsVisible);
                }
                container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return page;
            } else if (pageType == -2) {
                GalleryLock lockView = (GalleryLock) getLayoutInflater().inflate(R.layout.gallery_lock, container, false);
                lockView.bindLock(PhotoGalleryActivity.this);
                lockView.setTag(index);
                container.addView(lockView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return lockView;
            } else if (pageType == -1) {
                // An ad slot with no free pooled view falls through to a blank placeholder page.
                AdView ad = findReusableAdView();
                if (ad != null) {
                    ad.load();
                    container.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    return ad;
                }
            }
            View placeholder = new View(PhotoGalleryActivity.this);
            container.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return placeholder;
        }

        /**
         * Removing an ad view from the container clears its parent, which makes findReusableAdView
         * offer it again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof GalleryPage) {
                ((GalleryPage) object).cancelLoad();
            } else if (object instanceof AdView) {
                ((AdView) object).release();
            }
            container.removeView((View) object);
        }
    }
}
