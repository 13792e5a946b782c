/*
 * Drives the app's messaging service as Robolectric's setupService builds it. Each push goes in as
 * a RemoteMessage whose one "message" data entry holds the JSON payload, and the test reads back
 * the notification the service posts. The helpers chain: receive checks that exactly one
 * notification was posted and returns it, then tap records the onboarding stage and boots the
 * activity saved in that notification's content intent. Each act-code test checks where the tap
 * lands. The last test covers token refresh and waits until the server has seen a registration and
 * the tracker reports the app registered.
 */
package cz.dornetix.isport;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cd.OnboardingTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push messages handed to the app's push service as the messaging library hands them over, and
 * what tapping the notification opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /** Delivers the message to the service and returns the notification it posted. */
    static Notification receive(JSONObject message) {
        // setupService creates the service and runs its onCreate, so the message reaches a started
        // instance. The payload travels as JSON text under the data key "message".
        Robolectric.setupService(FCM.class).onMessageReceived(
                new RemoteMessage.Builder("isport@fcm.googleapis.com").addData("message", message.toString()).build());
        // The shadow NotificationManager records each notify call, so this list holds what the
        // service posted.
        final List<Notification> posted = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one post is expected. Two posts, or none, fail here before index 0 is read.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** Taps the notification: its intent starts the main screen (after the intro was done). */
    static MainActivity tap(Notification notification) throws Exception {
        // Stage 2 is recorded first so the main screen boots as it would after the intro.
        OnboardingTracker.track(2, RuntimeEnvironment.getApplication());
        // The shadow PendingIntent exposes the Intent it wraps. The cast fails if that intent
        // starts anything other than MainActivity.
        return (MainActivity) boot(Shadows.shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void alertMessageShowsItsTextOnTap() throws Exception {
        // Act 2 carries a title in ttl and a text in msg. The title becomes EXTRA_TITLE on channel
        // "push", while the text appears only after the tap, in an AlertDialog.
        final Notification notification = receive(new JSONObject().put("act", 2).put("ttl", "Gól!").put("msg", "Sparta vede 1:0"));
        assertEquals("Gól!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("push", notification.getChannelId());
        tap(notification);
        // the promo offer may open over it after the subscription sync
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
                && "Sparta vede 1:0".equals(IntentsTest.dialogText((AlertDialog) dialog))));
    }

    @Test
    public void articleMessageOpensTheArticle() throws Exception {
        // Act 3 names article 101 through aid, with mid 1 and the title in at. The tap makes the
        // main screen start ArticleActivity next.
        final MainActivity main = tap(receive(new JSONObject().put("act", 3).put("msg", "Derby rozhodl gól v závěru")
                .put("aid", 101).put("mid", 1).put("at", "Sparta porazila Slavii v derby 2:1")));
        assertEquals(ArticleActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void matchMessageOpensTheMatchPage() throws Exception {
        // Act 4 carries the match id in mat. The url extra of the started WebViewActivity must end
        // with that same id, match=3311.
        final MainActivity main = tap(receive(new JSONObject().put("act", 4).put("msg", "Zápas začíná").put("mat", "3311")));
        final Intent web = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("match=3311"));
    }

    @Test
    public void linkMessageOpensTheLink() throws Exception {
        // Act 5 carries a full address, which reaches an ACTION_VIEW intent unchanged, so the data
        // string must match it exactly.
        final MainActivity main = tap(receive(new JSONObject().put("act", 5).put("msg", "Nová akce")
                .put("url", "https://www.publisher.example/akce")));
        final Intent view = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.publisher.example/akce", view.getDataString());
    }

    @Test
    public void newTokenIsKeptAndRegistered() throws Exception {
        // Registration runs after onNewToken returns, so settleUntil waits for both the server
        // post and the registered flag before any assert.
        Robolectric.setupService(FCM.class).onNewToken("token-from-push-server");
        settleUntil(() -> !server.getPosted("/push/register").isEmpty() && OnboardingTracker.isRegistered(RuntimeEnvironment.getApplication()));
        // The first /push/register post carries the new token, and the tracker stores the same
        // string locally.
        assertEquals("token-from-push-server", server.getPosted("/push/register").get(0).getString("token"));
        assertEquals("token-from-push-server", OnboardingTracker.getPushToken(RuntimeEnvironment.getApplication()));
        assertTrue(OnboardingTracker.isRegistered(RuntimeEnvironment.getApplication()));
    }
}
