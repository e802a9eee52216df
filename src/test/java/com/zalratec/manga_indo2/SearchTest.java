/*
 * Tests the search screen against a local site of three manga: opening it from the main menu,
 * narrowing the titles as text is typed, and opening a manga by tapping its row. The setup builds
 * the site, starts the main screen, waits for its drawer to load, clicks the search menu item and
 * builds the search activity from the intent that click records. It then waits for all three rows
 * and finds the SearchView by walking the window's view tree. The tests set queries on that view
 * and read the row titles back through TestSite.texts, and the site is stopped after each test.
 */
package com.zalratec.manga_indo2;

import static com.zalratec.manga_indo2.TestSite.texts;
import static com.zalratec.manga_indo2.TestSite.start;
import static com.zalratec.manga_indo2.TestSite.drawer;
import static com.zalratec.manga_indo2.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.activity.MainActivity;
import com.zalratec.manga_indo2.activity.SearchActivity;
import com.zalratec.manga_indo2.common.MangaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSite site;
    private SearchActivity search;
    private SearchView searchView;
    private ListView results;

    @Before
    public void openSearchFromTheMainMenu() throws Exception {
        // One entry per listing page; two titles contain "harbor" in different case and one
        // contains "lant", and the filter tests below depend on exactly these texts.
        site = TestSite.create(folder.getRoot(), 1)
                .manga("blue-harbor", "Blue Harbor", 30, "Action", 1)
                .manga("harbor-lights", "harbor lights", 20, "Comedy", 1)
                .manga("iron-lantern", "Iron Lantern", 10, "Comedy", 1);
        MainActivity main = start();
        ListView drawer = drawer(main);
        // The drawer reaching 16 entries is the sign the main screen has finished loading, so the
        // menu click below hits a ready activity.
        waitFor(() -> drawer.getAdapter().getCount() == 16);
        shadowOf(main).clickMenuItem(R.id.action_search);
        // Robolectric records started intents instead of launching them, so the search activity is
        // built by hand from the recorded intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        results = (ListView) search.findViewById(R.id.lstDetail);
        // All three manga must be listed before the tests start filtering, otherwise an early
        // assertion would see a partial list.
        waitFor(() -> results.getAdapter().getCount() == 3);
        searchView = find(search.getWindow().getDecorView());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Depth-first search that returns the first SearchView in pre-order, or null if the tree has
     * none; a view that is not a ViewGroup ends the loop at once through its condition.
     */
    private static SearchView find(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void typedTextNarrowsTheTitlesAndATapOpensTheManga() {
        assertEquals(Arrays.asList("Blue Harbor", "harbor lights", "Iron Lantern"), texts(results, R.id.txtManga));
        // Passing false filters the list without submitting the query; "lant" matches only "Iron
        // Lantern".
        searchView.setQuery("lant", false);
        assertEquals(Arrays.asList("Iron Lantern"), texts(results, R.id.txtManga));

        // The click goes to the row view the adapter builds, so it depends on a listener set on
        // that row rather than on the ListView's item-click path.
        results.getAdapter().getView(0, null, results).performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Iron Lantern", DetailActivity.mangaInfo.name);
        // The stored link shows that the tap also saved the manga under its title, with the URL
        // built from its slug.
        assertEquals("http://www.komikid.com/manga/iron-lantern", MangaStore.loadManga("Iron Lantern").link);
    }

    @Test
    public void filterIgnoresCaseAndEmptyTextShowsAll() {
        // Upper-case "HARBOR" still matches both "Blue Harbor" and "harbor lights".
        searchView.setQuery("HARBOR", false);
        assertEquals(Arrays.asList("Blue Harbor", "harbor lights"), texts(results, R.id.txtManga));
        searchView.setQuery("none of these", false);
        assertEquals(Collections.emptyList(), texts(results, R.id.txtManga));
        // Clearing the query brings back all three titles.
        searchView.setQuery("", false);
        assertEquals(3, texts(results, R.id.txtManga).size());
    }
}
