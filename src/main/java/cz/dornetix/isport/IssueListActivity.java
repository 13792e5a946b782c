/*
 * Shows print issues as a grid of two issues per row, with a notice row and a controller row above
 * it and an optional loader row below. Background tasks load the issue list, later pages, the
 * locally saved issues, downloads and deletions. Each task holds the activity through a weak
 * reference and touches it only if ActivityUtils.isAlive says it still is. Results go into
 * `issues` or `savedIssues`, and then the adapter's recomputeRows rebuilds the row counts.
 * Offline-only mode swaps the shown list to `savedIssues` and turns off refresh and paging. The
 * three lists and the flag are kept across recreation through the saved-state bundle.
 */
package cz.dornetix.isport;

import holders.IssueControllerViewHolder;
import holders.IssueRowViewHolder;
import holders.ViewHolders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cd.Analytics;
import cd.Api;
import cd.ArticleFormat;
import cd.EventTracker;

import cz.dornetix.isport.model.Issue;
import cz.selratec.iSport.R;

import adapters.BaseFeedAdapter;

import fd.ActivityUtils;
import fd.AsyncLoadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import yc.BaseActivity;

public class IssueListActivity extends BaseActivity {
	
	public RecyclerView recyclerView;
	public SwipeRefreshLayout swipeRefresh;
	public ProgressBar progressBar;
	public View emptyView;
	
	public IssueAdapter adapter;
	
	/**
	 * Issues from the server, in the order loaded; later pages are appended at the end.
	 */
	public ArrayList<Issue> issues = new ArrayList<>();
	/**
	 * Locally saved issues; the adapter shows them in place of `issues` when offlineOnly is true.
	 */
	public ArrayList<Issue> savedIssues = new ArrayList<>();
	
	/**
	 * When true the adapter lists savedIssues, swipe refresh is disabled and no loader row is
	 * added.
	 */
	public boolean offlineOnly = false;
	
	/**
	 * Kept so onDestroy can cancel them; each task sets its field back to null when it finishes on
	 * a live activity.
	 */
	public RefreshIssuesTask refreshTask = null;
	public LoadMoreIssuesTask loadMoreTask = null;

	/**
	 * Pads the list by the bottom inset so its last rows can scroll clear of whatever covers that
	 * inset.
	 */
	@Override public void onInsetsChanged(int top, int bottom)  {
		super.onInsetsChanged(top, bottom);
		this.recyclerView.setPadding(0, 0, 0, bottom);
	}

	public void logoPressed(View view) {
		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		// Jump close to the top first, then scroll smoothly the rest of the way
		if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 3) {
			// From position 40, jumping to 3 first leaves a smooth scroll of three rows instead of
			// forty.
			recyclerView.scrollToPosition(3);
		}
		recyclerView.smoothScrollToPosition(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_issue_list);

		this.recyclerView = findViewById(R.id.recycler_view);
		setupInsets(this.findViewById(R.id.activity_issue_list));
		setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
		setupActionBar(getSupportActionBar());

