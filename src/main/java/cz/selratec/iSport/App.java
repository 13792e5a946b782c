/*
 * Holds process-wide objects for the app: the image cache, the content settings, the config, the
 * ad loader and the billing helper. onCreate stores the instance, starts crash reporting once,
 * starts the Facebook SDK and saves pro mode. It then builds each missing object. The static
 * getters read fields of that instance, so calling them before onCreate runs throws a
 * NullPointerException. The billing helper stays null until attachActivity is called. Under memory
 * pressure the image cache is cleared. Screen views go through a lazily created analytics tracker.
 */
package cz.selratec.iSport;

import android.app.Activity;
import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cd.Api;
import cz.dornetix.ads.VideoAdLoader;
import cz.selratec.iSport.billing.AppConfig;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.ProModeManager;
import cz.selratec.iSport.billing.ImageCache;
import cz.selratec.iSport.billing.BillingHelper;
import cz.selratec.iSport.billing.DeviceUtils;
import fd.ActivityUtils;
import io.fabric.sdk.android.Fabric;

public class App extends Application {

    /**
     * Assigned in onCreate. All static getters dereference it without a null check.
     */
    private static App instance;

    /**
     * Starts true. Calling setFirstRun(false) arms one false result from takeFirstRunFlag.
     */
    private static boolean firstRun = true;

    public ImageCache memoryCache;
    public ContentManager settings;
    public AppConfig appConfig;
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

    public static AppConfig getAppConfig() {
        return instance.appConfig;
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
        boolean result = true;
        if (!firstRun) {
            firstRun = true;
            result = false;
        }
        return result;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so that code called later in this method can already use
        // the static getters.
        instance = this;

        // The guard keeps the crash kits from being set up twice. The user id, device name and the
        // two custom events are sent only when this initialisation actually happens.
        if (!Fabric.isInitialized()) {
            CrashlyticsCore crashlyticsKit = new CrashlyticsCore.Builder()
                    .disabled(false)
                    .build();

            Fabric.with(this, new Crashlytics.Builder().core(crashlyticsKit).build());
            // Set mobile stats data
            Crashlytics.setUserIdentifier(DeviceUtils.getDeviceId(this));
            Crashlytics.setUserName(ActivityUtils.getDeviceName(this));
            if(DeviceUtils.hasSoftButtons(this)) {
                Answers.getInstance().logCustom(new CustomEvent("Soft Buttons"));
            }
            if(DeviceUtils.isRooted()) {
                Answers.getInstance().logCustom(new CustomEvent("Rooted"));
            }
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        ProModeManager.saveProMode(this);

        // Only construct those if not cached
        if( memoryCache == null ) {
            memoryCache = new ImageCache();
            memoryCache.init(this);
        }
        if( settings == null ) {
            settings = new ContentManager();
            settings.loadCaches(this);
        }

        if( adLoader == null ) {
            // The ad request URL is the server base from Api followed by a fixed path and query,
            // with the keywords parameter left empty.
            adLoader = new VideoAdLoader(Api.getServerUrl() + "/please/showit/YOUR_ZONE_ID/7/1/7/?typkodu=js&xml&keywords=");
        }
        if (appConfig == null) {
            appConfig = new AppConfig(this);
        }

        // The superclass call comes only after every shared object above exists.
        super.onCreate();
    }

    /**
     * Each call replaces the previous helper, so getActivityHelper returns the one built for the
     * most recently attached activity.
     */
    public void attachActivity(Activity activity) {
        activityHelper = new BillingHelper(activity);
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the two running-low levels clear the cache. Other trim levels, such as background
        // ones, keep it.
        if(( level == TRIM_MEMORY_RUNNING_LOW ||
                level == TRIM_MEMORY_RUNNING_CRITICAL ) &&
                memoryCache != null ) {
            memoryCache.clearMemory();
        }
        super.onTrimMemory(level);
    }

    private Tracker tracker;
    /**
     * Synchronized so that concurrent first calls create a single tracker. Every later call
     * returns the cached tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

    public static void sendScreenView(String screenName) {
        // Calls made before onCreate has assigned the instance are silently dropped.
        if( instance != null ) {
            Tracker tracker = instance.getTracker();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
