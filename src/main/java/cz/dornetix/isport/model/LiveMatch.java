/*
 * Describes one match in a live scores list: teams, logos, score strings, a note, and sport and
 * status codes that choose its colour, icon and score text. Each full constructor works out the
 * display date text from date. The Parcelable support carries most fields so a match can be passed
 * between Android components.
 */
package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cd.ArticleFormat;

import cz.dornetix.isport.App;
import cz.selratec.iSport.R;

import java.util.Date;

public class LiveMatch implements Parcelable {
    public final String id;
    /**
     * Final, so dateText, which the constructors compute from it, stays consistent with it.
     */
    public final Date date;
    public String awayGoals;
    public String awayLogo;
    public String awayTeam;
    public String competition;
    public String dateText;
    public String homeGoals;
    public String homeLogo;
    public String homeTeam;
    public String title;
    public boolean live;
    /** Not parcelled, like venue and competition. */
    public boolean postponed;
    public String matchNote;
    public int sportId;
    public int status;
    public String tournament;
    public String venue;

    public String getCompetition() {
        return this.competition;
    }

    /**
     * Maps sportId to a colour resource: 0 is football, 1 is hockey, 2 is tennis, and any other
     * value, including 3, gets the other colour.
     */
    public int getCategoryColor() {
        int i = this.sportId;
        if (i == 0) {
            return R.color.category_football;
        }
        if (i == 1) {
            return R.color.category_hockey;
        }
        if (i != 2) {
            return R.color.category_other;
        }
        return R.color.category_tennis;
    }

    public String getDateText() {
        return this.dateText;
    }

    public String formatDate() {
        // Passes App.getContext(), so the application context must be available whenever a match
        // is built through a full constructor.
        return ArticleFormat.formatDate(this.date.getTime(), 0L, App.getContext());
    }

    /**
     * Unlike getCategoryColor, 3 has its own biathlon icon; values outside 0 to 3 fall back to the
     * other icon.
     */
    public int getIconRes() {
        int i = this.sportId;
        if (i == 0) {
            return R.drawable.ic_football_1;
        }
        if (i == 1) {
            return R.drawable.ic_hockey_1;
        }
        if (i == 2) {
            return R.drawable.ic_tennis_1;
        }
        if (i != 3) {
            return R.drawable.ic_other_1;
        }
        return R.drawable.ic_biathlon_1;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getHomeLogo() {
        return this.homeLogo;
    }

    public String getAwayLogo() {
        return this.awayLogo;
    }

    public String getNote() {
        return this.matchNote;
    }

    public String getScoreText() {
        // Status 2 always shows the placeholder, even when goals are set. Otherwise both goal
        // strings must be non-empty: "2" and "1" give "2:1", while "2" and "" give "-:-".
        if (this.status == 2) {
            return "-:-";
        } else if (this.homeGoals.length() <= 0 || this.awayGoals.length() <= 0) {
            return "-:-";
        } else {
            return this.homeGoals + ":" + this.awayGoals;
        }
    }

    public int getStatus() {
        return this.status;
    }

    public String getHomeTeam() {
        return this.homeTeam;
    }

    public String getAwayTeam() {
        return this.awayTeam;
    }

    public long getTimeMillis() {
        return this.date.getTime();
    }

    public String getVenue() {
        return this.venue;
    }

    public boolean isLive() {
        return this.live;
    }

    public boolean isPostponed() {
        return this.postponed;
    }

    /**
     * Uses the team names, not the goal fields that getScoreText shows.
     */
    public boolean hasTeams() {
        return !TextUtils.isEmpty(this.homeTeam) && !TextUtils.isEmpty(this.awayTeam);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Venue and competition are not parcelled
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay in the order LiveMatch(Parcel) reads. The date is written as epoch
        // milliseconds and live as a 1 or 0 byte.
        parcel.writeString(this.id);
        parcel.writeInt(this.status);
        parcel.writeByte(this.live ? (byte) 1 : 0);
        parcel.writeInt(this.sportId);
        parcel.writeLong(this.date.getTime());
        parcel.writeString(this.tournament);
        parcel.writeString(this.title);
        parcel.writeString(this.homeTeam);
        parcel.writeString(this.awayTeam);
        parcel.writeString(this.homeLogo);
        parcel.writeString(this.awayLogo);
        parcel.writeString(this.homeGoals);
        parcel.writeString(this.awayGoals);
        parcel.writeString(this.matchNote);
    }

    /**
     * Leaves id null, date at the current time, dateText unset and every other field at its
     * default.
     */
    public LiveMatch() {
        this.id = null;
        this.date = new Date();
    }

    public LiveMatch(String id, int sportId, Date date, int status, boolean live, String tournament, String title, String homeTeam, String awayTeam, String homeLogo, String awayLogo, String homeGoals, String awayGoals, String matchNote, String venue, String competition) {
        this.id = id;
        this.sportId = sportId;
        this.date = date;
        this.status = status;
        this.live = live;
        this.tournament = tournament;
        this.title = title;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.homeLogo = homeLogo;
        this.awayLogo = awayLogo;
        this.homeGoals = homeGoals;
        this.awayGoals = awayGoals;
        this.matchNote = matchNote;
        this.venue = venue;
        this.competition = competition;
        // Computed last, after date has been assigned, because formatDate reads it.
        this.dateText = formatDate();
    }

    public LiveMatch(Parcel parcel) {
        this.id = parcel.readString();
        this.status = parcel.readInt();
        // Only a byte of 1 reads as live, which matches the 1 or 0 that writeToParcel writes.
        this.live = parcel.readByte() == 1;
        this.sportId = parcel.readInt();
        this.date = new Date(parcel.readLong());
        this.tournament = parcel.readString();
        this.title = parcel.readString();
        this.homeTeam = parcel.readString();
        this.awayTeam = parcel.readString();
        this.homeLogo = parcel.readString();
        this.awayLogo = parcel.readString();
        this.homeGoals = parcel.readString();
        this.awayGoals = parcel.readString();
        this.matchNote = parcel.readString();
        // dateText is not parcelled but rebuilt from the restored date. venue, competition and
        // postponed come back as null or false.
        this.dateText = formatDate();
    }

    public static final Creator<LiveMatch> CREATOR = new Creator<LiveMatch>() {
        @Override
        public LiveMatch createFromParcel(Parcel parcel) {
            return new LiveMatch(parcel);
        }

        @Override
        public LiveMatch[] newArray(int i) {
            return new LiveMatch[i];
        }
    };
}
