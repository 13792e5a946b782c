/*
 * Talks to the app's server for account login, purchase and subscription records, voucher
 * redemption and push-token registration, using the shared HTTP client. Purchase records are
 * cached as a JSON string in AppPrefs. refreshPurchases replaces that cache and a clock offset,
 * and refreshSubscription reads the cache into the static subscriptionStart and subscriptionEnd.
 * isSubscriptionActive and getSubscriptionEndLabel only read those fields, so refreshSubscription
 * must run first. Most methods block on the network and return integer status codes; the token
 * methods run on an AsyncTask instead.
 */
package cz.selratec.iSport.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import cd.Api;

import cz.dornetix.ads.AppVersionChecker;
import cz.dornetix.ads.HttpClient;
import cz.selratec.iSport.App;

import okhttp3.Response;
import okhttp3.MultipartBody;
import okhttp3.Request;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import fd.ActivityUtils;

public class PurchaseManager extends AppVersionChecker {

    private final static String[] sportIds = new String[] {
        "m6s2sport"
    };

    public static final String productId = "sport_gp";

    /**
     * Cleared at the start of every loginWithCredentials call and set true only by a successful
     * login with real credentials; the test-account path restores the value it had before the
     * call.
     */
    private static boolean loginFlagSaved = false;
    /**
     * Both stay null until refreshSubscription finds a matching record; it clears them before each
     * scan.
     */
    private static Date subscriptionEnd = null;
    private static Date subscriptionStart = null;

