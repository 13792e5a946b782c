/*
 * Launches the main screen the way the launcher does and checks the tabs, the article list of the
 * current page, pull to refresh and the logo's jump back home against the served JSON. shownTitles
 * reads the titles of the article rows on the pager's current page through the activity's
 * fragmentCache, and every test compares those titles with the data files the server serves. After
 * a tab change or refresh, settle runs before reading so that loading and layout have finished.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen as a user starts it from the launcher, on the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MainScreenTest extends AppTestBase {

    /** Titles shown by the article list of the pager's current page. */
    static List<String> shownTitles(MainActivity activity) {
        // fragmentCache is indexed by pager position, so this reads the fragment of the selected
        // page only.
        final View page = activity.fragmentCache.get(activity.viewPager.getCurrentItem()).getView();
        final RecyclerView list = page.findViewById(R.id.recycler_view);
        final List<String> out = new ArrayList<>();
        // Only attached rows are counted, so titles scrolled out of layout are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    @Test
    public void startShowsCategoryTabsAndHomeArticlesAndOpensIntro() throws Exception {
        final MainActivity activity = (MainActivity) launch();

        final TabLayout tabs = activity.tabLayout;
        final List<String> expectedTabs = new ArrayList<>();
        expectedTabs.add(activity.getString(R.string.tab_homepage));
        // The first tab is always the homepage; each category from categories.json follows in
        // served order.
        expectedTabs.addAll(titles(data("categories.json", "categories")));
        assertEquals(expectedTabs.size(), tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertEquals(expectedTabs.get(i), tabs.getTabAt(i).getText().toString());
        }
        final List<String> expectedArticles = titles(data("articles/0.json", "articles"));
        // The list may lay out fewer rows than were served, so only the prefix of the same length
        // is compared; the next check keeps an empty list from passing trivially.
        assertEquals(expectedArticles.subList(0, shownTitles(activity).size()), shownTitles(activity));
        assertTrue(shownTitles(activity).size() > 0);

        // a first run opens the intro over the main screen
        final Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void categoryTabListsThatCategorysArticles() throws Exception {
        final MainActivity activity = (MainActivity) launch();
        // Tab 2 is the second category, because tab 0 is the homepage: tab i shows categories[i −
        // 1], here categories[1].
        activity.tabLayout.getTabAt(2).select();
        settle();

        assertEquals(2, activity.viewPager.getCurrentItem());
        final int categoryId = data("categories.json", "categories").getJSONObject(1).getInt("id");
        final List<String> expected = titles(data("articles/" + categoryId + ".json", "articles"));
        assertEquals(expected, shownTitles(activity));
    }

    @Test
    public void pullToRefreshLoadsWhatTheServerHasNow() throws Exception {
        final MainActivity activity = (MainActivity) launch();
        final int before = shownTitles(activity).size();
        // The new article is added to the home feed, which is page 0, the page the refresh below
        // acts on.
        post("/articles/0", "{\"id\":999,\"title\":\"Nový článek po obnovení\",\"date\":1797340000}");

        final SwipeRefreshLayout swipe = activity.fragmentCache.get(0).getView().findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout.setRefreshing does not notify the listener, so the private listener
        // is called directly as a pull gesture would.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();

        assertTrue(shownTitles(activity).contains("Nový článek po obnovení"));
        // Exactly one more row: the refresh must replace the list with the server's current one,
        // not append it to what was shown.
        assertEquals(before + 1, shownTitles(activity).size());
    }

    @Test
    public void logoOnACategoryAtTheTopGoesBackHome() throws Exception {
        final MainActivity activity = (MainActivity) launch();
        final ViewPager pager = activity.viewPager;
        // Any tab other than the homepage would do; tab 3 makes the jump back to page 0 visible.
        activity.tabLayout.getTabAt(3).select();
        settle();
        assertEquals(3, pager.getCurrentItem());

        activity.findViewById(R.id.logo).performClick();
        settle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.tabLayout.getTabAt(0).isSelected());
    }
}
