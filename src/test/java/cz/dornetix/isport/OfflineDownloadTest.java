package cz.dornetix.isport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cd.Api;
import cd.OnboardingTracker;
import cz.dornetix.isport.model.Article;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The offline download of articles from the main screen's toolbar: the first-use confirmation,
 * the progress and the tabs it refreshes, the running icon that stops it, and how it follows the
 * screen's life (paused while away, re-attached after recreation, stopped when the screen closes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OfflineDownloadTest extends AppTestBase {

    /** The main screen, after the intro was done, with its lifecycle in the test's hands. */
    static ActivityController<MainActivity> start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        OnboardingTracker.track(2, context);
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    static MenuItem downloadItem(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_download);
    }

    static void tapDownload(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_download, 0);
    }

    static boolean downloading() {
        return Api.getInstance().isDownloading();
    }

    @Test
    public void firstUseAsksThenDownloadsEveryTabForReadingOffline() throws Exception {
        final MainActivity main = start().get();
        post("/articles/1", "{\"id\":998,\"title\":\"Nový článek z fotbalu\",\"date\":1797340000}");

        tapDownload(main);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.offline_dialog_title), Shadows.shadowOf(dialog).getTitle().toString());
        assertFalse(downloading());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        settleUntil(() -> !downloading());

        assertTrue(OnboardingTracker.isOfflineAccepted(main));
        // done: the bar and the running icon are gone, and each tab was refreshed as it finished
        assertFalse(downloading());
        assertEquals(View.GONE, main.offlineProgress.getVisibility());
        assertNull(downloadItem(main).getActionView());
        main.tabLayout.getTabAt(1).select();
        settle();
        assertTrue(MainScreenTest.shownTitles(main).contains("Nový článek z fotbalu"));
        // an article of a tab never opened is there without a connection
        final String url = System.getProperty("isport.server");
        System.setProperty("isport.server", "http://127.0.0.1:9");
        try {
            final int id = data("articles/5.json", "articles").getJSONObject(0).getInt("id");
            final Article article = new Article(id, 0);
            assertEquals(0, Api.getInstance().fetchArticle(article, true, main));
            assertTrue(article.getContent().length() > 0);
        } finally {
            System.setProperty("isport.server", url);
        }
    }

    @Test
    public void downloadWaitsWhileAwayAndReportsToTheRecreatedScreen() throws Exception {
        OnboardingTracker.setOfflineAccepted(true, RuntimeEnvironment.getApplication());
        final ActivityController<MainActivity> controller = start();
        final MainActivity first = controller.get();
        tapDownload(first);
        assertTrue(downloading());

        // the user leaves at once: nothing goes on while the screen is away
        controller.pause();
        settle();
        assertTrue(downloading());
        // the screen is recreated meanwhile and takes over the download
        controller.recreate();
        final MainActivity again = controller.get();
        assertNotSame(first, again);
        assertTrue(downloading());
        assertEquals(View.VISIBLE, again.offlineProgress.getVisibility());

        // back: it goes on and its end reaches the new screen
        controller.resume();
        settleUntil(() -> !downloading());
        assertFalse(downloading());
        assertEquals(View.GONE, again.offlineProgress.getVisibility());
        assertNull(downloadItem(again).getActionView());
    }

    @Test
    public void runningIconStopsTheDownloadAndSoDoesClosingTheScreen() throws Exception {
        OnboardingTracker.setOfflineAccepted(true, RuntimeEnvironment.getApplication());
        final ActivityController<MainActivity> controller = start();
        final MainActivity main = controller.get();
        tapDownload(main);
        // held while the user is away, so that the running icon can be seen
        controller.pause();
        settle();
        assertTrue(downloading());
        assertEquals(View.VISIBLE, main.offlineProgress.getVisibility());
        assertSame(main.downloadIcon, downloadItem(main).getActionView());
        controller.resume();

        downloadItem(main).getActionView().performClick();
        assertFalse(downloading());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.offlineProgress.getVisibility());
        assertNull(downloadItem(main).getActionView());

        // a download still running when the user closes the screen ends with it
        tapDownload(main);
        assertTrue(downloading());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(downloading());
    }
}
