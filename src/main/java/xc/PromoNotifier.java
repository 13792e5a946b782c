package xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import cd.Api;
import cz.dornetix.ads.HttpClient;
import cz.dornetix.isport.PurchaseActivity;
import cz.selratec.iSport.R;
import fd.ActivityUtils;
import fd.AsyncLoadTask;

/**
 * Promo dialog for users without a subscription. The current promo comes from the content
 * server's GET /promo ({"id", "active", "title", "text", "button", "offer"}); "offer" is the
 * purchase screen's offer JSON (as FeatureFlags' purchase data). Each promo is offered once.
 */
public class PromoNotifier {

    private final Activity activity;
    private JSONObject promo;
    private boolean loaded;
    private boolean showRequested;

    private PromoNotifier(Activity activity) {
        this.activity = activity;
    }

    public static PromoNotifier get(Activity activity) {
        return new PromoNotifier(activity);
    }

    /**
     * Loads the current promo in the background.
     */
    public void prepare() {
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncLoadTask.EXECUTOR.execute(() -> {
            final JSONObject json = HttpClient.fetchJson(Api.getServerUrl() + "/promo");
            main.post(() -> {
                promo = json;
                loaded = true;
                if (showRequested) {
                    show();
                }
            });
        });
    }

    /**
     * Shows the promo dialog once it is loaded, if the promo is active and was not offered yet.
     */
    public void show() {
        showRequested = true;
        if (!loaded || promo == null || !promo.optBoolean("active") || !ActivityUtils.isAlive(activity)) {
            return;
        }
        final String id = promo.optString("id");
        SharedPreferences prefs = activity.getSharedPreferences("isport_promo", Context.MODE_PRIVATE);
        if (prefs.getBoolean(id, false)) {
            return;
        }
        prefs.edit().putBoolean(id, true).apply();
        final JSONObject offer = promo.optJSONObject("offer");
        new AlertDialog.Builder(activity)
                .setTitle(promo.optString("title"))
                .setMessage(promo.optString("text"))
                .setPositiveButton(promo.optString("button", activity.getString(R.string.core_ok)),
                        (d, w) -> PurchaseActivity.startWithProduct(activity, offer != null ? offer.toString() : null))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
