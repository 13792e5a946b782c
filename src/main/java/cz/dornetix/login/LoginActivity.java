/*
 * Runs one login round in a transparent activity and reports the outcome by local broadcast. The
 * cid extra must match LoginUtils.getRequestId, otherwise the activity finishes at once. onResume
 * launches the AuthHelper flow with request code 101, onActivityResult keeps the returned intent,
 * and the next onResume hands it to processIntent. A token then starts UserInfoTask, whose JSON
 * becomes a CNCUser. Every exit goes through finish, which broadcasts the result bundle, and that
 * bundle starts as a "Cancelled" failure.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.dornetix.isport.App;
import cz.selratec.iSport.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Filled by putResult and sent by finish under the keys pld, rsl, msg and cnd.
     */
    private final Bundle result;
    private final AuthHelper authHelper;
    private Intent authIntent;
    private UserInfoTask userInfoTask;
    private ProgressDialog progressDialog;
    /**
     * Set once the auth flow or the no-network dialog has started, so onResume does not launch
     * auth a second time.
     */
    private boolean authInProgress = false;
    /**
     * Set on pause while auth is in progress, meaning the activity went to the auth screen;
     * onResume then treats the next resume as the return from it.
     */
    private boolean authStateStored = false;

    public LoginActivity() {
        result = new Bundle();
        authHelper = App.getInstance().getAuthHelper();
        authIntent = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        authIntent = null;
        authInProgress = false;
        authStateStored = false;
        // A missing cid extra makes equals return false, so it fails as an invalid request like a
        // wrong one.
        if (!LoginUtils.getRequestId(this).equals(intent.getStringExtra("cid"))) {
            finishWithResult(false, "Invalid request id", null);
            return;
        }
        putResult(false, "Cancelled", null);
        ensureNetwork();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cid = getIntent().getStringExtra("cid");
        if (!LoginUtils.getRequestId(this).equals(cid)) {
            finishWithResult(false, "Invalid request id", null);
            return;
        }
        putResult(false, "Cancelled", null);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (savedInstanceState == null) {
            ensureNetwork();
            overridePendingTransition(0, 0);
        } else {
            // Restoring the flags keeps a recreated activity from launching auth twice or losing
            // track of a pending return.
            authInProgress = savedInstanceState.getBoolean("lgn_in");
            authStateStored = savedInstanceState.getBoolean("lgn_st");
        }
    }

    private void ensureNetwork() {
        if (!LoginUtils.isNetworkAvailable(this)) {
            // Marking auth as in progress with nothing stored makes onResume do nothing, so only
            // the dialog's dismiss ends the activity, reporting the default "Cancelled".
            authInProgress = true;
            LoginUtils.showErrorDialog(
                    getString(R.string.error_no_connection_login_title),
                    getString(R.string.error_no_connection_login_text),
                    this::onDismissClicked, this);
        }
    }

    private void onDismissClicked(View view) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("lgn_in", authInProgress);
        out.putBoolean("lgn_st", authStateStored);
    }

    /**
     * First resume: not in progress, so auth is launched. The pause that follows sets
     * authStateStored. Android delivers onActivityResult before the next onResume, so authIntent
     * is already set when handleAuthIntent runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (authInProgress) {
            // continue in the process
            if (authStateStored) {
                handleAuthIntent();
            }
        } else {
            // launch authorization
            authInProgress = true;
            authHelper.launchAuth(this, 101);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (authInProgress) {
            authStateStored = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Cancelling the task makes its onPostExecute skip onUserInfoLoaded, and dismissing here
        // keeps the dialog from outliving the window.
        super.onStop();
        if (userInfoTask != null) {
            userInfoTask.cancel(true);
            userInfoTask = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data is kept; anything else leaves authIntent
        // null, which handleAuthIntent reports as "Login cancelled".
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            authIntent = data;
        }
    }

    private void handleAuthIntent() {
        if (authIntent == null) {
            finishWithResult(false, "Login cancelled", null);
        } else {
            authHelper.processIntent(authIntent, this::onTokenReceived);
        }
    }

    private void onTokenReceived(boolean success, String token) {
        if (!success || token == null || token.length() == 0) {
            finishWithResult(false, "AuthToken is empty!", null);
        } else {
            // The dialog and task start only while the window is alive, since showing a dialog on
            // a finishing activity would fail.
            if (!isFinishing() && !isDestroyed()) {
                progressDialog = new ProgressDialog(this, R.style.Theme_CNCLogin_Dialog);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.cnc_login_please_wait));
                progressDialog.show();
                userInfoTask = new UserInfoTask(token, this);
                userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * A user is built only when userInfo is present, the token is non-empty and the JSON parses
     * with sub and email. Otherwise the failure message carries the raw userInfo text. The token
     * only gates this check; the user is built with a null token.
     */
    private void onUserInfoLoaded(String userInfo, String token) {
        CNCUser user = null;
        try {
            if (userInfo != null) {
                if (token != null && token.length() > 0) {
                    JSONObject json = new JSONObject(userInfo);
                    user = CNCUser.fromJson(json);
                }
            }
        } catch (Exception e) {
            user = null;
        }

        if (user == null) {
            putResult(false, "User data error: " + userInfo, null);
        } else {
            putResult(true, null, user);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // finish sends the broadcast, so the result must already be in place.
        finish();
    }

    private void putResult(boolean success, String message, CNCUser user) {
        // pld is copied from the launching intent unchanged, so the receiver gets back whatever it
        // sent.
        result.putString("pld", getIntent().getStringExtra("pld"));
        result.putBoolean("rsl", success);
        result.putString("msg", message);
        String serialized = user == null ? null : user.toSerialized();
        result.putString("cnd", serialized);
    }

    private void finishWithResult(boolean success, String message, CNCUser user) {
        putResult(success, message, user);
        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.broadcast_event_login));
        intent.setPackage(App.packageName);
        intent.putExtra("cnd", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Static with a WeakReference, so a running request does not keep a finished activity alive.
     */
    private static class UserInfoTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<LoginActivity> activityRef;
        private final String authToken;

        private UserInfoTask(String authToken, LoginActivity parent) {
            this.activityRef = new WeakReference<LoginActivity>(parent);
            this.authToken = authToken;
        }

        @Override
        protected String doInBackground(Void[] params) {
            LoginActivity activity = activityRef.get();
            if (!isCancelled() && activity != null) {
                long t0 = System.currentTimeMillis();
                String userInfo = UserInfoClient.requestUserInfo(authToken);
                long t1 = System.currentTimeMillis();
                // Keeps the spinner visible for at least 2000 ms: a 500 ms request sleeps 1500 ms,
                // while a 2500 ms request gives a negative dt and no sleep.
                long dt = 2000 - (t1 - t0); // minimum time for which spinner should be displayed
                if (dt > 0) {
                    try {
                        Thread.sleep(dt);
                    } catch (Exception e) { // NOP
                    }
                }
                return userInfo;
            } else {
                return null;
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The result is delivered only if the task was not cancelled in onStop and the
            // activity still exists.
            if (!isCancelled()) {
                LoginActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onUserInfoLoaded(result, authToken);
                }
            }
        }
    }


}
