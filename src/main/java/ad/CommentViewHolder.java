/*
 * Shows one comment of a discussion and forwards taps on reply, like and the menu anchor to a
 * CommentActionListener, passing the bound comment and this holder. bind fills author, text and
 * date, sets the indent and thread lines through CommentLines, and resets the like display.
 * bindRating and setRatingEnabled can be called on their own while a vote is being sent, without
 * rebinding the row. CommentLines is also used by CommentInputViewHolder, so an input row lines up
 * with the comment rows around it.
 */
package ad;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import bd.Comment;

import cz.selratec.iSport.R;

/**
 * One comment row of a discussion: author, date, text, like count and the thread lines that join
 * replies to their parents. Taps on reply, like and the "⋮" menu go to the CommentActionListener.
 */
public class CommentViewHolder extends RecyclerView.ViewHolder {

    public interface CommentActionListener {
        void onReplyRequested(Comment comment, CommentViewHolder holder);

        void onRateRequested(Comment comment, CommentViewHolder holder);

        void onShowCommentMenu(Comment comment, CommentViewHolder holder);
    }

    /** Anchor of the comment's popup menu. */
    public final View menuAnchor;

    private final TextView authorView, dateView, textView, ratingView;
    private final View replyView, contentPanel;
    private final View lineUp, lineDown, lineLevel0, lineLevel1;
    private CommentActionListener listener;
    private Comment comment;

    private CommentViewHolder(View itemView) {
        super(itemView);
        contentPanel = itemView.findViewById(R.id.comment_content);
        authorView = itemView.findViewById(R.id.comment_author);
        dateView = itemView.findViewById(R.id.comment_date);
        textView = itemView.findViewById(R.id.comment_text);
        ratingView = itemView.findViewById(R.id.comment_rating);
        replyView = itemView.findViewById(R.id.comment_reply);
        menuAnchor = itemView.findViewById(R.id.comment_menu);
        lineUp = itemView.findViewById(R.id.line_up);
        lineDown = itemView.findViewById(R.id.line_down);
        lineLevel0 = itemView.findViewById(R.id.line_level0);
        lineLevel1 = itemView.findViewById(R.id.line_level1);

        // Each tap handler also checks that comment is set, because a row can be tapped before its
        // first bind.
        replyView.setOnClickListener(v -> {
            if (listener != null && comment != null) {
                listener.onReplyRequested(comment, this);
            }
        });
        ratingView.setOnClickListener(v -> {
            if (listener != null && comment != null) {
                listener.onRateRequested(comment, this);
            }
        });
        menuAnchor.setOnClickListener(v -> {
            if (listener != null && comment != null) {
                listener.onShowCommentMenu(comment, this);
            }
        });
    }

    public static CommentViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new CommentViewHolder(inflater.inflate(R.layout.cell_comment, parent, false));
    }

    public CommentViewHolder setListener(CommentActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * line: 0/1 top-level comment without/with a reply below, 2/3 reply with/without a reply
     * below.
     */
    public void bind(Comment comment, int line) {
        this.comment = comment;
        authorView.setText(comment.author);
        textView.setText(comment.text);
        // date is in milliseconds (Comment.fromJson multiplies the seconds by 1000), and a value
        // of 0 or less means there is no time, so the date view is hidden.
        if (comment.date > 0) {
            // The pattern gives the day and month without leading zeros and the time in 24-hour
            // form.
            dateView.setText(DateFormat.format("d. M. yyyy H:mm", comment.date));
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }
        CommentLines.apply(itemView, contentPanel, lineUp, lineDown, lineLevel0, lineLevel1,
                comment.level, line, comment.lineLevel0, comment.lineLevel1);
        bindRating(comment);
        // A recycled row may still have the disabled like button left by an earlier
        // setRatingEnabled(false), so bind always turns it back on.
        setRatingEnabled(true);
    }

    public void bindRating(Comment comment) {
        // Any non-zero userVote counts as voted, which marks the like view as selected and colours
        // it with the primary colour.
        boolean voted = comment.userVote != 0;
        ratingView.setText(itemView.getResources().getString(R.string.comment_likes, comment.votes));
        ratingView.setSelected(voted);
        ratingView.setTextColor(ContextCompat.getColor(itemView.getContext(),
                voted ? R.color.primary : R.color.comment_secondary_text));
    }

    public void setRatingEnabled(boolean enabled) {
        ratingView.setEnabled(enabled);
    }

    /**
     * Thread lines shared by comment and input rows. Each level indents by one step; the lines of
     * the outer levels run on through the row while their thread continues below it.
     */
    static final class CommentLines {
        static void apply(View itemView, View contentPanel, View lineUp, View lineDown,
                          View lineLevel0, View lineLevel1, int level, int line,
                          boolean level0Continues, boolean level1Continues) {
            // Worked example with step 16 px and level 1: the content margin is 32, the row's own
            // line is at 24, the level-0 line is at 8 and the level-1 line is at 24.
            int step = itemView.getResources().getDimensionPixelSize(R.dimen.comment_indent);
            // Levels above 2 are clamped, so deeper rows share the level-2 indent.
            int depth = Math.min(level, 2);
            ((FrameLayout.LayoutParams) contentPanel.getLayoutParams()).leftMargin = step * (depth + 1);
            // the own line sits in the gutter of this row's level
            ((FrameLayout.LayoutParams) lineUp.getLayoutParams()).leftMargin = step * depth + step / 2;
            ((FrameLayout.LayoutParams) lineDown.getLayoutParams()).leftMargin = step * depth + step / 2;
            // Line modes: 0 shows neither segment, 1 shows only the down segment, 2 shows both,
            // and 3 shows only the up segment, which ends the thread at this row.
            lineUp.setVisibility(line == 2 || line == 3 ? View.VISIBLE : View.GONE);
            lineDown.setVisibility(line == 1 || line == 2 ? View.VISIBLE : View.GONE);
            ((FrameLayout.LayoutParams) lineLevel0.getLayoutParams()).leftMargin = step / 2;
            ((FrameLayout.LayoutParams) lineLevel1.getLayoutParams()).leftMargin = step + step / 2;
            // An outer line is drawn only when the row is deep enough to have that gutter and the
            // thread at that level goes on below this row.
            lineLevel0.setVisibility(depth >= 1 && level0Continues ? View.VISIBLE : View.GONE);
            lineLevel1.setVisibility(depth >= 2 && level1Continues ? View.VISIBLE : View.GONE);
            // Changing the LayoutParams fields in place does not trigger a new layout by itself.
            // This request makes the new margins take effect, which matters when a recycled row is
            // bound again.
            contentPanel.requestLayout();
        }
    }
}
