/*
 * Binds one live match, or a placeholder, to a list row and sends row and reminder taps to a
 * Listener. bind sets the row's striped background, then shows either the empty text (a match with
 * a null id) or the match panel. The panel shows teams, logos and score when the match has two
 * sides, or just the title otherwise. Every optional text goes through setText, which hides the
 * view when its text is empty. setNotified can be called alone to update only the reminder button
 * after a tap.
 */
package holders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.isport.model.LiveMatch;
import cz.selratec.iSport.R;

import fd.ImageLoader;

/**
 * One match of the live list: sport icon in the sport's colour, tournament, both teams with their
 * logos and the score (or the event's name when it has no two sides), start time and note. A match that has not started yet offers the reminder button.
 * The placeholder match (no id) shows only the "no matches" text.
 */
public class LiveMatchViewHolder extends RecyclerView.ViewHolder {

    public interface Listener {
        void onNotifyClicked(LiveMatch match, LiveMatchViewHolder holder);
        void onMatchClick(LiveMatch match);
    }

    /**
     * Exactly one of matchPanel and emptyText is visible after each bind.
     */
    private final View matchPanel;
    private final TextView emptyText;
    private final ImageView sportIcon;
    private final TextView tournamentText;
    private final TextView homeText;
    private final TextView awayText;
    private final ImageView homeLogo;
    private final ImageView awayLogo;
    private final TextView scoreText;
    private final TextView dateText;
    private final TextView noteText;
    private final TextView liveLabel;
    private final Button notifyButton;

    private Listener listener;
    /**
     * Kept for the click handlers; null until the first bind.
     */
    private LiveMatch match;

    public LiveMatchViewHolder(View itemView) {
        super(itemView);
        matchPanel = itemView.findViewById(R.id.match_panel);
        emptyText = itemView.findViewById(R.id.match_empty);
        sportIcon = itemView.findViewById(R.id.match_sport_icon);
        tournamentText = itemView.findViewById(R.id.match_tournament);
        homeText = itemView.findViewById(R.id.match_home);
        awayText = itemView.findViewById(R.id.match_away);
        homeLogo = itemView.findViewById(R.id.match_home_logo);
        awayLogo = itemView.findViewById(R.id.match_away_logo);
        scoreText = itemView.findViewById(R.id.match_score);
        dateText = itemView.findViewById(R.id.match_date);
        noteText = itemView.findViewById(R.id.match_note);
        liveLabel = itemView.findViewById(R.id.match_live_label);
        notifyButton = itemView.findViewById(R.id.match_notify);
        // Click listeners are set once here and read the current match at tap time, so rebinding
        // needs no new listeners.
        itemView.setOnClickListener(this::onRowClick);
        notifyButton.setOnClickListener(this::onNotifyClick);
    }

    public static LiveMatchViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        return new LiveMatchViewHolder(inflater.inflate(R.layout.cell_live_match, parent, false));
    }

    public LiveMatchViewHolder setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Rows alternate their background by position so neighbouring matches are told apart.
     */
    public void bind(LiveMatch match, boolean notified, int position) {
        this.match = match;
        // The background is set before the placeholder check, so placeholder rows keep the
        // stripes: position 0 gets the even colour, position 3 the odd one.
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                position % 2 == 0 ? R.color.live_row_even : R.color.live_row_odd));

        if (match.getId() == null) {
            matchPanel.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        matchPanel.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        sportIcon.setImageResource(match.getIconRes());
        // The icon is tinted with the colour of the match's category.
        sportIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), match.getCategoryColor()));
        setText(tournamentText, match.tournament);
        if (match.hasTeams()) {
            setText(homeText, match.getHomeTeam());
            setText(awayText, match.getAwayTeam());
            loadLogo(homeLogo, match.getHomeLogo());
            loadLogo(awayLogo, match.getAwayLogo());
            scoreText.setText(match.getScoreText());
            scoreText.setVisibility(View.VISIBLE);
        } else {
            // An event without two sides (a race, a tournament round) shows its name alone.
            setText(homeText, match.getTitle());
            // These views are hidden explicitly because a reused row may still show them from a
            // match with two sides.
            awayText.setVisibility(View.GONE);
            homeLogo.setVisibility(View.GONE);
            awayLogo.setVisibility(View.GONE);
            scoreText.setVisibility(View.GONE);
        }
        setText(dateText, match.getDateText());
        setText(noteText, match.getNote());
        // The live label shows only while isLive is true.
        liveLabel.setVisibility(match.isLive() ? View.VISIBLE : View.GONE);
        itemView.setContentDescription(match.getTitle());

        // Only a match that has not started yet can have a reminder.
        boolean upcoming = match.getStatus() == 2 && match.getTimeMillis() > System.currentTimeMillis();
        // The button needs both status 2 and a start time still in the future; a status 2 match
        // whose time has passed hides it.
        notifyButton.setVisibility(upcoming ? View.VISIBLE : View.GONE);
        // Button state is set even when the button is hidden, so it is correct if a later bind
        // shows it.
        setNotified(notified);
    }

    public void setNotified(boolean notified) {
        // Selected state and label are changed together so the look and the text always agree.
        notifyButton.setSelected(notified);
        notifyButton.setText(notified ? R.string.match_notify_on : R.string.match_notify_off);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // TextUtils.isEmpty treats null and "" alike, so a missing value hides its view instead of
        // leaving a blank line.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void loadLogo(ImageView view, String url) {
        // The old logo is cleared first and the view stays visible even without a URL, so both
        // team rows keep their logo slot.
        view.setImageDrawable(null);
        view.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.load(url).into(view);
        }
    }

    private void onRowClick(View v) {
        if (listener != null && match != null) {
            listener.onMatchClick(match);
        }
    }

    private void onNotifyClick(View v) {
        // The null-id check keeps the placeholder row from reporting reminder taps.
        if (listener != null && match != null && match.getId() != null) {
            listener.onNotifyClicked(match, this);
        }
    }
}
