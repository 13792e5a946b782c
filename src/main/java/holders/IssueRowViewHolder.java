/*
 * Shows two issues in one row through two inner IssuePanel objects, one per half. bind hands each
 * panel its issue, and a null right issue leaves that half empty. Each panel reads the holder's
 * listener at click time, so setListener can come before or after bind. The subscription state is
 * checked both when a panel is bound, to pick the button label, and again on each click, to pick
 * the action.
 */
package holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cd.SubscriptionUtils;

import cz.dornetix.isport.model.Issue;
import cz.dornetix.isport.ui.CirclePercentProgressbar;
import cz.selratec.iSport.R;

import fd.ImageLoader;

/**
 * One row of the print issue list with two issues side by side; the right one may be missing.
 * With a subscription the button downloads or deletes an issue and the cover opens a downloaded
 * issue (or downloads it); without one both ask to buy. A running download shows its progress ring
 * instead of the button.
 */
public class IssueRowViewHolder extends RecyclerView.ViewHolder {

    public interface Listener {
        void onOpenIssue(Issue issue);
        void onDownloadIssue(Issue issue);
        void onDeleteIssue(Issue issue);
        void onBuyIssue(Issue issue);
    }

    private final IssuePanel leftPanel;
    private final IssuePanel rightPanel;
    /**
     * Read by both panels at click time; while it is null, clicks do nothing.
     */
    private Listener listener;

    public IssueRowViewHolder(View itemView) {
        super(itemView);
        leftPanel = new IssuePanel(itemView.findViewById(R.id.issue_left));
        rightPanel = new IssuePanel(itemView.findViewById(R.id.issue_right));
    }

    public static IssueRowViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new IssueRowViewHolder(inflater.inflate(R.layout.cell_issue_row, parent, false));
    }

    public IssueRowViewHolder setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(Issue left, Issue right) {
        // Both halves are bound on every call, so a missing right issue also clears a half that
        // showed an issue before.
        leftPanel.bind(left);
        rightPanel.bind(right);
    }

    /**
     * The views of one issue. A null issue leaves the panel invisible, keeping the row's halves.
     */
    private class IssuePanel {
        final View root;
        final ImageView image;
        final TextView title;
        final TextView subtitle;
        final Button button;
        final CirclePercentProgressbar progressbar;
        final TextView percent;
        /**
         * Null when this half has no issue; the click handlers then return without calling the
         * listener.
         */
        Issue issue;

        IssuePanel(View root) {
            this.root = root;
            image = root.findViewById(R.id.issue_image);
            title = root.findViewById(R.id.issue_title);
            subtitle = root.findViewById(R.id.issue_subtitle);
            button = root.findViewById(R.id.issue_button);
            progressbar = root.findViewById(R.id.issue_progress);
            percent = root.findViewById(R.id.issue_percent);
            // Gives the ring its percent text view and its size in pixels from the
            // issue_progress_size dimension.
            progressbar.setup(percent, root.getResources().getDimensionPixelSize(R.dimen.issue_progress_size));
            button.setOnClickListener(this::onButtonClick);
            image.setOnClickListener(this::onImageClick);
        }

        void bind(Issue issue) {
            this.issue = issue;
            if (issue == null) {
                // INVISIBLE rather than GONE keeps the empty half's space, so the left issue keeps
                // its width.
                root.setVisibility(View.INVISIBLE);
                return;
            }
            root.setVisibility(View.VISIBLE);
            title.setText(issue.getTitle());
            subtitle.setText(issue.getSubtitle());
            subtitle.setVisibility(issue.getSubtitle() != null && issue.getSubtitle().length() > 0 ? View.VISIBLE : View.GONE);
            // The cover is cleared before loading so a reused panel never shows the previous
            // issue's cover; with no URL it stays empty.
            image.setImageDrawable(null);
            if (issue.getImageUrl() != null) {
                ImageLoader.load(issue.getImageUrl()).into(image);
            }

            if (issue.isActive()) {
                button.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
                // The issue pushes its download progress to the bar tagged with its id.
                issue.attachProgressBar(progressbar);
                // Shows the progress the issue already has, so a rebound row shows the current
                // value at once instead of waiting for the next update.
                progressbar.setProgressPercent(issue.getProgress(), false);
                percent.setVisibility(View.VISIBLE);
            } else {
                progressbar.setVisibility(View.GONE);
                // Clearing the tag stops a reused bar from matching an issue's progress updates
                // once no download runs for this panel.
                progressbar.setTag(null);
                percent.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                // The subscription is checked before the download state, so a downloaded issue
                // without a subscription still shows the buy label.
                if (!SubscriptionUtils.isSubscribed(root.getContext())) {
                    button.setText(R.string.issue_buy);
                    button.setSelected(false);
                } else if (issue.isDownloaded()) {
                    button.setText(R.string.issue_delete);
                    // Selected state marks the delete button, letting its look differ from
                    // download and buy.
                    button.setSelected(true);
                } else {
                    button.setText(R.string.issue_download);
                    button.setSelected(false);
                }
            }
        }

        private void onButtonClick(View v) {
            if (issue == null || listener == null) return;
            // Same order as in bind, so the action matches the label unless the subscription
            // changed since the last bind.
            if (!SubscriptionUtils.isSubscribed(v.getContext())) {
                listener.onBuyIssue(issue);
            } else if (issue.isDownloaded()) {
                listener.onDeleteIssue(issue);
            } else {
                listener.onDownloadIssue(issue);
            }
        }

        private void onImageClick(View v) {
            if (issue == null || listener == null) return;
            if (!SubscriptionUtils.isSubscribed(v.getContext())) {
                listener.onBuyIssue(issue);
            } else if (issue.isDownloaded()) {
                listener.onOpenIssue(issue);
            } else {
                listener.onDownloadIssue(issue);
            }
        }
    }
}
