/*
 * Sorts a list of matches into three sections and serves them to an Android list view as one flat
 * sequence of rows: a collapsible featured section, a live section and a scheduled section, each
 * led by a header. setMatches splits the matches and computes the row counts. getCount,
 * getItemViewType and getView all derive positions from those counts, and getCount stays 0 until
 * setMatches has run. Featured and live matches are drawn two per row in paired boxes, while each
 * scheduled match gets its own row with a checkbox. Alarm state is read and written through
 * ContentManager by a long press on a live box or by a scheduled row's checkbox.
 */
package cz.selratec.iSport.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cd.Api;

import cz.selratec.iSport.App;
import cz.dornetix.isport.MainActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.AppConfig;
import cz.selratec.iSport.billing.ContentManager;

import java.util.ArrayList;
import java.util.Date;

public class MatchListAdapter extends BaseAdapter {


    /**
     * Obtained from the activity in the constructor and used for every inflate call.
     */
    private LayoutInflater inflater;
    /**
     * Filled by setMatches. The featured and live lists never end up empty because a placeholder
     * is added to them; the scheduled list may be empty.
     */
    private ArrayList<Match> featuredMatches, liveMatches, scheduledMatches;
    /**
     * Number of two-box rows each grid section takes. featuredRowCount is 0 while the featured
     * section is collapsed.
     */
    private int featuredRowCount = 0, liveRowCount = 0;
    /**
     * Total positions: three headers plus the rows of all sections. setMatches and the featured
     * header click keep it in step with the row counts.
     */
    int itemCount = 0;

    /**
     * Starts true, so the featured section shows only its header until the header is tapped.
     */
    boolean featuredCollapsed = true;

    /**
     * Used for strings, alarm lookups, image loading and opening match pages.
     */
    private MainActivity activity;


