/*
 * Runs one logout round using the same pattern as LoginActivity: the same cid check, the same
 * lgn_in and lgn_st flags, the same result bundle keys, and a finish that broadcasts, here under
 * broadcast_event_logout. It never returns a user. When AuthHelper.skipRemote is set it clears the
 * local session and reports success at once. Otherwise it launches the remote logout with request
 * code 102 and passes the returned intent to processLogout, whose callback decides the result.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.dornetix.isport.App;
import cz.selratec.iSport.R;

public class LogoutActivity extends AppCompatActivity {

    /**
     * Starts as a "Cancelled" failure and is sent by finish; cnd is always null here.
     */
    private final Bundle result;
    private final AuthHelper authHelper;
    private Intent authIntent;
    /**
     * Flags with the same roles as in LoginActivity: authInProgress prevents a second launch, and
     * authStateStored marks that the activity returned from the logout screen.
     */
    private boolean authInProgress = false;
    private boolean authStateStored = false;

    public LogoutActivity() {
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
        // A missing or different cid ends the round at once as an invalid request.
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
            authInProgress = savedInstanceState.getBoolean("lgn_in");
            authStateStored = savedInstanceState.getBoolean("lgn_st");
        }
    }

    private void ensureNetwork() {
        if (!LoginUtils.isNetworkAvailable(this)) {
            // Marks the round as started so onResume does nothing while the dialog is up;
            // dismissing it reports the default "Cancelled".
            authInProgress = true;
            LoginUtils.showErrorDialog(
                    getString(R.string.error_no_connection_logout_title),
                    getString(R.string.error_no_connection_logout_text),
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

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the logout is launched. After returning, onActivityResult has
        // already run, so handleAuthIntent sees the stored intent or null.
        if (authInProgress) {
            // continue in the process
            if (authStateStored) {
                handleAuthIntent();
            }
        } else {
            // launch logout
            authInProgress = true;
            // In this mode the local session is cleared and success is reported without contacting
            // the server.
            if (AuthHelper.skipRemote) {
                authHelper.clearSession();
                finishWithResult(true, null, null);
            } else {
                authHelper.launchLogout(this, 102);
            }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data is kept; anything else leads to "Logout
        // cancelled" on the next resume.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            authIntent = data;
        }
    }

    private void handleAuthIntent() {
        if (authIntent == null) {
            finishWithResult(false, "Logout cancelled", null);
        } else {
            authHelper.processLogout(authIntent, this::onLogoutResult);
        }
    }

    /**
     * The helper's message is not passed on; a failure always reports the fixed text "Logout
     * failed".
     */
    private void onLogoutResult(boolean success, String message) {
        if (success) {
            finishWithResult(true, null, null);
        } else {
            finishWithResult(false, "Logout failed", null);
        }
    }

    private void putResult(boolean success, String message, CNCUser user) {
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
        intent.setAction(getString(R.string.broadcast_event_logout));
        intent.setPackage(App.packageName);
        intent.putExtra("cnd", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.finish();
        overridePendingTransition(0, 0);
    }
}
