package cz.selratec.iSport;

import android.app.Activity;
import android.app.Application;

import com.b.a.a.k;
import com.b.a.c.f;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cz.dornetix.ads.VideoAdLoader;
import cz.selratec.iSport.billing.AppConfig;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.ProModeManager;
import cz.selratec.iSport.billing.ImageCache;
import cz.selratec.iSport.billing.BillingHelper;
import cz.selratec.iSport.billing.DeviceUtils;

/**
 * The static getters read the instance set in onCreate. Calling them before that throws
 * NullPointerException.
 */
public class App extends Application {

    private static App instance;

    private static boolean firstRun = true;

    public ImageCache memoryCache;
    public ContentManager settings;
    public AppConfig dataStore;
    public VideoAdLoader adLoader;
    public BillingHelper activityHelper;

    public static App getInstance() {
        return instance;
    }

    public static ContentManager getSettings() {
        return instance.settings;
    }

    public static ImageCache getMemoryCache() {
        return instance.memoryCache;
    }

    public static AppConfig getDataStore() {
        return instance.dataStore;
    }

    public static VideoAdLoader getAdLoader() {
        return instance.adLoader;
    }

    public static BillingHelper getActivityHelper() {
        return instance.activityHelper;
    }

    public static void setFirstRun(boolean value) {
        firstRun = value;
    }

    // Returns false once after the flag was cleared, restoring it to true
    public static boolean takeFirstRunFlag() {
        // Example: after setFirstRun(false), the first call returns false and the next returns
        // true.
        boolean result = true;
        if (!firstRun) {
            firstRun = true;
            result = false;
        }
        return result;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so the static getters already work for code run later in
        // onCreate.
        instance = this;

        if (!c.a.a.a.c_2.j()) {
            f crashlyticsKit = new f.a_2()
                    .a(false)
                    .a();

            c.a.a.a.c_2.a(this, new com.b.a.a_2.a_3().a(crashlyticsKit).a());
            // Set mobile stats data
            com.b.a.a_2.a(DeviceUtils.getDeviceIdentifier(this));
            com.b.a.a_2.b(DeviceUtils.getDeviceDescription(this));
            if(DeviceUtils.hasSoftButtons(this)) {
                com.b.a.a.a_2.c().a(new k("Soft Buttons"));
            }
            if(DeviceUtils.isRooted()) {
                com.b.a.a.a_2.c().a(new k("Rooted"));
            }
        }

        com.facebook.i.a(getApplicationContext());
        com.facebook.a.a_2.a(this);

        ProModeManager.saveProMode(this);

        // Only construct those if not cached
        if( memoryCache == null ) {
            memoryCache = new ImageCache();
            memoryCache.init(this);
        }
        if( settings == null ) {
            settings = new ContentManager();
        }

        if( adLoader == null ) {
            adLoader = new VideoAdLoader("http://go.eu.bbelements.com/please/showit/YOUR_ZONE_ID/7/1/7/?typkodu=js&xml&keywords=");
        }
        if (dataStore == null) {
            dataStore = new AppConfig(this);
        }

        super.onCreate();
    }

    public void attachActivity(Activity activity) {
        // Each call replaces the helper, so it always belongs to the most recently attached
        // activity.
        activityHelper = new BillingHelper(activity);
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the running-low and running-critical levels clear the image cache. Other levels go
        // straight to super.
        if(( level == TRIM_MEMORY_RUNNING_LOW ||
                level == TRIM_MEMORY_RUNNING_CRITICAL ) &&
                memoryCache != null ) {
            memoryCache.clearMemory();
        }
        super.onTrimMemory(level);
    }

    private Tracker tracker;
    /**
     * Synchronized so that concurrent first calls create just one tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

    public static void sendScreenView(String screenName) {
        // Screen views sent before onCreate are dropped without error.
        if( instance != null ) {
            Tracker tracker = instance.getTracker();
            tracker.a(screenName);
            tracker.a(new com.google.android.gms.analytics.f.c_2().a());
        }
    }
}