    /**
     * Needs the MainActivity itself rather than a plain Context, because box clicks call its
     * openWebPage.
     */
    public MatchListAdapter(MainActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebuilds all three lists from scratch on each call, so earlier matches are dropped. It does
     * not call notifyDataSetChanged itself.
     */
    public void setMatches(ArrayList<Match> matches) {

        featuredMatches = new ArrayList<Match>();
        liveMatches = new ArrayList<Match>();
        scheduledMatches = new ArrayList<Match>();

        // One shared default Match fills both an empty featured list and an empty live list.
        // getView shows the no-matches view when a row's first match has a null id.
        Match placeholder = new Match();
        Date currentDate = new Date();

        // Type 0 goes to featured and type 1 goes to live. Type 2 is split by start time, and any
        // other type is dropped.
        for (int i = 0; i < matches.size(); i++) {
            Match match = matches.get(i);

            if (match.getType() == 0) {
                featuredMatches.add(match);
            } else {
                if (match.getType() == 1) {
                    liveMatches.add(match);
                } else {
                    if (match.getType() == 2) {

                        // getStartTime is read as milliseconds for java.util.Date. A type 2 match
                        // that started before now counts as live; otherwise it counts as
                        // scheduled. Example: a type 2 match that started an hour ago lands in the
                        // live list.
                        Date matchDate = new Date(match.getStartTime());

                        // before is strict, so a start time exactly equal to currentDate goes to
                        // scheduled.
                        if (matchDate.before(currentDate)) {
                            liveMatches.add(match);
                        } else {
                            scheduledMatches.add(match);
                        }
                    }
                }
            }
        }

        // Guarantees each grid section has at least one row, so its no-matches box can be drawn.
        if (featuredMatches.size() == 0) {
            featuredMatches.add(placeholder);
        }

        if (liveMatches.size() == 0) {
            liveMatches.add(placeholder);
        }


        //Compute count of rows in grid (2 items per row)
        featuredRowCount = featuredMatches.size() / 2;

        // Rounds up to whole rows. For 5 featured matches, 5 / 2 = 2, and 2 * 2 < 5 raises it to
        // 3, with the last row holding one box.
        if (featuredRowCount * 2 < featuredMatches.size()) {
            featuredRowCount++;
        }

        // Collapsing only hides the rows; featuredMatches keeps its content for when the header is
        // tapped again.
        if (featuredCollapsed) {
            featuredRowCount = 0;
        }

        // Same round-up as for featured. The live section is never collapsed, so it always has at
        // least one row.
        liveRowCount = liveMatches.size() / 2;

        if (liveRowCount * 2 < liveMatches.size()) {
            liveRowCount++;
        }

        // Example: featured collapsed, 3 live matches (2 rows) and 4 scheduled give 1 + 0 + 1 + 2
        // + 1 + 4 = 9 positions.
        itemCount = 1 + featuredRowCount + 1 + liveRowCount + 1 + scheduledMatches.size();
    }


    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public int getItemViewType(int position) {

        // The type numbers follow the position layout. With featuredRowCount 0 and liveRowCount 2,
        // position 0 is the featured header, 1 the live header, 2 and 3 live rows, 4 the scheduled
        // header, and 5 onward scheduled rows. The list view only passes a recycled view of the
        // same type into getView, and the holder casts there depend on that.
        if (position == 0) {
            return 0; //FEATURED Header
        } else if (position < 1 + featuredRowCount){
            return 1; //FEATURED Row
        } else {
            // position - 1 - featuredRowCount is the offset past the featured header and its rows.
            // An offset of 0 is the live header.
            if (position - 1 - featuredRowCount == 0) {
                return 2; //LIVE Header
            } else {
                if (position - 1 - featuredRowCount - 1 < liveRowCount) {
                    return 3; //LIVE Row
                } else {
                    // Every position past the scheduled header reports type 5, including any
                    // beyond the scheduled list.
                    if (position - 1 - featuredRowCount - 1 - liveRowCount == 0) {
                        return 4; //SCHEDULED Header
                    } else {
                        return 5; //SCHEDULED row
                    }
                }
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the six values 0 to 5 returned by getItemViewType.
        return 6;
    }

    /**
     * Picks a section with the same position arithmetic as getItemViewType and inflates a view
     * only when no recycled one is given. It then binds the current match data on every call.
     * Listeners are set again on each bind because they capture this position's match; a recycled
     * view would otherwise still act on the match it showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final LiveCellHolder holder;
        final Match match1;
        final Match match2;

        if (position == 0) { //FEATURED header
            if (convertView == null) {

                // The click listener is attached only once, when the header is inflated. It reads
                // the adapter's fields when fired, so it keeps working after the view is reused.
                convertView = inflater.inflate(R.layout.live_header, parent, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Repeats the row-count arithmetic of setMatches against the current
                        // featuredMatches, so getCount changes in step with the toggle. Example:
                        // expanding 3 featured matches gives 2 rows, and itemCount grows by 2.
                        featuredCollapsed = !featuredCollapsed;

                        //Compute count of rows in grid (2 items per row)
                        featuredRowCount = featuredMatches.size() / 2;

                        if (featuredRowCount * 2 < featuredMatches.size()) {
                            featuredRowCount++;
                        }
                        if (featuredCollapsed) {
                            featuredRowCount = 0;
                        }
                        itemCount = 1 + featuredRowCount + 1 + liveRowCount + 1 + scheduledMatches.size();
                        // Makes the list view query getCount and getItemViewType again and rebind
                        // every row.
                        notifyDataSetChanged();
                    }
                });


            }
        } else {
            // position - 1 is the featured row index. A row at index r shows featuredMatches
            // entries 2r and 2r + 1.
            if (position - 1 < featuredRowCount) {

                //FEATURED Row

                match1 = featuredMatches.get((position - 1) * 2);

                // Example: with 3 featured matches, row index 1 takes index 2 as match1. Since 3 <
                // 3 is false, match2 stays null and the second box is hidden.
                if ((position - 1) * 2 + 1 < featuredMatches.size()) {
                    match2 = featuredMatches.get((position - 1) * 2 + 1);
                } else {
                    match2 = null;
                }

                if (convertView == null) {
                    // cell_live must hold LinearLayout children at indexes 0 and 1, one per box,
                    // or the casts on getChildAt fail.
                    LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_live, null);

                    holder = new LiveCellHolder();
                    cell.setTag(holder);
                    // Each box keeps its own LiveBoxHolder as its tag, while the cell's tag holds
                    // the LiveCellHolder, so a rebind needs no findViewById calls.
                    View innerView1 = inflater.inflate(R.layout.live_box, cell, false);
                    ((LinearLayout)cell.getChildAt(0)).addView(innerView1);
                    holder.firstBox = innerView1;
                    LiveBoxHolder innerHolder1 = new LiveBoxHolder();
                    innerHolder1.titleText = (TextView) innerView1.findViewById(R.id.livebox_title);
                    innerHolder1.teamsPanel = innerView1.findViewById(R.id.livebox_teams_panel);
                    innerHolder1.descriptionText = (TextView) innerView1.findViewById(R.id.livebox_description);
                    innerHolder1.team1Text = (TextView) innerView1.findViewById(R.id.livebox_team_1);
                    innerHolder1.team2Text = (TextView) innerView1.findViewById(R.id.livebox_team_2);
                    innerHolder1.image1 = (ImageView) innerView1.findViewById(R.id.livebox_image_1);
                    innerHolder1.image2 = (ImageView) innerView1.findViewById(R.id.livebox_image_2);
                    innerHolder1.scoreText = (TextView) innerView1.findViewById(R.id.livebox_score);
                    innerView1.setTag(innerHolder1);


                    View innerView2 = inflater.inflate(R.layout.live_box, cell, false);
                    ((LinearLayout)cell.getChildAt(1)).addView(innerView2);
                    holder.secondBox = innerView2;
                    LiveBoxHolder innerHolder2 = new LiveBoxHolder();
                    innerHolder2.titleText = (TextView) innerView2.findViewById(R.id.livebox_title);
                    innerHolder2.teamsPanel = innerView2.findViewById(R.id.livebox_teams_panel);
                    innerHolder2.descriptionText = (TextView) innerView2.findViewById(R.id.livebox_description);
                    innerHolder2.team1Text = (TextView) innerView2.findViewById(R.id.livebox_team_1);
                    innerHolder2.team2Text = (TextView) innerView2.findViewById(R.id.livebox_team_2);
                    innerHolder2.image1 = (ImageView) innerView2.findViewById(R.id.livebox_image_1);
                    innerHolder2.image2 = (ImageView) innerView2.findViewById(R.id.livebox_image_2);
                    innerHolder2.scoreText = (TextView) innerView2.findViewById(R.id.livebox_score);
                    innerView2.setTag(innerHolder2);

                    // The no-matches view is appended after the two box containers and is toggled
                    // against them.
                    View popupNoMatches = inflater.inflate(R.layout.cell_no_matches, cell, false);
                    cell.addView(popupNoMatches);
                    holder.noMatchesView = popupNoMatches;

                    convertView = cell;
                } else {
                    holder = (LiveCellHolder) convertView.getTag();
                }

                // A null id on the row's first match is handled as the placeholder case: both
                // boxes are hidden and only the no-matches view stays visible.
                if (match1.getId() == null) {
                    holder.noMatchesView.setVisibility(View.VISIBLE);
                    holder.firstBox.setVisibility(View.GONE);
                    holder.secondBox.setVisibility(View.GONE);
                } else {
                    holder.noMatchesView.setVisibility(View.GONE);
                    LiveBoxHolder innerHolder1 = (LiveBoxHolder) holder.firstBox.getTag();
                    holder.firstBox.setVisibility(View.VISIBLE);

                    // Matches with teams show the teams panel, title, score, both team names and
                    // both images. Other matches hide the panel and show the description both as
                    // the title and as the body text.
                    if (match1.hasTeams()){
                        innerHolder1.teamsPanel.setVisibility(View.VISIBLE);
                        innerHolder1.descriptionText.setVisibility(View.GONE);
                        innerHolder1.titleText.setText(match1.getTitle());
                        innerHolder1.scoreText.setText(match1.getScore());
                        innerHolder1.team1Text.setText(match1.getTeam1());
                        innerHolder1.team2Text.setText(match1.getTeam2());

                        // Team images are loaded through the application's memory cache into the
                        // box's image views.
                        App.getMemoryCache().display(match1.getTeam1Image(), innerHolder1.image1, 0, activity);
                        App.getMemoryCache().display(match1.getTeam2Image(), innerHolder1.image2, 0, activity);

                    } else {
                        innerHolder1.teamsPanel.setVisibility(View.GONE);
                        innerHolder1.descriptionText.setVisibility(View.VISIBLE);
                        innerHolder1.titleText.setText(match1.getDescription());
                        innerHolder1.descriptionText.setText(match1.getDescription());
                    }

                    // Tapping a box opens the match page, built from the server URL with the match
                    // id as the match query parameter.
                    holder.firstBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.openWebPage(Api.getServerUrl() + "/online-prenosy-aplikace?match=" + match1.getId());
                        }
                    });

                    LiveBoxHolder innerHolder2 = (LiveBoxHolder) holder.secondBox.getTag();

                    // match2 is null only for the last row of an odd-sized list.
                    if (match2 != null) {
                        holder.secondBox.setVisibility(View.VISIBLE);

                        if (match2.hasTeams()){
                            innerHolder2.teamsPanel.setVisibility(View.VISIBLE);
                            innerHolder2.descriptionText.setVisibility(View.GONE);
                            innerHolder2.titleText.setText(match2.getTitle());
                            innerHolder2.scoreText.setText(match2.getScore());
                            innerHolder2.team1Text.setText(match2.getTeam1());
                            innerHolder2.team2Text.setText(match2.getTeam2());

                            App.getMemoryCache().display(match2.getTeam1Image(), innerHolder2.image1, 0, activity);
                            App.getMemoryCache().display(match2.getTeam2Image(), innerHolder2.image2, 0, activity);

                        } else {
                            innerHolder2.teamsPanel.setVisibility(View.GONE);
                            innerHolder2.descriptionText.setVisibility(View.VISIBLE);
                            innerHolder2.titleText.setText(match2.getDescription());
                            innerHolder2.descriptionText.setText(match2.getDescription());
                        }

                        holder.secondBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.openWebPage(Api.getServerUrl() + "/online-prenosy-aplikace?match=" + match2.getId());
                            }
                        });
                    } else {
                        // The box is hidden rather than cleared, so its old text remains but is
                        // not shown.
                        holder.secondBox.setVisibility(View.GONE);
                    }
                }
            } else if (position - 1 - featuredRowCount == 0) {

                //LIVE header
                if (convertView == null) {

                    // The title and blank subtitle are set only when the header is inflated; a
                    // recycled live header already carries them.
                    convertView = inflater.inflate(R.layout.live_header, parent, false);

                    TextView title = (TextView) convertView.findViewById(R.id.header_title);
                    title.setText(activity.getString(R.string.live));

                    TextView subtitle = (TextView) convertView.findViewById(R.id.header_subtitle);
                    subtitle.setText(null);
                }
            } else if (position - 1 - featuredRowCount - 1 < liveRowCount) {
                //LIVE row

                match1 = liveMatches.get((position - 1 - featuredRowCount - 1) * 2);

                // The live row index is position - 1 - featuredRowCount - 1. Pairing and the odd
                // tail follow the same rules as featured rows.
                if ((position - 1 - featuredRowCount - 1) * 2 + 1 < liveMatches.size()) {
                    match2 = liveMatches.get((position - 1 - featuredRowCount - 1) * 2 + 1);
                } else {
                    match2 = null;
                }

                if (convertView == null) {
                    // Builds the same two-box cell as a featured row. Live rows are a separate
                    // view type, so the list view never hands a featured cell to a live row or the
                    // reverse.
                    LinearLayout cell = (LinearLayout) inflater.inflate(R.layout.cell_live, null);

                    holder = new LiveCellHolder();
                    cell.setTag(holder);
                    View innerView1 = inflater.inflate(R.layout.live_box, cell, false);
                    ((LinearLayout)cell.getChildAt(0)).addView(innerView1);
                    holder.firstBox = innerView1;
                    LiveBoxHolder innerHolder1 = new LiveBoxHolder();
                    innerHolder1.titleText = (TextView) innerView1.findViewById(R.id.livebox_title);
                    innerHolder1.teamsPanel = innerView1.findViewById(R.id.livebox_teams_panel);
                    innerHolder1.descriptionText = (TextView) innerView1.findViewById(R.id.livebox_description);
                    innerHolder1.team1Text = (TextView) innerView1.findViewById(R.id.livebox_team_1);
                    innerHolder1.team2Text = (TextView) innerView1.findViewById(R.id.livebox_team_2);
                    innerHolder1.image1 = (ImageView) innerView1.findViewById(R.id.livebox_image_1);
                    innerHolder1.image2 = (ImageView) innerView1.findViewById(R.id.livebox_image_2);
                    innerHolder1.scoreText = (TextView) innerView1.findViewById(R.id.livebox_score);
                    innerView1.setTag(innerHolder1);


                    View innerView2 = inflater.inflate(R.layout.live_box, cell, false);
                    ((LinearLayout)cell.getChildAt(1)).addView(innerView2);
                    holder.secondBox = innerView2;
                    LiveBoxHolder innerHolder2 = new LiveBoxHolder();
                    innerHolder2.titleText = (TextView) innerView2.findViewById(R.id.livebox_title);
                    innerHolder2.teamsPanel = innerView2.findViewById(R.id.livebox_teams_panel);
                    innerHolder2.descriptionText = (TextView) innerView2.findViewById(R.id.livebox_description);
                    innerHolder2.team1Text = (TextView) innerView2.findViewById(R.id.livebox_team_1);
                    innerHolder2.team2Text = (TextView) innerView2.findViewById(R.id.livebox_team_2);
                    innerHolder2.image1 = (ImageView) innerView2.findViewById(R.id.livebox_image_1);
                    innerHolder2.image2 = (ImageView) innerView2.findViewById(R.id.livebox_image_2);
                    innerHolder2.scoreText = (TextView) innerView2.findViewById(R.id.livebox_score);
                    innerView2.setTag(innerHolder2);

                    View popupNoMatches = inflater.inflate(R.layout.cell_no_matches, cell, false);
                    cell.addView(popupNoMatches);
                    holder.noMatchesView = popupNoMatches;

                    convertView = cell;
                } else {
                    holder = (LiveCellHolder) convertView.getTag();
                }

                // Live rows differ from featured rows in two ways: each box's background reflects
                // its alarm state, and a long press toggles that alarm.
                if (match1.getId() == null) {
                    holder.noMatchesView.setVisibility(View.VISIBLE);
                    holder.firstBox.setVisibility(View.GONE);
                    holder.secondBox.setVisibility(View.GONE);
                } else {
                    holder.noMatchesView.setVisibility(View.GONE);
                    LiveBoxHolder innerHolder1 = (LiveBoxHolder) holder.firstBox.getTag();
                    holder.firstBox.setVisibility(View.VISIBLE);

                    // live_box2 marks a match with an alarm set. The background is set on every
                    // bind so a recycled box does not keep another match's state.
                    if (ContentManager.isMatchAlarmSet(match1.getId(), activity)){
                        holder.firstBox.setBackgroundResource(R.drawable.live_box2);
                    } else {
                        holder.firstBox.setBackgroundResource(R.drawable.live_box);
                    }

                    if (match1.hasTeams()){
                        innerHolder1.teamsPanel.setVisibility(View.VISIBLE);
                        innerHolder1.descriptionText.setVisibility(View.GONE);
                        innerHolder1.titleText.setText(match1.getTitle());
                        innerHolder1.scoreText.setText(match1.getScore());
                        innerHolder1.team1Text.setText(match1.getTeam1());
                        innerHolder1.team2Text.setText(match1.getTeam2());

                        App.getMemoryCache().display(match1.getTeam1Image(), innerHolder1.image1, 0, activity);
                        App.getMemoryCache().display(match1.getTeam2Image(), innerHolder1.image2, 0, activity);

                    } else {
                        innerHolder1.teamsPanel.setVisibility(View.GONE);
                        innerHolder1.descriptionText.setVisibility(View.VISIBLE);
                        innerHolder1.titleText.setText(match1.getDescription());
                        innerHolder1.descriptionText.setText(match1.getDescription());
                    }

                    if (AppConfig.isSponsorVersion()) {
                    }

                    holder.firstBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.openWebPage(Api.getServerUrl() + "/online-prenosy-aplikace?match=" + match1.getId());
                        }
                    });

                    holder.firstBox.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            // Flips the alarm for the match, then notifies the list so getView
                            // rebinds and the background switches between live_box and live_box2.
                            // Returning true consumes the long press.
                            ContentManager.setMatchAlarm(match1, !ContentManager.isMatchAlarmSet(match1.getId(), activity), activity);
                            notifyDataSetChanged();
                            return true;
                        }
                    });

                    LiveBoxHolder innerHolder2 = (LiveBoxHolder) holder.secondBox.getTag();

                    // When present, the second box gets the same alarm background, texts, images,
                    // and click and long-press handlers as the first.
                    if (match2 != null) {
                        holder.secondBox.setVisibility(View.VISIBLE);

                        if (ContentManager.isMatchAlarmSet(match2.getId(), activity)){
                            holder.secondBox.setBackgroundResource(R.drawable.live_box2);
                        } else {
                            holder.secondBox.setBackgroundResource(R.drawable.live_box);
                        }

                        if (match2.hasTeams()){
                            innerHolder2.teamsPanel.setVisibility(View.VISIBLE);
                            innerHolder2.descriptionText.setVisibility(View.GONE);
                            innerHolder2.titleText.setText(match2.getTitle());
                            innerHolder2.scoreText.setText(match2.getScore());
                            innerHolder2.team1Text.setText(match2.getTeam1());
                            innerHolder2.team2Text.setText(match2.getTeam2());

                            App.getMemoryCache().display(match2.getTeam1Image(), innerHolder2.image1, 0, activity);
                            App.getMemoryCache().display(match2.getTeam2Image(), innerHolder2.image2, 0, activity);

                        } else {
                            innerHolder2.teamsPanel.setVisibility(View.GONE);
                            innerHolder2.descriptionText.setVisibility(View.VISIBLE);
                            innerHolder2.titleText.setText(match2.getDescription());
                            innerHolder2.descriptionText.setText(match2.getDescription());
                        }

                        if (AppConfig.isSponsorVersion()) {
                        }

                        holder.secondBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.openWebPage(Api.getServerUrl() + "/online-prenosy-aplikace?match=" + match2.getId());
                            }
                        });
                        holder.secondBox.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                ContentManager.setMatchAlarm(match2, !ContentManager.isMatchAlarmSet(match2.getId(), activity), activity);
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                    } else {
                        holder.secondBox.setVisibility(View.GONE);
                    }
                }
            } else {
                // Offset past the live header and its rows. An offset of 0 is the scheduled
                // header.
                if (position - 1 - featuredRowCount - 1 - liveRowCount == 0) {
                    //SCHEDULED header
                    if (convertView == null) {

                        convertView = inflater.inflate(R.layout.live_header, parent, false);

                        TextView title = (TextView) convertView.findViewById(R.id.header_title);
                        title.setText(activity.getString(R.string.scheduled));

                        TextView subtitle = (TextView) convertView.findViewById(R.id.header_subtitle);
                        subtitle.setText(null);
                    }
                } else {
                    // The scheduled index is the position minus the three headers and both grid
                    // row counts.
                    if (position - 1 - featuredRowCount - 1 - liveRowCount - 1 < scheduledMatches.size()) {

                        //SCHEDULED row

                        final Match match = scheduledMatches.get(position - 1 - featuredRowCount - 1 - liveRowCount - 1);

                        // Scheduled rows use their own holder type because cell_scheduled has a
                        // date and a checkbox and no score.
                        ScheduledCellHolder innerHolder;

                        if (convertView == null) {
                            convertView = inflater.inflate(R.layout.cell_scheduled, parent, false);

                            innerHolder = new ScheduledCellHolder();
                            innerHolder.dateText = (TextView) convertView.findViewById(R.id.livecell_date);
                            innerHolder.checkBox = (CheckBox) convertView.findViewById(R.id.livecell_checkbox);
                            innerHolder.titleText = (TextView) convertView.findViewById(R.id.livecell_title);
                            innerHolder.teamsPanel = convertView.findViewById(R.id.livecell_teams_panel);
                            innerHolder.image1 = (ImageView) convertView.findViewById(R.id.livecell_image_1);
                            innerHolder.image2 = (ImageView) convertView.findViewById(R.id.livecell_image_2);
                            innerHolder.team1Text = (TextView) convertView.findViewById(R.id.livecell_team_1);
                            innerHolder.team2Text = (TextView) convertView.findViewById(R.id.livecell_team_2);
                            innerHolder.descriptionText = (TextView) convertView.findViewById(R.id.livecell_description);
                            convertView.setTag(innerHolder);
                        } else {
                            innerHolder = (ScheduledCellHolder) convertView.getTag();
                        }

                        // The title comes from getTitle whether or not the match has teams; only
                        // the teams panel and the description swap.
                        innerHolder.dateText.setText(match.getDateText());
                        innerHolder.titleText.setText(match.getTitle());

                        if (match.hasTeams()) {
                            innerHolder.teamsPanel.setVisibility(View.VISIBLE);
                            innerHolder.descriptionText.setVisibility(View.GONE);
                            innerHolder.team1Text.setText(match.getTeam1());
                            innerHolder.team2Text.setText(match.getTeam2());

                            App.getMemoryCache().display(match.getTeam1Image(), innerHolder.image1, 0, activity);
                            App.getMemoryCache().display(match.getTeam2Image(), innerHolder.image2, 0, activity);

                        } else {
                            innerHolder.teamsPanel.setVisibility(View.GONE);
                            innerHolder.descriptionText.setVisibility(View.VISIBLE);
                            innerHolder.descriptionText.setText(match.getDescription());
                        }

                        // The old listener is removed before setChecked. Otherwise, restoring the
                        // saved alarm state on a recycled row would fire the previous match's
                        // listener and change that match's alarm.
                        innerHolder.checkBox.setOnCheckedChangeListener(null);
                        innerHolder.checkBox.setChecked(ContentManager.isMatchAlarmSet(match.getId(), activity));
                        // User changes to the checkbox are written straight to ContentManager for
                        // this row's match. Unlike a long press on a live box, no redraw is
                        // requested.
                        innerHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                ContentManager.setMatchAlarm(match, isChecked, activity);
                            }
                        });
                    } else {
                        // A position past the scheduled list gets an empty View, so getView never
                        // returns null.
                        if (convertView == null) {
                            convertView = new View(parent.getContext());
                        }
                    }
                }
            }
        }


        // Header views are returned as they were recycled; every other type has been rebound
        // above.
        return convertView;
    }

    /**
     * Cell-level holder stored as the tag of a cell_live row; it holds the two box views and the
     * no-matches view.
     */
    private class LiveCellHolder {
        View firstBox, secondBox;
        View noMatchesView;
    }

    /**
     * Per-box holder stored as the tag of each live_box view, caching its child views for
     * rebinding.
     */
    private class LiveBoxHolder {
        TextView titleText, descriptionText, team1Text, team2Text, scoreText;
        View teamsPanel;
        ImageView image1, image2;
    }

    /**
     * Holder stored as the tag of a cell_scheduled row; it includes the date text and the alarm
     * checkbox.
     */
    private class ScheduledCellHolder {
        TextView dateText, titleText, descriptionText, team1Text, team2Text;
        View teamsPanel;
        ImageView image1, image2;
        CheckBox checkBox;
    }
}
