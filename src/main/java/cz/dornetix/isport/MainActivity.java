/*
 * Runs the main screen: a drawer menu, a toolbar and a tab strip kept in step with a ViewPager
 * whose pages are a home fragment plus one fragment per visible category from the CategoryStore.
 * On a fresh start LaunchTask checks the rating state in the background. It then either adds a
 * ContentFragment, or loads tabs, syncs the subscription, loads ads and shows onboarding, an
 * update dialog or the rating dialog. The first frame is held back until it finishes. onPause and
 * onResume share lastPausedTime, which gates later rating checks and the jump back to the first
 * tab.
 */
package cz.dornetix.isport;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cd.Analytics;
import cd.Api;
import cd.AdConfig;
import cd.ArticleFormat;
import cd.Connectivity;
import cd.EventTracker;
import common.FeatureFlags;
import cd.OnboardingTracker;
import cd.SubscriptionUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.isport.model.Article;
import cz.dornetix.isport.model.Category;
import cz.dornetix.login.CNCUser;
import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;
import cz.selratec.iSport.fragments.HomepageFragment;

import bd.CommentItem;
import bd.CategoryStore;

import ed.AdLoader;
import cz.dornetix.isport.WebViewActivity.ProgressAnimation;

import fd.ActivityUtils;
import fd.AppVersionUtils;
import fd.AsyncLoadTask;
import fd.ImageLoader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import androidx.core.view.ViewCompat;

import wc.AdBanner;

import xc.PromoNotifier;

import yc.BaseActivity;

import zc.CategoryFragment;
import zc.ContentFragment;
import zc.HomeFragment;

/**
 * Registers with Connectivity in onResume and unregisters in onPause, so connectivity callbacks
 * arrive only while the screen is in the foreground.
 */
public class MainActivity extends BaseActivity implements Connectivity.ConnectivityListener, HomeFragment.Host {

    /**
     * Type codes stored in each CommentItem's type field; TabPagerAdapter switches on them to
     * choose and configure the fragment for a page.
     */
    private static final int HOMEPAGE = 2000;
    private static final int CATEGORY = 2001;

    /**
     * Set to this activity just before the settings screen is opened from the drawer; it is a raw
     * WeakReference, so a reader must cast and null-check the referent.
     */
    public static WeakReference lastActivity;

    public DrawerLayout drawerLayout;
    public ImageView downloadIcon;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public ProgressBar offlineProgress;
    /**
     * One entry per tab, in pager order: the type code, the category id in line (0 for home) and
     * the tab label in data. rebuildTabs replaces the whole list rather than editing it, and the
     * adapter indexes it by pager position.
     */
    public ArrayList<CommentItem> tabItems = new ArrayList<>();
    public TabPagerAdapter pagerAdapter;
    public CategoryStore categoryStore;
    /**
     * Maps a pager position to its live fragment. instantiateItem fills it and destroyItem clears
     * it, and goToTop and the refresh methods read it, so a page that is not instantiated is
     * skipped without error.
     */
    public final WeakHashMap<Integer, Fragment> fragmentCache = new WeakHashMap<>();

