package cz.dornetix.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cz.dornetix.stub.SignInActivity;

/**
 * The sign-in service's flow: opens its sign-in page, takes the access token from the page's
 * answer and keeps it as the session; sign-out goes through the same page. The service itself
 * can't be had here, so the page is the stand-in cz.dornetix.stub.SignInActivity, which checks
 * the user's e-mail and password at the stand-in server.
 */
public class AuthHelper {

    /** Callback of processIntent. */
    public interface TokenCallback {
        void onTokenReceived(boolean success, String token);
    }

    /** Callback of processLogout. */
    public interface LogoutCallback {
        void onLogoutResult(boolean success, String message);
    }

    /** When set, sign-out only clears the local session and skips the service's sign-out page. */
    public static boolean skipRemote = false;

    private static final String KEY_TOKEN = "access_token";

    private final SharedPreferences prefs;

    public AuthHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cnc_auth", Context.MODE_PRIVATE);
    }

    /** Opens the sign-in page; its answer comes back to the activity's onActivityResult. */
    public void launchAuth(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(activity, SignInActivity.class), requestCode);
        } catch (ActivityNotFoundException e) {
            // no sign-in page: the login ends as cancelled
            activity.finish();
        }
    }

    /** Keeps the access token of the page's answer as the session and hands it on. */
    public void processIntent(Intent data, TokenCallback callback) {
        String token = data.getStringExtra(SignInActivity.EXTRA_TOKEN);
        if (TextUtils.isEmpty(token)) {
            callback.onTokenReceived(false, null);
        } else {
            prefs.edit().putString(KEY_TOKEN, token).apply();
            callback.onTokenReceived(true, token);
        }
    }

    /** The access token of the current session, or null. */
    public String getAccessToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public void clearSession() {
        prefs.edit().remove(KEY_TOKEN).apply();
    }

    /** Opens the service's sign-out page for the current session. */
    public void launchLogout(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra(SignInActivity.EXTRA_LOGOUT, true);
        intent.putExtra(SignInActivity.EXTRA_TOKEN, getAccessToken());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            activity.finish();
        }
    }

    /** A confirmed sign-out ends the local session too. */
    public void processLogout(Intent data, LogoutCallback callback) {
        if (data.getBooleanExtra(SignInActivity.EXTRA_LOGGED_OUT, false)) {
            clearSession();
            callback.onLogoutResult(true, null);
        } else {
            callback.onLogoutResult(false, data.getStringExtra(SignInActivity.EXTRA_MESSAGE));
        }
    }
}
