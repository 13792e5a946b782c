/*
 * Exercises the discussion screen against the stub server. open builds the activity from the
 * intent DiscussionActivity.start recorded and waits for the first comment row. until advances the
 * main looper and also sleeps in real time, because replies arrive asynchronously. row scrolls a
 * position into view before asking for its holder, since RecyclerView has holders only for
 * laid-out rows. Row 0 is the login or input row and the comments follow in thread order, with
 * indent reading the left margin that marks nesting. One test checks the thread and the switch to
 * the input after signing in; the other posts, replies, likes, edits and reports, then reopens the
 * screen to see the server's copy.
 */
package cz.dornetix.isport;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ad.CommentInputViewHolder;
import cz.dornetix.login.LoginActivity;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The discussion of an article (stubs/data/discussion/101.json: comment 2 answers comment 1):
 * the nested thread, writing while signed out and signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest extends AppTestBase {

    /** Opens discussion 101 with the intent the app builds for it. */
    static ActivityController<DiscussionActivity> open(MainActivity main) throws Exception {
        DiscussionActivity.start(101, main);
        final Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // setup runs the activity through create, start and resume with the intent the app built.
        final ActivityController<DiscussionActivity> discussion = Robolectric.buildActivity(DiscussionActivity.class, intent).setup();
        // Row 1 is the first comment, so the wait ends once the served thread is on screen.
        until(() -> row(discussion.get(), 1) != null);
        return discussion;
    }

    /** Lets the main thread run until the condition holds (at most about ten seconds). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms of looper time plus a 50 ms sleep, about ten seconds of real
        // time. The condition is checked before each round, so the loop ends as soon as it holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails the test here instead of at a
        // later, less clear assertion.
        assertTrue(done.getAsBoolean());
    }

    /** The shown row at a position of the list, scrolled into view. */
    static RecyclerView.ViewHolder row(DiscussionActivity discussion, int position) {
        discussion.recyclerView.scrollToPosition(position);
        // Idling lets the scroll lay out the row; findViewHolderForAdapterPosition returns null
        // for a position that is not laid out.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return discussion.recyclerView.findViewHolderForAdapterPosition(position);
    }

    static String text(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.comment_text)).getText().toString();
    }

    static int indent(RecyclerView.ViewHolder row) {
        // The cast requires comment_content to sit directly in a FrameLayout; a larger left margin
        // means a deeper reply.
        return ((FrameLayout.LayoutParams) row.itemView.findViewById(R.id.comment_content).getLayoutParams()).leftMargin;
    }

    @Test
    public void signedOutThreadLoadsNestedAndLoginBringsTheInput() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        final ActivityController<DiscussionActivity> controller = open(main);
        final DiscussionActivity discussion = controller.get();
        assertEquals("Skvělý zápas, Sparta si výhru zasloužila.", text(row(discussion, 1)));
        assertEquals("Souhlasím, hlavně druhý poločas.", text(row(discussion, 2)));
        // Comment 2 answers comment 1, so it is indented further.
        assertTrue(indent(row(discussion, 2)) > indent(row(discussion, 1)));
        assertEquals("Rozhodčí měl odpískat penaltu.", text(row(discussion, 3)));
        // Comment 3 is top-level again, at the same margin as comment 1.
        assertEquals(indent(row(discussion, 1)), indent(row(discussion, 3)));

        // signed out, a reply sends the user to login; the first row offers it too
        row(discussion, 3).itemView.findViewById(R.id.comment_reply).performClick();
        assertEquals(LoginActivity.class.getName(), DrawerTest.started(discussion));
        row(discussion, 0).itemView.findViewById(R.id.button_login).performClick();
        // The activity is paused during sign-in and resumed after it, as when returning from the
        // login screen, so the resume makes it refresh.
        controller.pause();
        signIn(discussion, "jan.novak@example.cz", "Sport2026");
        controller.resume();
        // After sign-in, row 0 turns from the login offer into the comment input.
        until(() -> row(discussion, 0) instanceof CommentInputViewHolder);
        assertEquals(discussion.getString(R.string.menu_logged_as, "Jan Novák"),
                ((TextView) row(discussion, 0).itemView.findViewById(R.id.comment_user)).getText().toString());
    }

    @Test
    public void signedInWritingReachesTheServerAndShowsAfterReload() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        DrawerTest.tap(main, R.id.menu_login);
        signIn(main, "jan.novak@example.cz", "Sport2026");
        final DiscussionActivity discussion = open(main).get();

        // a new comment, then a reply to comment 3
        send(row(discussion, 0), "Derby jako vždy skvělé.");
        // The new top-level comment appears at row 4, after the three served comments.
        until(() -> server.getPosted("/discussion/101").size() == 1 && row(discussion, 4) != null);
        row(discussion, 3).itemView.findViewById(R.id.comment_reply).performClick();
        // the input moves under comment 3 (row 3 while it is out of the top row)
        send(row(discussion, 3), "Nemyslím si.");
        // Six items: the input row, three served comments, the new comment and the reply.
        until(() -> server.getPosted("/discussion/101").size() == 2 && discussion.adapter.getItemCount() == 6);

        // like comment 1
        row(discussion, 1).itemView.findViewById(R.id.comment_rating).performClick();
        // A like is posted separately, to the votes path of the discussion.
        until(() -> server.getPosted("/discussion/101/votes").size() == 1);

        // edit the own comment (the last top-level one), report comment 3
        menu(discussion, 5, 1);
        final androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.comment_edittext)).setText("Derby jako vždy skvělé, 2:1.");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait also requires the edit dialog to close, so the next menu call does not pick up
        // a stale dialog.
        until(() -> server.getPosted("/discussion/101").get(0).optString("text").endsWith("2:1.") && !discussion.dialog.isShowing());
        menu(discussion, 3, 0);
        final androidx.appcompat.app.AlertDialog report = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.comment_edittext)).setText("Urážka");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> server.getPosted("/discussion/101/reports").size() == 1 && !discussion.dialog.isShowing());
        // Success is reported in a separate alert dialog whose message is the report-success
        // string.
        assertEquals(discussion.getString(R.string.comment_report_successful),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Urážka", server.getPosted("/discussion/101/reports").get(0).getString("text"));

        // opened again, the discussion shows all of it from the server
        final DiscussionActivity again = open(main).get();
        // Reopened, the rating of comment 1 shows the count the server now holds: five likes.
        assertEquals(discussion.getString(R.string.comment_likes, 5),
                ((TextView) row(again, 1).itemView.findViewById(R.id.comment_rating)).getText().toString());
        // A reply is prefixed with @ and the name of the author being answered, and it is shown
        // nested under comment 3.
        assertEquals("@Tomáš Nemyslím si.", text(row(again, 4)));
        assertTrue(indent(row(again, 4)) > indent(row(again, 3)));
        assertEquals("Derby jako vždy skvělé, 2:1.", text(row(again, 5)));

        // the like withdrawn there, then on the first screen, which still shows it: no like stays
        row(again, 1).itemView.findViewById(R.id.comment_rating).performClick();
        until(() -> server.getPosted("/discussion/101/votes").get(0).optInt("vote") == 0);
        // The first screen still shows the like; tapping it there must not post a new like, so the
        // stored vote stays 0.
        row(discussion, 1).itemView.findViewById(R.id.comment_rating).performClick();
        settle();
        assertEquals(0, server.getPosted("/discussion/101/votes").get(0).getInt("vote"));
    }

    static void send(RecyclerView.ViewHolder input, String text) {
        ((EditText) input.itemView.findViewById(R.id.comment_input)).setText(text);
        // The text is set first, because the send tap reads it from the input field.
        input.itemView.findViewById(R.id.comment_send).performClick();
    }

    /** Opens the menu of a comment row and picks an item (0 report, 1 edit). */
    static void menu(DiscussionActivity discussion, int position, int item) {
        row(discussion, position).itemView.findViewById(R.id.comment_menu).performClick();
        // The popup's listener is called directly with the item whose id is the given number,
        // instead of clicking in the popup window.
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }
}
