package fd;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;

import cd.Connectivity;

/**
 * Activity and device helpers: liveness, screen metrics, network, store and settings links,
 * files, pending intents.
 */
public class ActivityUtils {

    /** Developer page of the publisher's apps in Google Play. */
    private static final String PUBLISHER_APPS = "https://play.google.com/store/apps/developer?id=Selratec";

    /**
     * The activity exists and is neither finishing nor destroyed (null gives false).
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The activity is alive and resumed (in front of the user).
     */
    public static boolean isForeground(Activity activity) {
        if (!isAlive(activity)) return false;
        if (activity instanceof LifecycleOwner) {
            return ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }
        return activity.hasWindowFocus();
    }

    // screen

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density);
    }

    /**
     * Smallest screen width of at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Two e-paper pages side by side: a tablet in landscape.
     */
    public static boolean isDoublePage(Context context) {
        return isTablet(context)
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ads

    /**
     * After a brand banner was shown: the open screens lay out their ads again.
     */
    public static void refreshAds(Activity activity) {
        Connectivity.getInstance().notifyAdsRefresh();
    }

    // device

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The name the user gave the device, else its model; with the Android version.
     */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (name == null || name.isEmpty()) {
            name = getDeviceModel();
        }
        return name + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")";
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // store and settings

    /**
     * The publisher's other apps in Google Play.
     */
    public static void openMarket(Activity activity) {
        view(Uri.parse(PUBLISHER_APPS), activity);
    }

    /**
     * The app's page in Google Play (the Play app if present, else the web).
     */
    public static void openStore(String packageName, Activity activity) {
        if (!view(Uri.parse("market://details?id=" + packageName), activity)) {
            view(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName), activity);
        }
    }

    /**
     * Subscription management: the given URL, or for a product id the Play subscriptions page
     * of that product.
     */
    public static void openSubscriptions(String packageName, String skuOrUrl, Activity activity) {
        if (skuOrUrl != null && skuOrUrl.startsWith("http")) {
            view(Uri.parse(skuOrUrl), activity);
        } else {
            Uri.Builder uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
                    .appendQueryParameter("package", packageName);
            if (skuOrUrl != null) {
                uri.appendQueryParameter("sku", skuOrUrl);
            }
            view(uri.build(), activity);
        }
    }

    /**
     * The system's notification settings of the app.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }

    private static boolean view(Uri uri, Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // files

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0L;
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0L;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * Canonical form of an HTML text for change detection: runs of white space become one space,
     * no leading or trailing space.
     */
    public static String normalize(String html) {
        return html == null ? "" : html.replaceAll("\\s+", " ").trim();
    }

    // pending intents

    /**
     * PendingIntent for an activity; immutable, as API 31+ requires.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * PendingIntent for a broadcast; immutable, as API 31+ requires.
     */
    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
