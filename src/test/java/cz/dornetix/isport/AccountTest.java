/*
 * Tests account flows by driving the real screens under Robolectric: a screen opens the login,
 * logout or settings activity, and the helpers pop that intent, build the activity and feed it the
 * sign-in page's result. startMain drains the intents started during launch first, so each later
 * getNextStartedActivity call in a test sees only what its own tap opened. Sign-in state lives
 * both in LoginManager's static fields and in the "cnc_auth" preferences, and the tests reset or
 * rewrite each to model restarts and unknown sessions.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import cd.OnboardingTracker;
import cz.dornetix.login.LoginActivity;
import cz.dornetix.login.LoginManager;
import cz.dornetix.login.LogoutActivity;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user's account: sign-in and sign-out from the drawer, and the deletion request from the
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /** Starts the main screen of a user who went through the intro, as the launcher does. */
    static ActivityController<MainActivity> startMain() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Called before buildActivity so that whatever MainActivity reads during setup already
        // sees the intro as done.
        OnboardingTracker.track(2, context);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        settle();
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue of
        // anything launch opened.
        while (Shadows.shadowOf(main.get()).getNextStartedActivity() != null) {
            // nothing else is expected
        }
        return main;
    }

    static boolean drawerOffers(MainActivity main, int item) {
        // findItem returns null for an id not in the menu, so only ids of the drawer's own menu
        // may be passed.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item).isVisible();
    }

    /** The message of the latest plain dialog, "" when it has none. */
    static String latestMessage() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Objects.toString turns a dialog with no message into "" so callers can compare with
        // equals.
        return dialog == null ? "" : Objects.toString(Shadows.shadowOf(dialog).getMessage(), "");
    }

    /**
     * Signs out through the sign-out screen that the activity has just opened and the stand-in
     * sign-in service's page.
     */
    static void signOut(Activity from) throws Exception {
        final Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<LogoutActivity> logout = Robolectric.buildActivity(LogoutActivity.class, intent).setup();
        // LogoutActivity opens the sign-in service's page for a result; that intent is taken from
        // the for-result queue, not the plain one.
        final Intent pageIntent = Shadows.shadowOf(logout.get()).getNextStartedActivityForResult().intent;
        final Activity page = boot(pageIntent);
        // Pause, deliver the result, resume: the order Android uses when a result comes back, so
        // onActivityResult runs before onResume.
        logout.pause();
        Shadows.shadowOf(logout.get()).receiveResult(pageIntent, Shadows.shadowOf(page).getResultCode(), Shadows.shadowOf(page).getResultIntent());
        logout.resume();
        settle();
        // The logout screen finishes whether or not the service knew the session; the caller
        // checks LoginManager for the outcome.
        assertTrue(logout.get().isFinishing());
    }

    @Test
    public void signInIsKeptAfterARestartUntilSignOut() throws Exception {
        final MainActivity first = startMain().get();
        DrawerTest.tap(first, R.id.menu_login);
        signIn(first, "eva.svobodova@example.cz", "Hokej2026");

        // a restart: the new process reads the user from the preferences
        forget(LoginManager.class, "user", null);
        forget(LoginManager.class, "loaded", false);
        final ActivityController<MainActivity> controller = startMain();
        final MainActivity main = controller.get();
        // The header view is kept, so the final assertion checks that this same view is cleared in
        // place.
        final TextView email = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_email);
        assertEquals("eva.svobodova@example.cz", email.getText().toString());
        assertTrue(drawerOffers(main, R.id.menu_logout));

        // a session that the sign-in service does not know is not signed out
        final SharedPreferences session = main.getSharedPreferences("cnc_auth", Context.MODE_PRIVATE);
        // The real token is kept so it can be put back after the unknown-session attempt.
        final String token = session.getString("access_token", null);
        session.edit().putString("access_token", "tok-unknown").commit();
        DrawerTest.tap(main, R.id.menu_logout);
        // The main screen is paused while the logout screen is on top of it, and resumed only
        // after the second sign-out.
        controller.pause();
        signOut(main);
        // With a token the service does not know, the user stays signed in.
        assertTrue(LoginManager.isLoggedIn());

        session.edit().putString("access_token", token).commit();
        DrawerTest.tap(main, R.id.menu_logout);
        signOut(main);
        controller.resume();
        assertFalse(LoginManager.isLoggedIn());
        assertTrue(drawerOffers(main, R.id.menu_login));
        assertEquals("", email.getText().toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final MainActivity main = startMain().get();
        DrawerTest.tap(main, R.id.menu_login);
        final ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        final Intent pageIntent = Shadows.shadowOf(login.get()).getNextStartedActivityForResult().intent;
        final Activity page = boot(pageIntent);
        final List<EditText> fields = new ArrayList<>();
        final List<Button> buttons = new ArrayList<>();
        // collect walks the page in view order: the first EditText is the email, the second the
        // password, and the first button submits.
        collect(page.getWindow().getDecorView(), fields, buttons);
        fields.get(0).setText("jan.novak@example.cz");
        fields.get(1).setText("Hokej2026");
        buttons.get(0).performClick();
        settle();
        // The page stays open after a refused password; only the second button, the cancel, closes
        // it.
        assertFalse(page.isFinishing());

        // the user gives up: the login ends without a user
        buttons.get(1).performClick();
        login.pause();
        Shadows.shadowOf(login.get()).receiveResult(pageIntent, Shadows.shadowOf(page).getResultCode(), Shadows.shadowOf(page).getResultIntent());
        login.resume();
        settle();
        assertTrue(login.get().isFinishing());
        assertFalse(LoginManager.isLoggedIn());
    }

    @Test
    public void accountDeletionAsksForLoginThenReachesTheServerOnce() throws Exception {
        final MainActivity main = startMain().get();
        DrawerTest.tap(main, R.id.menu_settings);
        final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        final SettingsActivity settings = controller.get();

        // signed out, the deletion offers the login first
        settings.findViewById(R.id.button_delete_account).performClick();
        assertEquals(settings.getString(R.string.cnc_delete_account_no_login), latestMessage());
        // The positive button opens the login screen, which signIn below pops from the settings
        // activity's queue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        signIn(settings, "jan.novak@example.cz", "Sport2026");
        controller.resume();

        settings.findViewById(R.id.button_delete_account).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply arrives from a background request, so the success message is waited for
        // instead of asserted at once.
        DiscussionTest.until(() -> latestMessage().equals(settings.getString(R.string.cnc_delete_account_success)));
        // The server records each posted body, and the first one to /account/delete must carry the
        // signed-in session's token.
        assertEquals("tok-7f3a9c21e5", server.getPosted("/account/delete").get(0).getString("token"));

        // a second request for the same account is already there
        settings.findViewById(R.id.button_delete_account).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DiscussionTest.until(() -> latestMessage().equals(settings.getString(R.string.cnc_delete_account_exist)));
        // The second attempt is answered with the "exists" message while the server still holds a
        // single post.
        assertEquals(1, server.getPosted("/account/delete").size());
    }
}
