/*
 * Sends app-wide events to registered listeners on the main thread, and runs the promo-code dialog
 * and its redemption. Listeners sit in weakly keyed collections guarded by the listeners set's
 * lock. A removed listener moves into the away map, which collects the login and data changes
 * dispatched while it is gone and replays them when it is added again. The first addListener that
 * finds a context also starts watching the default network, and availability flips go through
 * changed into notifyNetworkState. A successful promo redemption syncs the subscription and then
 * dispatches onDataChanged.
 */
package cd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import cz.dornetix.ads.HttpClient;
import cz.dornetix.isport.App;
import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;
import fd.ActivityUtils;
import fd.AsyncLoadTask;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * App-wide event hub: tells the registered screens about network, login, ads and subscription data
 * changes. Listeners are held weakly, so a screen that never unregisters is not kept alive.
 * Also runs the promo-code flow.
 */
public class Connectivity {

    /**
     * Receiver of app-wide changes; every method has an empty default.
     */
    public interface ConnectivityListener {
        default void onNetworkStateChanged(boolean available) {}
        default void onLoginStateChanged() {}
        default void onAdsRefresh() {}
        default void onAdStateChanged(boolean removed) {}
        default void onDataChanged() {}
    }

    /**
     * Wraps one listener callback as an object, so dispatch can post it and the away sets can
     * record it.
     */
    private interface Event {
        void send(ConnectivityListener listener);
    }

    /**
     * These two are shared constants because dispatch and the away sets match them by identity. A
     * fresh method reference made per call would never equal them, so only login and data changes
     * are queued for absent listeners.
     */
    private static final Event LOGIN_CHANGED = ConnectivityListener::onLoginStateChanged;
    private static final Event DATA_CHANGED = ConnectivityListener::onDataChanged;

    private static Connectivity instance;

    /**
     * With weak keys, a listener nobody else holds drops out without removeListener. This set and
     * away are only touched while holding this set's lock.
     */
    private final Set<ConnectivityListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
    // listeners that are away, with the login and data changes they missed
    private final Map<ConnectivityListener, Set<Event>> away = new WeakHashMap<>();
    /**
     * Set once the callback is registered, so at most one network callback is ever registered.
     */
    private boolean networkWatched;
    /**
     * Null until watching starts, then the last availability reported, so a repeated report of the
     * same state is not sent again.
     */
    private Boolean lastAvailable;

    public static synchronized Connectivity getInstance() {
        if (instance == null) {
            instance = new Connectivity();
        }
        return instance;
    }

    public void addListener(ConnectivityListener listener) {
        final Set<Event> missed;
        synchronized (listeners) {
            listeners.add(listener);
            // A listener coming back after removeListener takes its collected events here. A
            // first-time listener has no entry, so this returns null and nothing is replayed.
            missed = away.remove(listener);
        }
        if (missed != null && !missed.isEmpty()) {
            // Replayed in the order first recorded. A change that happened several times while the
            // listener was away is replayed once, because the set keeps no duplicates.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Event event : missed) {
                    event.send(listener);
                }
            });
        }
        // Called on every add, but it registers only once.
        watchNetwork();
    }

    public void removeListener(ConnectivityListener listener) {
        synchronized (listeners) {
            // Only a listener that was registered starts collecting missed events; removing an
            // unknown one leaves away unchanged.
            if (listeners.remove(listener)) {
                away.put(listener, new LinkedHashSet<>());
            }
        }
    }

    public void notifyNetworkState(boolean available) {
        dispatch(l -> l.onNetworkStateChanged(available));
    }

    public void notifyLoginStateChanged() {
        dispatch(LOGIN_CHANGED);
    }

    public void notifyAdsRefresh() {
        dispatch(ConnectivityListener::onAdsRefresh);
    }

    public void notifyAdStateChanged(boolean removed) {
        dispatch(l -> l.onAdStateChanged(removed));
    }

    public void notifyDataChanged() {
        dispatch(DATA_CHANGED);
    }

    /**
     * Asks for a promo code and redeems it at the server (POST /promocode) for the signed-in user;
     * on success the subscription is synced again and the listeners get onDataChanged.
     */
    public void startPromoCode(final Activity activity) {
        if (!ActivityUtils.isAlive(activity)) return;
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint(R.string.promo_code_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promo_code_title)
                .setView(input)
                .setPositiveButton(R.string.promo_code_apply, (d, w) -> {
                    String code = input.getText().toString().trim();
                    // Whitespace-only input sends no request; a code such as "  ab1 " goes out as
                    // "ab1".
                    if (!TextUtils.isEmpty(code)) {
                        redeem(code, activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void redeem(final String code, final Activity activity) {
        // The application context is kept because the sync and the toast run after the request,
        // when the activity may be gone.
        final Context context = activity.getApplicationContext();
        AsyncLoadTask.EXECUTOR.execute(() -> {
            boolean ok = false;
            try {
                JSONObject body = new JSONObject();
                body.put("code", code);
                // Signed out, the value is null, and JSONObject.put with null removes the key, so
                // the body then carries only "code".
                body.put("user", LoginManager.isLoggedIn() ? LoginManager.getEmail() : null);
                Request request = new Request.Builder()
                        .url(Api.getServerUrl() + "/promocode")
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                        .build();
                // Only the status counts; try-with-resources closes the response without the body
                // being read.
                try (Response response = HttpClient.getClient().newCall(request).execute()) {
                    ok = response.isSuccessful();
                }
                if (ok) {
                    // Runs here on the background thread because the sync blocks on its own
                    // request; it may itself dispatch data and ad-state changes.
                    SubscriptionUtils.syncSubscription(context);
                }
            } catch (Exception e) {
                // If the sync throws after a successful response, ok is already true, so the
                // success toast still shows.
                Log.w("Connectivity", "promo code failed", e);
            }
            final boolean success = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(context, success ? R.string.promo_code_sent : R.string.promo_code_failed, Toast.LENGTH_LONG).show();
                if (success) {
                    notifyDataChanged();
                }
            });
        });
    }

    private void dispatch(final Event event) {
        // Each event is delivered on the main thread, whichever thread called notify.
        new Handler(Looper.getMainLooper()).post(() -> {
            ArrayList<ConnectivityListener> copy;
            synchronized (listeners) {
                // Listeners are copied under the lock so callbacks can add or remove listeners
                // while the loop below runs.
                copy = new ArrayList<>(listeners);
                if (event == LOGIN_CHANGED || event == DATA_CHANGED) {
                    // Each absent listener records the event, so it gets the change even if it
                    // happened several times.
                    for (Set<Event> missed : away.values()) {
                        missed.add(event);
                    }
                }
            }
            for (ConnectivityListener l : copy) {
                event.send(l);
            }
        });
    }

    /**
     * Watches the system's default network once the first listener registers.
     */
    private synchronized void watchNetwork() {
        Context context = App.getContext();
        // A null context returns before networkWatched is set, so a later addListener tries again.
        if (networkWatched || context == null) return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkWatched = true;
        // Seeds the baseline with the current state, so a callback that reports that same state
        // dispatches nothing.
        lastAvailable = ActivityUtils.isNetworkAvailable(context);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                changed(true);
            }

            @Override
            public void onLost(Network network) {
                changed(false);
            }
        });
    }

    private synchronized void changed(boolean available) {
        // Example: lastAvailable is true and onAvailable fires for another network, so nothing is
        // sent. A later onLost sets false and dispatches false.
        if (lastAvailable == null || lastAvailable != available) {
            lastAvailable = available;
            notifyNetworkState(available);
        }
    }
}
