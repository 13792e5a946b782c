package cz.dornetix.isport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cd.OnboardingTracker;
import cz.selratec.iSport.R;
import zc.ContentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the start of the main screen decides from the server's version check (update dialog,
 * update screen, rating prompt) and the promo offered after the subscription sync.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchCheckTest extends AppTestBase {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String STORE = "market://details?id=cz.selratec.iSport";

    private MainActivity main;
    private int shown;

    /** Starts the main screen (intro done), remembering which dialogs were there before. */
    private MainActivity start() throws Exception {
        shown = ShadowDialog.getShownDialogs().size();
        main = DrawerTest.openMain();
        return main;
    }

    /** The newest dialog of that type, shown since the last start and still showing. */
    private <T extends Dialog> T showing(Class<T> type) {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= shown; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    private AlertDialog alert(String title) {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= shown; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()
                    && title.equals(Shadows.shadowOf((AlertDialog) dialogs.get(i)).getTitle().toString())) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** Starts with the rating counter at count and the last prompt days ago; the sheet, if shown. */
    private BottomSheetDialog ratingAfter(int count, int days) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        OnboardingTracker.setRatingCount(count, context);
        OnboardingTracker.setLastRatingTime(System.currentTimeMillis() - days * DAY, context);
        start();
        return showing(BottomSheetDialog.class);
    }

    private BottomSheetDialog tap(BottomSheetDialog sheet, int button) {
        sheet.findViewById(button).performClick();
        assertFalse(sheet.isShowing());
        return showing(BottomSheetDialog.class);
    }

    /** Taps a dialog button; dialogs hand the click on through the main thread. */
    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private int count() {
        return OnboardingTracker.getRatingCount(main);
    }

    @Test
    public void newerVersionOffersUpdateOrLater() throws Exception {
        post("/version", "{\"apps\":{\"cz.selratec.iSport\":{\"latest\":161,\"minimum\":1}}}");
        start();
        final String title = main.getString(R.string.update_recommended_title);
        tap(alert(title), AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, Shadows.shadowOf(main).getNextStartedActivity().getDataString());

        start();
        final AlertDialog update = alert(title);
        tap(update, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(update.isShowing());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        // the update dialog takes the place of the rating prompt
        assertNull(showing(BottomSheetDialog.class));
    }

    @Test
    public void unsupportedVersionIsCoveredByUpdateScreen() throws Exception {
        post("/version", "{\"apps\":{\"cz.selratec.iSport\":{\"latest\":170,\"minimum\":161}}}");
        // state 3: notifications allowed, so the text says they keep coming
        start();
        Fragment overlay = main.getSupportFragmentManager().findFragmentById(R.id.activity_main);
        assertTrue(overlay instanceof ContentFragment);
        assertEquals(main.getString(R.string.update_required_text_notifications),
                ((TextView) overlay.requireView().findViewById(R.id.text)).getText().toString());
        overlay.requireView().findViewById(R.id.button_update).performClick();
        assertEquals(STORE, Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        // no dialog of the normal start (no rating, and no sync, so no promo)
        assertNull(showing(Dialog.class));

        // state 2: notifications blocked
        Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        start();
        overlay = main.getSupportFragmentManager().findFragmentById(R.id.activity_main);
        assertEquals(main.getString(R.string.update_required_text),
                ((TextView) overlay.requireView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void ratingPromptWaitsLongerAfterEachAnswer() throws Exception {
        // the first start only notes the time
        start();
        assertNull(showing(BottomSheetDialog.class));
        assertTrue(OnboardingTracker.getLastRatingTime(main) > 0);

        assertNull(ratingAfter(0, 4));
        tap(ratingAfter(0, 5), R.id.close);
        assertEquals(1, count());
        // one counted answer: a week more
        assertNull(ratingAfter(1, 11));
        assertNotNull(ratingAfter(1, 12));
        // 12 stops it for good
        assertNull(ratingAfter(12, 1000));
    }

    @Test
    public void ratingAnswersMoveTheCounter() throws Exception {
        // yes, rate: the store, and no prompt any more
        assertNull(tap(tap(ratingAfter(0, 5), R.id.button_yes), R.id.button_yes));
        assertEquals(STORE, Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(12, count());
        // yes, later: +1
        tap(tap(ratingAfter(0, 5), R.id.button_yes), R.id.button_no);
        assertEquals(1, count());
        // no, contact: +4 and the support e-mail
        tap(tap(ratingAfter(0, 5), R.id.button_no), R.id.button_yes);
        assertEquals(4, count());
        final Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // no, later: +2
        tap(tap(ratingAfter(0, 5), R.id.button_no), R.id.button_no);
        assertEquals(2, count());
        // back on the first sheet: +1
        ratingAfter(0, 5).onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count());
        assertNull(showing(BottomSheetDialog.class));
    }

    @Test
    public void promoIsOfferedOncePerPromo() throws Exception {
        start();
        final AlertDialog promo = alert("Jarní akce");
        assertEquals("Předplatné iSport Premium na první měsíc za 1 Kč.", Shadows.shadowOf(promo).getMessage().toString());
        assertEquals("Chci předplatné", promo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        tap(promo, AlertDialog.BUTTON_POSITIVE);
        final PurchaseActivity purchase = (PurchaseActivity) boot(Shadows.shadowOf(main).getNextStartedActivity());
        // the purchase screen shows the promo's own offer
        assertEquals("Jarní akce", ((TextView) purchase.findViewById(R.id.title)).getText().toString());
        assertEquals("1 Kč", ((TextView) purchase.findViewById(R.id.price)).getText().toString());

        // not again on the next start
        start();
        assertNull(alert("Jarní akce"));
    }
}
