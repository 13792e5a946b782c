/*
 * Shows the issue catalogue as a two-column grid under a fixed filter header row. A background
 * task fetches issues through App.getSettings() and merges them with the Issue objects already
 * held, and the adapter then pairs entries from a filtered copy into rows. The header toggles
 * between all issues and only selected ones, and each toggle rebuilds filteredIssues from issues.
 * Taps on a cell are gated by PurchaseManager.isSubscriptionActive: without a subscription they go
 * to IssuePurchaseListener, otherwise they download, open or delete the issue. Download tasks
 * change the shared Issue objects and report back through OnIssueChangedListener, which redraws
 * the list.
 */
package cz.selratec.iSport.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.selratec.iSport.App;
import cz.selratec.iSport.IssueActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.billing.PurchaseManager;
import cz.selratec.iSport.model.Issue;
import cz.selratec.iSport.ui.NotificationBar;

import java.util.ArrayList;
import fd.ActivityUtils;

/**
 * Fragment zobrazující seznam vydání iSport.
 */
public class IssueListFragment extends Fragment {
    private ListView listView;
    /**
     * Master list as last fetched; a finished load replaces it whole rather than editing it, and
     * the next load's background merge reads it.
     */
    private ArrayList<Issue> issues = new ArrayList<Issue>();
    /**
     * What the adapter shows. IssueAdapter.setFilter rebuilds it from issues, so it has to be
     * re-filtered whenever issues is replaced.
     */
    private ArrayList<Issue> filteredIssues = new ArrayList<Issue>();
    private IssueAdapter adapter;
    /**
     * Header row reused for list position 0; it is inflated once per onCreateView and never
     * recycled as an issue cell.
     */
    private View filterView;
    /**
     * Loading indicator that is hidden after a fetch completes; download tasks also take their
     * context from it.
     */
    private View progressView;
    /**
     * May be null, and then taps by users without a subscription do nothing.
     */
    private IssuePurchaseListener purchaseListener;
    /**
     * Attached to every issue bound in getView, so that a finished download can redraw the list.
     */
    private OnIssueChangedListener issueChangedListener;
    private NotificationBar notificationBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_issue_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.listview);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.red);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always asks for reloaded titles and shows the spinner, unlike
                // the initial loads below.
                loadIssues(true, true, swipeRefreshLayout, null, getActivity());
            }
        });

        View emptyView = rootView.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        notificationBar = (NotificationBar) rootView.findViewById(R.id.notification_bar);
        progressView = rootView.findViewById(R.id.progressbar);
        adapter = new IssueAdapter();
        listView.setAdapter(adapter);

        // Inflated with the list as parent but not attached, so that getView can hand back this
        // same view for row 0.
        filterView = inflater.inflate(R.layout.cell_issue_filter, listView, false);
        final View filterBtn1 = filterView.findViewById(R.id.filter_1);
        final View filterBtn2 = filterView.findViewById(R.id.filter_2);
        // The first button stands for all issues, which matches the adapter's unfiltered starting
        // state.
        filterBtn1.setSelected(true);
        filterBtn2.setSelected(false);
        filterBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the button that is already selected is ignored, which avoids a needless
                // rebuild of filteredIssues.
                if (!filterBtn1.isSelected()) {
                    filterBtn1.setSelected(true);
                    filterBtn2.setSelected(false);
                    adapter.setFilter(false);
                }
            }
        });
        filterBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filterBtn2.isSelected()) {
                    filterBtn2.setSelected(true);
                    filterBtn1.setSelected(false);
                    adapter.setFilter(true);
                }
            }
        });

        emptyView.setVisibility(View.GONE);
        // Pull-to-refresh stays disabled until the first fetch completes in onPostExecute, so a
        // swipe cannot start a second load alongside it.
        swipeRefreshLayout.setEnabled(false);

        // Only redraws the list; the Issue objects themselves already carry the new state.
        issueChangedListener = new OnIssueChangedListener() {
            @Override
            public void onIssueChanged() {
                adapter.notifyDataSetChanged();
            }
        };

        // After recreation, the saved Bundle is passed along so the scroll position can be
        // restored once data arrives, and titles are not reloaded. Neither path shows the swipe
        // spinner.
        if (savedInstanceState != null) {
            loadIssues(false, false, swipeRefreshLayout, savedInstanceState, getActivity());
        } else {
            loadIssues(true, false, swipeRefreshLayout, null, getActivity());
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        int index = 0;
        int top = 0;
        if (listView != null) {
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            // Offset of the first visible child measured from the list's top padding; for example,
            // a child at top 40 with padding 16 saves 24.
            top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
            // Nothing is stored when the list was never created, and the later restore then falls
            // back to position 0 and offset 0.
            savedState.putInt("frpi", index);
            savedState.putInt("frpo", top);
        }
        super.onSaveInstanceState(savedState);
    }

    public void setPurchaseListener(IssuePurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * Does nothing before onCreateView has built the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches issues off the main thread and swaps them in on completion. progressActive controls
     * only the swipe spinner. A non-null savedState supplies the scroll position to restore, and
     * ctx serves both the fetch and the error message. Each call starts an independent task, so
     * overlapping calls each replace issues when they finish.
     */
    public void loadIssues(final boolean reloadTitles, final boolean progressActive,
                           final SwipeRefreshLayout swipeRefreshLayout,
                           final Bundle savedState, final Context ctx) {
        // Filled only inside doInBackground and read only in onPostExecute, which runs after it.
        final ArrayList<Issue> newIssues = new ArrayList<Issue>();
        AsyncTask<Void, Integer, Integer> fetchTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                if (progressActive) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                super.onPreExecute();
            }

            protected Integer doInBackground(Void... x) {
                ArrayList<Issue> fetchedIssues = new ArrayList<Issue>();
                // The fetched list is filled in place, and the return code is later turned into a
                // user message by ContentManager.getErrorMessage.
                int result = App.getSettings().fetchIssues(reloadTitles,
                        fetchedIssues, ctx);
                // zachovat informace o zacatych aktualizacich
                for (Issue fetched : fetchedIssues) {
                    // Scans the existing issues from the end and stops at the first key match, so
                    // with duplicate keys the last one is reused. A key with no match keeps the
                    // freshly fetched object.
                    for (int i = issues.size() - 1; i >= 0; --i) {
                        Issue existing = issues.get(i);
                        if (fetched.getKey().equals(existing.getKey())) {
                            fetched = existing;
                            break;
                        }
                    }
                    // The result follows the order of the fetch, not of the old list.
                    newIssues.add(fetched);
                }
                return result;
            }

            protected void onPostExecute(Integer result) {
                // The reference is swapped on the main thread, so getView never sees a half-built
                // list.
                issues = newIssues;
                // Re-applying the current filter rebuilds filteredIssues from the new list and
                // notifies the adapter.
                adapter.setFilter(adapter.isFilterActive());
                swipeRefreshLayout.setEnabled(true);
                if (progressActive) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The scroll position is restored only after the data is in place, so the saved
                // row exists when setSelectionFromTop runs.
                if (savedState != null) {
                    int index = savedState.getInt("frpi", 0);
                    int top = savedState.getInt("frpo", 0);
                    listView.setSelectionFromTop(index, top);
                }
                progressView.setVisibility(View.GONE);
                // A null message means this result code needs no notice.
                String errorMsg = ContentManager.getErrorMessage(
                        result.intValue(), ctx);
                if (errorMsg != null) {
                    notificationBar.show(errorMsg, ctx);
                }
                super.onPostExecute(result);
            }

        };
        // From Honeycomb on, tasks go to the thread pool so that a fetch runs alongside downloads
        // instead of waiting on the serial default executor; older releases use execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            fetchTask.execute();
        }
    }

    /**
     * Starts a download only for an issue that is neither selected nor already marked downloaded.
     * A second tap during a running download is therefore ignored, because onPreExecute sets the
     * flag before any work starts. The flag, the favourite mark and the progress are set on the
     * main thread before the work and cleared after it.
     */
    private void downloadIssue(final Issue issue) {
        if (!issue.isDownloaded() && !issue.isSelected()) {
            final Context ctx = progressView.getContext();
            AsyncTask<Void, Integer, Integer> downloadTask = new AsyncTask<Void, Integer, Integer>() {
                @Override
                protected void onPreExecute() {
                    // Marking happens before the background work, so the row redraws at once with
                    // its progress bar at 0.
                    App.getSettings().setIssueFavorite(issue, true);
                    issue.setDownloaded(true);
                    issue.setProgress(0);
                    adapter.notifyDataSetChanged();
                    super.onPreExecute();
                }

                protected Integer doInBackground(Void... params) {
                    return App.getSettings().downloadIssue(issue, ctx);
                }

                protected void onPostExecute(Integer result) {

                    // Both marks are cleared whether the download succeeded or failed.
                    App.getSettings().setIssueFavorite(issue, false);
                    issue.setDownloaded(false);

                    // The listener is whatever getView last attached, normally
                    // issueChangedListener, which redraws the list; it is null if the issue was
                    // never bound to a row.
                    OnIssueChangedListener listener = issue.getChangedListener();
                    if (listener != null) {
                        listener.onIssueChanged();
                    }

                    // No toast is shown while the fragment is not visible, although the issue
                    // state above is still reset. The message is prefixed with the issue key, as
                    // in "key: message".
                    if (isVisible()) {
                        String errorMsg = ContentManager.getErrorMessage(
                                result.intValue(), ctx);
                        if (errorMsg != null) {
                            DeviceUtils.showToast(
                                    issue.getKey() + ": " + errorMsg, ctx);
                        }
                    }

                    super.onPostExecute(result);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                downloadTask.execute();
            }
        }
    }

    /**
     * Only selected issues open. The Issue travels in the Intent under the extra name iss, and
     * App's first-run flag is cleared before the activity starts.
     */
    private void openIssue(Issue issue) {
        if (issue.isSelected()) {
            App.setFirstRun(false);
            Intent intent = new Intent(getActivity(), IssueActivity.class);
            intent.putExtra("iss", issue);
            startActivity(intent);
        }
    }

    /**
     * Deletion applies only to selected issues. Re-filtering afterwards rebuilds filteredIssues so
     * the filtered view reflects the issue's new state.
     */
    private void deleteIssue(Issue issue) {
        if (issue.isSelected()) {
            App.getSettings().deleteIssueFiles(issue, getActivity());
            adapter.setFilter(adapter.isFilterActive());
        }
    }

    /// IssueAdapter ///

    private class IssueViewHolder {
        /**
         * Each row holds two cells; these left/right views are looked up once, when the row is
         * inflated.
         */
        View leftPanel;
        View rightPanel;
        ImageView leftImage;
        ImageView rightImage;
        TextView leftDate;
        TextView rightDate;
        TextView leftSize;
        TextView rightSize;
        Button leftButton;
        Button rightButton;
        ProgressBar leftProgress;
        ProgressBar rightProgress;
        /**
         * Reassigned on every bind, so the click listeners, which are created only once per row,
         * act on the issue currently shown. rightIssue is null for an odd last cell.
         */
        Issue leftIssue;
        Issue rightIssue;
    }

    /**
     * Lays the filtered issues out two per row, after a header row at position 0.
     */
    private class IssueAdapter extends BaseAdapter {
        /**
         * Starts false to match the header's first button being selected.
         */
        private boolean filterActive = false;

        /**
         * Rebuilds filteredIssues from issues: when on is true only selected issues are kept,
         * otherwise all are copied. The list is then told to redraw.
         */
        public void setFilter(boolean on) {
            filterActive = on;
            filteredIssues.clear();
            if (on) {
                for (Issue issue : issues) {
                    if (issue.isSelected()) {
                        filteredIssues.add(issue);
                    }
                }
            } else {
                filteredIssues.addAll(issues);
            }
            notifyDataSetChanged();
        }

        public boolean isFilterActive() {
            return filterActive;
        }

        @Override
        public int getCount() {
            // Rounds half the issue count up: 5 issues give 2, then 2*2 < 5 raises it to 3, and
            // the header row makes 4.
            int result = filteredIssues.size() / 2;
            if (result * 2 < filteredIssues.size()) {
                ++result;
            }
            return result + 1; // plus radek pro filtr
        }

        @Override
        public Object getItem(int position) {
            return filteredIssues.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the recycler from handing the shared filter header to an issue
            // row, or an issue row to position 0.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();

            // Row 0 ignores convertView and always returns the single header instance.
            if (position == 0) {
                convertView = filterView;
            } else {
                // Everything in this block runs once per inflated row; the binding below runs on
                // every call.
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = li.inflate(R.layout.cell_issue, parent, false);
                    final IssueViewHolder holder = new IssueViewHolder();
                    convertView.setTag(holder);
                    holder.leftPanel = convertView.findViewById(R.id.issue_panel_l);
                    holder.rightPanel = convertView.findViewById(R.id.issue_panel_r);
                    holder.leftImage = (ImageView) convertView.findViewById(R.id.imageview1);
                    holder.rightImage = (ImageView) convertView.findViewById(R.id.imageview2);
                    holder.leftDate = (TextView) convertView.findViewById(R.id.issue_date_1);
                    holder.rightDate = (TextView) convertView.findViewById(R.id.issue_date_2);
                    holder.leftButton = (Button) convertView.findViewById(R.id.issue_button_1);
                    holder.rightButton = (Button) convertView.findViewById(R.id.issue_button_2);
                    holder.leftProgress = (ProgressBar) convertView
                            .findViewById(R.id.issue_progressbar_1);
                    holder.rightProgress = (ProgressBar) convertView
                            .findViewById(R.id.issue_progressbar_2);
                    holder.leftSize = (TextView) convertView.findViewById(R.id.issue_size_1);
                    holder.rightSize = (TextView) convertView.findViewById(R.id.issue_size_2);

                    // vyska nahledu podle pomeru stran 300:434
                    int margin = (int) (context.getResources().getDimension(R.dimen.dp_10) * 2.0f);
                    // Each cell gets half the screen width minus twice the dp_10 dimension; for
                    // example, a 1080 px screen and a 30 px dimension give 540 - 60 = 480 px.
                    int width = (int) (ActivityUtils.getScreenWidth(context) / 2.0f) - margin;
                    // Integer height for a 300:434 cover, so a width of 480 px gives 208320 / 300
                    // = 694 px.
                    int height = width * 434 / 300;
                    View imagePanel = convertView.findViewById(R.id.image_panel1);
                    imagePanel.getLayoutParams().height = height;
                    imagePanel = convertView.findViewById(R.id.image_panel2);
                    imagePanel.getLayoutParams().height = height;

                    // All four listeners check the subscription at tap time. With a subscription,
                    // a button deletes a selected issue and downloads any other, while an image
                    // opens a selected issue and downloads any other.
                    holder.leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PurchaseManager.isSubscriptionActive(context)) {
                                Issue issue = holder.leftIssue;
                                if (issue != null) {
                                    if (issue.isSelected()) {
                                        deleteIssue(issue);
                                    } else {
                                        downloadIssue(issue);
                                    }
                                }
                            } else if (purchaseListener != null) {
                                purchaseListener.onPurchaseRequested();
                            }
                        }
                    });
                    imagePanel = convertView.findViewById(R.id.image_panel1);
                    imagePanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PurchaseManager.isSubscriptionActive(context)) {
                                Issue issue = holder.leftIssue;
                                if (issue != null) {
                                    if (issue.isSelected()) {
                                        openIssue(issue);
                                    } else {
                                        downloadIssue(issue);
                                    }
                                }
                            } else if (purchaseListener != null) {
                                purchaseListener.onPurchaseRequested();
                            }
                        }
                    });
                    holder.rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PurchaseManager.isSubscriptionActive(context)) {
                                Issue issue = holder.rightIssue;
                                if (issue != null) {
                                    if (issue.isSelected()) {
                                        deleteIssue(issue);
                                    } else {
                                        downloadIssue(issue);
                                    }
                                }
                            } else if (purchaseListener != null) {
                                purchaseListener.onPurchaseRequested();
                            }
                        }
                    });
                    imagePanel = convertView.findViewById(R.id.image_panel2);
                    imagePanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PurchaseManager.isSubscriptionActive(context)) {
                                Issue issue = holder.rightIssue;
                                if (issue != null) {
                                    if (issue.isSelected()) {
                                        openIssue(issue);
                                    } else {
                                        downloadIssue(issue);
                                    }
                                }
                            } else if (purchaseListener != null) {
                                purchaseListener.onPurchaseRequested();
                            }
                        }
                    });
                }

                // Row p covers issues 2(p-1) and 2(p-1)+1. With 5 issues, row 3 maps to index 4
                // and has no right partner, because 5 is not below 5.
                int index1 = 2 * (position - 1);
                Issue issue1 = filteredIssues.get(index1);
                Issue issue2 = null;
                if (index1 + 1 < filteredIssues.size()) {
                    issue2 = filteredIssues.get(index1 + 1);
                }

                // Every recycled view of type 1 was tagged with a holder when it was inflated, so
                // the tag is present here.
                final IssueViewHolder holder = (IssueViewHolder) convertView.getTag();
                holder.leftIssue = issue1;
                holder.rightIssue = issue2;

                // leva strana
                App.getMemoryCache().display(issue1.getThumbnailUrl(), holder.leftImage, context);
                holder.leftDate.setText(issue1.getTitle());
                // Attaching the listener on each bind makes any issue shown on screen report back
                // when its download ends.
                issue1.setChangedListener(issueChangedListener);
                // While a download runs, the button is hidden and the progress bar is shown
                // instead; the bar is tagged with the issue key and stored on the issue.
                if (issue1.isDownloaded()) {
                    holder.leftButton.setVisibility(View.INVISIBLE);
                    holder.leftProgress.setVisibility(View.VISIBLE);
                    holder.leftProgress.setProgress(issue1.getProgress());
                    holder.leftProgress.setTag(issue1.getKey());
                    issue1.setProgressBar(holder.leftProgress);
                } else {
                    holder.leftButton.setVisibility(View.VISIBLE);
                    holder.leftProgress.setVisibility(View.GONE);
                }
                // Button look: without a subscription it is a red purchase button; with one, a
                // selected issue gets a grey delete button and any other issue a red download
                // button.
                if (PurchaseManager.isSubscriptionActive(context)) {
                    if (issue1.isSelected()) {
                        holder.leftButton.setBackgroundResource(R.drawable.button_gray);
                        holder.leftButton.setTextColor(ContextCompat.getColor(context, R.color.article_date));
                        holder.leftButton.setText(R.string.issue_delete);
                    } else {
                        holder.leftButton.setBackgroundResource(R.drawable.button_red);
                        holder.leftButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                        holder.leftButton.setText(R.string.issue_download);
                    }
                } else {
                    holder.leftButton.setBackgroundResource(R.drawable.button_red);
                    holder.leftButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                    holder.leftButton.setText(R.string.issue_purchase);
                }
                // The size text appears only for selected issues.
                if (issue1.isSelected()) {
                    holder.leftSize.setVisibility(View.VISIBLE);
                    holder.leftSize.setText(issue1.getSizeText());
                } else {
                    holder.leftSize.setVisibility(View.GONE);
                }

                // prava strana (volitelna)
                if (issue2 != null) {
                    issue2.setChangedListener(issueChangedListener);
                    holder.rightPanel.setVisibility(View.VISIBLE);
                    holder.rightDate.setText(issue2.getTitle());
                    App.getMemoryCache().display(issue2.getThumbnailUrl(), holder.rightImage, context);
                    if (issue2.isDownloaded()) {
                        holder.rightButton.setVisibility(View.INVISIBLE);
                        holder.rightProgress.setVisibility(View.VISIBLE);
                        holder.rightProgress.setProgress(issue2.getProgress());
                        holder.rightProgress.setTag(issue2.getKey());
                        issue2.setProgressBar(holder.rightProgress);
                    } else {
                        holder.rightButton.setVisibility(View.VISIBLE);
                        holder.rightProgress.setVisibility(View.GONE);
                    }
                    if (PurchaseManager.isSubscriptionActive(context)) {
                        if (issue2.isSelected()) {
                            holder.rightButton.setBackgroundResource(R.drawable.button_gray);
                            holder.rightButton.setTextColor(ContextCompat.getColor(context, R.color.article_date));
                            holder.rightButton.setText(R.string.issue_delete);
                        } else {
                            holder.rightButton.setBackgroundResource(R.drawable.button_red);
                            holder.rightButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                            holder.rightButton.setText(R.string.issue_download);
                        }
                    } else {
                        holder.rightButton.setBackgroundResource(R.drawable.button_red);
                        holder.rightButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                        holder.rightButton.setText(R.string.issue_purchase);
                    }
                    if (issue2.isSelected()) {
                        holder.rightSize.setVisibility(View.VISIBLE);
                        holder.rightSize.setText(issue2.getSizeText());
                    } else {
                        holder.rightSize.setVisibility(View.GONE);
                    }
                } else {
                    // INVISIBLE rather than GONE, so that an odd last cell's empty partner still
                    // takes its space in the row.
                    holder.rightPanel.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /// Rozhrani ///

    public interface OnIssueChangedListener {
        /**
         * Called when a download task ends, from its onPostExecute on the main thread.
         */
        void onIssueChanged();
    }

    /**
     * Called when a user without an active subscription taps a cell.
     */
    public interface IssuePurchaseListener {
        void onPurchaseRequested();
    }
}