    public static int loginWithCredentials(String login, String password,
            Context context) {

        boolean isTestAccount = false;
        // Result codes are 0 for logged in, -3 for no network, -100 for unknown account, -101 for
        // wrong password or invalid, and -102 for blocked. Any other case returns -2, including a
        // null response, an unlisted error value or any exception.
        int ret = -2;

        if (ActivityUtils.isNetworkAvailable(context)) {
            try {
                // If either credential is null, the method switches to the fixed test-account
                // credentials, which are never saved to AppPrefs.
                if (login == null || password == null) {
                    login = "TEST_ACCOUNT_LOGIN";
                    password = "TEST_ACCOUNT_PASSWORD";
                    isTestAccount = true;
                }
                boolean loginSaved = loginFlagSaved;
                // The flag is cleared before any request, so a login that fails or throws leaves
                // it false.
                loginFlagSaved = false;
                JSONObject assocData = HttpClient
                        .fetchJson(Api.getServerUrl() + "/thirdlogin/assoc?output=json");
                if (assocData != null) {
                    String token = assocData.getString("token");

                    JSONObject loginData = HttpClient
                            .fetchJson(Api.getServerUrl() + "/thirdlogin/login?output=json"
                                    + "&login=" + URLEncoder.encode(login, "UTF-8") + "&password="
                                    + URLEncoder.encode(password, "UTF-8") + "&token=" + token);
                    if (loginData != null) {
                        String error = loginData.getString("error");
                        switch (error) {
                            case "ok":
                                if (!isTestAccount) {
                                    AppPrefs.setUser1(login, context);
                                    AppPrefs.setUser2(password, context);
                                }
                                loginFlagSaved = !isTestAccount;
                                // the test account keeps the previous flag
                                if (isTestAccount) {
                                    loginFlagSaved = loginSaved;
                                }
                                ret = 0;
                                break;
                            case "wrongpass":
                            case "invalid":
                                ret = -101;
                                break;
                            case "unknown":
                                ret = -100;
                                break;
                            case "accblocked":
                                ret = -102;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            ret = -3;
        }
        return ret;
    }

    // Zjisti stav prihlaseni testovacim uctem
    public static int loginTestAccount(Context context) {

        // Returns 0 only when both the test-account login and the follow-up archive-app-login
        // request succeed, -3 without network, and -2 otherwise. It touches neither the saved
        // credentials nor the login flag.
        int ret = -2;

        if (ActivityUtils.isNetworkAvailable(context)) {
            try {
                String login = "TEST_ACCOUNT_LOGIN";
                String password = "TEST_ACCOUNT_PASSWORD";

            	String s = Api.getServerUrl() + "/thirdlogin/assoc?output=json";
                JSONObject assocData = HttpClient.fetchJson(s);
                if (assocData != null) {
                    String token = assocData.getString("token");

                    JSONObject loginData = HttpClient
                            .fetchJson(Api.getServerUrl() + "/thirdlogin/login?output=json"
                                    + "&login=" + URLEncoder.encode(login,
                                            "UTF-8")
                                    + "&password="
                                    + URLEncoder.encode(password, "UTF-8") + "&token=" + token);
                    if (loginData != null) {
                        String error = loginData.getString("error");
                        if (error.equals("ok")) {
                            Request request = new Request.Builder()
                                    .url(Api.getServerUrl() + "/archive-app-login")
                                    .build();
                            Response response = HttpClient.getClient().newCall(request).execute();
                
                            // The response body is never read; only the HTTP status decides the
                            // result.
                            if (response.isSuccessful()) {
                                ret = 0;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            ret = -3;
        }
        return ret;
    }

    public static void refreshPurchases(Context context) {
        if (ActivityUtils.isNetworkAvailable(context)) {
            String url = Api.getServerUrl() + "/app_export/mobile_app_purchased/"
                    + DeviceUtils.getDeviceId(context) + "/" + productId + "/get";
            String nickname = AppPrefs.getUser1(context);
            if (nickname != null) {
                url += "?nickname=" + nickname;
            }

            JSONArray array = HttpClient.fetchJsonArray(url);
            if (array != null) {
                // Any non-null array, even an empty one, replaces the cached purchase JSON.
                AppPrefs.setSubscription(array.toString(), context);

                if (array.length() > 0) {

                    try {
                        SimpleDateFormat dt = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        dt.setTimeZone(TimeZone.getTimeZone("CET"));

                        Date lastPurchase = null;
                        // The loop keeps the date of the last array element, not the latest date.
                        // A missing or unparsable date throws and skips the offset update.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject)array.get(i);
                            lastPurchase = dt.parse(obj.getString("date"));
                        }

                        if (lastPurchase != null) {
                            AppPrefs.setSubscription(array.toString(), context);
                            // Stores the server date minus the device clock as an offset. For
                            // example, a purchase date parsed as 10:00 while the device reads
                            // 10:05 gives -300000 ms, which later time checks add to
                            // System.currentTimeMillis().
                            AppPrefs.setSyncTime(lastPurchase.getTime() - System.currentTimeMillis(), context);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public static void refreshSubscription(boolean force, Context context) {
        // Both fields are cleared first, so any failure below leaves no subscription and
        // isSubscriptionActive returns false.
        subscriptionStart = null;
        subscriptionEnd = null;
        try {
            if (force)
                PurchaseManager.refreshPurchases(context);

            String subsStr = AppPrefs.getSubscription(context);
            JSONArray array = new JSONArray(subsStr);

            // nothing stored yet: restore the purchases and read them again
            if (array.length() == 0) {
                // With an empty cache, purchases are restored through the activity helper and the
                // cache is read again; if it is still empty, the loop below does nothing.
                App.getActivityHelper().restorePurchases(context);
                subsStr = AppPrefs.getSubscription(context);
                array = new JSONArray(subsStr);
            }

            // Applies the offset saved by refreshPurchases so that the date comparisons use
            // server-aligned time.
            long downloadDate = System.currentTimeMillis() + AppPrefs.getSyncTime(context);
            Date now = new Date(downloadDate);

            int maxDays = -1;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject)array.get(i);
                String start = obj.getString("date_start");
                String end = obj.getString("date_end");
                String days = obj.getString("days");
                // A non-numeric days value throws outside the inner try, which ends the whole scan
                // but keeps any dates already chosen.
                int iDays = Integer.parseInt(days);
                try {
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    dt.setTimeZone(TimeZone.getTimeZone("CET"));
                    Date startDate = dt.parse(start);
                    Date endDate = dt.parse(end);

                    // Records compete by days. A record that has already started sets the start
                    // only if its days strictly exceed the best so far, and a record not yet ended
                    // sets the end if its days are greater or equal. Current records of 30 and
                    // then 7 days give both dates from the 30-day record; two 30-day records give
                    // the first one's start and the second one's end.
                    if (now.after(startDate)) {
                        if (iDays > maxDays) {
                            maxDays = iDays;
                            subscriptionStart = startDate;
                        }
                    }

                    if (now.before(endDate)) {
                        if (iDays >= maxDays) {
                            maxDays = iDays;
                            subscriptionEnd = endDate;
                        }
                    }

                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isSubscriptionActive(Context context) {
        long downloadDate = System.currentTimeMillis() + AppPrefs.getSyncTime(context);
        Date now = new Date(downloadDate);
        // Both fields must be set, and the offset-adjusted time must fall strictly between them.
        return subscriptionStart != null 
                && subscriptionEnd != null 
                && now.after(subscriptionStart) 
                && now.before(subscriptionEnd);
    }

    public static String getSubscriptionEndLabel() {
        String format = null;
        if (subscriptionEnd != null) {
            // Formats the date as day, full month name and year in the device locale and default
            // time zone; the method returns null when no end date is known.
            SimpleDateFormat sdf = new SimpleDateFormat("d. MMMM yyyy",
                    Locale.getDefault());
            format = sdf.format(subscriptionEnd);
        }
        return format;
    }

    /**
     * Sends the purchase data Base64-encoded as the receipt_arr form field. A success response
     * replaces the cached subscription JSON with its body, and a non-success response returns its
     * HTTP status code. Every other path, success included, returns -2.
     */
    public static int storeReceipt(String purchaseData, Context context) {

        try {
            String url = Api.getServerUrl() + "/app_export/mobile_app_purchased/"
                    + DeviceUtils.getDeviceId(context)
                    + "/"
                    + productId
                    + "/store?get=1";

            // The DEFAULT flag wraps the encoded output with line breaks.
            String receipt = Base64.encodeToString(
                    purchaseData.getBytes("UTF-8"),
                    Base64.DEFAULT);
            MultipartBody postForm = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("receipt_arr", receipt)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(postForm)
                    .build();
            Response response = HttpClient.getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                AppPrefs.setSubscription(
                        response.body()
                                .string(),
                        context);
            } else {
                return response.code();
            }
        } catch (Exception ignored) {
        }
        return -2;
    }

    public static int redeemVoucher(String voucher, Context context) {

        // Results are 2 for a voucher accepted, 1 for status false, and -1 for status error or a
        // returned code that differs from the one entered. Offline gives -2, and 0 remains when
        // the response is null, the status is another value or an exception occurs.
        int ret = 0;
        boolean online = ActivityUtils.isNetworkAvailable(context);
        try {
            if (online) {
                String url = Api.getServerUrl() + "/app_export/mobile_app_purchased/"
                        + DeviceUtils.getDeviceId(context)
                        + "/"
                        + productId + "/voucher/" + voucher;

                JSONObject voucherData = HttpClient.fetchJson(url);

                if (voucherData != null) {
                    String status = voucherData.getString("status");

                    if (status.equals("true")) {
                        JSONObject voucherObj = voucherData.getJSONObject("voucher");
                        String code = (String)voucherObj.get("code");

                        // The comparison ignores case, and only a match triggers a subscription
                        // refresh with a forced purchase download.
                        if (code.equalsIgnoreCase(voucher)) {
                            ret = 2;

                            refreshSubscription(true, context);
                        } else {
                            ret = -1;
                        }
                    } else if (status.equals("false")) {
                        ret = 1;
                    } else if (status.equals("error")) {
                        ret = -1;
                    }
                }
            } else {
                ret = -2; // offline
            }
        } catch (Exception ignored) {
        }

        return ret;
    }

    /**
     * Zaregistruje device pro push
     */
    public static void registerToken(final String token, final Context context) {

        // The task's Integer result is computed but nothing reads it; only the push flag in
        // AppPrefs records success.
        AsyncTask<Void, Integer, Integer> registerTokenTask = new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                int response = -2;
                try {
                    String url = Api.getServerUrl() + "/app_export/tokens/"
                            + token + "/app/2/"
                            + DeviceUtils.getDeviceId(context);
                    
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response http = HttpClient.getClient().newCall(request).execute();
                    if (http.isSuccessful()) {
                        String responseText = http.body().string();
                        // Both ok and exists count as registered, so registering an already known
                        // token still enables push.
                        if (responseText.equals("ok") || responseText.equals("exists")) {
                            response = 0;
                            AppPrefs.setPushEnabled(true, context);
                        }
                    }
                } catch (Exception ignored) {
                }
                return response;
            }
        };
        // From Honeycomb on, execute runs tasks one at a time, so the thread pool lets this
        // request run alongside other tasks; older versions already run execute in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            registerTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            registerTokenTask.execute();
    }

    public static void unregisterToken(final String token, final Context context) {
        AsyncTask<Void, Integer, Integer> unregisterTokenTask = new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                int response = -2;
                try {
                    // Deleting a token needs only the token itself; the device id is not sent.
                    String url = Api.getServerUrl() + "/app_export/tokens/"
                            + token + "/app/2/del";
                    
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response http = HttpClient.getClient().newCall(request).execute();
                    if (http.isSuccessful()) {
                        // Only an exact ok body disables push; any other reply leaves the flag
                        // unchanged.
                        if (http.body().string().equals("ok")) {
                            response = 0;
                            AppPrefs.setPushEnabled(false, context);
                        }
                    }
                } catch (Exception ignored) {
                }
                return response;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            unregisterTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            unregisterTokenTask.execute();
    }

}
