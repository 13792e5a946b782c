/*
 * Hosts the settings fragment and runs its longer actions: clearing cached data, clearing user
 * data, deleting the account and turning notifications on or off. Each background job is a static
 * task holding the activity weakly. In onPreExecute it posts a negative marker size or shows the
 * shared progress dialog, doInBackground does the work and measures what is left, and
 * onPostExecute hands the result to the fragment; each step is skipped once the activity is no
 * longer alive. Two size tasks start in onCreate, and notificationsPending links a trip to the
 * system settings with the check in the next onResume.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import cd.Analytics;
import cd.Api;
import cd.ArticleFormat;
import cd.EventTracker;
import cd.OnboardingTracker;
import cd.SubscriptionUtils;

import cz.dornetix.login.LoginManager;

import cz.selratec.iSport.R;

import fd.AccountRequest;
import fd.ActivityUtils;
import fd.ApiResult;
import fd.AsyncLoadTask;
import fd.CacheManager;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

import yc.BaseActivity;

import zc.SettingsFragment;

/**
 * V app nastaveni
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Receives insets, sizes and state updates from this activity.
     */
    private SettingsFragment settingsFragment;
    /**
     * Created once in onCreate and shared with DeleteAccountTask; onDestroy dismisses it if it is
     * showing.
     */
    private Dialog progressDialog;
    /**
     * Set when the user is sent to system notification settings; read and cleared in the next
     * onResume.
     */
    private boolean notificationsPending;

    @Override
    public void onInsetsChanged(int top, int bottom) {
        super.onInsetsChanged(top, bottom);
        // Forwards only the bottom inset; settingsFragment is assigned in onCreate before
        // setupInsets is called.
        settingsFragment.setBottomInset(bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("fr_settings");
        // After recreation the fragment manager already holds the fragment under this tag, so a
        // new one is created and committed only when none is found.
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, settingsFragment, "fr_settings").commit();
        }

        View root = findViewById(R.id.activity_settings);
        setupInsets(root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        View title = findViewById(R.id.title);
        title.setOnClickListener(this::onTitleClicked);

        applyTheme();

        // dialog pri mazani pres webovy to API
        progressDialog = ArticleFormat.createProgressDialog(this);

        // Measure the files and cache sizes on AsyncLoadTask.EXECUTOR; each task first shows -1,
        // then the measured size.
        new FilesSizeTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
        new CacheSizeTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    /**
     * Only reapplies the theme; nothing else is reloaded.
     */
    public void refresh() {
        applyTheme();
    }

    private void onTitleClicked(View view) {
        settingsFragment.scrollToTop();
    }

    @Override
    public void onBackPressed() {
        // Finishes through supportFinishAfterTransition, so any exit transition can play instead
        // of a plain finish.
        supportFinishAfterTransition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog's window is not left attached to a destroyed activity, for
        // example while an account deletion is still running.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentScreen(SettingsActivity.class.getName());

        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        // Example: the user asks for notifications while they are blocked, is sent to system
        // settings, allows them there and returns; this branch then records the choice and syncs
        // the FCM token. Returning without allowing them changes nothing, and the flag is cleared
        // either way.
        if (notificationsPending && enabled) {
            OnboardingTracker.setNotificationsEnabled(true, this);
            FCM.syncToken(this);
        }
        notificationsPending = false;

        // Lets the fragment refresh its state on every return to this screen.
        settingsFragment.updateState();

        Analytics.logScreen("Settings", this);
        EventTracker.trackScreen("Settings", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public static void startSettingsActivity(Activity activity) {
        // Does nothing when ArticleFormat.canLaunch refuses the caller.
        if (!ArticleFormat.canLaunch(activity)) return;
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    public void clearCache() {
        new ClearCacheTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    /**
     * Logged-in users get a confirmation naming their email, or their user name when the email is
     * empty, and the request starts only from its positive button. Others get a dialog whose
     * button opens login instead.
     */
    public void confirmDeleteAccount() {
        if (LoginManager.isLoggedIn()) {
            String email = LoginManager.getEmail();
            String userName = TextUtils.isEmpty(email) ? LoginManager.getUserName() : email;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(R.string.cnc_delete_account_title).setMessage(Html.fromHtml(getString(R.string.cnc_delete_account_text, userName))).setPositiveButton(getString(R.string.cnc_delete_account_request), (dialog, which) -> onDeleteConfirmed(dialog, which)).setNegativeButton(R.string.cancel, null);
            Dialog dialog = builder.create();
            // Touching outside does not close the confirmation.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            ArticleFormat.showDialog(R.string.cnc_delete_account_title, R.string.cnc_delete_account_no_login, R.string.menu_login, this::onLoginClick, R.string.cancel, null, this);
        }
    }

    private void onLoginClick(View view) {
        SubscriptionUtils.openLogin(this);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        new DeleteAccountTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    public void clearUserData() {
        new ClearUserDataTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    /**
     * Returns false and changes nothing only when enabling is asked while the system blocks
     * notifications for the app; a dialog then offers the system settings. Turning off, or turning
     * on while allowed, records the choice, syncs the FCM token and returns true.
     */
    public boolean setNotificationsEnabled(boolean enabled) {
        NotificationManagerCompat notifMan = NotificationManagerCompat.from(this);
        boolean notificationsEnabled = notifMan.areNotificationsEnabled();
        if (enabled && !notificationsEnabled) {
            View.OnClickListener open = this::onOpenNotificationSettings;
            // ukaz nastaveni notifikaci
            ArticleFormat.showDialog(getString(R.string.notifications_disabled_title), getString(R.string.notifications_disabled_body), getString(R.string.notifications_open), open, getString(R.string.cancel), null, this);
            return false;
        }
        OnboardingTracker.setNotificationsEnabled(enabled, this);
        FCM.syncToken(this);
        return true;
    }

    private void onOpenNotificationSettings(View view) {
        // jdi do systemoveho nastaveni
        notificationsPending = true;
        // The flag is set before leaving, so the onResume that follows the return completes the
        // enable if the user allowed notifications.
        ActivityUtils.openAppSettings(this);
    }

    /**
     * -1 is passed while the size is measured and -2 while data is cleared; other values come from
     * computeFilesSize.
     */
    private void showFilesSize(long size) {
        settingsFragment.setFilesSize(size);
    }

    private void showCacheSize(long size) {
        settingsFragment.setCacheSize(size);
    }

    /**
     * Clears user data through Api, then measures the files size again, so the fragment shows what
     * is left rather than an assumed zero.
     */
    private static class ClearUserDataTask extends AsyncLoadTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        ClearUserDataTask(SettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showFilesSize(-2);
        }

        @Override
        protected Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            // 0 when the activity is gone; onPostExecute then returns early as well.
            if (!ActivityUtils.isAlive(activity)) return 0L;

            Api.getInstance().clearUserData(activity);
            return computeFilesSize(activity);
        }

        @Override
        protected void onPostExecute(Long r) {
            super.onPostExecute(r);
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showFilesSize(r);
        }

    }

    /**
     * Sends an account deletion request with the current login token while the shared progress
     * dialog is shown.
     */
    private static class DeleteAccountTask extends AsyncLoadTask<Void, Void, ApiResult> {

        private final WeakReference<SettingsActivity> activityRef;

        DeleteAccountTask(SettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            // Shown only if it is not already showing.
            if (!activity.progressDialog.isShowing()) {
                activity.progressDialog.show();
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) {
                // A result with code -1 when the activity is gone; onPostExecute returns early in
                // that case.
                return new ApiResult(-1);
            }

            String token = LoginManager.getToken();
            return AccountRequest.deleteAccount(token, activity);
        }

        @Override
        protected void onPostExecute(ApiResult r) {
            super.onPostExecute(r);
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            // The dialog closes before any message. Status ok shows the success text and exists
            // shows the exist text. Anything else falls through to the error message, including a
            // failed request, missing JSON or an absent status, for which optString gives an empty
            // string.
            if (activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
            if (r.isSuccess()) {
                JSONObject json = r.getJson();
                if (json != null) {
                    String status = json.optString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        ArticleFormat.showMessage(R.string.cnc_delete_account_title, R.string.cnc_delete_account_success, activity);
                        return;
                    } else if (status.equalsIgnoreCase("exists")) {
                        ArticleFormat.showMessage(R.string.cnc_delete_account_title, R.string.cnc_delete_account_exist, activity);
                        return;
                    }
                }
            }
            ArticleFormat.showMessage(R.string.error, R.string.cnc_delete_account_error, activity);
        }

    }

    /**
     * Empties CacheManager, both cache directories and the Api database, then measures the cache
     * directories again; -2 is shown meanwhile.
     */
    private static class ClearCacheTask extends AsyncLoadTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        ClearCacheTask(SettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showCacheSize(-2);
        }

        @Override
        protected Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return 0L;

            // CacheManager
            CacheManager.clearAll();

            // CacheDir + ExternalCacheDir
            File file = activity.getCacheDir();
            // getExternalCacheDir returns null when shared storage is unavailable, so each
            // directory is checked before deleting.
            if (file != null) {
                ActivityUtils.deleteRecursive(file);
            }
            file = activity.getExternalCacheDir();
            if (file != null) {
                ActivityUtils.deleteRecursive(file);
            }

            // db
            Api.getInstance().getDatabase().clear();

            // Measured after deleting, so the fragment shows what remains in the cache
            // directories.
            return computeCacheSize(activity);
        }

        @Override
        protected void onPostExecute(Long r) {
            super.onPostExecute(r);
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showCacheSize(r);
        }

    }
    /**
     * Measures the cache directories without changing them, showing -1 first.
     */
    private static class CacheSizeTask extends AsyncLoadTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        CacheSizeTask(SettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showCacheSize(-1);
        }

        @Override
        protected Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return 0L;

            return computeCacheSize(activity);
        }

        @Override
        protected void onPostExecute(Long r) {
            super.onPostExecute(r);
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showCacheSize(r);
        }

    }

    /**
     * Measures the iss folders without changing them, showing -1 first.
     */
    private static class FilesSizeTask extends AsyncLoadTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        FilesSizeTask(SettingsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showFilesSize(-1);
        }

        @Override
        protected Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return 0L;

            return computeFilesSize(activity);
        }

        @Override
        protected void onPostExecute(Long r) {
            super.onPostExecute(r);
            SettingsActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            activity.showFilesSize(r);
        }

    }

    /**
     * Sums the internal and external cache directories; a null directory adds nothing.
     */
    private static long computeCacheSize(Context context) {
        long size = 0;
        File file = context.getCacheDir();
        if (file != null) {
            size += ActivityUtils.getFolderSize(file);
        }
        file = context.getExternalCacheDir();
        if (file != null) {
            size += ActivityUtils.getFolderSize(file);
        }
        return size;
    }

    /**
     * Counts only the iss folder inside the internal and external files directories. A missing
     * directory or folder adds nothing, so with neither present the result is 0.
     */
    private static long computeFilesSize(Context context) {
        long size = 0;
        File dir = context.getFilesDir();
        if (dir != null) {
            File iss = new File(dir, "iss");
            if (iss.exists()) {
                size += ActivityUtils.getFolderSize(iss);
            }
        }
        dir = context.getExternalFilesDir(null);
        if (dir != null) {
            File iss = new File(dir, "iss");
            if (iss.exists()) {
                size += ActivityUtils.getFolderSize(iss);
            }
        }
        return size;
    }

}
