/*
 * Robolectric tests of the onboarding pager that the main screen opens on a first start.
 * walkToLastPage taps Next from page 0 to page 5 and answers the notification permission request
 * on page 4. reloadFlags waits for the feature flags to be fetched from the test server again. The
 * tests cover skipping, signing in from the last page, and back, and each passes the intro's
 * result to the main screen to check it stays open or finishes. A test that changes server config
 * resets the server and reloads the flags at its end.
 */
package cz.dornetix.isport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cd.OnboardingTracker;
import common.FeatureFlags;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The onboarding a new user meets on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest extends AppTestBase {

    /** The intro that the main screen opens on a first start. */
    static IntroActivity openIntro(MainActivity main) throws Exception {
        // On a first start the main screen's first started activity must be the intro. The
        // assertion fails early with a clear cause if anything else was started.
        final Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        return (IntroActivity) boot(intent);
    }

    /** Taps Next until the last page, answering the notification question on the way. */
    static void walkToLastPage(IntroActivity intro) throws Exception {
        final ViewPager pager = intro.findViewById(R.id.view_pager);
        // Five taps move the pager from 0 to 5, the sixth and last page. Each iteration first
        // checks the tap before it landed on the expected page.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            intro.findViewById(R.id.button_next).performClick();
            drawFrames(intro);
            // On page 4 a tap on Next asks for the notification permission and does not move the
            // page. A granted answer is then passed back, and the pager moves after the frames are
            // drawn.
            if (page == 4) {
                // page 4 asks for the notification permission and moves on with the answer
                assertEquals(4, pager.getCurrentItem());
                final ShadowActivity.PermissionsRequest request = Shadows.shadowOf(intro).getLastRequestedPermission();
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
                intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
                drawFrames(intro);
            }
        }
        assertEquals(5, pager.getCurrentItem());
    }

    /**
     * The reload reports back through the latch. Settling up to 100 times runs the queued work
     * that completes it, and the one-second await fails the test if the callback never ran.
     */
    static void reloadFlags() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        FeatureFlags.reload(done::countDown);
        for (int i = 0; i < 100 && done.getCount() > 0; i++) {
            settle();
        }
        assertTrue(done.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void nextWalksAllSixPagesAndSkipEndsTheIntroForGood() throws Exception {
        final MainActivity main = (MainActivity) launch();
        final IntroActivity intro = openIntro(main);
        final ViewPager pager = intro.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        // The pager's private mScroller field is read by reflection to check the intro replaced it
        // with its own scroller.
        final Field scroller = ViewPager.class.getDeclaredField("mScroller");
        scroller.setAccessible(true);
        assertTrue(scroller.get(pager) instanceof IntroActivity.FixedDurationScroller);
        // swiping does not move the pages, only Next does
        assertTrue(IntroActivity.consumeTouchEvent(pager, null));

        final View skip = intro.findViewById(R.id.button_skip);
        // Skip is hidden on the first page and shown on the last, next to a Next button labelled
        // for signing in.
        assertEquals(View.INVISIBLE, skip.getVisibility());
        walkToLastPage(intro);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(intro.getString(R.string.intro_login), ((android.widget.Button) intro.findViewById(R.id.button_next)).getText().toString());

        skip.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(intro).getResultCode());
        // The intro's OK result is passed to the main screen. If no started-for-result entry is
        // left to peek at, an intent for the intro is built to carry the result.
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).peekNextStartedActivityForResult() == null
                ? new Intent(main, IntroActivity.class) : Shadows.shadowOf(main).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());

        // the next start goes straight to the main screen
        while (Shadows.shadowOf(intro).getNextStartedActivity() != null) {
            // what was opened before
        }
        final Activity again = launch();
        // With the intro ended, a new main screen starts nothing.
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void skipStaysHiddenWhenTheServerDoesNotAllowIt() throws Exception {
        // With skip_available false in the server config, the reloaded flags keep Skip hidden even
        // on the last page.
        post("/config", "{\"skip_available\":false}");
        reloadFlags();
        final IntroActivity intro = openIntro((MainActivity) launch());
        walkToLastPage(intro);
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.button_skip).getVisibility());
        // reset for the other tests of this run
        server.reset();
        reloadFlags();
    }

    @Test
    public void nextOnTheLastPageSignsInAndEndsTheIntro() throws Exception {
        final MainActivity main = (MainActivity) launch();
        // A controller is used instead of boot so the intro can be paused around the sign-in and
        // resumed after it.
        final ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup();
        final IntroActivity intro = controller.get();
        settle();
        walkToLastPage(intro);
        // Next on the last page starts the sign-in instead of moving to another page.
        intro.findViewById(R.id.button_next).performClick();
        // The sign-in happens while the intro is paused. After resume the intro is expected to be
        // finishing with OK and onboarding state 2.
        controller.pause();
        signIn(intro, "eva.svobodova@example.cz", "Hokej2026");
        controller.resume();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(intro).getResultCode());
        assertEquals(2, OnboardingTracker.getOnboardingState(intro));
    }

    @Test
    public void backCancelsTheIntroAndClosesTheMainScreen() throws Exception {
        final MainActivity main = (MainActivity) launch();
        final Intent intent = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        final IntroActivity intro = openIntro(main);
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(intro).getResultCode());

        Shadows.shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // A cancelled intro closes the main screen as well.
        assertTrue(main.isFinishing());
    }
}
