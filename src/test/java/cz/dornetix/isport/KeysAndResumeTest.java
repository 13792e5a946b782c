package cz.dornetix.isport;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cd.OnboardingTracker;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The drawer on the menu key, the toolbar button and back, and what the main screen does when the
 * user comes back after a while.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysAndResumeTest extends AppTestBase {

    static void press(MainActivity main, int keyCode) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        drawFrames(main);
    }

    @Test
    public void menuKeyToolbarButtonAndBackToggleTheDrawer() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        final DrawerLayout drawer = main.findViewById(R.id.drawer);
        press(main, KeyEvent.KEYCODE_MENU);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        press(main, KeyEvent.KEYCODE_MENU);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        drawFrames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // back closes the drawer first, then leaves the app
        main.onBackPressed();
        drawFrames(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void comingBackAfterTenMinutesChecksTheVersionAndAfterThirtyGoesHome() throws Exception {
        OnboardingTracker.track(2, RuntimeEnvironment.getApplication());
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        final MainActivity main = controller.get();
        ShadowAlertDialog.reset();
        post("/version", "{\"apps\":{\"cz.selratec.iSport\":{\"latest\":170,\"minimum\":1}}}");
        main.tabLayout.getTabAt(2).select();
        settle();

        // the wall clock is not moved in tests: the time the user left is set back instead
        // five minutes away: nothing is checked again
        controller.pause();
        main.lastPausedTime -= Duration.ofMinutes(5).toMillis();
        controller.resume();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, main.viewPager.getCurrentItem());

        // half an hour away: the version check finds the update and the home page is shown
        controller.pause();
        main.lastPausedTime -= Duration.ofMinutes(31).toMillis();
        controller.resume();
        settle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_recommended_title), Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals(0, main.viewPager.getCurrentItem());
    }
}
