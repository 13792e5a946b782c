/*
 * Shows one discussion's comment thread in a RecyclerView and lets the user post, reply to, edit,
 * rate and report comments. The activity owns one Discussion model. Static AsyncLoadTask
 * subclasses fill that model through Api on a background executor, then call adapter.rebuildItems
 * on the main thread to turn its comments into list rows. Loading does not start in onCreate:
 * onResume and regained connectivity call refreshIfStale, which reloads once lastLoadTime is more
 * than ten minutes old. The inner CommentAdapter keeps one comment-input row, at the top or right
 * under the comment being replied to, and fixes its neighbours' thread-line codes when the row
 * moves. Each task keeps the activity in a WeakReference field and skips activity updates once
 * ActivityUtils.isAlive fails.
 */
package cz.dornetix.isport;

import ad.CommentInputViewHolder;
import ad.CommentViewHolder;
import holders.ViewHolders;
import bd.Comment;
import bd.CommentItem;
import bd.Discussion;
import cd.Analytics;
import cd.ArticleFormat;
import cd.Api;
import cd.Connectivity;
import cd.EventTracker;
import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;
import fd.ActivityUtils;
import fd.AsyncLoadTask;
import yc.BaseActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Listens for connectivity so that a regained network reloads stale comments; the listener is
 * registered only between onResume and onPause.
 */
@SuppressWarnings("deprecation")
public class DiscussionActivity extends BaseActivity implements Connectivity.ConnectivityListener {

    /**
     * 10 * 60 * 1000 = 600000 ms; past this age refreshIfStale reloads the comments.
     */
    private static final long REFRESH_AFTER_TIME = 10 * 60 * 1000; // 10 minutes
    /**
     * 30 * 60 * 1000 = 1800000 ms; past this age refreshIfStale also scrolls the list back to row
     * 0, the input or login row.
     */
    private static final long REFRESH_AND_SCROLL_AFTER_TIME = 30 * 60 * 1000; // 30 minutes

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public CoordinatorLayout coordinatorLayout;
    public View emptyView;
    public TextView messageView;
    public ImageView messageImage;
    public Button retryButton;
    public ProgressBar progressBar;
    /**
     * Created with the activity, so rebuildItems and the tasks always have an adapter to update,
     * even before onCreate finishes wiring views.
     */
    public final CommentAdapter adapter = new CommentAdapter();
    /**
     * Reference to the latest load task. LoadTask clears it when it completes and onDestroy
     * cancels it.
     */
    public LoadTask loadTask;
    public Discussion model;
    /**
     * Most recent edit, report or progress dialog, kept so onDestroy can dismiss it if the screen
     * goes away while it is open.
     */
    public Dialog dialog;

    /**
     * Zero means never loaded. The first refreshIfStale then sees an elapsed time far above both
     * limits, so it loads.
     */
    public long lastLoadTime = 0L;
    /**
     * True while the full-screen progress bar is up; onSwipeRefresh checks it so a pull does not
     * start a second load on top of the first.
     */
    public boolean showingLoading = false;
    public boolean refreshing = false;
    public boolean keyboardOpen = false;

    /**
     * Starts the screen for discussion disid, only when ArticleFormat.canLaunch allows it for the
     * calling activity. The id travels as the "disid" extra that onCreate reads.
     */
    public static void start(int disid, Activity activity) {
        if (ArticleFormat.canLaunch(activity)) {
            final Intent intent = new Intent(activity, DiscussionActivity.class);
            intent.putExtra("disid", disid);
            activity.startActivity(intent);
        }
    }

    /**
     * Turns an Api result code into a message. Nothing is shown when getErrorMessage returns null
     * or the coordinator layout has not been found yet.
     */
    private void showSnackbar(int result) {
        String message = Api.getErrorMessage(result, getApplicationContext());
        if (message != null && coordinatorLayout != null) {
            ArticleFormat.showSnackbar(message, coordinatorLayout);
        }
    }

