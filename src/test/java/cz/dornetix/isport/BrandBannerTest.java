/*
 * Checks the brand strip above the tabs of the main screen. It holds an image banner and an ad
 * view only while ad consent is stored in shared preferences, and it hides or shows again across a
 * pause and resume as that consent changes. The ad view is left out when the served config
 * switches the leaderboard off, and the first page is built again once a promo code makes the user
 * a subscriber. consent writes the preference the app reads, and count tallies the strip's
 * children by type. The test that changes served flags resets the server and reloads the flags
 * afterwards so the other tests see the defaults.
 */
package cz.dornetix.isport;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dornetix.ads.AdMobView;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The brand banner and the leaderboard above the tabs: shown only with ad consent, kept in step
 * when the consent changes, and the pages built again when a subscription removes the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandBannerTest extends AppTestBase {

    /** What a consent platform writes when the user gives or withdraws ad consent. */
    static void consent(boolean given) {
        // commit writes synchronously, so the value is stored before the test resumes the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("isport_subscription", Context.MODE_PRIVATE)
                .edit().putBoolean("ad_consent", given).commit();
    }

    static int count(ViewGroup brand, Class<?> type) {
        int n = 0;
        for (int i = 0; i < brand.getChildCount(); i++) {
            // isInstance also counts subclasses of the given type.
            n += type.isInstance(brand.getChildAt(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void bannerAndLeaderboardFollowTheConsent() throws Exception {
        IntroTest.reloadFlags();
        final ActivityController<MainActivity> controller = OfflineDownloadTest.start();
        final MainActivity main = controller.get();
        final ViewGroup brand = main.findViewById(R.id.brand_view);
        // The brand unit from the ads config stub gives the address that a tap on the banner is
        // expected to open.
        final JSONObject unit = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/ads/config.json")),
                StandardCharsets.UTF_8)).getJSONObject("brand");
        assertEquals(View.VISIBLE, brand.getVisibility());
        assertEquals(1, count(brand, ImageView.class));
        assertEquals(1, count(brand, AdMobView.class));
        // The first child is tapped; the started intent's data must equal the unit's url.
        brand.getChildAt(0).performClick();
        assertEquals(unit.getString("url"), Shadows.shadowOf(main).getNextStartedActivity().getDataString());

        // withdrawn while the app was away: hidden on return
        consent(false);
        // The consent check runs on return, so a pause followed by a resume is what applies the
        // new value.
        controller.pause().resume();
        assertEquals(View.GONE, brand.getVisibility());
        // given again: the same banner is shown again
        final View banner = brand.getChildAt(0);
        consent(true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, brand.getVisibility());
        assertSame(banner, brand.getChildAt(0));
    }

    @Test
    public void consentGivenLaterLoadsTheBannerWithoutALeaderboardWhenSwitchedOff() throws Exception {
        // Posted before the flags are reloaded, so the start below already sees the leaderboard
        // switched off.
        post("/config", "{\"leaderboard\":false}");
        IntroTest.reloadFlags();
        consent(false);
        try {
            final ActivityController<MainActivity> controller = OfflineDownloadTest.start();
            final ViewGroup brand = controller.get().findViewById(R.id.brand_view);
            assertEquals(View.GONE, brand.getVisibility());
            // Without consent the strip gets no children at all, not just hidden ones.
            assertEquals(0, brand.getChildCount());

            consent(true);
            controller.pause().resume();
            assertEquals(View.VISIBLE, brand.getVisibility());
            assertEquals(1, count(brand, ImageView.class));
            // With consent given later the banner is loaded, but no AdMobView is added while the
            // leaderboard flag is off.
            assertEquals(0, count(brand, AdMobView.class));
        } finally {
            // the served flags again for the other tests of this run
            server.reset();
            IntroTest.reloadFlags();
        }
    }

    @Test
    public void subscribingRemovesTheAdsAndRebuildsThePages() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        DrawerTest.tap(main, R.id.menu_login);
        signIn(main, "jan.novak@example.cz", "Sport2026");
        // The first page's view is kept so that a rebuild can be detected by identity.
        final View page = main.fragmentCache.get(0).getView();

        // a promo code that the server turns into a subscription
        post("/subscription/u-1001", "{\"active\":true,\"valid_to\":\"31. 12. 2026\",\"state\":1}");
        DrawerTest.tap(main, R.id.menu_promocode);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // findEditText searches the dialog's view tree, because the test does not look the field
        // up by an id.
        DrawerTest.findEditText(dialog.getWindow().getDecorView()).setText("ROK2026");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(cd.SubscriptionUtils.isSubscribed(main));
        assertEquals(0, main.viewPager.getCurrentItem());
        // A different view object for tab 0 shows that the pages were built again after
        // subscribing.
        assertNotSame(page, main.fragmentCache.get(0).getView());
        assertTrue(MainScreenTest.shownTitles(main).size() > 0);
    }
}
