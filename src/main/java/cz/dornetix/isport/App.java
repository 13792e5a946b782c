package cz.dornetix.isport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.TypedValue;

import cd.AdConfig;
import cd.Connectivity;
import common.FeatureFlags;
import cz.dornetix.login.AuthHelper;

/**
 * The program's Application: keeps the application context, the ad configuration and the name of
 * the screen in front, and hands out the app-wide event hub. It is also the older version's
 * Application (cz.selratec.iSport.App), whose onCreate sets up the older content store, image
 * cache, video ads and remote config first.
 */
public class App extends cz.selratec.iSport.App {

    /** The app's package name (read by the sign-in screens). */
    public static String packageName;

    private static App instance;
    private static AdConfig ads;
    private static String currentScreen;

    private AuthHelper authHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        packageName = getPackageName();
        ads = new AdConfig(this);
        FeatureFlags.reload(null);
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The sign-in flow helper, one per app.
     */
    public synchronized AuthHelper getAuthHelper() {
        if (authHelper == null) {
            authHelper = new AuthHelper(this);
        }
        return authHelper;
    }

    /**
     * App-wide listeners for network, login, ads and data changes.
     */
    public static Connectivity getListeners() {
        return Connectivity.getInstance();
    }

    /**
     * Remote ad / brand configuration.
     */
    public static AdConfig getAds() {
        return ads;
    }

    /**
     * Remembers the class name of the screen in front (set by each screen in onResume).
     */
    public static void setCurrentScreen(String name) {
        currentScreen = name;
    }

    public static String getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Smaller article images are used on a metered connection.
     */
    public static boolean useSmallImages() {
        if (instance == null) return false;
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered();
    }

    /**
     * Height of the toolbar (theme's actionBarSize) in pixels.
     */
    public static int getToolbarHeight() {
        TypedValue tv = new TypedValue();
        if (instance != null && instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, instance.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
