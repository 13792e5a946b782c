/*
 * Covers both parts of the settings screen. The first is the storage totals with their clear
 * buttons; the second is the notifications switch with its route to the system's app notification
 * settings. settingsIntent taps the drawer's settings item and returns the intent MainActivity
 * starts. Tests either boot that intent or hand it to an ActivityController when they need to
 * pause and resume the screen. Sizes are compared as text from Formatter.formatShortFileSize, so
 * an empty total is recognised by its formatted form. The switch state is checked against both the
 * last registration posted to the server and a freshly booted screen.
 */
package cz.dornetix.isport;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cd.OnboardingTracker;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    static Intent settingsIntent(MainActivity main) {
        DrawerTest.tap(main, R.id.menu_settings);
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns a TextView's current text by view id, and is used for the size labels.
     */
    static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void clearingDropsCacheAndDownloadsAndTheNotificationsSwitchIsKept() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        // a downloaded issue's page, as the e-paper keeps it
        final File page = new File(main.getFilesDir(), "iss/2026-12-16/0");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), new byte[4096]);
        final Intent intent = settingsIntent(main);
        final SettingsActivity settings = (SettingsActivity) boot(intent);
        // The zero size is formatted with the same call and context as the screen, so the label
        // matches it only when a total is 0 bytes.
        final String zero = Formatter.formatShortFileSize(settings, 0);
        // the main screen's pictures are in the cache
        assertNotEquals(zero, text(settings, R.id.cache_size));
        assertNotEquals(zero, text(settings, R.id.files_size));

        // Both buttons are clicked before settle, so their deletions and the label refresh finish
        // before the sizes are read.
        settings.findViewById(R.id.button_clear_cache).performClick();
        settings.findViewById(R.id.button_clear_files).performClick();
        settle();
        assertEquals(zero, text(settings, R.id.cache_size));
        assertEquals(zero, text(settings, R.id.files_size));
        assertFalse(page.exists());

        final CompoundButton notifications = settings.findViewById(R.id.notifications_switch);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        settle();
        // Only the newest registration post is read, because it reflects the switch click; earlier
        // posts are not inspected.
        final List<JSONObject> registered = server.getPosted("/push/register");
        assertFalse(registered.get(registered.size() - 1).getBoolean("enabled"));
        // Booting the same intent again shows that the switch reads the stored setting rather than
        // keeping its own click state.
        final SettingsActivity again = (SettingsActivity) boot(intent);
        assertFalse(((CompoundButton) again.findViewById(R.id.notifications_switch)).isChecked());
    }

    @Test
    public void notificationsBlockedBySystemAreTurnedOnThroughItsSettings() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        // The app setting is turned off and the system block is turned on, so a click on the
        // switch cannot simply turn notifications on.
        OnboardingTracker.setNotificationsEnabled(false, main);
        final NotificationManager system = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Shadows.shadowOf(system).setNotificationsEnabled(false);
        // A controller is kept instead of using boot, so the same screen can be paused and resumed
        // later.
        final ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, settingsIntent(main)).setup();
        final CompoundButton notifications = controller.get().findViewById(R.id.notifications_switch);

        notifications.performClick();
        // The click leaves the switch unchecked and shows the dialog titled
        // notifications_disabled_title.
        assertFalse(notifications.isChecked());
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.notifications_disabled_title), Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's work. The activity started next must carry
        // ACTION_APP_NOTIFICATION_SETTINGS.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Shadows.shadowOf(main).getNextStartedActivity().getAction());

        // the user allows them there and comes back
        controller.pause();
        Shadows.shadowOf(system).setNotificationsEnabled(true);
        // Resuming after the system allows notifications must turn the app setting on and check
        // the switch, without another click.
        controller.resume();
        assertTrue(OnboardingTracker.isNotificationsEnabled(main));
        assertTrue(notifications.isChecked());
    }
}
