package cz.selratec.iSport.model;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A match of the live list. A match made with no data (no id) stands for "no matches" in a
 * section of the list.
 */
public class Match {
	private String id;
	private long startTime;
	private int status; // 0 = finished, 1 = live, 2 = scheduled
	private String sport;
	private String title;
	private String team1;
	private String team2;
	private String logo1;
	private String logo2;
	private String score1;
	private String score2;
	private String round;

	private String tipsportLink;
	private String tipsportTvLink;
	private String tipsportWin;
	private String tipsportDraw;
	private String tipsportLoss;

	public Match() {
	}

	public Match(String id, long startTime, int status, String sport, String title, String team1, String team2,
			String logo1, String logo2, String score1, String score2, String round) {
		this.id = id;
		this.startTime = startTime;
		this.status = status;
		this.sport = sport;
		this.title = title;
		this.team1 = team1;
		this.team2 = team2;
		this.logo1 = logo1;
		this.logo2 = logo2;
		this.score1 = score1;
		this.score2 = score2;
		this.round = round;
	}

	/**
	 * The sponsor's betting link, live-stream link and odds.
	 */
	public void setTipsport(String link, String tvLink, String win, String draw, String loss) {
		tipsportLink = link;
		tipsportTvLink = tvLink;
		tipsportWin = win;
		tipsportDraw = draw;
		tipsportLoss = loss;
	}

	public String getId() {
		return id;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * The league.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The status: 0 finished, 1 live, 2 scheduled.
	 */
	public int getType() {
		return status;
	}

	public boolean hasTeams() {
		return !TextUtils.isEmpty(team1) && !TextUtils.isEmpty(team2);
	}

	public String getTeam1() {
		return team1;
	}

	public String getTeam2() {
		return team2;
	}

	public String getTeam1Image() {
		return logo1;
	}

	public String getTeam2Image() {
		return logo2;
	}

	/**
	 * "2:1", empty before the match has a score.
	 */
	public String getScore() {
		if (TextUtils.isEmpty(score1) && TextUtils.isEmpty(score2)) {
			return "";
		}
		return score1 + ":" + score2;
	}

	/**
	 * What a match without two teams (a race, a tournament round) shows: its round.
	 */
	public String getDescription() {
		return round;
	}

	public String getDateText() {
		return new SimpleDateFormat("d. M. HH:mm", Locale.getDefault()).format(new Date(startTime));
	}
}
