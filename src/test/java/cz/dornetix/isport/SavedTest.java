/*
 * Follows a saved article from start to finish: it is saved from the reader's menu, the process
 * restarts, and the article is then found on the Saved screen reached through the drawer. From
 * there it is opened, swiped away and restored with Undo. The helpers build on one another:
 * saveFromReaderAndRestart stores the entry, openSaved boots the Saved screen from the drawer
 * item, and openRow taps the row that matches TITLE. Saved state is read back through Api's
 * singleton. The offline step also clears the database and points the server property at an
 * unreachable address, so only the stored copy can supply the body.
 */
package cz.dornetix.isport;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import cd.Api;
import cz.dornetix.isport.model.Article;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Saved articles: saved from the reader's menu, listed by the drawer's Saved screen after a
 * restart, opened from there, removed by a swipe and put back by Undo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SavedTest extends AppTestBase {

    /**
     * Both the reader lookup and the saved list's row lookup match this title, and the checks
     * expect it to belong to article 101.
     */
    static final String TITLE = "Sparta porazila Slavii v derby 2:1";

    /** The reader's menu saves the article; then the app's process ends. */
    void saveFromReaderAndRestart() throws Exception {
        // The reader is opened from the main screen's list, and its menu holds the save item.
        final ArticleActivity article = ArticleExtrasTest.open(DrawerTest.openMain(), TITLE);
        article.findViewById(R.id.action_menu).performClick();
        article.findViewById(R.id.menu_save).performClick();
        // Restarting after the save means the Saved screen must later list the article from stored
        // data.
        freshInstall();
    }

    static SavedActivity openSaved() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        DrawerTest.tap(main, R.id.menu_saved);
        // The drawer item makes MainActivity start SavedActivity, and boot runs that recorded
        // intent.
        return (SavedActivity) boot(Shadows.shadowOf(main).getNextStartedActivity());
    }

    /** Taps the saved list's row: the article screen it opens. */
    static Intent openRow(SavedActivity saved) {
        ArticleExtrasTest.tapRow(saved.findViewById(R.id.recycler_view), TITLE);
        return Shadows.shadowOf(saved).getNextStartedActivity();
    }

    @Test
    public void articleSavedFromTheReaderIsListedAfterARestartAndOpens() throws Exception {
        saveFromReaderAndRestart();
        final Intent opened = openRow(openSaved());
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        // The article screen receives the whole list as the "rel" extra and the chosen index as
        // "art". A missing index, -1, would throw here instead of returning article 101.
        final ArrayList<Article> articles = opened.getParcelableArrayListExtra("rel");
        assertEquals(101, articles.get(opened.getIntExtra("art", -1)).getArticleId());
    }

    @Test
    public void swipeRemovesAndUndoKeepsTheCopyForReadingOffline() throws Exception {
        saveFromReaderAndRestart();
        final SavedActivity saved = openSaved();
        final RecyclerView list = saved.findViewById(R.id.recycler_view);
        // ItemTouchHelper keeps its callback in a private field. Reflection fetches it so onSwiped
        // can be called as a finished left swipe, without touch events.
        final Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // With its only row removed, the list shows its empty view, and an Article with id 101 is
        // no longer reported as saved.
        assertEquals(View.VISIBLE, saved.findViewById(R.id.empty).getVisibility());
        assertFalse(Api.getInstance().isSaved(new Article(101, 0)));

        // Idling 500 ms runs the queued UI work, so the snackbar's action view exists before it is
        // clicked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        saved.findViewById(R.id.snackbar_action).performClick();
        assertTrue(Api.getInstance().isSaved(new Article(101, 0)));

        // after a restart without a connection, and with the cache cleared, the body is still there
        freshInstall();
        // The database is cleared after the restart, so the body read later cannot come from that
        // cache.
        Api.getInstance().getDatabase().clear();
        final String url = System.getProperty("isport.server");
        // The server property points at a local port the test treats as unreachable, so any fetch
        // fails. The finally block restores the real address for later tests.
        System.setProperty("isport.server", "http://127.0.0.1:9");
        try {
            final ArticleActivity article = (ArticleActivity) boot(openRow(openSaved()));
            assertTrue(article.getCurrentArticle().getContent().contains("Podrobný text článku"));
        } finally {
            System.setProperty("isport.server", url);
        }
    }
}