		progressBar = findViewById(R.id.progressbar);
		emptyView = this.findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		
		swipeRefresh = findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.primary);
		// Starts disabled; recomputeRows enables it whenever offlineOnly is false.
		swipeRefresh.setEnabled(false);
		swipeRefresh.setOnRefreshListener(IssueListActivity.this::refreshIssues);
		
		// setup RecyclerView
		LinearLayoutManager llManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(llManager);
		adapter = new IssueAdapter();
		// On recreation each restored issue is swapped for the instance Api currently holds with
		// the same id, and the restored copy is kept only when Api has none.
		if (savedInstanceState != null) {
			ArrayList<Issue> restoredIssues =
					savedInstanceState.getParcelableArrayList("fris");
			ArrayList<Issue> refreshed = new ArrayList<>();
			if (restoredIssues != null)
				for (Issue issue : restoredIssues) {
					Issue refreshedIssue = Api.getInstance().findIssue(issue.getId());
					if (refreshedIssue != null)
						refreshed.add(refreshedIssue);
					else
						refreshed.add(issue);
					this.issues = refreshed;
				}
			ArrayList<Issue> restoredSavedIssues = savedInstanceState.getParcelableArrayList("frsv");
			if (restoredSavedIssues != null)
				this.savedIssues = restoredSavedIssues;
			// The key names here must match those written in onSaveInstanceState.
			offlineOnly = savedInstanceState.getBoolean("frfl", false);
		}

		// Reloading - show the previously loaded list
		if (issues != null && issues.size() > 0) {
			progressBar.setVisibility(View.GONE);
			adapter.setIssuesList(issues);
			progressBar.setVisibility(View.GONE);
		} else {
			// User entered the Activity (not normal bundle save/restore)
			refreshIssues();
			loadSavedIssues();
		}
		// In the fresh-start branch recomputeRows has not run, so itemCount is 0; the list stays
		// blank and the progress bar shows until RefreshIssuesTask finishes.
		recyclerView.setAdapter(adapter);
	}
	
	@Override
	public void onDestroy() {
		// Cancelling stops pending results; saved-issue, download and unsave tasks are not tracked
		// and rely on their isAlive checks instead.
		super.onDestroy();
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
			loadMoreTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		App.setCurrentScreen(IssueListActivity.class.getName());
		Analytics.logScreen("Issue List", this);
		EventTracker.trackScreen("Print", this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result from request 7001 only rebuilds the rows from the lists as they are
		// now.
		if (requestCode == 7001 &&
			resultCode == Activity.RESULT_OK) {
			adapter.recomputeRows();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("frfl", offlineOnly);
		outState.putParcelableArrayList("fris", issues);
		outState.putParcelableArrayList("frsv", savedIssues);
	}
	
	@Override public boolean onSupportNavigateUp() {
	    onBackPressed();
	    return true;
	}
	
	/**
	 * Used on first entry and by swipe-to-refresh; the result is applied in
	 * RefreshIssuesTask.onPostExecute.
	 */
	private void refreshIssues() {
		refreshTask = new RefreshIssuesTask(this);
		refreshTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
	}
	
	/**
	 * Reloads the first page of issues; status 0 means success and -1 means the activity was gone
	 * before loading began.
	 */
	public static class RefreshIssuesTask extends AsyncLoadTask<Void, Void, Integer> {
		
		public final ArrayList<Issue> refreshedIssues = new ArrayList<>();
		/** The issues listed when the refresh started, copied on the main thread. */
		public final ArrayList<Issue> loadedIssues;
		public final WeakReference<IssueListActivity> activityRef;
		
		public RefreshIssuesTask(IssueListActivity activity) {
			super();
			activityRef = new WeakReference<>(activity);
			// The background thread reads only this snapshot, never the activity's live list.
			loadedIssues = new ArrayList<>(activity.issues);
		}
		
		@Override
		public Integer doInBackground(Void... params) {
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				ArrayList<Issue> list = new ArrayList<>();
				int status = Api.getInstance().loadIssues(true, list, activity);
				
				// Reuse still loaded issues to (hopefully) preserve references to them
				for (Issue issue : list) {
					// Searches the snapshot from its end and takes the first id match; if the
					// server returns A, B and the snapshot holds B, the result is a new A and the
					// old B.
					for (int j = loadedIssues.size(); --j >= 0; ) {
						Issue loaded = loadedIssues.get(j);
						if (issue.getId().equals(loaded.getId())) {
							issue = loaded;
							break;
						}
					}
					refreshedIssues.add(issue);
				}

				return status;
			} else return -1;
		}

		@Override
		public void onPostExecute(Integer status) {
			super.onPostExecute(status);
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				activity.refreshTask = null;
				// A failed refresh keeps the issues already listed and says why.
				if (status == 0) {
					activity.adapter.setIssuesList(refreshedIssues);
				} else {
					// Rebuilding the rows also updates the empty view and the refresh switch for
					// the unchanged list.
					activity.adapter.recomputeRows();
					Api.handleFetchResult(status, activity);
				}
				// Clears both indicators, whether the load began from a swipe or from onCreate.
				activity.swipeRefresh.setRefreshing(false);
				activity.progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fetches the next page of 14 issues, starting at the count of issues already listed.
	 */
	public static class LoadMoreIssuesTask extends AsyncLoadTask<Void, Void, Integer> {
		
		public final ArrayList<Issue> loadedIssues = new ArrayList<>();
		public final int offset;
		public final WeakReference<IssueListActivity> activityRef;
		
		public LoadMoreIssuesTask(IssueListActivity activity, int offset) {
			super();
			this.offset = offset;
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public Integer doInBackground(Void... params) {
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity))
				return Api.getInstance().loadMoreIssues(offset, 14, loadedIssues, activity);
			else return -1;
		}
		
		@Override
		public void onPostExecute(Integer status) {
			super.onPostExecute(status);
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				activity.loadMoreTask = null;
				// The status is not checked: the page is appended as loaded, and a page shorter
				// than 14, empty included, turns paging off.
				activity.adapter.addPageToList(loadedIssues);
			}
		}
	}
	
	/**
	 * Reads the locally saved issues; yields an empty list when the activity is already gone.
	 */
	public static class LoadSavedIssuesTask extends AsyncLoadTask<Void, Void, ArrayList<Issue>> {
		
		public final WeakReference<IssueListActivity> activityRef;
		
		public LoadSavedIssuesTask(IssueListActivity activity) {
			super();
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public ArrayList<Issue> doInBackground(Void... params) {
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity))
				return Api.getInstance().loadSavedIssues(activity);
			else return new ArrayList<>();
		}
		
		@Override
		public void onPostExecute(ArrayList<Issue> saved) {
			super.onPostExecute(saved);
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				// Rows are rebuilt only in offline mode, because otherwise savedIssues is not on
				// screen.
				activity.savedIssues = saved;
				if (activity.offlineOnly)
					activity.adapter.recomputeRows();
			}
		}
	}
	
	/**
	 * Before the download starts, onPreExecute marks the issue as downloading and active with
	 * progress 0. onPostExecute clears both marks even when the activity is gone, and on a
	 * non-zero status deletes the issue's stored data on a separate thread.
	 */
	public static class DownloadIssueTask extends AsyncLoadTask<Void, Void, Integer> {
		
		public final Issue issue;
		public final WeakReference<IssueListActivity> activityRef;
		
		public DownloadIssueTask(IssueListActivity activity, Issue issue) {
			super();
			this.issue = issue;
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				Api.getInstance().setDownloading(issue, true);
				issue.setActive(true);
				issue.setProgress(0, false);
				activity.adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onPostExecute(Integer status) {
			super.onPostExecute(status);
			Api.getInstance().setDownloading(issue, false);
			issue.setActive(false);
			if (status != 0) {
				// Remove the issue's stored data in case of failure
				new Thread() {
					@Override public void run() {
						Api.getInstance().deleteIssue(issue);
					}
				}.start();
			}
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				// Reloading the saved list makes a newly downloaded issue show up in offline mode.
				activity.loadSavedIssues();
				activity.adapter.recomputeRows();
				// A null message means there is nothing to report; otherwise the issue id is put
				// before the text.
				String msg = Api.getErrorMessage(status, activity);
				if (msg != null)
					ArticleFormat.showMessage(activity.getString(R.string.error),
							issue.getId() + ": " + msg, activity);
			}
		}
		
		@Override
		public Integer doInBackground(Void... params) {
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				int retval = Api.getInstance().downloadIssue(issue, activity);
				// After a successful download the thread waits 800 ms before returning; an
				// interruption is swallowed and 0 is still returned.
				if (retval == 0)
					try { Thread.sleep(800); } catch (Exception e) {}
				return retval;
			}
			else return -1;
		}
	}

	/**
	 * Deletes the issue's stored data off the main thread, then removes it from the in-memory
	 * lists.
	 */
	public static class UnsaveIssueTask extends AsyncLoadTask<Void, Void, Void> {

		public final Issue issue;
		public final WeakReference<IssueListActivity> activityRef;

		public UnsaveIssueTask(IssueListActivity activity, Issue issue) {
			super();
			this.issue = issue;
			activityRef = new WeakReference<>(activity);
		}

		@Override public Void doInBackground(Void... params) {
			Api.getInstance().deleteIssue(issue);
			return null;
		}

		@Override public void onPostExecute(Void result) {
			super.onPostExecute(result);
			IssueListActivity activity = activityRef.get();
			if (ActivityUtils.isAlive(activity)) {
				// In offline mode the tapped issue came from savedIssues, so it is removed by
				// reference and its twin in issues, found by id, is marked not downloaded.
				if (activity.offlineOnly) {
					activity.savedIssues.remove(issue);
					// Clear downloaded status of the matching issue
					for (int i = activity.issues.size(); --i >= 0; ) {
						Issue iRef = activity.issues.get(i);
						if (iRef.getId().equals(issue.getId())) {
							iRef.setDownloaded(false);
							break;
						}
					}
				} else {
					// Otherwise the tapped issue came from issues, so the saved entry with the
					// same id is removed instead.
					for (int i = activity.savedIssues.size(); --i >= 0; ) {
						Issue rmRef = activity.savedIssues.get(i);
						if (rmRef.getId().equals(issue.getId())) {
							activity.savedIssues.remove(i);
							break;
						}
					}
				}
				activity.adapter.recomputeRows();
			}
		}
	}
	
	/**
	 * Positions run as follows: 0 is the notice row (type 52), 1 is the controller (50), then
	 * issueRowCount rows of two issues (51), then a TYPE_LOADER row if paging is on. itemCount and
	 * issueRowCount are cached, so recomputeRows must run after any list or flag change.
	 */
	public class IssueAdapter extends BaseFeedAdapter implements
			IssueControllerViewHolder.Listener, IssueRowViewHolder.Listener {
		
		public int itemCount = 0;
		public int issueRowCount = 0;
		
		/**
		 * Points at savedIssues or issues itself, not at a copy.
		 */
		public ArrayList<Issue> visibleIssues;

		public IssueAdapter() {
			super();
		}

		/**
		 * With 5 issues, 5/2 gives 2 and 2*2 < 5 adds one, so there are 3 rows and itemCount is 5,
		 * or 6 with a loader when online and hasMore. An empty list gives 2 items and shows the
		 * empty view.
		 */
		private void recomputeRows() {
			visibleIssues = offlineOnly ? savedIssues : issues;
			if (visibleIssues.size() > 0) {
				issueRowCount = visibleIssues.size() / 2;
				// Add up last row when odd number of issues
				if (issueRowCount * 2 < visibleIssues.size())
					issueRowCount++;
				itemCount = 2 + issueRowCount;
				if (!offlineOnly && hasMore)
					itemCount++;
			} else {
				issueRowCount = 0;
				itemCount = 2;
			}
			IssueListActivity.this.swipeRefresh.setEnabled(!offlineOnly);
			emptyView.setVisibility(itemCount > 2 ? View.GONE : View.VISIBLE);
			notifyDataSetChanged();
		}

		private void onPrintWarningClicked(View ignored) {
			showPrintTerminatedDialog();
		}

		public final void addPageToList(ArrayList<Issue> pageOfIssues) {
			issues.addAll(pageOfIssues);
			loadingMore = false;
			// Only a full page keeps paging on; a page of 9 ends it.
			hasMore = !offlineOnly && pageOfIssues.size() == 14;
			recomputeRows();
		}

		public final void setIssuesList(ArrayList<Issue> newIssuesList) {
			issues = newIssuesList;
			// A first list of 14 or more turns paging on.
			hasMore = !offlineOnly && newIssuesList.size() >= 14;
			recomputeRows();
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			if (getItemViewType(position) == 51) {
				// Position 2 binds indices 0 and 1, position 4 binds 4 and 5. With 5 issues, index
				// 5 fails the right-hand check, so the last row has a null right cell.
				int issueIndex = (position - 2) * 2;
				Issue left = null, right = null;
				if (issueIndex >= 0 && issueIndex <= visibleIssues.size() - 1)
					left = visibleIssues.get(issueIndex);
				issueIndex++;
				if (issueIndex >= 1 && issueIndex - 1 < visibleIssues.size() - 1)
					right = visibleIssues.get(issueIndex);
				((IssueRowViewHolder)viewHolder).bind(left, right);
			}
		}

		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// The last word of the notice is underlined and coloured. With no space, lastIndexOf
			// gives -1 and startLink 0, so no styling is applied. A tap anywhere on the text opens
			// the dialog.
			if (viewType == 52) {
				TextView warningTv = (TextView) inflater.inflate(R.layout.cell_issue_warning, parent, false);
				String infoText = getString(R.string.print_warning);
				SpannableString warningSpan = new SpannableString(infoText);
				int startLink = infoText.lastIndexOf(" ") + 1;

				if (startLink > 1) {
					warningSpan.setSpan(new UnderlineSpan(), startLink, infoText.length(), 0);
					warningSpan.setSpan(new ForegroundColorSpan(ContextCompat
							.getColor(IssueListActivity.this, R.color.primary)), startLink, infoText.length(), 0);
				}
				warningTv.setText(warningSpan);
				warningTv.setOnClickListener(this::onPrintWarningClicked);
				return ViewHolders.of(warningTv);
			} else if (viewType == 50) {
				IssueControllerViewHolder viewHolder = IssueControllerViewHolder.create(inflater, parent).setListener(this);
				// The controller is created with the offlineOnly value current at that moment.
				viewHolder.setOfflineOnly(offlineOnly);
				return viewHolder;
			} else if (viewType == 51)
				return IssueRowViewHolder.create(inflater, parent).setListener(this);
			// Other view types, including the loader row, are left to the base adapter.
			return super.onCreateViewHolder(parent, viewType);
		}

		@Override public int getItemCount() { return itemCount; }

		/**
		 * With issueRowCount 3, positions 2 to 4 are issue rows and 5 is the loader.
		 */
		@Override public int getItemViewType(int position) {
			if (position == 0)
				return 52;
			else if (position == 1)
				return 50;
			else if (position < 2 + issueRowCount)
				return 51;
			else
				return TYPE_LOADER;
		}

		@Override public void onLoadMore() {
			super.onLoadMore();
			loadingMore = true;
			// The offset is the number of issues now listed; loadingMore stays true until
			// addPageToList clears it.
			loadMoreTask = new LoadMoreIssuesTask(IssueListActivity.this, issues.size());
			loadMoreTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
		}

		@Override public void onOpenIssue(Issue issue) {
			IssueActivity.start(issue, IssueListActivity.this);
		}
		@Override public void onDownloadIssue(Issue issue) {
			// Taps are ignored while a download runs or once the issue is downloaded; without a
			// network the message Api gives for status -3 is shown.
			if (!issue.isActive() && !issue.isDownloaded()) {
				if(ActivityUtils.isNetworkAvailable(IssueListActivity.this)) {
					(new DownloadIssueTask(IssueListActivity.this, issue))
							.executeOnExecutor(AsyncLoadTask.EXECUTOR);
				} else {
					ArticleFormat.showMessage(
							Api.getErrorMessage(-3, IssueListActivity.this),
							IssueListActivity.this);
				}
			}
		}

		@Override public void onDeleteIssue(Issue issue) {
			// Only downloaded issues can be deleted.
			if (!issue.isDownloaded())
				return;
			new UnsaveIssueTask(IssueListActivity.this, issue).executeOnExecutor(AsyncLoadTask.EXECUTOR);
		}
		@Override public void onOfflineOnlyChanged(boolean checked) {
			offlineOnly = checked;
			// Going back online sets hasMore true without a check, so a loader row appears
			// whenever issues is non-empty and paging resumes from issues.size().
			hasMore = !checked;
			adapter.recomputeRows();
		}
		
		/**
		 * A buy tap shows the same dialog as the print notice.
		 */
		@Override public void onBuyIssue(Issue issue) { showPrintTerminatedDialog(); }
	}
	
	public final void loadSavedIssues() {
		new LoadSavedIssuesTask(this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
	}
	
	/**
	 * Shows the print-terminated message with one button that opens the print page and one that
	 * closes the dialog.
	 */
	public final void showPrintTerminatedDialog() {
		ArticleFormat.showDialog
			(null,
			getString(R.string.print_terminated_warning),
			getString(R.string.print_terminated_ikiosek),
			this::openPrintUrl,
			getString(R.string.close),
			null, this);
	}
	
	public final void openPrintUrl(View v) {
		ArticleFormat.openUrl("https://www.ikiosek.cz/vydani/vydani/5e678e42ea7eab1326d26fe1-sport", this);
	}

	public static void launch(Activity a) {
		// The activity is started only when ArticleFormat.canLaunch allows it.
		if (ArticleFormat.canLaunch(a)) {
			Intent intent = new Intent(a, IssueListActivity.class);
			a.startActivity(intent);
		}
	}
}
