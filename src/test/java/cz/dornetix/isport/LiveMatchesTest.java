/*
 * Drives the live matches list the way a user reaches it, from the drawer of the main screen, and
 * checks what the list shows, where a row leads, what the bell schedules and what an unreachable
 * server leaves on screen. openLive first posts a start time for match m2 and only then opens the
 * list, so the scheduled row and the alarm time both derive from START; rows and row read the list
 * back as the strings the user sees, and the tests find matches by those strings.
 */
package cz.dornetix.isport;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cd.Api;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Live matches opened from the drawer, on the stand-in server's matches (finished, live, and
 * one scheduled that the newsroom moves an hour ahead of now, so that it is still to come).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LiveMatchesTest extends AppTestBase {

    /**
     * Seconds since the epoch, one hour ahead, computed once when the class loads, so openLive and
     * the alarm check in the bell test use the same value.
     */
    static final long START = System.currentTimeMillis() / 1000 + 3600;

    static LiveListActivity openLive() throws Exception {
        // Posted before the main screen opens, so the list fetched afterwards already carries m2's
        // new start time.
        post("/live", "{\"id\":\"m2\",\"time\":" + START + "}");
        final MainActivity main = DrawerTest.openMain();
        DrawerTest.tap(main, R.id.menu_live);
        // The drawer tap only records the intent it started; boot turns that intent into the
        // running list screen.
        return (LiveListActivity) boot(Shadows.shadowOf(main).getNextStartedActivity());
    }

    static RecyclerView list(LiveListActivity live) {
        return live.findViewById(R.id.recycler_view);
    }

    /** Section headers and the home side of each match row, as shown. */
    static List<String> rows(LiveListActivity live) {
        // getChildCount covers only the row views currently attached, so the result reflects what
        // is laid out on screen, not the adapter's full contents.
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < list(live).getChildCount(); i++) {
            final View row = list(live).getChildAt(i);
            final TextView header = row.findViewById(R.id.header_title);
            // A header row is recognised by having header_title; any other row is read as a match
            // row through its home side.
            out.add((header != null ? header : (TextView) row.findViewById(R.id.match_home)).getText().toString());
        }
        return out;
    }

    /** The row of the match whose home side is shown as given. */
    static View row(LiveListActivity live, String home) {
        // indexOf gives the first row with that text, or -1 if none, and ViewGroup.getChildAt(-1)
        // returns null, so an unknown name fails at the caller's click.
        return list(live).getChildAt(rows(live).indexOf(home));
    }

    @Test
    public void sectionsFromTheServedMatchesAndARowOpensTheMatch() throws Exception {
        final LiveListActivity live = openLive();
        final JSONArray matches = data("live.json", "matches");
        // The order of the served array fixes the roles: index 0 is the running match, 1 the
        // scheduled one, 2 the finished one.
        final String running = matches.getJSONObject(0).getString("home");
        final String scheduled = matches.getJSONObject(1).getString("home");
        final String finished = matches.getJSONObject(2).getString("home");
        final String finishedHeader = live.getString(R.string.match_finished);
        final String liveHeader = live.getString(R.string.match_live);
        final String scheduledHeader = live.getString(R.string.match_scheduled);
        // the finished ones stay folded under their header until it is tapped
        assertEquals(Arrays.asList(finishedHeader, liveHeader, running, scheduledHeader, scheduled), rows(live));
        list(live).getChildAt(0).performClick();
        // The expanded row exists only after the list lays out again, which drawFrames brings
        // about before the rows are read.
        drawFrames(live);
        assertEquals(Arrays.asList(finishedHeader, finished, liveHeader, running, scheduledHeader, scheduled), rows(live));

        row(live, running).performClick();
        final Intent page = Shadows.shadowOf(live).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // m1 is expected to be the running match's id; the URL is the assertion message, so a
        // failure shows the URL actually built.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("match=m1"));
    }

    @Test
    public void bellSetsTheAlarmWhoseNotificationOpensTheMatch() throws Exception {
        final LiveListActivity live = openLive();
        final String scheduled = data("live.json", "matches").getJSONObject(1).getString("home");
        row(live, scheduled).findViewById(R.id.match_notify).performClick();
        settle();
        // The reminder is also reported to the server, with the id of the match whose bell was
        // tapped.
        assertEquals("m2", server.getPosted("/live/reminders").get(0).getString("id"));
        final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) live.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // START is in seconds and the alarm time in milliseconds, five minutes earlier: START
        // 1,000,003,600 gives (1,000,003,600 − 300) × 1000 = 1,000,003,300,000.
        assertEquals((START - 5 * 60) * 1000, alarm.triggerAtTime);

        // Sending the alarm's PendingIntent stands in for the alarm firing; settle lets the
        // receiver post its notification.
        alarm.operation.send();
        settle();
        final NotificationManager notifications = (NotificationManager) live.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(Shadows.shadowOf(notification).getContentText().toString().contains(scheduled));
        final Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification reaches the match through the main screen, which then starts
        // the web page for m2.
        final MainActivity main = (MainActivity) boot(tap);
        final Intent page = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("match=m2"));
    }

    @Test
    public void withoutAConnectionTheListSaysSoAndOffersNoRetry() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        // No server answers at this address, so the list's fetch fails; the finally block restores
        // the address, since system properties outlive this test in the same JVM.
        System.setProperty("isport.server", "http://127.0.0.1:1");
        try {
            DrawerTest.tap(main, R.id.menu_live);
            final LiveListActivity live = (LiveListActivity) boot(Shadows.shadowOf(main).getNextStartedActivity());
            assertEquals(0, list(live).getAdapter().getItemCount());
            // An empty adapter, the message Api gives for -3, and no visible button together show
            // the error state without a retry.
            assertEquals(Api.getErrorMessage(-3, live), ((TextView) live.findViewById(R.id.text)).getText().toString());
            assertTrue(live.findViewById(R.id.text).isShown());
            assertFalse(live.findViewById(R.id.button).isShown());
        } finally {
            System.setProperty("isport.server", server.getUrl());
        }
    }
}
