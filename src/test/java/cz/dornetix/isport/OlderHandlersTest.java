/*
 * Drives the GCM push service and AlarmReceiver end to end under Robolectric. Each test fires a
 * handler directly and reads the notification it posted through the shadow NotificationManager. It
 * then taps that notification with PushTest.tap and checks which screen MainActivity starts next.
 * Registration is checked against the tokens the server keeps, and alarm timing against the shadow
 * AlarmManager, using the server field and settle helpers inherited from AppTestBase.
 */
package cz.dornetix.isport;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import cz.selratec.iSport.AlarmReceiver;
import cz.selratec.iSport.GCM;
import cz.selratec.iSport.billing.AppPrefs;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.model.Match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The older version's handlers: its push service (GCM) and its match alarm, whose notifications
 * open the program's main screen on their target.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderHandlersTest extends AppTestBase {

    /**
     * Every test uses the Robolectric application as its context, so prefs, system services and
     * their shadows all come from the same sandbox.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lists everything posted to the shadow NotificationManager so far; the tests read index 0,
     * the first notification posted during that test.
     */
    private static List<Notification> posted() {
        return Shadows.shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushServiceRegistersItsTokenWithTheServer() throws Exception {
        GCM.registerDevice(context());
        // Registration finishes later, so the test waits until the server has stored a token
        // before comparing it with the one AppPrefs saved.
        settleUntil(() -> !server.getOlder().getKept("tokens").isEmpty());
        final String token = AppPrefs.getPushToken(context());
        assertEquals(token, server.getOlder().getKept("tokens").get(0).getString("token"));
        assertTrue(AppPrefs.isPushEnabled(context()));
    }

    @Test
    public void pushMessageOpensTheArticleOnTap() throws Exception {
        final Bundle data = new Bundle();
        // The push payload travels as a JSON string in the bundle's "message" entry, with act,
        // msg, aid and mid fields; the assertions below expect it to lead to ArticleActivity.
        data.putString("message", new JSONObject().put("act", 3).put("msg", "Derby rozhodl gól v závěru")
                .put("aid", 101).put("mid", 1).toString());
        // setupService creates the service through its lifecycle before onMessageReceived is
        // called on it directly.
        Robolectric.setupService(GCM.class).onMessageReceived("isport", data);
        final Notification notification = posted().get(0);
        assertEquals("push", notification.getChannelId());

        final MainActivity main = PushTest.tap(notification);
        final Intent article = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
    }

    @Test
    public void matchAlarmNotifiesAndOpensTheMatch() throws Exception {
        final ArrayList<Match> matches = new ArrayList<>();
        App.getSettings().fetchLiveMatches(matches, true, context());
        // Index 2 of the fetched live matches is the one the later assertions expect, with 7003 at
        // the end of its page URL.
        final Match scheduled = matches.get(2);
        ContentManager.setMatchAlarm(scheduled, true, context());
        final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        settleUntil(() -> alarms.peekNextScheduledAlarm() != null);
        // getNextScheduledAlarm takes the alarm off the shadow queue, unlike the peek used for
        // waiting; the Intent saved in its PendingIntent is handed to AlarmReceiver by hand below.
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger is five minutes before the start: 5 * 60 * 1000 = 300000 ms subtracted from
        // the match's start time.
        assertEquals(scheduled.getStartTime() - 5 * 60 * 1000, alarm.triggerAtTime);

        // the alarm goes off
        new AlarmReceiver().onReceive(context(), Shadows.shadowOf(alarm.operation).getSavedIntent());
        final Notification notification = posted().get(0);
        assertEquals("alarm", notification.getChannelId());
        // The text carries the competition name and the same five-minute lead used for the trigger
        // time.
        assertEquals("Zápas Světový pohár začíná za 5 minut.", notification.extras.getString(Notification.EXTRA_TEXT));

        final MainActivity main = PushTest.tap(notification);
        final Intent web = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The web screen gets the match page as a "url" extra ending in the match id as a query
        // parameter.
        assertTrue(web.getStringExtra("url").endsWith("match=7003"));
    }
}
