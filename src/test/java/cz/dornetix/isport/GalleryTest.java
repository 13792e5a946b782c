/*
 * Robolectric tests for the photo gallery reached from an article's gallery strip. openGallery
 * opens an article, taps its strip and boots the started activity, and next moves the pager one
 * page and returns the index label. The tests cover the photo count and the ad page after the
 * photos, three ways of closing, and a locked gallery. A locked gallery opens whole for a
 * subscriber, and for a signed-in user without a subscription it opens once a purchase made
 * through the purchase screen is returned to it.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import billing.Billing;
import cz.dornetix.isport.ui.GalleryLock;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The photo gallery opened from an article's gallery strip: its pages, index and ad page, closing,
 * and the lock of a gallery for subscribers.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

    static final String LOCKED = "Češka prošla do čtvrtfinále turnaje";

    /** Taps the article's gallery strip: the gallery screen it opens, loaded. */
    static PhotoGalleryActivity openGallery(MainActivity main, String title) throws Exception {
        final ArticleActivity article = ArticleExtrasTest.open(main, title);
        // On the article's page, panel_1 is the gallery strip that starts the gallery.
        ArticleExtrasTest.page(article).findViewById(R.id.panel_1).performClick();
        return (PhotoGalleryActivity) boot(Shadows.shadowOf(article).getNextStartedActivity());
    }

    /**
     * Reads the index label after the move. On the ad page it holds the ad label instead of a
     * number.
     */
    static String next(PhotoGalleryActivity gallery) {
        gallery.viewPager.setCurrentItem(gallery.viewPager.getCurrentItem() + 1);
        return gallery.photoIndexView.getText().toString();
    }

    /**
     * Signs in without posting any subscription, so the account has no access until a test posts
     * one or buys one.
     */
    static MainActivity signedIn() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        DrawerTest.tap(main, R.id.menu_login);
        signIn(main, "jan.novak@example.cz", "Sport2026");
        return main;
    }

    @Test
    public void galleryStripOpensThePhotosWithTheirIndexAndAnAdPage() throws Exception {
        final PhotoGalleryActivity gallery = openGallery(DrawerTest.openMain(), "Sparta porazila Slavii v derby 2:1");
        assertEquals("1 / 3", gallery.photoIndexView.getText().toString());
        assertEquals("2 / 3", next(gallery));
        assertEquals("3 / 3", next(gallery));
        // a user who sees ads gets an ad page after the photos, then the photos again
        assertEquals(gallery.getString(R.string.ad_label), next(gallery));
        // After the ad page the pager goes back to the first photo: 3 photos, then 1 ad page, then
        // "1 / 3" again.
        assertEquals("1 / 3", next(gallery));
    }

    @Test
    public void galleryClosesByItsButtonByBackAndByAFlingDown() throws Exception {
        final ArticleActivity article = ArticleExtrasTest.open(DrawerTest.openMain(), "Sparta porazila Slavii v derby 2:1");
        ArticleExtrasTest.page(article).findViewById(R.id.panel_1).performClick();
        final Intent intent = Shadows.shadowOf(article).getNextStartedActivity();
        // The same intent is booted three times, and each boot is a fresh activity, so each way of
        // closing is checked on its own screen.
        final Activity first = boot(intent);
        first.findViewById(R.id.close).performClick();
        assertTrue(first.isFinishing());
        final Activity second = boot(intent);
        second.onBackPressed();
        assertTrue(second.isFinishing());
        // a fling down from the lower half of the unzoomed photo
        final PhotoGalleryActivity third = (PhotoGalleryActivity) boot(intent);
        // Each page view is tagged with its position, so the tag of the current item finds the
        // photo on screen.
        final View photo = third.viewPager.findViewWithTag(third.viewPager.getCurrentItem()).findViewById(R.id.photo_view);
        final long t = SystemClock.uptimeMillis();
        // The finger goes down at y 300, moves to 360 at 10 ms and lifts at 420 at 20 ms: 120 px
        // downward in 20 ms, which counts as a fling down on an unzoomed photo.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 300, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 360, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 420, 0));
        assertTrue(third.isFinishing());
    }

    @Test
    public void subscriberOpensALockedGalleryWhole() throws Exception {
        // The sign-in result is not needed; the account stays signed in for the main screen opened
        // below.
        signedIn();
        post("/subscription/u-1001", "{\"active\":true,\"valid_to\":\"31. 12. 2026\",\"state\":1}");
        // the next start syncs the subscription
        final PhotoGalleryActivity gallery = openGallery(DrawerTest.openMain(), LOCKED);
        // A subscriber gets the gallery unlocked with all four photos. The next three moves end on
        // "4 / 4" with no lock page between.
        assertFalse(gallery.gallery.isLocked());
        assertEquals("1 / 4", gallery.photoIndexView.getText().toString());
        next(gallery);
        next(gallery);
        assertEquals("4 / 4", next(gallery));
    }

    @Test
    public void buyingFromTheLockPageShowsTheWholeGallery() throws Exception {
        final PhotoGalleryActivity gallery = openGallery(signedIn(), LOCKED);
        // Two moves from the first photo reach the third page, where the lock page sits for a user
        // without access.
        next(gallery);
        next(gallery);
        // The lock button's grandparent is the GalleryLock view whose text is checked next.
        final GalleryLock lock = (GalleryLock) gallery.viewPager.findViewById(R.id.lock_button).getParent().getParent();
        assertNotNull(ArticleExtrasTest.find(lock, "S předplatným iSport Premium uvidíte všechny fotografie."));
        // The lock page is the adapter's last page, so no further photos can be paged to before
        // buying.
        assertEquals(gallery.viewPager.getCurrentItem() + 1, gallery.viewPager.getAdapter().getCount());

        gallery.findViewById(R.id.lock_button).performClick();
        final Intent buy = Shadows.shadowOf(gallery).getNextStartedActivityForResult().intent;
        final PurchaseActivity purchase = (PurchaseActivity) boot(buy);
        // the store takes the payment only on the test's word
        Billing.getInstance(purchase).setOwnedPurchase("isport_premium_month", "store-token-1");
        try {
            ((ViewGroup) purchase.findViewById(R.id.product_panel)).getChildAt(0).findViewById(R.id.button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        } finally {
            // Clearing the owned purchase in finally keeps it from leaking to other tests, even
            // when the clicks above throw.
            Billing.getInstance(purchase).setOwnedPurchase(null, null);
        }
        assertTrue(purchase.isFinishing());
        // The purchase screen's result code is handed back to the gallery as the answer to the buy
        // intent. This is what unlocks the gallery.
        Shadows.shadowOf(gallery).receiveResult(buy, Shadows.shadowOf(purchase).getResultCode(), null);
        settle();
        assertFalse(gallery.gallery.isLocked());
        // After unlocking, one move from the third page shows the fourth photo instead of ending
        // the gallery.
        assertEquals("4 / 4", next(gallery));
    }
}
