/*
 * Robolectric tests for the e-paper, driven the way a user would: sign in, get a subscription from
 * the test server, open the issue list from the drawer, then download, read and delete issues.
 * openIssues gets a subscriber as far as the list, and downloadFirst builds on it by downloading
 * the top issue, so the reader tests start with pages on disk. The server state is changed by
 * posting JSON and syncing, and the next started activity is read from the shadow queue. That
 * queue has to be emptied of earlier starts before the one a tap opens can be read.
 */
package cz.dornetix.isport;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import cd.SubscriptionUtils;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The e-paper: the issue list a subscriber opens from the drawer, and the reader of a downloaded
 * issue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class EpaperTest extends AppTestBase {

    /** A subscriber (the stand-in server's subscription of the account) opens the issues. */
    static IssueListActivity openIssues() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        DrawerTest.tap(main, R.id.menu_login);
        signIn(main, "jan.novak@example.cz", "Sport2026");
        // The active subscription must be on the server before the sync on the next line reads it.
        // The account is identified by the same id the sign-in above used.
        post("/subscription/u-1001", "{\"active\":true,\"valid_to\":\"31. 12. 2026\",\"state\":1}");
        SubscriptionUtils.syncSubscription(main);
        // Runs after the sync and before the tap on the issues item, so the drawer is rebuilt with
        // the synced subscription in place.
        main.updateNavigation();
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // what the sign-in opened
        }
        DrawerTest.tap(main, R.id.menu_issues);
        return (IssueListActivity) boot(Shadows.shadowOf(main).getNextStartedActivity());
    }

    /** The left issue panel of the list's first row. */
    static View firstIssue(IssueListActivity list) {
        return list.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.issue_left);
    }

    /**
     * The button's label is how the tests read an issue's state: download, delete or buy.
     */
    static String button(View issue) {
        return ((Button) issue.findViewById(R.id.issue_button)).getText().toString();
    }

    /**
     * Downloads the top issue and settles, so its page files exist before a reader is opened.
     */
    static IssueListActivity downloadFirst() throws Exception {
        final IssueListActivity list = openIssues();
        firstIssue(list).findViewById(R.id.issue_button).performClick();
        settle();
        return list;
    }

    /**
     * The first load holds 14 issues. Scrolling to the last row loads the rest, and a failed
     * refresh must keep what was already loaded.
     */
    @Test
    public void issuesAreListedPagedDownloadedAndDeleted() throws Exception {
        final IssueListActivity list = openIssues();
        final List<String> served = titles(data("issues.json", "issues"));
        assertEquals(served.get(0), ((TextView) firstIssue(list).findViewById(R.id.issue_title)).getText().toString());
        assertEquals(list.getString(R.string.issue_download), button(firstIssue(list)));
        assertEquals(14, list.issues.size());
        // Scrolling to the last adapter position makes the list ask for the next page. The test
        // then expects every served issue, in server order.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        settle();
        assertEquals(served.size(), list.issues.size());
        assertEquals(served.get(served.size() - 1), list.issues.get(served.size() - 1).getTitle());

        // a pull to refresh that the server answers with an error keeps the issues and says so
        System.setProperty("isport.server", server.getUrl() + "/chyba");
        try {
            // SwipeRefreshLayout offers no public way to fire its listener. Reading the private
            // mListener field calls exactly what a pull gesture would call.
            final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.swipeRefresh)).onRefresh();
            settle();
        } finally {
            System.setProperty("isport.server", server.getUrl());
        }
        assertEquals(served.size(), list.issues.size());
        assertEquals(list.getString(R.string.error_server_code, 404), ShadowToast.getTextOfLatestToast());

        list.recyclerView.scrollToPosition(0);
        drawFrames(list);
        firstIssue(list).findViewById(R.id.issue_button).performClick();
        settle();
        final File pages = new File(list.getFilesDir(), "iss/" + list.issues.get(0).getId());
        assertTrue(new File(pages, "1").exists());
        assertEquals(list.getString(R.string.issue_delete), button(firstIssue(list)));

        firstIssue(list).findViewById(R.id.issue_button).performClick();
        settle();
        assertFalse(pages.exists());
        assertEquals(list.getString(R.string.issue_download), button(firstIssue(list)));
    }

    /**
     * The reader's label is the current page over the page count; the downloaded issue has two
     * pages. Reopening the same issue must show the page it was left on.
     */
    @Test
    public void readerPagesAndKeepsThePage() throws Exception {
        final IssueListActivity list = downloadFirst();
        firstIssue(list).findViewById(R.id.issue_image).performClick();
        final Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(IssueActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<IssueActivity> reader = Robolectric.buildActivity(IssueActivity.class, intent).setup();
        final TextView page = reader.get().findViewById(R.id.issue_page);
        assertEquals("1 / 2", page.getText().toString());
        ((ViewPager) reader.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("2 / 2", page.getText().toString());
        reader.get().findViewById(R.id.close).performClick();
        assertTrue(reader.get().isFinishing());
        reader.pause().stop().destroy();

        firstIssue(list).findViewById(R.id.issue_image).performClick();
        final IssueActivity again = (IssueActivity) boot(Shadows.shadowOf(list).getNextStartedActivity());
        assertEquals("2 / 2", ((TextView) again.findViewById(R.id.issue_page)).getText().toString());
    }

    @Test
    public void readerRefusesAUserWhoseSubscriptionLapsed() throws Exception {
        final IssueListActivity list = downloadFirst();
        firstIssue(list).findViewById(R.id.issue_image).performClick();
        // The reader intent is captured while the subscription is still active, and booted again
        // at the end to check the reader itself refuses once access is gone.
        final Intent reader = Shadows.shadowOf(list).getNextStartedActivity();

        post("/subscription/u-1001", "{\"active\":false,\"state\":0}");
        SubscriptionUtils.syncSubscription(list);
        // Rebinding the rows and drawing a frame is what makes the button show the buy label after
        // the sync.
        list.adapter.notifyDataSetChanged();
        drawFrames(list);
        assertEquals(list.getString(R.string.issue_buy), button(firstIssue(list)));
        firstIssue(list).findViewById(R.id.issue_image).performClick();
        // A tap without access starts nothing and shows the terminated-print warning dialog
        // instead.
        assertNull(Shadows.shadowOf(list).getNextStartedActivity());
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.print_terminated_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // the reader's own intent (from the recent screens) closes at once
        assertTrue(boot(reader).isFinishing());
    }
}