    /**
     * Wall-clock time of the last onPause, also set in onCreate; onResume measures elapsed time
     * from it.
     */
    public long lastPausedTime;
    /**
     * Becomes true once LaunchTask has handled its result, or at once when the activity is
     * recreated; the pre-draw listener in onCreate blocks drawing until then.
     */
    public boolean dataLoaded = false;
    public AdBanner leaderboardAd;


    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.AppTheme);
        applyTheme();
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Animation runs once unless the activity is re-created
            // (config change / recreation with saved state).
            SplashScreen.installSplashScreen(this).setOnExitAnimationListener(this::playSplashAnimation);
        }
        setContentView(R.layout.activity_main);
        lastPausedTime = System.currentTimeMillis();
        // rebuildTabs reads categories from this store, so it must be assigned before any tab
        // rebuild.
        categoryStore = Api.getInstance().getCategoryStore();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        App.getListeners().addListener(this);
        FCM.init(getApplicationContext());

        // Shared elements are drawn inside the window's own view hierarchy instead of the window
        // overlay during transitions.
        getWindow().setSharedElementsUseOverlay(false);

        // nastavime toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // nechceme zobrazovat nadpis na toolbar
            actionBar.setDisplayShowTitleEnabled(false);
            // zobrazime sipku zpet
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow is replaced by a menu icon; onOptionsItemSelected turns a tap on
            // android.R.id.home into opening the drawer.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setHomeActionContentDescription(R.string.talkback_main_menu);
        }
        setTitle(R.string.activity_main);

        // nastavime sirku menu
        if (!ActivityUtils.isTablet(this)) {
            // Phones get the drawer width from a dimension resource; tablets keep the width set in
            // the layout.
            final View menuDrawer = findViewById(R.id.menu_drawer);
            menuDrawer.getLayoutParams().width = (int) getResources().getDimension(R.dimen.drawer_width);
        }

        final View activityView = findViewById(R.id.activity_main);
        setupInsets(activityView);

        // vlozi odkazy do menu
        setupNavigation();

        // vlozime listener pro zmenu aktivni zalozky
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // The adapter is created but not attached here; resetAdapter attaches it once rebuildTabs
        // finds the tab list changed. Selecting or reselecting a tab both move the pager to that
        // tab's position.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {

            }
        });

        // vlozime listener pro zmenu aktivni stranky
        viewPager.setOffscreenPageLimit(1);
        // Pager scrolling drives the tab indicator and tab clicks drive the pager, so swipes and
        // taps stay in step in both directions; each settled page change also reports the screen.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The third argument makes the tab strip also update which label looks selected
                // while the indicator moves.
                tabLayout.setScrollPosition(position, positionOffset, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nic
            }

            @Override
            public void onPageSelected(int position) {
                trackHomePage();
            }
        });

        // nastavime aktualni stav prihlaseni
        SubscriptionUtils.initSubscription(getApplicationContext());
        // Runs again after initSubscription so the drawer header reflects the subscription state
        // just set up; setupNavigation already filled it once before that.
        updateNavigation();

        // vychozi progres bar
        offlineProgress = (ProgressBar) findViewById(R.id.offline_progressbar);
        // The bar starts empty; setOfflineProgress later sets it in hundredths of a percent.
        offlineProgress.setProgress(0);
        final Api.DownloadTask task = Api.getInstance().getDownloadTask();
        // A download kept by the shared Api may already be running, so this instance attaches to
        // it to receive its progress.
        if (task != null) {
            task.attach(this);
        }

        // nastavime kliknuti na logo
        findViewById(R.id.logo).setOnClickListener(MainActivity.this::onLogoClick);
        // A fresh start hands the startup checks to LaunchTask. Restored state skips them, marks
        // data as loaded and rebuilds tabs, progress bar and banner directly.
        if (savedInstanceState == null) {
            // spustime uvodni kontrolu
            new LaunchTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
            final View root = findViewById(R.id.activity_main);
            // Returning false cancels each draw pass, so the window stays undrawn and the system
            // splash stays up until LaunchTask sets dataLoaded; the listener then removes itself,
            // though that last pass is still cancelled.
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (dataLoaded) {
                        root.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        } else {
            dataLoaded = true;
            rebuildTabs();
            updateOfflineProgress();
            loadBrandBanner();
            // The elapsed time since lastPausedTime is compared with 10 * 60 * 1000 = 600000 ms.
            if (System.currentTimeMillis() - lastPausedTime < 10 * 60 * 1000) {
                new SubscriptionSyncTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
            }
        }

        // docasne vypneme scroll flags toolbaru
        final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) findViewById(R.id.toolbar).getLayoutParams();
        // The current flags are kept so the posted runnable can restore them; until then the
        // toolbar has no scroll behaviour during the first layout.
        final int flags = params.getScrollFlags();
        params.setScrollFlags(0);

        // po prvnim pruchodu nastavime scroll flags zpet
        new Handler().post(() -> applyToolbarScroll(params, flags));
    }

    @Override
    public void reloadCategories() {
        // Category changes from the host go through the same compare-and-rebuild path, so an
        // unchanged category list causes no adapter reset.
        rebuildTabs();
    }

    /**
     * Needs consent and a non-null ad unit from App.getAds(); otherwise nothing is loaded and the
     * brand view is left as it is. Old banner views are removed first so repeated calls do not
     * stack banners.
     */
    private void loadBrandBanner() {
        // Only load ads when the user has consented.
        if (SubscriptionUtils.hasConsent(this)) {
            final AdConfig.AdUnit brandUnit = App.getAds().getAdUnit();
            if (brandUnit != null) {
                final ViewGroup brandView = (ViewGroup) findViewById(R.id.brand_view);
                brandView.removeAllViews();
                App.getAds().showBanner(brandUnit, brandView, this);
                ActivityUtils.refreshAds(this);
                if (FeatureFlags.isLeaderboardEnabled()) {
                    // Any previous leaderboard is destroyed before the field is overwritten, so
                    // only one is held at a time.
                    if (leaderboardAd != null) {
                        leaderboardAd.onDestroy();
                    }
                    final String mediaPath = "/NETWORK_CODE/AD_UNIT/app_leaderboard/category/ostatni";
                    // AdLoader.load may return null; then nothing is shown and the field stays
                    // null until the next load.
                    leaderboardAd = AdLoader.load(mediaPath, brandUnit, brandView, this);
                    if (leaderboardAd != null) {
                        leaderboardAd.show();
                    }
                }
            }
        }
    }

    private void onLogoClick(View view) {
        goToTop();
    }

    /**
     * Called on every resume so a change of consent shows or hides the banner. Without consent the
     * view is hidden. With consent and a hidden view, existing children are shown again, or a
     * banner is loaded when the view is empty.
     */
    private void updateBrandViewVisibility() {
        final ViewGroup brandView = (ViewGroup) findViewById(R.id.brand_view);
        if (SubscriptionUtils.hasConsent(this)) {
            if (brandView.getVisibility() == View.GONE) {
                // Re-show if already loaded.
                if (brandView.getChildCount() > 0) {
                    brandView.setVisibility(View.VISIBLE);
                } else {
                    loadBrandBanner();
                }
            }
        } else {
            if (brandView.getVisibility() != View.GONE) {
                brandView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Startup check run once per fresh onCreate. It holds the activity weakly so the background
     * work does not keep a finished activity alive, and both halves check ActivityUtils.isAlive
     * again before touching it.
     */
    public static class LaunchTask extends AsyncLoadTask<Void, Void, Integer> {

        public final WeakReference activityRef;

        public LaunchTask(@NonNull MainActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public Integer doInBackground(Void... params) {
            return checkRatingState(params);
        }

        @Override
        public void onPostExecute(Integer result) {
            handleResult(result);
        }

        /**
         * Runs on the executor thread. The rating state is shifted up by one so that 0 can mark an
         * activity that is no longer alive; state 1, for example, is returned as 2. The rating is
         * counted only when the state is neither 3 nor 2.
         */
        public Integer checkRatingState(Void... params) {
            final MainActivity activity = (MainActivity) activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                final int check = AppVersionUtils.getRatingState(activity.getPackageName(), 160, activity.getApplicationContext());
                if (check != 3 && check != 2) {
                    App.getAds().countRating(activity);
                }
                return check + 1;
            } else {
                return 0;
            }
        }

        /**
         * Undoes the shift: 4 becomes state 3, which adds a ContentFragment with notifications on,
         * and 3 becomes state 2 with them off. Every other state loads tabs, syncs the
         * subscription, loads the banner and tracks the screen. It then shows onboarding, or, once
         * the onboarding state is 2, handles the launch intent. If the intent is not consumed,
         * state 1 shows the update dialog and any other state the rating dialog. dataLoaded is set
         * on every path past the liveness check, which releases the pre-draw block.
         */
        public void handleResult(final Integer check) {
            super.onPostExecute(check);
            final MainActivity activity = (MainActivity) activityRef.get();
            if (!ActivityUtils.isAlive(activity)) {
                return;
            }
            final int state = check - 1;
            switch (state) {
                case 3:
                    activity.showFragment(true);
                    break;

                case 2:
                    activity.showFragment(false);
                    break;

                default:
                    activity.reloadCategories();
                    // spustime synchronizaci datumu platnosti predplatneho
                    final SubscriptionSyncTask task = new SubscriptionSyncTask(activity);
                    task.executeOnExecutor(AsyncLoadTask.EXECUTOR);

                    // nacteme brand banner
                    activity.loadBrandBanner();

                    // trackovani titulni stranky
                    activity.trackHomePage();

                    OnboardingTracker.saveAppVersion(160, activity);
                    final int onboardingState = OnboardingTracker.getOnboardingState(activity);
                    if (onboardingState != 2) {
                        IntroActivity.launch(activity);
                    } else {
                        // zpracuj intent nebo zobraz update
                        if (!activity.handleIntent(activity.getIntent())) {
                            if (state == 1) {
                                // pokud je dostupna aktualizace, zobrazime dialog
                                activity.showUpdateDialog();
                            } else {
                                // zobrazime dialog s hodnocenim
                                activity.maybeShowRatingDialog();
                            }
                        }
                    }
                    break;
            }
            activity.dataLoaded = true;
        }
    }

    /**
     * Syncs the subscription in the background. The drawer is refreshed before the sync, showing
     * the stored state at once, and again after it. If the user is still not subscribed
     * afterwards, the promo notifier is prepared and shown.
     */
    public static class SubscriptionSyncTask extends AsyncLoadTask<Void, Void, Long> {

        public final WeakReference activityRef;

        public SubscriptionSyncTask(@NonNull MainActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            final MainActivity activity = (MainActivity) activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                // jeste pred nez probehne synchronizace aktualizujeme navigace
                activity.updateNavigation();
            }
        }

        @Override
        public Long doInBackground(Void... params) {
            return syncSubscription(params);
        }

        @Override
        public void onPostExecute(Long time) {
            onSubscriptionSynced(time);
        }

        /**
         * Returns the last sync time even when the activity is gone; onSubscriptionSynced only
         * hands the value on to super.onPostExecute.
         */
        public Long syncSubscription(Void... params) {
            final MainActivity activity = (MainActivity) activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                SubscriptionUtils.syncSubscription(activity);
            }
            return SubscriptionUtils.getLastSyncTime();
        }

        public void onSubscriptionSynced(final Long time) {
            super.onPostExecute(time);
            final MainActivity activity = (MainActivity) activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                // synchronizace predplatneho probehla, aktualizujeme navigaci
                activity.updateNavigation();
                if (!SubscriptionUtils.isSubscribed(activity)) {
                    // zobrazime dialog promo akce
                    final PromoNotifier promoNotifier = PromoNotifier.get(activity);
                    promoNotifier.prepare();
                    promoNotifier.show();
                }
            }
        }
    }

    /**
     * Repeat of the startup rating check, run from onResume after ten minutes away. Unlike
     * LaunchTask it returns the raw state with no +1 shift, and it neither rebuilds tabs nor
     * handles intents.
     */
    public static class RatingCheckTask extends AsyncLoadTask<Void, Void, Integer> {

        public final WeakReference activityRef;

        public RatingCheckTask(@NonNull MainActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public Integer doInBackground(Void... params) {
            return fetchRatingState(params);
        }

        @Override
        public void onPostExecute(Integer state) {
            handleRatingState(state);
        }

        public Integer fetchRatingState(Void... params) {
            final MainActivity activity = (MainActivity) activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                return AppVersionUtils.getRatingState(activity.getPackageName(), 160, activity.getApplicationContext());
            } else {
                return 0;
            }
        }

        /**
         * Same mapping as LaunchTask: states 3 and 2 add a ContentFragment with notifications on
         * and off. State 1 shows the update dialog and any other state the rating dialog, and both
         * of those then start a subscription sync. A gone activity yields 0, but the isAlive check
         * here stops before any UI work.
         */
        public void handleRatingState(Integer state) {
            super.onPostExecute(state);
            final MainActivity activity = (MainActivity) activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                if (state == 3) {
                    activity.showFragment(true);
                } else if (state == 2) {
                    activity.showFragment(false);
                } else {
                    if (state == 1) {
                        // pokud je dostupna aktualizace, zobrazime dialog
                        activity.showUpdateDialog();
                    } else {
                        // zobrazime dialog s hodnocenim
                        activity.maybeShowRatingDialog();
                    }
                    // spustime synchronizaci datumu platnosti predplatneho
                    final SubscriptionSyncTask task = new SubscriptionSyncTask(activity);
                    task.executeOnExecutor(AsyncLoadTask.EXECUTOR);
                }
            }
        }
    }


    /**
     * Wires each drawer control once: menu clicks, three underlined legal links, the purchase
     * button and the user panel, then fills the header. Nested scrolling is turned off on the
     * navigation view's first child.
     */
    public final void setupNavigation() {
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        ViewCompat.setNestedScrollingEnabled(navigationView.getChildAt(0), false);
        final View header = navigationView.getHeaderView(0);

        // install listener for the navigation menu
        navigationView.setNavigationItemSelectedListener(MainActivity.this::onNavigationItemSelected);
        {
            final TextView terms1 = (TextView) findViewById(R.id.terms_1);
            terms1.setPaintFlags(terms1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            terms1.setOnClickListener(MainActivity.this::onTermsClick);
            final TextView terms2 = (TextView) findViewById(R.id.terms_2);
            terms2.setPaintFlags(terms2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            terms2.setOnClickListener(MainActivity.this::onPrivacyClick);
            final TextView terms3 = (TextView) findViewById(R.id.terms_3);
            terms3.setPaintFlags(terms3.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            terms3.setOnClickListener(MainActivity.this::onPaidContentClick);
        }
        final Button purchase = (Button) header.findViewById(R.id.menu_purchase);
        purchase.setOnClickListener(MainActivity.this::onPurchaseClick);
        final View userPanel = header.findViewById(R.id.user_panel);
        userPanel.setOnClickListener(MainActivity.this::onUserPanelClick);
        updateNavigation();
    }

    /**
     * Can be called any number of times: each branch sets the visibility and text of every header
     * view it touches, so no value from an earlier state is left behind. The login and logout
     * items are never visible together.
     */
    public final void updateNavigation() {
        final CNCUser user = LoginManager.getUser();
        final boolean isLogged = LoginManager.isLoggedIn();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // schova prihlaseni a zobrazi odhlaseni nebo naopak
        navigationView.getMenu().findItem(R.id.menu_login).setVisible(!isLogged);
        navigationView.getMenu().findItem(R.id.menu_logout).setVisible(isLogged);

        final View header = navigationView.getHeaderView(0);
        final View userPanel = header.findViewById(R.id.user_panel);
        final TextView nameView = (TextView) userPanel.findViewById(R.id.user_name);
        final TextView emailView = (TextView) userPanel.findViewById(R.id.user_email);
        final TextView initialsView = (TextView) userPanel.findViewById(R.id.user_initials);
        final ImageView avatarView = (ImageView) userPanel.findViewById(R.id.user_avatar);

        // Without a user, the name, email, initials and avatar are cleared as well as hidden.
        if (user != null) {
            // nastavy info o uzivateli
            userPanel.setVisibility(View.VISIBLE);
            nameView.setText(user.getDisplayName());
            emailView.setText(user.getEmail());
            initialsView.setText(LoginManager.getInitials());
            ImageLoader.load(user.getPictureUrl()).into(avatarView);
        } else {
            // nemame uzivatele
            userPanel.setVisibility(View.GONE);
            nameView.setText(null);
            emailView.setText(null);
            initialsView.setText(null);
            avatarView.setImageBitmap(null);
        }

        // nastavime info o subscription
        final View subscriptionPanel = header.findViewById(R.id.subscription_panel);
        final TextView subscriptionValid = (TextView) header.findViewById(R.id.subscription_valid);
        final TextView subscriptionStatus = (TextView) header.findViewById(R.id.subscription_status);
        final Button purchase = (Button) header.findViewById(R.id.menu_purchase);
        // A subscriber in state 7 (inGrace) gets a status line with the end date and a manage
        // button; any other subscriber gets only the valid-to date and no purchase button.
        if (SubscriptionUtils.isSubscribed(this)) {
            subscriptionPanel.setVisibility(View.VISIBLE);

            boolean inGrace = SubscriptionUtils.getSubscriptionState() == 7;
            if (inGrace) {
                subscriptionValid.setVisibility(View.GONE);
                subscriptionStatus.setVisibility(View.VISIBLE);
                String graceText = getString(R.string.subscription_in_grace, SubscriptionUtils.getValidTo());
                subscriptionStatus.setText(graceText);
                subscriptionStatus.setTextColor(ContextCompat.getColor(this, R.color.primary));
                purchase.setVisibility(View.VISIBLE);
                purchase.setText(R.string.subscription_manage);
            } else {
                subscriptionStatus.setVisibility(View.GONE);
                purchase.setVisibility(View.GONE);
                subscriptionValid.setVisibility(View.VISIBLE);
                String text = getString(R.string.subscription_valid_to, SubscriptionUtils.getValidTo());
                subscriptionValid.setText(text);
            }
        } else {
            // neplatny stav nebo zadna subscription
            subscriptionValid.setVisibility(View.GONE);
            subscriptionValid.setText(null);

            final int state = SubscriptionUtils.getSubscriptionState();
            // Not subscribed but in state 5 or 4: the panel shows the on-hold text and a manage
            // button. Any other state hides the panel and offers the get-premium button.
            // openPurchase uses the same states to choose between purchase and management.
            if (state == 5 || state == 4) {
                subscriptionPanel.setVisibility(View.VISIBLE);
                subscriptionStatus.setVisibility(View.VISIBLE);
                final String text = getString(R.string.subscription_on_hold);
                subscriptionStatus.setText(text);
                subscriptionStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                purchase.setVisibility(View.VISIBLE);
                purchase.setText(R.string.subscription_manage);
            } else {
                subscriptionPanel.setVisibility(View.GONE);
                subscriptionStatus.setVisibility(View.GONE);
                subscriptionStatus.setText(null);
                purchase.setVisibility(View.VISIBLE);
                purchase.setText(R.string.premium_get);
            }
        }

        // aktualizujeme viditelnost vydani v menu
        navigationView.getMenu().findItem(R.id.menu_issues).setVisible(SubscriptionUtils.hasIssueAccess(this));
    }

    /**
     * Builds a plain-text body between two lines of equals signs: app id, version name and code,
     * device model, Android release and SDK level, device name, the user label when there is one,
     * the subscription end or "Ne" when none, and the push token when registered. A placeholder
     * line for the user's question follows.
     */
    public void sendSupportEmail() {
        final String validTo = SubscriptionUtils.getValidTo();
        final String subscriptionInfo = TextUtils.isEmpty(validTo) ? "Ne" : validTo;
        final String login = LoginManager.getUserLabel();
        final StringBuilder builder = new StringBuilder();
        builder.append("==============================").append("\n");
        builder.append("Aplikace: ").append("cz.selratec.iSport").append("\n");
        builder.append("Verze: ").append("2.6.5").append(" (").append(160).append(")").append("\n");
        builder.append("Model: ").append(ActivityUtils.getDeviceModel()).append("\n");
        builder.append("Android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")").append("\n");
        builder.append("Zařízení: ").append(ActivityUtils.getDeviceName(this)).append("\n");
        if (login != null) {
            builder.append("Uživatel: ").append(login).append("\n");
        }
        builder.append("Předplatné: ").append(subscriptionInfo).append("\n");
        if (OnboardingTracker.isRegistered(MainActivity.this)) {
            builder.append("Push token: ").append(OnboardingTracker.getPushToken(MainActivity.this)).append("\n");
        }
        builder.append("==============================").append("\n\n(Zde napište svůj dotaz)");

        final String subject = getString(R.string.support_email_subject);
        final String text = builder.toString();

        // ACTION_SENDTO with a bare mailto: URI targets email apps; recipients, subject and body
        // travel as extras. If no activity can take it, a toast is shown instead.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.cnc_support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.select_email)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onUserPanelClick(View view) {
        SubscriptionUtils.openUserProfile(this);
    }

    /**
     * Only a removal of ads, and only once an adapter is attached, resets the pager; the pages are
     * populated again while the current tab is kept.
     */
    @Override
    public void onAdStateChanged(boolean removed) {
        if (removed && viewPager.getAdapter() != null) {
            resetAdapter();
        }
    }

    private void onPurchaseClick(View view) {
        openPurchase();
    }

    /**
     * Each legal link opens only when ArticleFormat.isConnected returns true; otherwise the tap
     * does nothing.
     */
    private void onPaidContentClick(View view) {
        if (ArticleFormat.isConnected(this)) {
            // podminky placeneho obsahu
            ArticleFormat.openUrl("https://www.publisher.example/podminky-placeneho-obsahu", this);
        }
    }

    private void onPrivacyClick(View view) {
        if (ArticleFormat.isConnected(this)) {
            // informace o zpracovani dat
            ArticleFormat.openUrl("https://www.publisher.example/informace-o-zpracovani", this);
        }
    }

    private void onTermsClick(View view) {
        if (ArticleFormat.isConnected(this)) {
            // podminky uzivani
            ArticleFormat.openUrl("https://www.publisher.example/podminky-uzivani", this);
        }
    }

    /**
     * Dispatches on the menu item id. The settings branch stores this activity in lastActivity
     * first. The more-apps item opens the intro when OnboardingTracker.isRegistered is true and
     * the market otherwise. Returning false leaves no item checked.
     */
    private boolean onNavigationItemSelected(final MenuItem item) {
        // handle navigation view item clicks here
        final int id = item.getItemId();
        if (id == R.id.menu_login) {
            SubscriptionUtils.openLogin(this);
        } else if (id == R.id.menu_logout) {
            SubscriptionUtils.logout(this);
        } else if (id == R.id.menu_promocode) {
            if (ArticleFormat.isConnected(MainActivity.this)) {
                // zobraz dialog promokodu
                Connectivity.getInstance().startPromoCode(this);
            }
        } else if (id == R.id.menu_live) {
            // start live list activity
            LiveListActivity.start(this);
        } else if (id == R.id.menu_issues) {
            // start issue list activity
            IssueListActivity.launch(this);
        } else if (id == R.id.menu_saved) {
            // start activity saved
            SavedActivity.startSavedActivity(this);
        } else if (id == R.id.menu_support) {
            // send support email
            sendSupportEmail();
        } else if (id == R.id.menu_settings) {
            // start activity settings
            lastActivity = new WeakReference(MainActivity.this);
            SettingsActivity.startSettingsActivity(this);
        } else if (id == R.id.menu_more_apps) {
            // start activity onboarding
            if (OnboardingTracker.isRegistered(MainActivity.this)) {
                IntroActivity.launch(this);
            } else {
                ActivityUtils.openMarket(MainActivity.this);
            }
        } else if (id == R.id.menu_purchase) {
            // start activity purchase
            PurchaseActivity.start(this);
        }

        // return true to display the item as the selected item
        return false;
    }

    private void onUpdateClick(View view) {
        ArticleFormat.openStore(this);
    }

    /**
     * Recreates every tab from tabItems in order, so tab positions match pager positions; each
     * label is the entry's data cast to String.
     */
    public final void populateTabs() {
        tabLayout.removeAllTabs();
        for (CommentItem item : tabItems) {
            tabLayout.addTab(tabLayout.newTab().setText((String) item.data));
        }
    }

    /**
     * The home entry always comes first, then each visible category in store order. Two visible
     * categories, for example, give three items: home at 0 and the categories at 1 and 2.
     */
    public final void rebuildTabs() {
        // spravujeme kategorie - obnovime zalozky
        final ArrayList<CommentItem> items = new ArrayList<>();
        items.add(new CommentItem(HOMEPAGE, 0, this.getString(R.string.tab_homepage)));
        // projedeme vsechny kategorie a zpracujeme je
        for (Category category : categoryStore.getCategories()) {
            if (category.getVisible()) {
                items.add(new CommentItem(CATEGORY, category.getCategoryId(), category.getName()));
            }
        }

        // pokud se nejake polozky zmenily, aktualizujeme adapter
        boolean changed = items.size() != tabItems.size();
        // The size check skips the loop when the sizes differ; otherwise both lists have the same
        // size and can be indexed together.
        if (!changed) {
            // porovname polozky
            for (int i = 0; i < tabItems.size(); i++) {
                if (!tabItems.get(i).sameAs(items.get(i))) {
                    changed = true;
                    break;
                }
            }
        }

        // ulozime nove kategorie
        tabItems = items;

        // aktualizujeme tabs, pokud se nejaka zmenila
        if (changed) {
            // After resetAdapter the pager keeps its current item, so the rebuilt strip can select
            // the matching tab and scroll to it.
            resetAdapter();
            populateTabs();
            // obnovime vybranou zalozku (vcetne scrollu tabLayout)
            final TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
            tabLayout.selectTab(tab);
        }
    }

    /**
     * Shows nothing unless AppVersionUtils.isUpdateAvailable is true; the update button opens the
     * store and the later button has no handler.
     */
    public final void showUpdateDialog() {
        if (AppVersionUtils.isUpdateAvailable(this)) {
            // zobrazi dialog o novem updatu
            ArticleFormat.showDialog(getString(R.string.update_recommended_title), getString(R.string.update_recommended_text), getString(R.string.update), this::onUpdateClick, getString(R.string.update_later), null, this);
        }
    }

    /**
     * Adds a ContentFragment into the main layout container, outside the pager; LaunchTask and
     * RatingCheckTask call this for rating states 3 and 2.
     */
    public final void showFragment(boolean notificationsEnabled) {
        final ContentFragment fragment = ContentFragment.newInstance(notificationsEnabled);
        getSupportFragmentManager().beginTransaction().add(R.id.activity_main, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The download item gets a custom action view whose drawable starts animating if it is
        // Animatable. downloadIcon is kept so onPrepareOptionsMenu can attach or detach it as
        // downloads start and stop.
        final MenuItem downloadItem = menu.findItem(R.id.action_download);
        downloadItem.setActionView(R.layout.item_download);
        downloadIcon = (ImageView) downloadItem.getActionView();
        downloadIcon.setOnClickListener(MainActivity.this::onDownloadButtonClick);
        final Drawable iconDrawable = downloadIcon.getDrawable();
        if (iconDrawable instanceof Animatable) {
            ((Animatable) iconDrawable).start();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared download is stopped only when the activity is really finishing, not when it
        // is destroyed for recreation; the leaderboard is destroyed in both cases.
        if (this.isFinishing()) {
            stopOfflineDownload();
        }
        if (leaderboardAd != null) {
            leaderboardAd.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // we have the intent as parameter - no getIntent() here
        handleIntent(intent);
        // super is called after handling; getIntent still returns the launch intent, since
        // setIntent is not called here.
        super.onNewIntent(intent);
    }

    /**
     * Returns true when the intent was consumed; LaunchTask then skips its update and rating
     * dialogs. The checks go in order: app shortcuts, then view deep links, then notification
     * extras keyed by "act".
     */
    public final boolean handleIntent(final Intent intent) {
        final String action = intent.getAction();
        if ("shortcut_live".equals(action)) {
            // start live list activity with result code
            this.startActivityForResult(new Intent(this, LiveListActivity.class), 7000);
            return true;
        } else if ("shortcut_issue".equals(action)) {
            // overime pristup k vydanim
            if (SubscriptionUtils.hasIssueAccess(this)) {
                // start issue list activity with result code
                this.startActivityForResult(new Intent(this, IssueListActivity.class), 7000);
            }
            // The issue shortcut counts as handled even when access is missing and nothing opens.
            return true;
        } else {
            if (handleViewIntent(intent)) {
                return true;
            } else {
                // akce z notifikace
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    // A missing "act" defaults to "0", which matches no case, so the method
                    // returns false.
                    switch (extras.getString("act", "0")) {
                        case "4":
                            // otevreme utkani
                            final String url = extras.getString("mat");
                            if (!TextUtils.isEmpty(url)) {
                                WebViewActivity.launchMatch(url, null, this);
                            }
                            // A matched case returns true even when its extra is empty and nothing
                            // is opened.
                            return true;

                        case "5":
                            // otevreme odkaz
                            final String link = extras.getString("url");
                            if (!TextUtils.isEmpty(link)) {
                                ArticleFormat.openUrl(link, this);
                            }
                            return true;

                        case "3":
                            // nacteme id clanku
                            final int aid = extras.getInt("aid");
                            // getInt gives 0 for a missing key, so an article opens only with a
                            // positive aid; mid is passed through unchecked.
                            final int mid = extras.getInt("mid");
                            if (aid > 0) {
                                final Article article = new Article(aid, mid);
                                article.setTitle(extras.getString("at"));
                                article.setImg(extras.getString("ai", ""));
                                article.setLastDate(System.currentTimeMillis());
                                // otevreme clanek
                                ArticleActivity.openSingleArticle(article, this);
                                // send the selected id to analytics
                                Analytics.logContent("notification", Integer.toString(aid), article.getTitle());
                            }
                            return true;

                        case "2":
                            // nacteme title a message
                            final String title = extras.getString("ttl");
                            // An alert appears only for a non-empty message; the title may be
                            // null.
                            final String message = extras.getString("msg");

                            // zobrazi jednoduchy alert
                            if (!TextUtils.isEmpty(message)) {
                                ArticleFormat.showMessage(title, message, this);
                            }
                            return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Needs ACTION_VIEW and a non-null data string; because of the short-circuit openDeepLink runs
     * only then, and its result decides whether the intent counts as handled.
     */
    public final boolean handleViewIntent(final Intent intent) {
        final String intentData = intent.getDataString();

        // determine the deep link type and href
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intentData != null &&
                ArticleFormat.openDeepLink(intentData, this);
    }

    /**
     * Registers the connectivity listener and refreshes drawer, banner and title. With network,
     * 600000 ms or more since the last pause reloads feature flags and reruns the rating check,
     * and 1800000 ms (30 minutes) or more also jumps to the first tab unanimated. After 12 minutes
     * away, only the first applies. On the first resume after onCreate, lastPausedTime was just
     * set, so neither fires.
     */
    @Override
    public void onResume() {
        super.onResume();
        Connectivity.getInstance().addListener(this);
        App.setCurrentScreen(MainActivity.class.getName());
        updateNavigation();
        updateBrandViewVisibility();
        refreshTitle();

        // pokud mame sit, zkontroluje verzi
        if (ActivityUtils.isNetworkAvailable(this)) {
            final long elapsed = System.currentTimeMillis() - lastPausedTime;
            if (elapsed >= 10 * 60 * 1000) {
                FeatureFlags.reload(null);
                final RatingCheckTask task = new RatingCheckTask(MainActivity.this);
                task.executeOnExecutor(AsyncLoadTask.EXECUTOR);
            }
            // po 30 minutach vratime na prvni zalozku
            if (elapsed >= 30 * 60 * 1000) {
                viewPager.setCurrentItem(0, false);
            }
        }
        // The screen is tracked on every resume, not only on page changes.
        trackHomePage();

        FCM.refresh(this);

        // obnovime download
        final Api.DownloadTask task = Api.getInstance().getDownloadTask();
        if (task != null) {
            // Resumes the shared download that onPause paused.
            task.setPaused(this, false);
        }
        // smazeme notifikace
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels the notification with id 1 whenever this screen resumes.
            notificationManager.cancel(1);
        }
    }

    /**
     * Not subscribed and in none of states 5, 4 or 7 opens the purchase screen; every other case
     * opens subscription management with the manage URL.
     */
    public void openPurchase() {
        final int state = SubscriptionUtils.getSubscriptionState();
        if (!SubscriptionUtils.isSubscribed(this) && state != 5
                && state != 4 && state != 7) {
            PurchaseActivity.start(this);
        } else {
            // otevre spravu predplatneho
            ActivityUtils.openSubscriptions("cz.selratec.iSport", SubscriptionUtils.getManageUrl(), this);
        }
    }

    /**
     * Button handlers dismiss the sheet themselves before acting. The cancel listeners run only
     * for back presses and other cancels, since dismiss() does not fire onCancel, so one tap is
     * never recorded twice.
     */
    private void onRatingPositiveClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showPositiveRatingDialog();
    }

    private void onRatingNegativeClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showNegativeRatingDialog();
    }

    private void onRatingCloseClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        recordLater(true);
    }

    private void onRatingDismiss(DialogInterface dialogInterface) {
        recordLater(false);
    }

    /**
     * Agreeing to rate sets the counter straight to its cap of 12, so maybeShowRatingDialog never
     * prompts again, then opens the store.
     */
    private void onPositiveRateClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        OnboardingTracker.setRatingCount(12, this);
        ArticleFormat.openStore(this);
        final Bundle bundle = new Bundle();
        bundle.putString("option", "positive_rate");
        Analytics.logEvent("app_rating", bundle);
    }

    private void onPositiveLaterClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        recordPositiveLater(true);
    }

    private void onPositiveDismiss(DialogInterface dialogInterface) {
        recordPositiveLater(false);
    }

    private void onNegativeLaterClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        recordLaterRating(true);
    }

    /**
     * Contacting support adds 4 to the counter before opening the support email.
     */
    private void onNegativeContactClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        addRatingCounter(4);
        sendSupportEmail();
        final Bundle bundle = new Bundle();
        bundle.putString("option", "negative_contact");
        Analytics.logEvent("app_rating", bundle);
    }

    private void onNegativeDismiss(DialogInterface dialogInterface) {
        recordLaterRating(false);
    }

    /**
     * Later on the negative sheet adds 2; "type" = "button" is logged only for a button tap, not
     * for a cancel.
     */
    public final void recordLaterRating(boolean button) {
        addRatingCounter(2);
        final Bundle bundle = new Bundle();
        bundle.putString("option", "negative_later");
        if (button) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    /**
     * Later on the positive sheet adds 1, logged under its own option name.
     */
    public final void recordPositiveLater(boolean button) {
        addRatingCounter(1);
        final Bundle bundle = new Bundle();
        bundle.putString("option", "positive_later");
        if (button) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    /**
     * Closing or cancelling the first sheet adds 1.
     */
    public final void recordLater(boolean button) {
        addRatingCounter(1);
        final Bundle bundle = new Bundle();
        bundle.putString("option", "later");
        if (button) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    /**
     * Adds to the stored count and clamps it at 12: from 10, adding 4 gives 14, which is stored as
     * 12.
     */
    public final void addRatingCounter(int value) {
        int count = OnboardingTracker.getRatingCount(this) + value;
        if (count > 12) count = 12;
        OnboardingTracker.setRatingCount(count, this);
    }

    /**
     * Records the pause time that onResume compares against, stops connectivity callbacks and
     * pauses the shared download.
     */
    @Override
    public void onPause() {
        super.onPause();
        lastPausedTime = System.currentTimeMillis();
        Connectivity.getInstance().removeListener(this);
        // pozastavime download
        final Api.DownloadTask task = Api.getInstance().getDownloadTask();
        if (task != null) {
            task.setPaused(this, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result for request 7003 closes this activity; an OK result for request 7002
        // opens the promo-code flow.
        if (requestCode == 7003 && resultCode == RESULT_CANCELED) {
            this.finish();
        }
        if (requestCode == 7002 && resultCode == RESULT_OK) {
            Connectivity.getInstance().startPromoCode(this);
        }
    }

    /**
     * Runs again after invalidateOptionsMenu, which updateOfflineProgress calls, so the animated
     * icon is shown only while Api reports a download.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem downloadItem = menu.findItem(R.id.action_download);
        if (Api.getInstance().isDownloading()) {
            downloadItem.setActionView(downloadIcon);
        } else {
            downloadItem.setActionView(null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The home button, shown as the menu icon, opens the drawer.
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        if (id == R.id.action_download) {
            toggleOfflineDownload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the article synchronization, or stops it if it is already running.
     */
    public void toggleOfflineDownload() {
        // Nothing happens when ArticleFormat.isConnected is false. On first use a dialog explains
        // offline mode; its confirm button stores acceptance and calls this method again, which
        // then acts. With acceptance stored, a running download is stopped and an idle one started
        // if the network is available.
        if (ArticleFormat.isConnected(this)) {
            if (!OnboardingTracker.isOfflineAccepted(MainActivity.this)) {
                ArticleFormat.showDialog(getString(R.string.offline_dialog_title), getString(R.string.offline_dialog_text),
                        getString(R.string.got_it), this::onOfflineDialogConfirm, null, null, this);
            } else {

                // if sync is not running
                if (!Api.getInstance().isDownloading()) {

                    if (ActivityUtils.isNetworkAvailable(this)) {
                        Api.getInstance().startDownload(MainActivity.this);

                        // Obtain a SimpleDateFormat object for a short time format
                        final DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                        final Bundle bundle = new Bundle();
                        // The local start time is logged as hours and minutes, such as 14:05.
                        bundle.putString("daytime", dateFormat.format(new Date()));
                        Analytics.logEvent("go_offline", bundle);
                    } else {
                        ArticleFormat.showMessage(getString(R.string.no_connection), getString(R.string.offline_not_available), MainActivity.this);
                    }
                } else {
                    stopOfflineDownload();
                }
            }
        }
    }

    private void onOfflineDialogConfirm(View v) {
        OnboardingTracker.setOfflineAccepted(true, MainActivity.this);
        toggleOfflineDownload();
    }

    @Override
    public void onBackPressed() {
        // The back key first closes an open drawer; otherwise the default back action runs only
        // while ActivityUtils.isAlive holds.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (ActivityUtils.isAlive(this)) {
            super.onBackPressed();
        }
    }

    /**
     * Opens or closes the navigation drawer with the menu key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches key events.
     *
     * @param event key event for dispatch
     * @return true if dispatched correctly and handled
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The menu key is routed straight to onKeyDown or onKeyUp by its action, bypassing super,
        // so the drawer toggles on key down; all other keys take the normal dispatch.
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        final int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * On the current page, a home fragment scrolls to the top. A category fragment does too, and
     * if its scrollToTop returns false the pager jumps to the home tab and home scrolls up without
     * animation. Pages not in fragmentCache are skipped. At the end the tab strip is reselected at
     * the pager's position so it matches any jump.
     */
    public void goToTop() {
        final int position = viewPager.getCurrentItem();
        final Fragment fragment = fragmentCache.get(position);
        if (fragment != null) {
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).scrollToTop(true);
            } else if (fragment instanceof CategoryFragment) {
                final CategoryFragment categoryFragment = (CategoryFragment) fragment;
                if (!categoryFragment.scrollToTop(true)) {
                    // hlavni obsah na vychozi
                    viewPager.setCurrentItem(0, false);
                    final Fragment homeFragment = fragmentCache.get(0);
                    if (homeFragment instanceof HomeFragment) {
                        ((HomeFragment) homeFragment).scrollToTop(false);
                    }
                }
            }
        }
        // vybere zakladku ve vychozim stavu
        final TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
        tabLayout.selectTab(tab);
    }

    @Override
    public void refreshAll() {
        // A broad refresh: drawer contents, banner visibility and the pager pages are all rebuilt.
        updateNavigation();
        updateBrandViewVisibility();
        resetAdapter();
    }

    /**
     * Only category pages refresh here; other page types and positions not instantiated are
     * ignored.
     */
    public void refreshFragment(int position) {
        final Fragment fragment = fragmentCache.get(position);
        if (fragment instanceof CategoryFragment) {
            ((CategoryFragment) fragment).refresh();
        }
    }

    public void refreshHomeFragment() {
        final Fragment fragment = fragmentCache.get(0);
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).refresh();
        }
    }


    /**
     * Listener for the download button inside the toolbar.
     */
    private void onDownloadButtonClick(View view) {
        // The toolbar download icon is attached only while downloading, so a tap on it stops the
        // download.
        stopOfflineDownload();
    }

    /**
     * Stops the article synchronization and updates the progress.
     */
    public void stopOfflineDownload() {
        // stop download
        Api.getInstance().stopDownload();
        // Refreshes the bar and the menu so the download icon goes away once stopped.
        updateOfflineProgress();
    }

    /**
     * Updates visibility of the download progress bar and refreshes the options menu.
     */
    public void updateOfflineProgress() {
        // When idle the bar is hidden, any running ProgressAnimation is cleared and the value is
        // reset to 0, so the next download starts from empty.
        if (Api.getInstance().isDownloading()) {
            offlineProgress.setVisibility(View.VISIBLE);
        } else {
            offlineProgress.setVisibility(View.GONE);
            offlineProgress.clearAnimation();
            offlineProgress.setProgress(0);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void selectTab(int position) {
        // Jumps without animation.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * The older version's name for going back home after its content store's offline sync (result
     * 0 done, -1 cancelled, -2 failed): the home tab of the pager.
     */
    public void selectHomeTab(int result) {
        // The result is ignored; every value selects position 0.
        selectTab(0);
    }

    /**
     * Marks the tab at position (0 home, 1 to 4 the categories) in an older-version top tab strip
     * (R.layout.top_tabs): a category's tab shows its selected label and the others their plain one.
     */
    public static void setTopTabSelected(int position, View topTabsView) {
        // Position 0 matches no index, since i + 1 is at least 1, so every tab shows its plain
        // label; position 2 selects index 1. Each index swaps the visibility of its pair of views
        // from topTabNameIds0 and topTabNameIds1.
        for (int i = 0; i < HomepageFragment.topTabNameIds0.length; i++) {
            boolean selected = i + 1 == position;
            topTabsView.findViewById(HomepageFragment.topTabNameIds0[i]).setVisibility(selected ? View.GONE : View.VISIBLE);
            topTabsView.findViewById(HomepageFragment.topTabNameIds1[i]).setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The older version's way to open a web page: the program's web-view screen.
     */
    public void openWebPage(String url) {
        WebViewActivity.launchUrl(url, this);
    }

    /**
     * setAdapter moves the pager back to item 0, so the current item is read first and restored
     * afterwards; ViewPager clamps it if the new count is smaller.
     */
    public void resetAdapter() {
        // zachovame aktualni zalozku
        final int currentItem = viewPager.getCurrentItem();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * Inner class, so it reads the activity's tabItems and fragmentCache. FragmentPagerAdapter
     * looks fragments up by getItemId and calls getItem only when none is found.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already known for this item id, or one just made by
            // getItem. Either way it is set up again from the current tab entry and stored under
            // its position.
            final Object object = super.instantiateItem(container, position);
            final CommentItem item = tabItems.get(position);
            switch (item.type) {
                case HOMEPAGE:
                    final HomeFragment homeFragment = (HomeFragment)object;
                    fragmentCache.put(position, homeFragment);
                    homeFragment.setHost(MainActivity.this);
                    break;

                case CATEGORY:
                    final CategoryFragment categoryFragment = (CategoryFragment) object;
                    // For category entries, line holds the category id.
                    categoryFragment.setCategoryId(item.line);
                    fragmentCache.put(position, categoryFragment);
                    break;

                default:
                    break;
            }
            return object;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps fragmentCache in step with the pages the pager currently holds.
            fragmentCache.remove(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Only creates fragments; setup happens in instantiateItem, so new and reused
            // fragments get the same setup. An unknown type yields an empty Fragment, which
            // instantiateItem leaves out of the cache.
            switch (tabItems.get(position).type) {
                case HOMEPAGE:
                    return new HomeFragment();

                case CATEGORY:
                    return new CategoryFragment();

                default:
                    return new Fragment();
            }
        }

        @Override
        public long getItemId(int position) {
            final CommentItem item = tabItems.get(position);
            if (item.type == HOMEPAGE) {
                // Category tabs use their category id, so category ids must not be
                // -100 and must be unique among tabs. A category keeps its fragment when its
                // position changes.
                return -100;
            } else {
                return item.line;
            }
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }
    }

    /**
     * Logs the current page under one name to both Analytics and EventTracker; the position > 0
     * guard keeps the home tab on the plain name.
     */
    public final void trackHomePage() {
        final int position = viewPager.getCurrentItem();
        // Position 0 is home. Otherwise the category of that tab is named, for example
        // "HomePage: " plus its name.
        final Object name = position > 0 ? tabItems.get(position).data : null;
        if (name != null) {
            final String text = "HomePage: " + name;
            Analytics.logScreen(text, this);
            EventTracker.trackScreen(text, this);
        } else {
            Analytics.logScreen("HomePage", this);
            EventTracker.trackScreen("HomePage", this);
        }
    }

    /**
     * Update the progress of the article synchronization process.
     */
    public void setOfflineProgress(int progress, boolean animate) {
        // Both paths aim at progress * 100 (the bar's max is 10000), so 42 becomes 4200.
        if (animate) {
            // ProgressAnimation moves the bar toward the target. The direct path clears any
            // running animation first so it does not keep changing the value just set.
            offlineProgress.startAnimation(new ProgressAnimation(offlineProgress, progress * 100));
        } else {
            offlineProgress.clearAnimation();
            offlineProgress.setProgress(progress * 100);
        }
    }

    /**
     * Zobrazi buttom sheet s hodnocenim.
     */
    public final void maybeShowRatingDialog() {
        // Prompts only while the counter is below 12. The first call only stores the current time.
        // Later calls need 5 + 7 * count whole days since the last prompt: count 0 waits 5 days,
        // count 2 waits 19. Showing the sheet restarts that clock.
        int count = OnboardingTracker.getRatingCount(this);
        if (count < 12) {
            long lastRatingTime = OnboardingTracker.getLastRatingTime(this);
            if (lastRatingTime == 0L) {
                OnboardingTracker.setLastRatingTime(System.currentTimeMillis(), this);
            } else {
                // 1000 * 60 * 60 * 24 = 86400000 ms per day; integer division drops partial days,
                // so 4.9 days counts as 4.
                long diffInDays = (System.currentTimeMillis() - lastRatingTime) / (1000 * 60 * 60 * 24);

                if (diffInDays >= 5 + (count * 7)) {
                    OnboardingTracker.setLastRatingTime(System.currentTimeMillis(), this);

                    final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_main);
                    final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);

                    final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_rating, coordinatorLayout, false);
                    dialog.setContentView(layout);
                    // Touches outside do not close the sheet, but back still cancels it and fires
                    // onRatingDismiss.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(true);

                    final Button positiveButton = (Button) layout.findViewById(R.id.button_yes);
                    positiveButton.setOnClickListener(view -> onRatingPositiveClick(dialog, view));

                    final Button negativeButton = (Button) layout.findViewById(R.id.button_no);
                    negativeButton.setOnClickListener(view -> onRatingNegativeClick(dialog, view));

                    final View closeButton = layout.findViewById(R.id.close);
                    closeButton.setOnClickListener(view -> onRatingCloseClick(dialog, view));

                    dialog.setOnCancelListener(dialogInterface -> onRatingDismiss(dialogInterface));
                    dialog.show();

                    final Bundle bundle = new Bundle();
                    bundle.putString("type", "initial");
                    Analytics.logEvent("app_rating_dialog", bundle);
                }
            }
        }
    }

    /**
     * Show the positive button sheet preview. If accepted, redirects user to rating in the Google Play store.
     */

    public final void showPositiveRatingDialog() {
        // Second step after a yes: the rate button ends all prompting and the later button adds 1;
        // a cancel also adds 1.
        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_main);
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);

        final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_rating_pos, coordinatorLayout, false);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);

        final Button positiveButton = (Button) layout.findViewById(R.id.button_yes);
        positiveButton.setOnClickListener(view -> onPositiveRateClick(dialog, view));

        final Button negativeButton = (Button) layout.findViewById(R.id.button_no);
        negativeButton.setOnClickListener(view -> onPositiveLaterClick(dialog, view));

        dialog.setOnCancelListener(dialogInterface -> onPositiveDismiss(dialogInterface));
        dialog.show();

        final Bundle bundle = new Bundle();
        bundle.putString("type", "positive");
        Analytics.logEvent("app_rating_dialog", bundle);
    }

    /**
     * Show the negative button sheet preview. If accepted, redirects user to support email.
     */

    public final void showNegativeRatingDialog() {
        // Second step after a no: button_no means later and adds 2, while button_yes contacts
        // support and adds 4.
        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_main);
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);

        final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_rating_neg, coordinatorLayout, false);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);

        // Receive values from the layout
        final Button negativeButton = (Button) layout.findViewById(R.id.button_no);
        negativeButton.setOnClickListener(view -> onNegativeLaterClick(dialog, view));

        final Button positiveButton = (Button) layout.findViewById(R.id.button_yes);
        positiveButton.setOnClickListener(view -> onNegativeContactClick(dialog, view));

        dialog.setOnCancelListener(dialogInterface -> onNegativeDismiss(dialogInterface));
        dialog.show();

        final Bundle bundle = new Bundle();
        bundle.putString("type", "negative");
        Analytics.logEvent("app_rating_dialog", bundle);
    }

    @Override
    public void onInsetsChanged(int top, int bottom) {
        // Uses the top inset for the drawer's status-bar strip and header spacer, pulls the drawer
        // scroll view up by the same amount with a negative margin, and pads the coordinator. With
        // top = 72 px the strip and spacer are 72 px tall, the margin is -72 and the padding 72.
        // The bottom inset only goes to super.
        super.onInsetsChanged(top, bottom);
        final View topStatusBarView = findViewById(R.id.drawer_statusbar);
        final View drawerView = findViewById(R.id.drawer_scrollview);
        final View activityView = findViewById(R.id.coordinator);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        final View header = navigationView.getHeaderView(0);
        final View bottomStatusBar = header.findViewById(R.id.drawer_header_statusbar);
        topStatusBarView.getLayoutParams().height = top;
        topStatusBarView.setVisibility(View.VISIBLE);
        // musime posunout navigacni panel
        ((ViewGroup.MarginLayoutParams) drawerView.getLayoutParams()).topMargin = -top;
        bottomStatusBar.getLayoutParams().height = top;
        bottomStatusBar.requestLayout();
        activityView.setPadding(0, top, 0, 0);
    }

    /**
     * Zobrazi splash animaci a schova spash screen.
     */
    private void playSplashAnimation(@NonNull SplashScreenViewProvider provider) {
        // Runs the splash animation on the system splash view; SplashAnimationListener removes
        // that view when the animation ends.
        final Animation splashTransition = AnimationUtils.loadAnimation(this, R.anim.splash);
        provider.getView().startAnimation(splashTransition);
        splashTransition.setAnimationListener(new SplashAnimationListener(this, provider));
    }

    /**
     * Restores the flags saved in onCreate; it is posted, so it runs only after onCreate has
     * returned.
     */
    private static void applyToolbarScroll(AppBarLayout.LayoutParams params, int flags) {
        params.setScrollFlags(flags);
    }

}
