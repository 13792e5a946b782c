/*
 * Tests the main screen's navigation drawer. openMain marks the intro as done, launches the app
 * and drains every intent started so far, so that later calls to started see only what the test
 * itself caused. tap fires a drawer item by id without opening the drawer. started reports either
 * the component class name or, for an implicit intent, the action followed by the data. The tests
 * cover each item's screen, the support mail body, the promo code post, and the header of a
 * signed-in subscriber as the synced state moves from active to grace period to on hold.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import cd.OnboardingTracker;
import cz.dornetix.login.LoginActivity;
import cz.dornetix.login.LoginManager;
import cz.dornetix.login.LogoutActivity;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's drawer: its menu, the user and subscription panel and the promo code.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {

    /** The main screen of a user who went through the intro. */
    static MainActivity openMain() throws Exception {
        // Recorded before launch so the launched app finds the intro done.
        OnboardingTracker.track(2, RuntimeEnvironment.getApplication());
        final MainActivity main = (MainActivity) launch();
        // Each call takes one intent off the queue; the loop empties it and ignores what was
        // started.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // nothing else is expected
        }
        return main;
    }

    static void tap(MainActivity main, int item) {
        final NavigationView navigation = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's selection handling by id, with the drawer
        // closed.
        navigation.getMenu().performIdentifierAction(item, 0);
    }

    static String started(Activity activity) {
        final Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // An explicit intent names a component; an implicit one, such as opening a web address, is
        // reported as action and data joined by a space.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        final MainActivity main = openMain();
        tap(main, R.id.menu_login);
        assertEquals(LoginActivity.class.getName(), started(main));
        tap(main, R.id.menu_live);
        assertEquals(LiveListActivity.class.getName(), started(main));
        tap(main, R.id.menu_saved);
        assertEquals(SavedActivity.class.getName(), started(main));
        tap(main, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), started(main));
        tap(main, R.id.menu_purchase);
        assertEquals(PurchaseActivity.class.getName(), started(main));
        // an install registered for push (at start) is shown the intro again
        assertTrue(OnboardingTracker.isRegistered(main));
        tap(main, R.id.menu_more_apps);
        assertEquals(IntroActivity.class.getName(), started(main));

        tap(main, R.id.menu_support);
        final Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to a bare mailto: with no address in the data.
        assertEquals("mailto:", mail.getDataString());
        final String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the failure message, so a failing run prints the whole mail text.
        assertTrue(text, text.contains("Verze: 2.6.5 (160)") && text.contains("Předplatné: Ne")
                && text.contains("Push token: " + OnboardingTracker.getPushToken(main)));
    }

    @Test
    public void promoCodeIsSentToTheServer() throws Exception {
        final MainActivity main = openMain();
        tap(main, R.id.menu_promocode);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.custom).findFocus() != null
                ? (EditText) dialog.findViewById(android.R.id.custom).findFocus()
                : findEditText(dialog.getWindow().getDecorView())).setText("JARO2026");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Element 0 is the first body posted to the promo code path.
        assertEquals("JARO2026", server.getPosted("/promocode").get(0).getString("code"));
    }

    static EditText findEditText(View view) {
        // Depth-first in child order: the first EditText found wins, and null comes back when the
        // tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                final EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void signedInSubscriberSeesNameValidityAndIssues() throws Exception {
        final MainActivity first = openMain();
        tap(first, R.id.menu_login);
        signIn(first, "jan.novak@example.cz", "Sport2026");
        assertTrue(LoginManager.isLoggedIn());
        // The subscription is posted only after sign-in; the app picks it up on the next start.
        post("/subscription/u-1001", "{\"active\":true,\"valid_to\":\"31. 12. 2026\",\"state\":1}");

        // the next start syncs the subscription and shows it in the drawer
        final MainActivity main = openMain();
        final NavigationView navigation = main.findViewById(R.id.nav_view);
        final View header = navigation.getHeaderView(0);
        // The header shows the user's initials and email address.
        assertEquals("JN", ((TextView) header.findViewById(R.id.user_initials)).getText().toString());
        assertEquals("jan.novak@example.cz", ((TextView) header.findViewById(R.id.user_email)).getText().toString());
        final TextView valid = header.findViewById(R.id.subscription_valid);
        assertEquals(View.VISIBLE, valid.getVisibility());
        assertEquals(main.getString(R.string.subscription_valid_to, "31. 12. 2026"), valid.getText().toString());
        // An active subscriber does not see the purchase button, while issues and logout appear in
        // place of login.
        assertEquals(View.GONE, header.findViewById(R.id.menu_purchase).getVisibility());
        assertTrue(navigation.getMenu().findItem(R.id.menu_issues).isVisible());
        assertTrue(navigation.getMenu().findItem(R.id.menu_logout).isVisible());
        assertFalse(navigation.getMenu().findItem(R.id.menu_login).isVisible());
        tap(main, R.id.menu_issues);
        assertEquals(IssueListActivity.class.getName(), started(main));
        tap(main, R.id.menu_logout);
        assertEquals(LogoutActivity.class.getName(), started(main));

        // grace period and on hold switch the panel to a status line with a manage button
        post("/subscription/u-1001", "{\"active\":true,\"valid_to\":\"31. 12. 2026\",\"state\":7}");
        // Without a restart, the state is synced directly and updateNavigation redraws the header
        // from it.
        cd.SubscriptionUtils.syncSubscription(main);
        main.updateNavigation();
        final TextView status = header.findViewById(R.id.subscription_status);
        // Grace state shows the valid-to date in the status line, and the purchase button becomes
        // a manage button.
        assertEquals(main.getString(R.string.subscription_in_grace, "31. 12. 2026"), status.getText().toString());
        assertEquals(main.getString(R.string.subscription_manage), ((Button) header.findViewById(R.id.menu_purchase)).getText().toString());
        post("/subscription/u-1001", "{\"active\":false,\"state\":4}");
        cd.SubscriptionUtils.syncSubscription(main);
        main.updateNavigation();
        assertEquals(main.getString(R.string.subscription_on_hold), status.getText().toString());
        // On hold, the issues item is hidden again.
        assertFalse(navigation.getMenu().findItem(R.id.menu_issues).isVisible());
        // on hold, the button manages the subscription in the store instead of buying again
        header.findViewById(R.id.menu_purchase).performClick();
        // The manage button opens an implicit ACTION_VIEW intent, which started reports starting
        // with that action.
        assertTrue(started(main).startsWith(Intent.ACTION_VIEW));
    }
}
