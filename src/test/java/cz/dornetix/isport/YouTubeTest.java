/*
 * Opens a fixed article from the main list, taps a youtube: link in its body and boots the screen
 * that tap starts. openLink returns that Activity, so each test can check its class and then
 * either the id shown in the player panel or the no-video message.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A youtube: link in an article's body opens the YouTube player screen, which plays the linked id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class YouTubeTest extends AppTestBase {

    static Activity openLink(String url) throws Exception {
        final ArticleActivity article = ArticleExtrasTest.open(DrawerTest.openMain(), "Kvalifikace ovládl domácí jezdec");
        ArticleExtrasTest.tapLink(article, url);
        return boot(Shadows.shadowOf(article).getNextStartedActivity());
    }

    @Test
    public void youtubeLinkPlaysItsVideoInThePlayer() throws Exception {
        // The id after the youtube: scheme must be found inside youtube_panel, and the message
        // view stays hidden.
        final Activity player = openLink("youtube:Kv4lRx2026a");
        assertEquals(YouTubeActivity.class, player.getClass());
        assertNotNull(ArticleExtrasTest.find(player.findViewById(R.id.youtube_panel), "Kv4lRx2026a"));
        assertEquals(View.GONE, player.findViewById(R.id.youtube_message).getVisibility());
    }

    @Test
    public void linkWithoutAnIdSaysThereIsNoVideo() throws Exception {
        // A link with an empty id still opens the screen, which shows the youtube_no_video string
        // in its message view.
        final Activity player = openLink("youtube:");
        final TextView message = player.findViewById(R.id.youtube_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(player.getString(R.string.youtube_no_video), message.getText().toString());
    }
}
