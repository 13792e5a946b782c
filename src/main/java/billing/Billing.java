package billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cz.selratec.iSport.R;

/**
 * Store subscriptions for the purchase screen. Google Play Billing is not served here, so this
 * class also stands in for the store: the store reports no owned subscription and a purchase does
 * not go through ("not paid"). Only a test's own call to setOwnedPurchase makes the store report a
 * subscription; nothing in the app calls it. Results reach the listener later on the main thread,
 * as the store's answers would.
 */
public class Billing {
    public interface Listener {
        /**
         * A purchase the store reports; the token is null when the purchase was not made.
         */
        void onPurchaseStatus(String sku, String token);

        /**
         * A query of the owned purchases ended; restored marks one the user asked for.
         */
        void onQueryFinished(boolean restored);

        void onProgressChanged(boolean inProgress);

        /**
         * The owned purchases were read again.
         */
        void onDataChanged();
    }

    private static Billing instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    // The subscription the store reports as owned, null when none.
    private String ownedSku;
    private String ownedToken;

    private Billing(Context context) {
        this.context = context;
    }

    public static synchronized Billing getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new Billing(app != null ? app : context);
        }
        return instance;
    }

    /**
     * A listener that attaches gets the owned purchases queried for it; null detaches.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) {
            queryPurchases(false);
        }
    }

    public void restorePurchases() {
        if (listener != null) {
            listener.onProgressChanged(true);
        }
        queryPurchases(true);
    }

    /**
     * Starts the store's purchase of a subscription. Only a subscription the store already
     * reports as owned comes back with a token; any other purchase is not made.
     */
    public void purchase(final String sku) {
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (sku != null && sku.equals(ownedSku)) {
                listener.onProgressChanged(true);
                listener.onPurchaseStatus(sku, ownedToken);
                queryPurchases(false);
            } else {
                Toast.makeText(context, R.string.billing_not_paid, Toast.LENGTH_LONG).show();
                listener.onPurchaseStatus(sku, null);
            }
        });
    }

    /**
     * The sku of the subscription the store reports as owned, or null when not paid.
     */
    public String getOwnedSku() {
        return ownedSku;
    }

    /**
     * For tests only: makes the store report this subscription as owned (null sku: none).
     */
    public void setOwnedPurchase(String sku, String token) {
        ownedSku = sku;
        ownedToken = sku != null ? token : null;
    }

    private void queryPurchases(final boolean restored) {
        handler.post(() -> {
            if (listener != null && ownedSku != null) {
                listener.onPurchaseStatus(ownedSku, ownedToken);
            }
            if (listener != null) {
                listener.onProgressChanged(false);
            }
            if (listener != null) {
                listener.onQueryFinished(restored);
            }
            if (listener != null) {
                listener.onDataChanged();
            }
        });
    }
}
