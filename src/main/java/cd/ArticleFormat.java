package cd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cz.dornetix.isport.App;
import cz.dornetix.isport.ArticleActivity;
import cz.dornetix.isport.WebViewActivity;
import cz.dornetix.isport.model.Article;
import cz.selratec.iSport.R;
import fd.ActivityUtils;

/**
 * UI helpers: the launch guard of the screens, connection check, dialogs, opening links,
 * text styling and date / colour formatting.
 */
public class ArticleFormat {

    // launch guard

    /**
     * A screen may be started from this context: it is no finishing or destroyed activity.
     */
    public static boolean canLaunch(Context context) {
        return !(context instanceof Activity) || ActivityUtils.isAlive((Activity) context);
    }

    /**
     * A live match was opened; it counts towards the rating prompt.
     */
    public static void markMatchOpened() {
        Context context = App.getContext();
        if (context != null) {
            OnboardingTracker.setRatingCount(OnboardingTracker.getRatingCount(context) + 1, context);
        }
    }

    /**
     * Whether there is a connection; without one the user is told so.
     */
    public static boolean isConnected(Context context) {
        if (ActivityUtils.isNetworkAvailable(context)) {
            return true;
        }
        Toast.makeText(context, R.string.core_no_connection, Toast.LENGTH_SHORT).show();
        return false;
    }

    // dialogs

    /**
     * A "please wait" dialog (not cancelable, not shown yet).
     */
    public static Dialog createProgressDialog(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(R.string.core_please_wait);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        Dialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Dialog with a title (may be null), a message and up to two buttons (a null label leaves the
     * button out; a null listener just closes the dialog).
     */
    public static void showDialog(String title, String message, String positive, View.OnClickListener onPositive,
                                  String negative, View.OnClickListener onNegative, Activity activity) {
        if (!ActivityUtils.isAlive(activity)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (positive != null) builder.setPositiveButton(positive, clicks(onPositive));
        if (negative != null) builder.setNegativeButton(negative, clicks(onNegative));
        builder.show();
    }

    public static void showDialog(int title, int message, int positive, View.OnClickListener onPositive,
                                  int negative, View.OnClickListener onNegative, Activity activity) {
        showDialog(activity.getString(title), activity.getString(message), activity.getString(positive), onPositive,
                activity.getString(negative), onNegative, activity);
    }

    /**
     * Dialog with a title and a message and an OK button.
     */
    public static void showMessage(String title, String message, Activity activity) {
        showDialog(title, message, activity.getString(R.string.core_ok), null, null, null, activity);
    }

    public static void showMessage(int title, int message, Activity activity) {
        showMessage(activity.getString(title), activity.getString(message), activity);
    }

    public static void showMessage(String message, Activity activity) {
        showMessage(null, message, activity);
    }

    public static void showMessage(int message, Activity activity) {
        showMessage(null, activity.getString(message), activity);
    }

    /**
     * Error dialog with a retry button.
     */
    public static void showErrorWithRetry(int title, int message, View.OnClickListener onRetry, Activity activity) {
        showDialog(activity.getString(title), activity.getString(message), activity.getString(R.string.core_retry), onRetry,
                activity.getString(R.string.cancel), null, activity);
    }

    public static void showSnackbar(String message, CoordinatorLayout layout) {
        Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show();
    }

    private static DialogInterface.OnClickListener clicks(final View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }

    // links

    /**
     * Opens the URL outside the app (browser or the app that handles it).
     */
    public static void openUrl(String url, Context context) {
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.core_no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a link of the app's own content inside the app: an article
     * (.../clanek/&lt;section&gt;/&lt;id&gt;/... or isport://clanek/&lt;id&gt;) or a live match
     * (...match=&lt;id&gt;). Returns false for any other link.
     */
    public static boolean openDeepLink(String url, Activity activity) {
        if (TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        if (url.contains("match=")) {
            String match = uri.getQueryParameter("match");
            if (!TextUtils.isEmpty(match)) {
                WebViewActivity.launchMatch(match, null, activity);
                return true;
            }
        }
        int id = 0;
        if ("isport".equals(uri.getScheme()) && "clanek".equals(uri.getHost()) && !uri.getPathSegments().isEmpty()) {
            id = parseId(uri.getPathSegments().get(0));
        } else if (uri.getPathSegments().size() >= 3 && "clanek".equals(uri.getPathSegments().get(0))
                && uri.getHost() != null && uri.getHost().endsWith("news-daily.example")) {
            id = parseId(uri.getPathSegments().get(2));
        }
        if (id > 0) {
            ArticleActivity.openSingleArticle(new Article(id, 1), activity);
            return true;
        }
        return false;
    }

    private static int parseId(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The app's own page in the store (to rate it).
     */
    public static void openStore(Activity activity) {
        ActivityUtils.openStore(activity.getPackageName(), activity);
    }

    // styling

    /**
     * Gives every text in the view (and its children) the app's font family, keeping bold and
     * italic.
     */
    public static void apply(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Typeface current = tv.getTypeface();
            tv.setTypeface(Typeface.create("sans-serif", current != null ? current.getStyle() : Typeface.NORMAL));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i));
            }
        }
    }

    // formatting

    /**
     * Plain text of a title that may hold HTML.
     */
    public static String formatTitle(String title) {
        return title == null ? "" : Html.fromHtml(title).toString().trim();
    }

    /**
     * Colour from "#rrggbb" / "rrggbb"; the default colour resource if it is missing or bad.
     */
    public static int parseColor(String hex, int defaultColorRes) {
        if (!TextUtils.isEmpty(hex)) {
            try {
                return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
            } catch (IllegalArgumentException e) {
                // default below
            }
        }
        Context context = App.getContext();
        return context != null ? ContextCompat.getColor(context, defaultColorRes) : Color.GRAY;
    }

    /**
     * "před 5 min", "dnes 14:30", "včera 9:05" or "3. 2. 2026 14:30"; with the update time when the
     * text was updated later ("updated" 0 = never).
     */
    public static String formatDate(long date, long updated, Context context) {
        String text = formatTime(date, context);
        if (updated > date) {
            text += " " + context.getString(R.string.core_date_updated, formatTime(updated, context));
        }
        return text;
    }

    private static String formatTime(long time, Context context) {
        long now = System.currentTimeMillis();
        long diff = now - time;
        if (diff >= 0 && diff < DateUtils.HOUR_IN_MILLIS) {
            return context.getString(R.string.core_date_minutes_ago, Math.max(1, diff / DateUtils.MINUTE_IN_MILLIS));
        }
        String clock = new SimpleDateFormat("H:mm", Locale.getDefault()).format(new Date(time));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        if (sameDay(day, today)) {
            return context.getString(R.string.core_date_today, clock);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, today)) {
            return context.getString(R.string.core_date_yesterday, clock);
        }
        return new SimpleDateFormat("d. M. yyyy H:mm", Locale.getDefault()).format(new Date(time));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
