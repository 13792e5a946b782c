/*
 * Robolectric tests of what the main screen starts for app shortcuts, web links and notification
 * intents. start marks the intro as done, aims the intent at the main screen and boots it. Each
 * test then reads the activity that screen started, or the alert dialog it showed. Notifications
 * are built by notification from an "act" extra plus extras that vary by case. The last test sends
 * a notification to an already running screen.
 */
package cz.dornetix.isport;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import cd.OnboardingTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the main screen opens for app shortcuts, links and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest extends AppTestBase {

    /** Starts the main screen with the given intent, after the intro was done. */
    static MainActivity start(Intent intent) throws Exception {
        // Onboarding state 2 is the value IntroTest expects once the intro is done. Setting it
        // keeps the main screen from starting the intro, which would otherwise be the first
        // started activity read below.
        OnboardingTracker.track(2, RuntimeEnvironment.getApplication());
        // Sets the main screen as the component while keeping the caller's action, data and
        // extras.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return (MainActivity) boot(intent);
    }

    /**
     * The "act" extra picks the handling. In these tests "2" shows an alert, "3" an article, "4" a
     * match web page and "5" an outside link.
     */
    static Intent notification(String act) {
        return new Intent().putExtra("act", act);
    }

    /**
     * Reads the platform message view of the alert, where the notification's message text ends up.
     */
    static String dialogText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void shortcutsOpenLiveMatchesAndIssuesOnlyWithAccess() throws Exception {
        final MainActivity live = start(new Intent("shortcut_live"));
        final ShadowActivity.IntentForResult forResult = Shadows.shadowOf(live).getNextStartedActivityForResult();
        assertEquals(LiveListActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // The live list is started for a result with request code 7000.
        assertEquals(7000, forResult.requestCode);

        // no subscription, no issues; the shortcut is still taken as handled (no rating prompt)
        final MainActivity issue = start(new Intent("shortcut_issue"));
        assertNull(Shadows.shadowOf(issue).getNextStartedActivityForResult());
        assertEquals(0L, OnboardingTracker.getLastRatingTime(issue));
    }

    @Test
    public void articleLinkOpensTheArticle() throws Exception {
        final MainActivity main = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.news-daily.example/clanek/fotbal/101/sparta-porazila-slavii.html")));
        final Intent article = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
    }

    @Test
    public void notificationsOpenMatchLinkArticleOrAlert() throws Exception {
        // The match id from the "mat" extra ends up as the match parameter at the end of the web
        // page's url.
        final MainActivity match = start(notification("4").putExtra("mat", "3311"));
        final Intent web = Shadows.shadowOf(match).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("match=3311"));

        final MainActivity link = start(notification("5").putExtra("url", "https://www.publisher.example/akce"));
        final Intent view = Shadows.shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.publisher.example/akce", view.getDataString());

        final MainActivity article = start(notification("3").putExtra("aid", 101).putExtra("mid", 1)
                .putExtra("at", "Sparta porazila Slavii v derby 2:1"));
        assertEquals(ArticleActivity.class.getName(),
                Shadows.shadowOf(article).getNextStartedActivity().getComponent().getClassName());

        start(notification("2").putExtra("ttl", "Gól!").putExtra("msg", "Sparta vede 1:0"));
        assertEquals("Sparta vede 1:0", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void notificationWhileRunningIsHandledToo() throws Exception {
        final MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        // onNewIntent is called directly on the running screen, the path a notification takes when
        // the app is already open.
        main.onNewIntent(notification("2").putExtra("ttl", "Konec").putExtra("msg", "Zápas skončil 2:1"));
        assertEquals("Zápas skončil 2:1", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
