/*
 * Tests PurchaseActivity as reached from MainActivity's drawer. openPurchase taps the drawer item
 * and turns the started intent into a live activity, and buy taps a product cell's button.
 * termsDialogs and agree find and accept the terms dialog among all dialogs shown. One test buys
 * while signed out and checks the login detour, the unpaid toast and the restore answer. The other
 * signs in first, sets an owned purchase on Billing, and checks what reaches the server and the
 * subscription date in the drawer header.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import billing.Billing;
import cd.SubscriptionUtils;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The purchase screen from the drawer: the served offer, the login and terms before a buy, the
 * store stand-in's answer and the subscription that the server makes of a paid purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestBase {

    static ActivityController<PurchaseActivity> openPurchase(MainActivity main) throws Exception {
        DrawerTest.tap(main, R.id.menu_purchase);
        // The drawer tap only records the started intent; building PurchaseActivity from it and
        // settling loads the served offer before tests read it.
        final Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        final ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        settle();
        return purchase;
    }

    /** Taps the button of a product cell ("Koupit"). */
    static void buy(PurchaseActivity purchase, int product) {
        ((ViewGroup) purchase.findViewById(R.id.product_panel)).getChildAt(product).findViewById(R.id.button).performClick();
    }

    static List<Dialog> termsDialogs() {
        // Filters every dialog shown so far, not only open ones, down to those with a terms view;
        // the count tells whether the terms were raised more than once.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.terms) != null).collect(Collectors.toList());
    }

    /**
     * Casts to the AndroidX AlertDialog, so a terms dialog of another class fails here; the
     * positive button is the agreement.
     */
    static void agree(Dialog terms) {
        ((androidx.appcompat.app.AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signedOutBuyAsksForLoginThenTermsOnceAndTheStoreLeavesTheUserUnsubscribed() throws Exception {
        final ActivityController<PurchaseActivity> controller = openPurchase(DrawerTest.openMain());
        final PurchaseActivity purchase = controller.get();
        assertEquals("Předplatné iSport Premium", ((TextView) purchase.findViewById(R.id.title)).getText().toString());
        final ViewGroup products = purchase.findViewById(R.id.product_panel);
        // Two product cells; index 1 is the yearly one, which the paid test buys.
        assertEquals(2, products.getChildCount());
        assertEquals("Roční předplatné", ((TextView) products.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("1 490 Kč", ((TextView) products.getChildAt(1).findViewById(R.id.price)).getText().toString());

        buy(purchase, 0);
        final AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(purchase.getString(R.string.purchase_login_dialog_title), Shadows.shadowOf(login).getTitle().toString());
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Pausing before signIn and resuming after it mirrors leaving for the login screen and
        // coming back, and the pending buy goes on from there.
        controller.pause();
        signIn(purchase, "jan.novak@example.cz", "Sport2026");
        controller.resume();
        settle();
        // back from signing in, the buy goes on to the terms, once
        assertEquals(1, termsDialogs().size());
        agree(termsDialogs().get(0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The store answers with no paid purchase, so a toast reports it and the user stays
        // unsubscribed, with the wait dialog closed and the screen still open.
        assertEquals(purchase.getString(R.string.billing_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(SubscriptionUtils.isSubscribed(purchase));
        assertFalse(purchase.waitDialog.isShowing());
        assertFalse(purchase.isFinishing());

        // restore asks the store, which has nothing paid
        purchase.findViewById(R.id.restore_purchases).performClick();
        settle();
        assertEquals(purchase.getString(R.string.purchase_restore_not_found),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(purchase.waitDialog.isShowing());
        // Still one terms dialog, so restoring does not show the terms again.
        assertEquals(1, termsDialogs().size());
    }

    @Test
    public void paidPurchaseBecomesTheSubscriptionInTheDrawer() throws Exception {
        final ActivityController<MainActivity> mainController = AccountTest.startMain();
        final MainActivity main = mainController.get();
        DrawerTest.tap(main, R.id.menu_login);
        signIn(main, "jan.novak@example.cz", "Sport2026");
        // The main screen is paused while PurchaseActivity is on top and resumed later, when its
        // drawer header is read.
        mainController.pause();
        final ActivityController<PurchaseActivity> controller = openPurchase(main);
        final PurchaseActivity purchase = controller.get();

        // the test's own call: the store reports the yearly subscription paid
        Billing.getInstance(purchase).setOwnedPurchase("isport_premium_year", "play-token-1");
        buy(purchase, 1);
        agree(termsDialogs().get(0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Right after agreeing, the wait dialog shows while the purchase goes out; settle finishes
        // the server round trip, which closes it.
        assertTrue(purchase.waitDialog.isShowing());
        settle();
        assertFalse(purchase.waitDialog.isShowing());
        final JSONObject sent = server.getPosted("/purchase").get(0);
        assertEquals("isport_premium_year", sent.getString("sku"));
        // The server receives the bought SKU together with the signed-in user's id.
        assertEquals("u-1001", sent.getString("user"));
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(purchase).getResultCode());

        mainController.resume();
        final TextView valid = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.subscription_valid);
        // Validity is expected one year from today, formatted as day, month and year without
        // leading zeros, filled into subscription_valid_to.
        final String year = LocalDate.now().plusYears(1).format(DateTimeFormatter.ofPattern("d. M. yyyy"));
        assertEquals(main.getString(R.string.subscription_valid_to, year), valid.getText().toString());
    }
}
