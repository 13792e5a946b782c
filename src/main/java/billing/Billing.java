package billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import cd.Api;
import cd.SubscriptionUtils;
import cz.dornetix.ads.HttpClient;
import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;
import fd.AsyncLoadTask;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Store subscriptions for the purchase screen. Google Play Billing is not served here, so this
 * class also stands in for the store: the store reports no owned subscription and a purchase does
 * not go through ("not paid"). Only a test's own call to setOwnedPurchase makes the store report a
 * subscription; nothing in the app calls it. A purchase the store reports is handed to the content
 * server (POST /purchase {sku, token, user}), which alone decides the account's subscription; the
 * subscription is then synced again (SubscriptionUtils). Results reach the listener later on the
 * main thread, as the store's answers would.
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
                queryPurchases(false);
            } else {
                Toast.makeText(context, R.string.billing_not_paid, Toast.LENGTH_LONG).show();
                listener.onPurchaseStatus(sku, null);
            }
        });
    }

    /**
     * For tests only: makes the store report this subscription as owned (null sku: none).
     */
    public void setOwnedPurchase(String sku, String token) {
        ownedSku = sku;
        ownedToken = sku != null ? token : null;
    }

    private void queryPurchases(final boolean restored) {
        final String sku = ownedSku;
        final String token = ownedToken;
        AsyncLoadTask.EXECUTOR.execute(() -> {
            if (sku != null) {
                verifyPurchase(sku, token);
            }
            handler.post(() -> {
                if (listener != null && sku != null) {
                    listener.onPurchaseStatus(sku, token);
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
        });
    }

    /**
     * Blocking: sends a purchase to the content server for checking and syncs the subscription.
     */
    private void verifyPurchase(String sku, String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("sku", sku);
            body.put("token", token);
            body.put("user", LoginManager.isLoggedIn() ? LoginManager.getUserId() : null);
            Request request = new Request.Builder()
                    .url(Api.getServerUrl() + "/purchase")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            try (Response response = HttpClient.getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w("Billing", "purchase not accepted: " + response.code());
                }
            }
        } catch (Exception e) {
            Log.w("Billing", "purchase not sent", e);
        }
        SubscriptionUtils.syncSubscription(context);
    }
}
