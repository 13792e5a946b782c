/*
 * Shows the input row of a discussion, either at the top level or as a reply under a comment, and
 * passes typed text to a CommentInputListener. bind stores the comment being replied to, fills the
 * labels and sets the indent and thread lines through CommentViewHolder.CommentLines. submit trims
 * the text and hands it to the listener together with this holder. The caller then drives the row:
 * setSending(true) while the request runs, then showResult, clear and setSending(false).
 */
package ad;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bd.Comment;

import cd.Api;

import cz.selratec.iSport.R;

/**
 * Input row of a discussion, either for a new comment at the top or for a reply under a comment.
 * The text goes to the CommentInputListener; the caller reports sending and its result back.
 */
public class CommentInputViewHolder extends RecyclerView.ViewHolder {

    public interface CommentInputListener {
        void onNewCommentRequested();

        void onCommentSubmitted(String text, Comment replyTo, CommentInputViewHolder holder);
    }

    private final TextView userView, replyToView, resultView;
    private final EditText input;
    private final Button sendButton;
    private final View newCommentButton, contentPanel;
    private final ProgressBar progress;
    private final View lineUp, lineDown, lineLevel0, lineLevel1;
    private CommentInputListener listener;
    private Comment replyTo;

    private CommentInputViewHolder(View itemView) {
        super(itemView);
        contentPanel = itemView.findViewById(R.id.comment_content);
        userView = itemView.findViewById(R.id.comment_user);
        replyToView = itemView.findViewById(R.id.comment_reply_to);
        newCommentButton = itemView.findViewById(R.id.comment_new);
        input = itemView.findViewById(R.id.comment_input);
        resultView = itemView.findViewById(R.id.comment_result);
        sendButton = itemView.findViewById(R.id.comment_send);
        progress = itemView.findViewById(R.id.comment_progress);
        lineUp = itemView.findViewById(R.id.line_up);
        lineDown = itemView.findViewById(R.id.line_down);
        lineLevel0 = itemView.findViewById(R.id.line_level0);
        lineLevel1 = itemView.findViewById(R.id.line_level1);

        sendButton.setOnClickListener(v -> submit());
        // The keyboard's Send action submits just like the button and is consumed by returning
        // true. Any other action returns false, so the keyboard handles it as usual.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submit();
                return true;
            }
            return false;
        });
        newCommentButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNewCommentRequested();
            }
        });
    }

    public static CommentInputViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new CommentInputViewHolder(inflater.inflate(R.layout.cell_comment_input, parent, false));
    }

    public CommentInputViewHolder setListener(CommentInputListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * replyTo is null for the top-level input. line is the thread line mode of the row (see
     * CommentViewHolder.bind).
     */
    public void bind(Comment replyTo, String userName, int line) {
        this.replyTo = replyTo;
        userView.setText(itemView.getResources().getString(R.string.menu_logged_as, userName));
        if (replyTo != null) {
            replyToView.setText(itemView.getResources().getString(R.string.comment_reply_to, replyTo.author));
            replyToView.setVisibility(View.VISIBLE);
            newCommentButton.setVisibility(View.VISIBLE);
            // A reply input sits one level below its parent and inherits the parent's flags for
            // continuing outer lines. For example, replying to a level-2 comment passes level 3,
            // which CommentLines clamps to the level-2 indent.
            CommentViewHolder.CommentLines.apply(itemView, contentPanel, lineUp, lineDown, lineLevel0, lineLevel1,
                    replyTo.level + 1, line, replyTo.lineLevel0, replyTo.lineLevel1);
        } else {
            replyToView.setVisibility(View.GONE);
            newCommentButton.setVisibility(View.GONE);
            // At level 0 the depth is 0, so both outer lines stay hidden whatever flags are
            // passed.
            CommentViewHolder.CommentLines.apply(itemView, contentPanel, lineUp, lineDown, lineLevel0, lineLevel1,
                    0, line, false, false);
        }
        // A recycled row must not keep the result message of the previous input it showed.
        resultView.setVisibility(View.GONE);
    }

    private void submit() {
        // Trimming means text made only of whitespace counts as empty and is never sent.
        String text = input.getText().toString().trim();
        // Checking that the send button is enabled also means "not sending", because
        // setSending(true) disables it. This stops a second submit while a request is running.
        if (!TextUtils.isEmpty(text) && sendButton.isEnabled() && listener != null) {
            listener.onCommentSubmitted(text, replyTo, this);
        }
    }

    public void setSending(boolean sending) {
        input.setEnabled(!sending);
        sendButton.setEnabled(!sending);
        progress.setVisibility(sending ? View.VISIBLE : View.GONE);
        // Starting a send hides an old result. Ending it leaves the result view alone, so
        // showResult decides what is shown.
        if (sending) {
            resultView.setVisibility(View.GONE);
        }
    }

    /**
     * 0 hides the message; an error code shows its text under the input.
     */
    public void showResult(int result) {
        // When the error code maps to an empty or null message, the view is hidden, the same as
        // for 0.
        String message = result != 0 ? Api.getErrorMessage(result, itemView.getContext()) : null;
        if (TextUtils.isEmpty(message)) {
            resultView.setVisibility(View.GONE);
        } else {
            resultView.setText(message);
            resultView.setVisibility(View.VISIBLE);
        }
    }

    public void clear() {
        // Only the text is emptied; the enabled state and the result message are left as they are.
        input.setText("");
    }
}