    /**
     * Only inflates and wires views; the first load comes from onResume through refreshIfStale.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as 0, which counts as no discussion, so the activity closes before
        // inflating anything.
        int disid = getIntent().getIntExtra("disid", 0);
        if (disid == 0) {
            finish();
            return;
        }
        model = new Discussion(disid);

        setContentView(R.layout.activity_discussion);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        emptyView = findViewById(R.id.empty_view);
        messageView = (TextView) findViewById(R.id.text);
        messageImage = (ImageView) findViewById(R.id.image);
        retryButton = (Button) findViewById(R.id.button);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        final View topPanel = findViewById(R.id.activity_discussion);
        setupInsets(topPanel);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar(getSupportActionBar());

        setTitle(R.string.discussion);

        // Resizing instead of panning makes the visible window frame shrink when the keyboard
        // opens, which the global-layout listener below measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // detecting keyboard open - close
        final View rootView = findViewById(R.id.activity_discussion);
        final View statusbar = findViewById(R.id.statusbar_bg);
        // Runs on every layout pass of the root view, so the root keeps following the visible area
        // as the keyboard opens and closes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            onLayoutChanged(rootView, statusbar);
        });

        retryButton.setOnClickListener(v -> {
            onRetryClicked(v);
        });
        emptyView.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary));
        // Restores the spinner from the field; on a fresh instance the field is false.
        swipeRefresh.setRefreshing(refreshing);
        swipeRefresh.setOnRefreshListener(() -> {
            onSwipeRefresh();
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sizes the root view to the part of the window that is visible and tracks keyboard state. The
     * target is the visible frame height plus the status-bar view's height plus the list's bottom
     * padding; a 1200 px frame, a 60 px status bar and 40 px padding give 1300. When the root's
     * height differs, only the height is set and the method returns. The next layout pass, now
     * matching, runs the keyboard check.
     */
    public final void onLayoutChanged(View rootView, View statusbar) {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        final int visibleHeight = (r.bottom - r.top) + statusbar.getHeight() + recyclerView.getPaddingBottom();

        final int activityHeight = ActivityUtils.getScreenHeight(this);

        if (rootView.getHeight() != visibleHeight) {
            // resize the root view to the visible window area
            final ViewGroup.LayoutParams params = rootView.getLayoutParams();
            params.height = visibleHeight;
            rootView.requestLayout();

            return;
        }

        // A visible frame that ends above the screen height means the bottom is covered; a bottom
        // of 1200 on a 2000 px screen sets keyboardOpen, and a bottom back at 2000 clears it.
        if (r.bottom < activityHeight && !keyboardOpen) {
            keyboardOpen = true;
        }

        if (r.bottom >= activityHeight && keyboardOpen) {
            keyboardOpen = false;
        }
    }

    /**
     * Finishes through supportFinishAfterTransition, so an exit transition can play; the toolbar's
     * up arrow takes the same path.
     */
    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    /**
     * Runs after super.onDestroy, so a late task result or an open dialog cannot touch the
     * destroyed window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling drops a pending result; LoadTask also checks isAlive in both phases in case
        // it already ran.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Removing the listener here pairs with addListener in onResume, so network callbacks stop
     * while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        Connectivity.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Connectivity.getInstance().addListener(this);
        // Insets are read again because they may have changed while the screen was paused.
        refreshInsets();
        // This also performs the first load, since lastLoadTime starts at 0.
        refreshIfStale();
        Analytics.logScreen("Discussion", this);
        EventTracker.trackScreen("Discussion", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Same path as a swipe; loadComments picks the full-screen or the swipe spinner from the row
     * count.
     */
    public final void onRetryClicked(View v) {
        reload();
    }

    /**
     * During the full-screen first load a pull only hides the swipe spinner, because a load is
     * already running.
     */
    public final void onSwipeRefresh() {
        if (!showingLoading) {
            loadComments();
        } else {
            setRefreshing(false);
        }
    }

