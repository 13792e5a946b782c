package cz.dornetix.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cd.Connectivity;
import cd.SubscriptionUtils;
import cz.dornetix.isport.App;
import cz.selratec.iSport.R;
import fd.AsyncLoadTask;

/**
 * The signed-in user of the app. Starts LoginActivity / LogoutActivity, takes their result from
 * the local broadcast and keeps the user (CNCUser.toSerialized, encrypted) in the preferences.
 * A change of user is told to the screens (onLoginStateChanged) and the new user's subscription is
 * read (onDataChanged when it differs).
 */
public class LoginManager {

    private static final String PREFS = "cnc_login";
    private static final String KEY_USER = "usr";

    private static CNCUser user;
    private static boolean loaded = false;

    private static SharedPreferences getPrefs() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored user, read from the preferences on first use; null when nobody is signed in. */
    public static synchronized CNCUser getUser() {
        if (!loaded) {
            user = CNCUser.fromSerialized(getPrefs().getString(KEY_USER, null));
            loaded = true;
        }
        return user;
    }

    public static boolean isLoggedIn() {
        return getUser() != null;
    }

    /** The display name, or the e-mail when the user has no name; null when signed out. */
    public static String getUserName() {
        CNCUser u = getUser();
        if (u == null) {
            return null;
        }
        return TextUtils.isEmpty(u.getDisplayName()) ? u.getEmail() : u.getDisplayName();
    }

    /** "Name (e-mail)" for support messages, the e-mail alone without a name; null when signed out. */
    public static String getUserLabel() {
        CNCUser u = getUser();
        if (u == null) {
            return null;
        }
        return TextUtils.isEmpty(u.getDisplayName()) ? u.getEmail() : u.getDisplayName() + " (" + u.getEmail() + ")";
    }

    /** First letters of the given and family name, else the first letter of the e-mail. */
    public static String getInitials() {
        CNCUser u = getUser();
        if (u == null) {
            return null;
        }
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(u.getGivenName())) {
            initials.append(u.getGivenName().charAt(0));
        }
        if (!TextUtils.isEmpty(u.getFamilyName())) {
            initials.append(u.getFamilyName().charAt(0));
        }
        if (initials.length() == 0 && !TextUtils.isEmpty(u.getEmail())) {
            initials.append(u.getEmail().charAt(0));
        }
        return initials.toString().toUpperCase();
    }

    public static String getEmail() {
        CNCUser u = getUser();
        return u == null ? null : u.getEmail();
    }

    /** The access token of the signed-in session (kept by the AuthHelper); null when signed out. */
    public static String getToken() {
        if (!isLoggedIn()) {
            return null;
        }
        CNCUser u = getUser();
        return u.getToken() != null ? u.getToken() : App.getInstance().getAuthHelper().getAccessToken();
    }

    /** The user's subject ("sub"); null when signed out. */
    public static String getUserId() {
        CNCUser u = getUser();
        return u == null ? null : u.getSubject();
    }

    /**
     * Starts the sign-in. The user returned by LoginActivity is stored and the app is told
     * about the change.
     */
    public static void showLogin(Activity activity) {
        start(activity, LoginActivity.class, activity.getString(R.string.broadcast_event_login));
    }

    /** Starts the sign-out; a successful one forgets the stored user. */
    public static void logout(Activity activity) {
        start(activity, LogoutActivity.class, activity.getString(R.string.broadcast_event_logout));
    }

    private static void start(Activity activity, Class<? extends Activity> screen, final String action) {
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity.getApplicationContext());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.unregisterReceiver(this);
                Bundle result = intent.getBundleExtra("cnd");
                if (result != null && result.getBoolean("rsl")) {
                    setUser(CNCUser.fromSerialized(result.getString("cnd")));
                }
            }
        }, new IntentFilter(action));
        Intent intent = new Intent(activity, screen);
        intent.putExtra("cid", LoginUtils.getRequestId(activity));
        intent.putExtra("pld", activity.getClass().getName());
        activity.startActivity(intent);
    }

    private static void setUser(CNCUser newUser) {
        synchronized (LoginManager.class) {
            user = newUser;
            loaded = true;
            String serialized = newUser == null ? null : newUser.toSerialized();
            getPrefs().edit().putString(KEY_USER, serialized).apply();
        }
        Connectivity.getInstance().notifyLoginStateChanged();
        AsyncLoadTask.EXECUTOR.execute(() -> SubscriptionUtils.syncSubscription(App.getContext()));
    }
}
