/*
 * Shows sports matches in three sections (finished, live and scheduled) and lets the user set a
 * reminder for a match. onCreate starts a LoadLiveMatchesTask; its background step fills a list
 * through the API and prunes old reminders. On completion it hands the list to LiveMatchAdapter,
 * which sorts it by status and lays it out as rows under three headers. The adapter's expanded
 * flag hides or shows the finished matches and is saved and restored across recreation. Tapping a
 * match's notify control runs a SetReminderTask, which writes or removes the reminder time in the
 * shared preferences and schedules or cancels an AlarmManager broadcast; the same preferences
 * decide which rows show as notified.
 */
package cz.dornetix.isport;

import holders.LiveMatchViewHolder;
import holders.ViewHolders;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cd.Analytics;
import cd.Api;
import cd.ArticleFormat;
import cd.EventTracker;

import cz.dornetix.isport.model.LiveMatch;
import cz.selratec.iSport.R;

import fd.ActivityUtils;
import fd.AsyncLoadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import yc.BaseActivity;

public class LiveListActivity extends BaseActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the index of the first visible row.
     */
    private static final String EXTRA_POSITION = "frpi";
    /**
     * Bundle key for the adapter's expanded flag; handleResult reads it back with a default of
     * true and applies it without animation.
     */
    private static final String EXTRA_EXPANDED = "frco";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;

    private View emptyView;
    private TextView messageText;
    private ImageView messageImage;
    private Button retryButton;
    private ProgressBar progressBar;

    private LiveMatchAdapter adapter;
    /**
     * Reminder store: each key is a match id and each value is the reminder time in milliseconds.
     * A nonzero value marks the match as notified, and entries more than a day old are pruned on
     * every load.
     */
    private SharedPreferences prefs;

    /**
     * The most recent load; handleResult clears it when the load completes, and onDestroy cancels
     * it.
     */
    private LoadLiveMatchesTask loadTask;

    @Override
    public void onInsetsChanged(int top, int bottom) {
        super.onInsetsChanged(top, bottom);

        // Only the bottom inset goes to the list as padding, so its last rows can scroll clear of
        // the bottom system area.
        recyclerView.setPadding(0, 0, 0, bottom);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_list);

        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        messageText = findViewById(R.id.text);
        messageImage = findViewById(R.id.image);
        retryButton = findViewById(R.id.button);
        progressBar = findViewById(R.id.progressbar);

        setupInsets(findViewById(R.id.activity_live));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        setupActionBar(actionBar);

        prefs = getSharedPreferences("mn", MODE_PRIVATE);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        // Pull-to-refresh stays off until a load returns code 0, which is the only case where
        // handleResult enables it.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(this::refreshMatches);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new LiveMatchAdapter();

        retryButton.setOnClickListener(this::onRetryClick);

        emptyView.setVisibility(View.GONE);

        // On a fresh start the API gets true as its refresh flag. After recreation the saved
        // Bundle goes to the task so the expanded state can be restored. The adapter already
        // exists here, so results arriving later have somewhere to go.
        loadMatches(savedInstanceState == null, false, savedInstanceState);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops the pending load; a callback that still arrives finds the activity gone
        // through its weak reference and does nothing.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreen("Live", this);
        EventTracker.trackScreen("Live", this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // recyclerView is null if onCreate never reached its view lookups, and then nothing is
        // saved.
        if (recyclerView != null) {
            outState.putInt(EXTRA_POSITION, layoutManager.findFirstVisibleItemPosition());
            outState.putBoolean(EXTRA_EXPANDED, adapter.isExpanded());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public static void start(final Activity activity) {
        // Launches only when ArticleFormat.canLaunch allows it; 7000 is the request code the
        // caller gets back in its activity result.
        if (ArticleFormat.canLaunch(activity)) {
            activity.startActivityForResult(new Intent(activity, LiveListActivity.class), 7000);
        }
    }

    private void refreshMatches() {
        // Pull-to-refresh reloads without saved state and shows the swipe layout's own spinner
        // instead of the full-screen progress view.
        loadMatches(true, true, null);
    }

    private void loadMatches(final boolean isRefresh, final boolean showRefreshSpinner,
                             final Bundle savedState) {
        loadTask = new LoadLiveMatchesTask(this, isRefresh, showRefreshSpinner, savedState);
        loadTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    private void onRetryClick(final View view) {
        // Retry uses the full-screen loading state, because the swipe layout may still be disabled
        // after a failed load.
        loadMatches(true, false, null);
    }

    private void restoreScrollPosition(final int firstPosition) {
        // Intentionally left empty.
    }

    /**
     * A missing key yields 0, so only matches with a stored reminder time count as notified.
     */
    private boolean isNotified(final String matchId) {
        return prefs.getLong(matchId, 0) != 0;
    }

    /**
     * Flattens three match lists into one row sequence, with a header row before each section;
     * tapping the finished header toggles whether the finished matches are listed.
     */
    private class LiveMatchAdapter extends RecyclerView.Adapter implements LiveMatchViewHolder.Listener {

        /**
         * getItemViewType returns -1 for positions past the last row, and onCreateViewHolder turns
         * that into an empty holder.
         */
        private static final int TYPE_MATCH = 30;
        private static final int TYPE_HEADER_FINISHED = 31;
        private static final int TYPE_HEADER_LIVE = 32;
        private static final int TYPE_HEADER_SCHEDULED = 33;

        /**
         * setMatches swaps these lists out as a whole; the adapter never edits them in place.
         */
        private ArrayList<LiveMatch> finishedMatches = new ArrayList<>();
        private ArrayList<LiveMatch> liveMatches = new ArrayList<>();
        private ArrayList<LiveMatch> scheduledMatches = new ArrayList<>();

        /**
         * Arrow of the most recently created finished header; setExpanded and binding rotate it to
         * show the section state.
         */
        private ImageView headerArrow;

        /**
         * When true, the finished matches are left out of the rows and only their header shows;
         * when false, all three lists are listed.
         */
        private boolean expanded = true;

        @Override
        public int getItemCount() {
            // With 2 finished, 1 live and 3 scheduled matches the count is 9 when expanded is
            // false and 7 when it is true. The 3 covers the three headers, which appear even when
            // a section list is empty.
            int matchCount = finishedMatches.size() + liveMatches.size() + scheduledMatches.size();
            if (matchCount > 0) {
                if (expanded) {
                    return liveMatches.size() + scheduledMatches.size() + 3;
                }
                return matchCount + 3;
            }
            return 0;
        }

        @Override
        public int getItemViewType(final int position) {
            if (position == 0) {
                return TYPE_HEADER_FINISHED;
            }

            // Trace with 2 finished, 1 live and 3 scheduled matches and expanded false. Position 4
            // gives 3, minus 2 finished gives 1, which is the live match. Position 5 gives 4, then
            // 2; 2 − 1 = 1 is not below 1 live match, so it drops by 2 to 0 and returns the
            // scheduled header.
            int adjustedIndex = position - 1;
            if (!expanded) {
                if (adjustedIndex < finishedMatches.size()) {
                    return TYPE_MATCH;
                }
                adjustedIndex -= finishedMatches.size();
            }
            if (adjustedIndex == 0) {
                return TYPE_HEADER_LIVE;
            }
            if (adjustedIndex - 1 < liveMatches.size()) {
                return TYPE_MATCH;
            }
            // Subtracting the live header and the live matches leaves an index where 0 is the
            // scheduled header and 1 onward are scheduled matches.
            adjustedIndex -= liveMatches.size() + 1;
            if (adjustedIndex == 0) {
                return TYPE_HEADER_SCHEDULED;
            }
            if (adjustedIndex - 1 < scheduledMatches.size()) {
                return TYPE_MATCH;
            }

            return -1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            int itemViewType = getItemViewType(position);
            if (itemViewType == TYPE_MATCH) {
                // getItemAt walks the same layout as getItemViewType to find which list and index
                // the position maps to.
                LiveMatch match = getItemAt(position);
                if (match != null) {
                    // Reminder state is read from the preferences on every bind rather than kept
                    // on the match.
                    boolean notified = isNotified(match.getId());
                    ((LiveMatchViewHolder) holder).bind(match, notified, position);
                }
            } else if (itemViewType == TYPE_HEADER_FINISHED) {
                if (headerArrow != null) {
                    Animation animation = AnimationUtils
                            .loadAnimation(headerArrow.getContext(), expanded ?
                                    R.anim.rotate_right : R.anim.rotate_down);
                    // Zero duration snaps the arrow to the orientation for the current expanded
                    // flag when the header is rebound, without replaying the rotation.
                    animation.setDuration(0);
                    headerArrow.startAnimation(animation);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // All three headers share one layout; only the finished header keeps its arrow and
            // reacts to taps.
            if (viewType == TYPE_HEADER_FINISHED) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_live, parent, false);
                ArticleFormat.apply(view);
                ((TextView) view.findViewById(R.id.header_title))
                        .setText(R.string.match_finished);
                // Overwritten each time a finished header is inflated, so setExpanded only rotates
                // the newest header's arrow.
                headerArrow = view.findViewById(R.id.header_arrow);
                view.setOnClickListener(this::onHeaderClick);
                return ViewHolders.of(view);
            } else if (viewType == TYPE_HEADER_LIVE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_live, parent, false);
                ArticleFormat.apply(view);
                ((TextView) view.findViewById(R.id.header_title))
                        .setText(R.string.match_live);
                view.findViewById(R.id.header_arrow).setVisibility(View.GONE);
                return ViewHolders.of(view);
            } else if (viewType == TYPE_HEADER_SCHEDULED) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_live, parent, false);
                ArticleFormat.apply(view);
                ((TextView) view.findViewById(R.id.header_title))
                        .setText(R.string.match_scheduled);
                view.findViewById(R.id.header_arrow).setVisibility(View.GONE);
                return ViewHolders.of(view);
            } else if (viewType == TYPE_MATCH) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                LiveMatchViewHolder holder = LiveMatchViewHolder.inflate(inflater, parent);
                // Match rows report taps and notify toggles back through this adapter's Listener
                // methods.
                return holder.setListener(this);
            }

            // Reached for view type -1, that is, for positions past the last row.
            return ViewHolders.createEmpty(parent);
        }

        private void onHeaderClick(final View view) {
            // User taps animate the arrow, unlike the restore in handleResult.
            setExpanded(!isExpanded(), true);
        }

        /**
         * Mirrors getItemViewType step by step and returns null for header positions and for
         * positions past the rows, so the two methods must change together.
         */
        private LiveMatch getItemAt(final int position) {
            if (position == 0) {
                // Header
                return null;
            }

            int adjustedIndex = position - 1;
            if (!expanded) {
                if (adjustedIndex < finishedMatches.size()) {
                    return finishedMatches.get(adjustedIndex);
                }
                adjustedIndex -= finishedMatches.size();
            }
            if (adjustedIndex == 0) {
                // Header
                return null;
            }
            if (adjustedIndex - 1 < liveMatches.size()) {
                return liveMatches.get(adjustedIndex - 1);
            }
            adjustedIndex -= liveMatches.size() + 1;
            if (adjustedIndex == 0) {
                // Header
                return null;
            }
            if (adjustedIndex - 1 < scheduledMatches.size()) {
                return scheduledMatches.get(adjustedIndex - 1);
            }

            return null;
        }

        private boolean isExpanded() {
            return expanded;
        }

        private void setExpanded(final boolean expanded, final boolean animated) {
            this.expanded = expanded;
            // The row count and every position change with the flag, so the whole data set is
            // refreshed.
            LiveMatchAdapter.this.notifyDataSetChanged();

            if (headerArrow != null) {
                Animation animation = AnimationUtils
                        .loadAnimation(headerArrow.getContext(), expanded ?
                                R.anim.rotate_right : R.anim.rotate_down);
                // Without animation, as when restoring saved state, the arrow jumps straight to
                // its final angle.
                if (!animated) {
                    animation.setDuration(0);
                }
                headerArrow.startAnimation(animation);
            }
        }

        /**
         * Status 0 is finished, 1 is live and 2 is scheduled; matches with any other status value
         * are dropped.
         */
        void setMatches(ArrayList<LiveMatch> matches) {
            ArrayList<LiveMatch> finishedMatches = new ArrayList<>();
            ArrayList<LiveMatch> liveMatches = new ArrayList<>();
            ArrayList<LiveMatch> scheduledMatches = new ArrayList<>();
            LiveMatch emptyPlaceholder = new LiveMatch();

            Date now = new Date();
            for (LiveMatch match : matches) {
                if (match.getStatus() == 0) {
                    finishedMatches.add(match);
                } else if (match.getStatus() == 1) {
                    liveMatches.add(match);
                } else if (match.getStatus() == 2) {
                    Date dMatch = new Date(match.getTimeMillis());
                    // A status-2 match whose start time has passed goes to the live list unless it
                    // is postponed. A start exactly at now stays scheduled, because before is
                    // false for equal times.
                    if (match.isPostponed() || !dMatch.before(now)) {
                        scheduledMatches.add(match);
                    } else {
                        liveMatches.add(match);
                    }
                }
            }

            // For a non-empty response, the finished and live lists each get the same blank
            // LiveMatch if they came out empty, so those headers have at least one row; the
            // scheduled list gets none. An empty response leaves all lists empty, so getItemCount
            // returns 0 and the error view is shown.
            if (matches.size() > 0) {
                if (finishedMatches.size() == 0) {
                    finishedMatches.add(emptyPlaceholder);
                }
                if (liveMatches.size() == 0) {
                    liveMatches.add(emptyPlaceholder);
                }
            }

            // The new lists are built locally and swapped in together, followed by one
            // notifyDataSetChanged.
            this.finishedMatches = finishedMatches;
            this.liveMatches = liveMatches;
            this.scheduledMatches = scheduledMatches;

            notifyDataSetChanged();
        }

        @Override
        public void onNotifyClicked(final LiveMatch match, final LiveMatchViewHolder holder) {
            // The new state is the opposite of what the preferences hold now. The row is updated
            // at once, before the background task writes the preferences and calls the API.
            boolean shouldNotify = !isNotified(match.getId());

            holder.setNotified(shouldNotify);

            new SetReminderTask(match, shouldNotify, LiveListActivity.this)
                    .executeOnExecutor(AsyncLoadTask.EXECUTOR);
        }

        @Override
        public void onMatchClick(final LiveMatch match) {
            // Rows without an id, such as the blank placeholders, do nothing on click.
            if (!TextUtils.isEmpty(match.getId())) {
                // The match id goes into a query parameter of a fixed web address opened in
                // WebViewActivity, and the click is logged with the id and title.
                WebViewActivity.launchUrl("https://live.example/online-prenosy-aplikace"
                        + "?match=" + match.getId(), LiveListActivity.this);
                Analytics.trackClick("match", match.getId(), match.getTitle());
            }
        }
    }

    /**
     * Loads matches in the background and applies them on completion. It holds the activity only
     * weakly and checks that it is alive at each step, so a destroyed activity is skipped.
     */
    private static class LoadLiveMatchesTask extends AsyncLoadTask {

        /**
         * Filled by the API call on the background thread and handed to the adapter in
         * handleResult.
         */
        private final ArrayList<LiveMatch> matches = new ArrayList<>();

        private final WeakReference<LiveListActivity> activityRef;
        private final Bundle savedState;

        private final boolean refresh;
        private final boolean showRefreshSpinner;

        public LoadLiveMatchesTask(final LiveListActivity activity,
                                   final boolean refresh,
                                   final boolean showRefreshSpinner,
                                   final Bundle savedState) {
            this.activityRef = new WeakReference<>(activity);
            this.savedState = savedState;
            this.refresh = refresh;
            this.showRefreshSpinner = showRefreshSpinner;
        }

        @Override
        public Object doInBackground(final Object[] params) {
            return fetchMatches();
        }

        @Override
        public void onPostExecute(Object result) {
            // The background step returns an Integer code, which handleResult unboxes for its
            // checks.
            handleResult((Integer) result);
        }

        public Integer fetchMatches(Void... voids) {
            LiveListActivity activity = activityRef.get();

            if (ActivityUtils.isAlive(activity)) {
                // The API fills matches and returns a code; code 0 is the only one that
                // handleResult treats as success by enabling pull-to-refresh.
                int ret = Api.getInstance().loadLiveMatches(matches, refresh, activity);

                // 24*60*60*1000 = 86,400,000 ms, so reminders whose stored time lies more than one
                // day before now are removed, each with its own apply.
                long milis = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
                Date threshold = new Date(milis);

                Map<String, ?> reminders = activity.getPrefs().getAll();
                for (Map.Entry<String, ?> entry : reminders.entrySet()) {
                    String key = entry.getKey();
                    long value = activity.getPrefs().getLong(key, 0L);
                    Date date = new Date(value);
                    if (date.before(threshold)) {
                        activity.getPrefs().edit().remove(key).apply();
                    }
                }

                return ret;
            }

            // -1 still reaches handleResult, but handleResult only acts while the activity is
            // alive.
            return -1;
        }

        public void handleResult(Integer result) {
            super.onPostExecute(result);

            LiveListActivity activity = activityRef.get();

            if (ActivityUtils.isAlive(activity)) {
                // Clearing the field marks that no load is in progress.
                activity.setLoadTask(null);
                activity.getSwipeRefresh().setRefreshing(false);

                activity.getProgressBar().setVisibility(View.GONE);
                activity.getRecyclerView().setVisibility(View.VISIBLE);

                activity.getAdapter().setMatches(matches);

                // showLoadingState(false) also hides the empty view; showError below shows it
                // again if the list stays empty.
                activity.showLoadingState(false);

                // A failed load leaves pull-to-refresh in the state onPreExecute or onCreate left
                // it.
                if (result == 0) {
                    activity.setRefreshEnabled(true);
                }

                // Applied after setMatches, so the restored flag decides which rows are shown.
                if (savedState != null) {
                    boolean expanded = savedState.getBoolean(EXTRA_EXPANDED, true);
                    activity.getAdapter().setExpanded(expanded, false);
                }

                // An empty adapter means setMatches got no matches. showError then picks a message
                // for the result code, or only hides the empty view for code 0.
                if (activity.getAdapter().getItemCount() == 0) {
                    activity.showError(result);
                } else {
                    activity.updateScrollPosition(result);
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            LiveListActivity activity = activityRef.get();

            if (ActivityUtils.isAlive(activity)) {
                // Pull-to-refresh shows its spinner and keeps the current rows. Other loads show
                // the full-screen progress and disable swiping until a load succeeds.
                if (showRefreshSpinner) {
                    activity.getSwipeRefresh().setRefreshing(true);
                } else {
                    activity.showLoadingState(true);
                    activity.setRefreshEnabled(false);
                }
            }
        }
    }

    private SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns the value just set; handleResult passes null.
     */
    private LoadLiveMatchesTask setLoadTask(final LoadLiveMatchesTask loadTask) {
        this.loadTask = loadTask;
        return this.loadTask;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    private RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private LiveMatchAdapter getAdapter() {
        return adapter;
    }

    /**
     * The message text, image and retry button are hidden in both cases; only the container and
     * the progress bar follow the loading flag.
     */
    private void showLoadingState(final boolean loading) {
        messageText.setVisibility(View.GONE);
        messageImage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        if (loading) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setMessageText(final String text) {
        messageText.setText(text);

        // Empty text hides the whole empty view. Otherwise the image shows only if a drawable is
        // already set, so setMessageImage must run before this.
        if (TextUtils.isEmpty(text)) {
            messageText.setVisibility(View.GONE);
            messageImage.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
            messageImage.setVisibility(messageImage.getDrawable() != null ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void setMessageImage(final int drawable) {
        messageImage.setImageResource(drawable);
    }

    private void setRefreshEnabled(final boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    private void showError(final int error) {
        progressBar.setVisibility(View.GONE);
        // Code -3 shows the no-internet image without a retry button; any other nonzero code shows
        // the error image with retry. The image is set before the text because setMessageText
        // checks for a drawable.
        if (error != 0) {
            String errorMessage = Api.getErrorMessage(error, progressBar.getContext());
            boolean showRetry = true;
            if (error == -3) {
                showRetry = false;
                setMessageImage(R.drawable.ic_no_internet);
            } else {
                setMessageImage(R.drawable.ic_error);
            }
            setMessageText(errorMessage);
            retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        } else {
            // Code 0 with no rows leaves the screen blank, with no message.
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateScrollPosition(final int result) {
        restoreScrollPosition(result);
    }

    /**
     * Sets or clears a local alarm five minutes before a match and reports the choice to the API.
     * The reminder time is stored in the preferences under the match id, which isNotified and the
     * pruning during each load both read.
     */
    private static class SetReminderTask extends AsyncLoadTask {
        private final LiveMatch match;
        private final boolean notify;
        private final WeakReference<LiveListActivity> activityRef;

        public SetReminderTask(final LiveMatch match, final boolean notify,
                               final LiveListActivity activity) {
            this.match = match;
            this.notify = notify;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Object doInBackground(final Object[] params) {
            return updateAlarm();
        }

        public Integer updateAlarm(Void... voids) {
            LiveListActivity activity = activityRef.get();

            if (ActivityUtils.isAlive(activity)) {
                // Integer.decode also accepts hex and octal forms. An id such as "12345" gives
                // request code 12345, and an id that does not parse leaves 0, so all such matches
                // share one alarm slot.
                int requestCode = 0;
                try {
                    requestCode = Integer.decode(match.getId());
                } catch (Exception ex) {
                    /* no-op */
                }

                if (notify) {
                    // Schedule reminder
                    long reminderTime = match.getTimeMillis() - 5 * 60 * 1000;
                    Date currentDate = new Date();
                    Date reminderDate = new Date(reminderTime);

                    // Stored even when the reminder time has passed, so the row still shows as
                    // notified; no alarm is set in that case.
                    activity.getPrefs().edit()
                            .putLong(match.getId(), reminderTime).apply();

                    if (reminderDate.after(currentDate)) {
                        Intent intent = new Intent(activity, AlarmReceiver.class);
                        intent.putExtra("act", "4");
                        intent.putExtra("mat", match.getId());
                        intent.putExtra("ttl", match.getHomeTeam() + " - " + match.getAwayTeam());
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent
                        // with the same request code, so repeating a reminder for the match reuses
                        // it.
                        PendingIntent pi = ActivityUtils.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager am = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
                        if (am != null) {
                            am.set(AlarmManager.RTC_WAKEUP, reminderTime, pi);
                        }
                    }
                } else {
                    // Attempt to cancel reminder
                    Intent intent = new Intent(activity, AlarmReceiver.class);
                    // Pending intents are matched on component and request code, not extras, so
                    // this bare intent finds an alarm set above for the same request code.
                    // FLAG_NO_CREATE returns null when none exists, and then nothing is cancelled.
                    PendingIntent pi = PendingIntent.getBroadcast(activity, requestCode, intent,
                            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

                    AlarmManager am = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
                    if (am != null && pi != null) {
                        am.cancel(pi);
                    }

                    // Removed even when no alarm existed, so the row reads as not notified
                    // afterwards.
                    activity.getPrefs().edit().remove(match.getId()).apply();
                }

                // The API call runs in both directions, and its code becomes the task result.
                return Api.getInstance().setMatchReminder(match.getId(), notify, activity);
            }

            return -1;
        }

        public void handleResult(Integer result) {
            // The result goes only to the base class; nothing in the activity reacts to it.
            super.onPostExecute(result);
        }

        @Override
        public void onPostExecute(Object result) {
            handleResult((Integer) result);
        }
    }
}