    /**
     * Reloads when the data is old. With 15 minutes elapsed it reloads and keeps the scroll
     * position. With 40 minutes elapsed it also scrolls to row 0 when ActivityUtils.isForeground
     * reports true. The scroll happens at once, before the new data arrives.
     */
    private void refreshIfStale() {
        long elapsed = System.currentTimeMillis() - lastLoadTime;
        if (elapsed > REFRESH_AFTER_TIME) {
            loadComments();
        }
        if (elapsed > REFRESH_AND_SCROLL_AFTER_TIME && ActivityUtils.isForeground(this)) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Keeps the field and the widget in step, so onCreate can restore the same state later.
     */
    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Only a gained connection matters; losing it changes nothing here.
     */
    @Override
    public void onNetworkStateChanged(boolean networkAvailable) {
        if (networkAvailable) {
            refreshIfStale();
        }
    }

    /**
     * Swipe is turned off during the full-screen first load, and LoadTask turns it on again after
     * a successful load.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    /**
     * The top inset becomes the coordinator's top margin. The list gets margin_6 of top padding
     * and the bottom inset plus margin_6 of bottom padding, so the last row clears the navigation
     * area.
     */
    @Override
    public void onInsetsChanged(int top, int bottom) {
        super.onInsetsChanged(top, bottom);
        final int marginTop = top;
        final int paddingTop = getResources().getDimensionPixelSize(R.dimen.margin_6);
        final int paddingBottom = bottom;

        ((ViewGroup.MarginLayoutParams) coordinatorLayout.getLayoutParams()).topMargin = marginTop;
        recyclerView.setPadding(0, paddingTop, 0, paddingBottom + paddingTop);
    }

    /**
     * With no rows yet, the full-screen progress bar is shown and swiping is blocked. With rows
     * present, they stay visible under the swipe spinner. Either way a new LoadTask starts.
     */
    public void loadComments() {
        if (adapter.getItemCount() == 0) {
            showLoading(true);
            setSwipeEnabled(false);
        } else {
            showLoading(false);
            setRefreshing(true);
        }
        executeLoadTask();
    }

    public void reload() {
        loadComments();
    }

    /**
     * A login or logout swaps the list's header row; see updateLoginItem.
     */
    @Override
    public void onLoginStateChanged() {
        adapter.updateLoginItem();
    }

    /**
     * Each call builds a new task and overwrites loadTask. onDestroy cancels only the task
     * referenced there.
     */
    public final void executeLoadTask() {
        loadTask = new LoadTask(this, model);
        loadTask.executeOnExecutor(AsyncLoadTask.EXECUTOR, new Void[0]);
    }

    /**
     * Fills the empty view for a failed load when the list has no rows. A nonzero result shows an
     * image, the message for that code, and a retry button.
     */
    public void showLoadError(int result) {
        progressBar.setVisibility(View.GONE);

        if (result != 0) {
            final String errText = Api.getErrorMessage(result, progressBar.getContext());
            final boolean showRetryButton;
            // Without a network a retry cannot succeed, so the button is hidden;
            // onNetworkStateChanged reloads once the connection returns and the data is stale.
            if (result == -3) {
                // no internet
                setMessageImage(R.drawable.ic_no_internet);
                showRetryButton = false;
            } else {
                setMessageImage(R.drawable.ic_error);
                showRetryButton = true;
            }
            setMessageText(errText);
            retryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null message hides the text, the image and the empty view together. Otherwise
     * all three are shown.
     */
    public void setMessageText(String message) {
        messageView.setText(message);
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
            messageImage.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            // The image appears only when a drawable was set earlier through setMessageImage.
            messageImage.setVisibility(messageImage.getDrawable() != null ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setMessageImage(int drawableRes) {
        messageImage.setImageResource(drawableRes);
    }

    /**
     * true shows the centred progress bar inside the empty view and hides the message, image and
     * retry button. false hides the whole empty view, so showLoadError must show it again through
     * setMessageText.
     */
    public void showLoading(boolean isRefreshing) {
        showingLoading = isRefreshing;
        messageView.setVisibility(View.GONE);
        messageImage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (isRefreshing) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over a flat list of CommentItem rows whose type picks the view: 12 comment, 13 input
     * field, 14 login prompt, 15 empty placeholder. It also receives the taps that the view
     * holders forward and starts the matching tasks.
     */
    public class CommentAdapter extends RecyclerView.Adapter
            implements CommentViewHolder.CommentActionListener, CommentInputViewHolder.CommentInputListener {

        /**
         * rebuildItems replaces this list as a whole; the other methods insert and remove rows in
         * place with matching notify calls.
         */
        public ArrayList items = new ArrayList();
        /**
         * The single input row. While logged in it is either row 0 or directly below the comment
         * being replied to.
         */
        public CommentItem editItem;

        public CommentAdapter() {
        }

        /**
         * Builds every row from model.getComments(). First comes a header row, the input when
         * logged in and the login prompt otherwise. Then each comment gets one row with its line
         * code, or the placeholder row is added when there are none. An input that had been moved
         * under a comment is dropped, because the new header becomes editItem.
         */
        public void rebuildItems() {
            if (model != null) {
                final ArrayList items = new ArrayList();
                final ArrayList comments = model.getComments();
                if (LoginManager.isLoggedIn()) {
                    editItem = new CommentItem(13, 0);
                    items.add(editItem);
                } else {
                    items.add(new CommentItem(14, 0));
                }
                final int commentCount = comments.size();
                if (commentCount > 0) {
                    for (int i = 0; i < commentCount; i++) {
                        final Comment comment = (Comment) comments.get(i);
                        int line;
                        // For comments [top A, reply B, reply C, top D], A gets 1, B gets 2, C
                        // gets 3, and D, with nothing after it, gets 0.
                        final Comment nextComment = i < (commentCount - 1) ? (Comment) comments.get(i + 1) : null;
                        // 0/1: top-level comment without/with a reply below, 2/3: reply with/without a reply below
                        if (comment.parentId == 0) {
                            line = nextComment != null && nextComment.parentId != 0 ? 1 : 0;
                        } else {
                            line = nextComment != null && nextComment.parentId != 0 ? 2 : 3;
                        }

                        // mark which nesting lines continue below the comments of this thread
                        if (nextComment != null && comment.level < 2) {
                            // Only top-level and first-level comments own a vertical line. The
                            // scan runs from the next comment up to the one before the next
                            // top-level comment, or to the end of the list.
                            int maxIndex = i;
                            for (int j = i + 1; j < commentCount; j++) {
                                final Comment c = (Comment) comments.get(j);
                                if (c.level == 0) {
                                    maxIndex = j - 1;
                                    break;
                                }
                                maxIndex = j;
                            }
                            // Walking backward, draw stays false until a direct reply of this
                            // comment is met. Each row is set before that check, so the last
                            // direct reply ends the line and every row above it continues it. For
                            // [A level 0, B reply to A, C reply to B, D reply to A, E level 0],
                            // A's pass sets D false, C true, B true, then A true.
                            boolean draw = false;
                            for (int j = maxIndex; j > i; j--) {
                                final Comment c = (Comment) comments.get(j);
                                if (comment.level == 0) {
                                    c.lineLevel0 = draw;
                                }
                                if (comment.level == 1) {
                                    c.lineLevel1 = draw;
                                }
                                if (c.parentId == comment.id) {
                                    draw = true;
                                }
                            }
                            // The owning comment shows its line only if at least one direct reply
                            // was found in the range.
                            if (comment.level == 0) {
                                comment.lineLevel0 = draw;
                            }
                            if (comment.level == 1) {
                                comment.lineLevel1 = draw;
                            }
                        }
                        items.add(new CommentItem(12, line, comment));
                    }
                } else {
                    items.add(new CommentItem(15));
                }
                // The list is swapped before notifying, so the RecyclerView reads counts that
                // match the new rows.
                this.items = items;
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces the header row when it no longer fits the login state, then reloads the
         * discussion under the new state. Only row 0 is checked. When the input sits under a
         * comment, row 0 is a comment, so neither branch matches.
         */
        public void updateLoginItem() {
            if (items.size() > 0) {
                CommentItem firstItem = (CommentItem) items.get(0);
                if (firstItem.type == 14 && LoginManager.isLoggedIn()) {
                    items.remove(0);
                    editItem = new CommentItem(13, 0);
                    items.add(0, editItem);
                    // The count stays the same but the view type changes, so a changed notice
                    // makes the RecyclerView create a holder of the new type.
                    notifyItemChanged(0);
                    executeLoadTask();
                }
                if (firstItem.type == 13 && !LoginManager.isLoggedIn()) {
                    items.remove(0);
                    items.add(0, new CommentItem(14, 0));
                    notifyItemChanged(0);
                    executeLoadTask();
                }
            }
        }

        /**
         * Brings the input back to the top. If it sits under a comment, it is taken out there and
         * a fresh input with no reply target is inserted at row 0. If it is already row 0, only
         * the keyboard is hidden.
         */
        @Override
        public void onNewCommentRequested() {
            hideKeyboard();
            if (items.indexOf(editItem) != 0) {
                removeEditItem();
                editItem = new CommentItem(13, 0);
                items.add(0, editItem);
                notifyItemInserted(0);
            }
        }

        public final void removeEditItem() {
            int oldPosition = items.indexOf(editItem);
            if (oldPosition >= 0) {
                items.remove(oldPosition);
                notifyItemRemoved(oldPosition);
                if (oldPosition > 0) {
                    CommentItem itemBefore = (CommentItem) items.get(oldPosition - 1);
                    if (editItem.line == 3) {
                        if (itemBefore.line == 1) {
                            itemBefore.line = 0;
                            notifyItemChanged(oldPosition - 1);
                        }
                        if (itemBefore.line == 2) {
                            itemBefore.line = 3;
                            notifyItemChanged(oldPosition - 1);
                        }
                    }
                }
            }
        }

        @Override
        public void onReplyRequested(Comment comment, CommentViewHolder holder) {
            if (!LoginManager.isLoggedIn()) {
                LoginManager.showLogin(DiscussionActivity.this);
                return;
            }

            int commentPosition = model.getComments().indexOf(comment);
            if (commentPosition >= 0) {

                int oldEditPosition = items.indexOf(editItem);

                removeEditItem();

                int newEditPosition = commentPosition + 1;

                // Equal positions mean the input was already under this comment, so a second tap
                // on reply returns it to the top.
                if (oldEditPosition != newEditPosition) {
                    // move the input item below the replied comment
                    CommentItem item = (CommentItem) items.get(commentPosition);
                    // The comment now has the input below it, so its "reply below" form is set: 0
                    // becomes 1 and 3 becomes 2.
                    int oldLine = item.line;
                    if (oldLine == 0) {
                        item.line = 1;
                        notifyItemChanged(commentPosition);
                    }
                    if (item.line == 3) {
                        item.line = 2;
                        notifyItemChanged(commentPosition);
                    }

                    // A comment with nothing below (0 or 3) gives the input 3, the end of a
                    // thread. A comment already followed by replies gives it 2.
                    int lineMode = oldLine == 0 || oldLine == 3 ? 3 : 2;

                    editItem = new CommentItem(13, lineMode, comment);
                    items.add(newEditPosition, editItem);
                    notifyItemInserted(newEditPosition);
                    // Scrolls so that the newly placed input is brought into view.
                    recyclerView.smoothScrollToPosition(newEditPosition);
                } else {
                    onNewCommentRequested();
                }
            }
        }

        /**
         * Rating needs login. Otherwise the login screen opens and no request is made.
         */
        @Override
        public void onRateRequested(Comment comment, CommentViewHolder holder) {
            if (LoginManager.isLoggedIn()) {
                RateTask task = new RateTask(DiscussionActivity.this, holder, model, comment);
                task.executeOnExecutor(AsyncLoadTask.EXECUTOR, new Void[0]);
            } else {
                LoginManager.showLogin(DiscussionActivity.this);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Hides the keyboard first. Then it either starts SendCommentTask with the holder, which
         * shows the sending state, or opens the login screen when logged out.
         */
        @Override
        public void onCommentSubmitted(String comment, Comment replyTo, CommentInputViewHolder holder) {
            hideKeyboard();
            if (LoginManager.isLoggedIn()) {
                SendCommentTask task = new SendCommentTask(DiscussionActivity.this, holder, comment, model, replyTo);
                task.executeOnExecutor(AsyncLoadTask.EXECUTOR, new Void[0]);
            } else {
                LoginManager.showLogin(DiscussionActivity.this);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return ((CommentItem) items.get(position)).type;
        }

        /**
         * Types outside 12–15 get an empty holder from ViewHolders.createEmpty. Only the login row
         * wires a click here; the input and comment holders report back through this adapter as
         * their listener.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 14) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_comment_login, parent, false);
                ((Button) view.findViewById(R.id.button_login)).setOnClickListener(v -> {
                    openLogin(v);
                });
                viewHolder = ViewHolders.of(view);
            } else if (viewType == 15) {
                viewHolder = ViewHolders.of(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_comment_empty, parent, false));
            } else if (viewType == 13) {
                viewHolder = CommentInputViewHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 12) {
                viewHolder = CommentViewHolder.create(inflater, parent).setListener(this);
            } else {
                viewHolder = ViewHolders.createEmpty(parent);
            }

            return viewHolder;
        }

        /**
         * Only input and comment rows need data; the login prompt and the placeholder are static
         * layouts. The input is bound with its reply target (null at the top), the current user
         * name and its line code.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentItem item;
            Comment comment;
            int viewType = getItemViewType(position);
            item = (CommentItem) items.get(position);

            if (viewType == 13) {
                comment = item.data != null ? (Comment) item.data : null;
                CommentInputViewHolder h = (CommentInputViewHolder) holder;
                h.bind(comment, LoginManager.getUserName(), item.line);
            }

            if (viewType == 12) {
                comment = (Comment) item.data;
                CommentViewHolder h = (CommentViewHolder) holder;
                h.bind(comment, item.line);
            }
        }

        private void openLogin(View view) {
            LoginManager.showLogin(DiscussionActivity.this);
        }

        /**
         * Always returns true, so the popup treats every click as handled, even for ids it does
         * not branch on.
         */
        public final boolean onMenuItemSelected(Comment comment, CommentViewHolder holder, MenuItem menuItem) {
            final int menuItemId = menuItem.getItemId();
            if (menuItemId == 0) {
                // Report menu item selected
                showReportDialog(comment, holder);
            }
            if (menuItemId == 1) {
                // Edit menu item selected
                showEditDialog(comment, comment.text);
            }
            return true;
        }

        /**
         * Report is always offered; Edit is added only when comment.isEditable() is true. The ids
         * 0 and 1 used here are the ones onMenuItemSelected checks.
         */
        @Override
        public void onShowCommentMenu(Comment comment, CommentViewHolder holder) {
            final PopupMenu popup = new PopupMenu(DiscussionActivity.this, holder.menuAnchor);
            final String reportText = getResources().getString(R.string.comment_report);
            popup.getMenu().add(0, 0, 0, reportText);
            if (comment.isEditable()) {
                final String editText = getResources().getString(R.string.comment_edit);
                popup.getMenu().add(0, 1, 1, editText);
            }
            popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(comment, holder, menuItem));
            popup.show();
        }

        // ********************
        // Edit comment
        // ********************

        public final void showEditDialog(final Comment comment, String text) {
            // Opens a dialog filled with the given text. The text is a parameter rather than
            // comment.text so that retryEdit can reopen the dialog with the text whose edit
            // failed. Logged-out users get the login screen instead.
            if (!LoginManager.isLoggedIn()) {
                LoginManager.showLogin(DiscussionActivity.this);
                return;
            }

            final LayoutInflater inflater = LayoutInflater.from(DiscussionActivity.this);
            final View content = inflater.inflate(R.layout.edittext_comment, recyclerView, false);
            final EditText input = (EditText) content.findViewById(R.id.comment_edittext);
            final TextView charsCount = (TextView) content.findViewById(R.id.comment_chars_count);

            input.requestFocus();
            // Added before setText below, so filling the field already runs afterTextChanged and
            // the counter is right from the start.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Counts down from 2000; 1950 characters leave 50. The number picks the plural
                    // form and fills its format, and the result is parsed as HTML.
                    int remainingChars = 2000 - input.getText().toString().length();
                    String remainingText = getResources().getQuantityString(R.plurals.chars_remaining, remainingChars, remainingChars);
                    charsCount.setText(Html.fromHtml(remainingText));
                }
            });
            // Curly braces are stripped and surrounding space trimmed, so "{abc} def " is edited
            // as "abc def".
            text = text.replace("{", "");
            text = text.replace("}", "");
            input.setText(text.trim());
            // place the cursor at the end of the text
            input.setSelection(input.getText().length());

            final AlertDialog.Builder builder = new AlertDialog.Builder(DiscussionActivity.this, R.style.DialogTheme);
            builder.setTitle(R.string.comment_edit_title);
            builder.setView(content);

            builder.setPositiveButton(R.string.send, (dialogInterface, which) -> {
                onEditConfirmed(comment, input, dialogInterface, which);
            });
            builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
                onEditCancelled(dialogInterface, which);
            });

            final AlertDialog dialog = builder.create();
            // Only the buttons close the dialog; a touch outside it does not.
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                // Opens the keyboard together with the dialog, since the field already has focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            // Lets the keyboard's send key submit the dialog.
            input.setOnEditorActionListener((v, actionId, event) -> onEditorAction(dialog, v, actionId, event));
            dialog.show();
            // Stored on the activity so onDestroy can dismiss it.
            DiscussionActivity.this.dialog = dialog;
        }

        /**
         * The keyboard's send action clicks the Send button. Returning false lets the editor also
         * run its default handling.
         */
        private boolean onEditorAction(AlertDialog dialog, TextView view, int keyCode, KeyEvent event) {
            if (keyCode == EditorInfo.IME_ACTION_SEND) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return false;
        }

        /**
         * The field is read as the dialog closes; EditTask then shows its own progress dialog
         * while the request runs.
         */
        public final void onEditConfirmed(Comment comment, EditText input, DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            EditTask task = new EditTask(DiscussionActivity.this, model, comment, input.getText().toString());
            task.executeOnExecutor(AsyncLoadTask.EXECUTOR, new Void[0]);
        }

        public final void onEditCancelled(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            hideKeyboard();
        }

        // ********************
        // Report comment
        // ********************

        public final void showReportDialog(final Comment comment, CommentViewHolder holder) {
            // Reuses the edit layout as a fixed three-line reason field with the counter hidden.
            // Logged-out users get the login screen instead.
            if (!LoginManager.isLoggedIn()) {
                LoginManager.showLogin(DiscussionActivity.this);
                return;
            }

            final LayoutInflater inflater = LayoutInflater.from(DiscussionActivity.this);
            final View content = inflater.inflate(R.layout.edittext_comment, recyclerView, false);
            final EditText input = (EditText) content.findViewById(R.id.comment_edittext);
            final TextView charsCount = (TextView) content.findViewById(R.id.comment_chars_count);
            charsCount.setVisibility(View.GONE);

            input.setMaxLines(3);
            input.setMinLines(3);
            input.setLines(3);
            input.requestFocus();
            input.setHint(R.string.comment_report_hint);

            final AlertDialog.Builder builder = new AlertDialog.Builder(DiscussionActivity.this, R.style.DialogTheme);
            builder.setTitle(R.string.comment_report_title);
            builder.setView(content);
            builder.setPositiveButton(R.string.comment_report, (dialogInterface, which) -> {
                onReportConfirmed(comment, input, dialogInterface, which);
            });
            builder.setNegativeButton(R.string.cancel, (dialogInterface, which) -> {
                onReportCancelled(dialogInterface, which);
            });

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            input.setOnEditorActionListener((v, actionId, event) -> onReportEditorAction(dialog, v, actionId, event));
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int textLength = input.getText().toString().length();
                    // The Report button stays disabled while the reason is empty.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(textLength > 0);
                }
            });
            dialog.show();
            DiscussionActivity.this.dialog = dialog;

            // AlertDialog creates its buttons during show, so the first disable must come after
            // it; the watcher enables the button once text is typed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * Same send-key handling as the edit dialog, aimed at the Report button.
         */
        private boolean onReportEditorAction(AlertDialog dialog, TextView view, int keyCode, KeyEvent event) {
            if (keyCode == EditorInfo.IME_ACTION_SEND) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return false;
        }

        /**
         * Sends the typed reason with the comment; ReportTask shows progress and the outcome.
         */
        public final void onReportConfirmed(Comment comment, EditText input, DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            ReportTask task = new ReportTask(DiscussionActivity.this, model, comment, input.getText().toString());
            task.executeOnExecutor(AsyncLoadTask.EXECUTOR, new Void[0]);
        }

        /**
         * Closes the dialog and the keyboard without sending anything.
         */
        public final void onReportCancelled(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            hideKeyboard();
        }
    }

    /**
     * Loads the discussion into the shared model off the main thread, then updates the list and
     * the loading views.
     */
    public static class LoadTask extends AsyncLoadTask<Void, Void, Integer> {
        public final WeakReference<DiscussionActivity> activityRef;
        public final Discussion model;

        public LoadTask(DiscussionActivity activity, Discussion model) {
            this.activityRef = new WeakReference<>(activity);
            this.model = model;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            DiscussionActivity activity = activityRef.get();
            // -1 means the activity is gone, and the request is skipped.
            return !ActivityUtils.isAlive(activity) ? -1 :
                    Api.getInstance().loadDiscussion(model);
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            DiscussionActivity activity = activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                // Cleared so the finished task is not cancelled later in onDestroy.
                activity.loadTask = null;
                if (result == 0) {
                    activity.lastLoadTime = System.currentTimeMillis();
                    // Only a successful load rebuilds the rows and records the load time. On
                    // failure the older rows and time stay, so refreshIfStale keeps retrying.
                    activity.adapter.rebuildItems();
                    activity.setSwipeEnabled(true);
                }
                // Both spinners stop whatever the result is.
                activity.setRefreshing(false);
                activity.showLoading(false);
                // With no rows the error fills the screen. When rows remain from an earlier load
                // they stay visible and the error becomes a snackbar.
                if (activity.adapter.getItemCount() == 0) {
                    activity.showLoadError(result);
                } else {
                    activity.showSnackbar(result);
                }
            }
        }
    }

    /**
     * Edits a comment, then reloads the discussion in the same background run so rebuildItems
     * shows the edited text.
     */
    public static class EditTask extends AsyncLoadTask<Void, Void, Integer> {
        public final WeakReference<DiscussionActivity> activityRef;
        public final WeakReference<Dialog> dialogRef;
        public final Discussion model;
        public final Comment comment;
        public final String text;

        public EditTask(DiscussionActivity activity, Discussion model, Comment comment, String text) {
            this.activityRef = new WeakReference<>(activity);
            this.model = model;
            this.comment = comment;
            this.text = text;
            // The progress dialog is built on the calling thread and stored in activity.dialog for
            // onDestroy; onPreExecute shows it.
            Dialog dialog = ArticleFormat.createProgressDialog(activity);
            activity.dialog = dialog;
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Dialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        public Integer doInBackground(Void... voids) {
            DiscussionActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) {
                return -1;
            }
            // The reload runs only after a successful edit. Its own result is not checked, and the
            // edit's result is what gets returned.
            int result = Api.getInstance().editComment(model.getId(), comment.id, text);
            if (result == 0) {
                // reload the discussion after a successful edit
                Api.getInstance().loadDiscussion(model);
            }
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed even when the activity is no longer alive.
            Dialog dialog = dialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            DiscussionActivity activity = activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                if (result == 0) {
                    activity.adapter.rebuildItems();
                    activity.lastLoadTime = System.currentTimeMillis();
                    Analytics.trackEvent("comment_edit", LoginManager.getUserId());
                } else {
                    // The error offers a retry, which reopens the edit dialog with the text that
                    // was sent.
                    ArticleFormat.showErrorWithRetry(R.string.error, R.string.comment_edit_failed, v -> retryEdit(activity, v), activity);
                }
            }
        }

        /**
         * Opens the dialog again through the adapter, which checks the login first.
         */
        public final void retryEdit(DiscussionActivity activity, View v) {
            activity.adapter.showEditDialog(comment, text);
        }
    }

    /**
     * Posts a new comment or a reply, then reloads the discussion in the same background run.
     */
    public static class SendCommentTask extends AsyncLoadTask<Void, Void, Integer> {
        public final WeakReference<DiscussionActivity> activityRef;
        public final WeakReference<CommentInputViewHolder> itemRef;
        public final String text;
        public final Discussion model;
        public final Comment replyTo;

        public SendCommentTask(DiscussionActivity activity, CommentInputViewHolder item, String text, Discussion model, Comment replyTo) {
            this.activityRef = new WeakReference<>(activity);
            this.itemRef = new WeakReference<>(item);
            this.model = model;
            this.replyTo = replyTo;
            // The input shows its sending state from construction until onPostExecute.
            item.setSending(true);
            // A reply is prefixed with @author unless the text already contains it. Replying to
            // author xyz with "ok" sends "@xyz ok", while "thanks @xyz" is sent unchanged.
            if (replyTo != null) {
                String mention = "@" + replyTo.author;
                if (!text.contains(mention)) {
                    text = mention + " " + text;
                }
            }
            this.text = text;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            DiscussionActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) {
                return -1;
            }

            // Parent id 0 marks a top-level comment.
            int result = Api.getInstance().sendComment(model.getId(), replyTo != null ? replyTo.id : 0, text);
            if (result == 0)
            {
                Api.getInstance().loadDiscussion(model);
            }
            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            DiscussionActivity activity = activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                CommentInputViewHolder item = itemRef.get();
                // If the input holder has been collected, nothing is updated, not even the list.
                if (item != null) {
                    item.setSending(false);
                    item.showResult(result);
                    if (result == 0) {
                        // On success the field is cleared and the list rebuilt; rebuildItems puts
                        // a fresh input back at the top.
                        item.clear();
                        activity.adapter.rebuildItems();
                        activity.lastLoadTime = System.currentTimeMillis();
                        Analytics.trackEvent("comment_send", LoginManager.getUserId());
                    }
                }
            }
        }
    }

    /**
     * Toggles the user's vote on a comment before the request runs, and rolls the change back if
     * the server returns an error.
     */
    public static class RateTask extends AsyncLoadTask<Void, Void, Integer> {
        public final WeakReference<DiscussionActivity> activityRef;
        public final WeakReference<CommentViewHolder> itemRef;
        public final Discussion model;
        public final Comment comment;
        public final int prevMark;
        public final int markDiff;

        public RateTask(DiscussionActivity activity, CommentViewHolder item, Discussion model, Comment comment) {
            this.activityRef = new WeakReference<>(activity);
            this.itemRef = new WeakReference<>(item);
            this.model = model;
            this.comment = comment;
            this.prevMark = comment.userVote;
            // toggle the user's vote locally before the request finishes
            int userRating = prevMark == 0 ? 1 : 0;
            markDiff = prevMark != 0 ? -1 : 1;

            comment.updateVote(markDiff, userRating);
            item.bindRating(comment);
            // Rating stays disabled until the result arrives, so a second tap cannot toggle again
            // during the request.
            item.setRatingEnabled(false);
        }

        @Override
        public Integer doInBackground(Void... params) {
            DiscussionActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) {
                return -1;
            }
            // Sends the new vote value, the same one already applied locally.
            return Api.getInstance().rateComment(model.getId(), comment.id, prevMark == 0 ? 1 : 0);
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            DiscussionActivity activity = activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                if (result != 0) {
                    // The opposite difference and the previous vote restore the state from before
                    // the tap.
                    comment.updateVote(-markDiff, prevMark);
                } else {
                    Analytics.trackEvent("comment_rate", LoginManager.getUserId());
                }
                CommentViewHolder item = itemRef.get();
                // The rating view is refreshed and re-enabled only while its holder is still
                // referenced.
                if (item != null) {
                    item.bindRating(comment);
                    item.setRatingEnabled(true);
                }
            }
        }
    }

    /**
     * Sends a report with the user's reason behind a progress dialog, then shows a message for
     * success, an existing report, or failure.
     */
    public static class ReportTask extends AsyncLoadTask<Void, Void, Integer> {
        public final WeakReference<DiscussionActivity> activityRef;
        public final WeakReference<Dialog> dialogRef;
        public final Discussion model;
        public final Comment comment;
        public final String text;

        public ReportTask(DiscussionActivity activity, Discussion model, Comment comment, String text) {
            this.activityRef = new WeakReference<>(activity);
            this.model = model;
            this.comment = comment;
            this.text = text;
            // As in EditTask, the dialog is created here, stored for onDestroy and shown in
            // onPreExecute.
            Dialog dialog = ArticleFormat.createProgressDialog(activity);
            activity.dialog = dialog;
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            DiscussionActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) {
                return -1;
            }
            return Api.getInstance().reportComment(model.getId(), comment.id, text);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Dialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Dialog dialog = dialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            DiscussionActivity activity = activityRef.get();
            if (ActivityUtils.isAlive(activity)) {
                // Only a successful report is tracked in analytics.
                if (result == 0) {
                    ArticleFormat.showMessage(R.string.comment_report_successful, activity);
                    Analytics.trackEvent("comment_report", LoginManager.getUserId());
                } else if (result == -106) {
                    // the comment has already been reported
                    ArticleFormat.showMessage(R.string.comment_report_exist, activity);
                } else {
                    ArticleFormat.showMessage(R.string.error, R.string.comment_report_failed, activity);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. With no focused view
     * nothing happens.
     */
    public final void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }
}
