/*
 * Covers the Favorites and Recent sections of the main screen. It adds a favorite from the detail
 * screen, counts a favorite's new chapter on the drawer, merges a saved manga into its stored
 * copy, sorts favorites, and removes or clears entries in edit mode. Two tests seed favorites with
 * storeFavorites and then open a section through its drawer row.
 */
package com.zalratec.manga_indo2;

import static com.zalratec.manga_indo2.TestSite.texts;
import static com.zalratec.manga_indo2.TestSite.start;
import static com.zalratec.manga_indo2.TestSite.list;
import static com.zalratec.manga_indo2.TestSite.drawer;
import static com.zalratec.manga_indo2.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.activity.MainActivity;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FavoritesRecentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSite site;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Opens a drawer section by its position: 1 is Favorites and 3 is Recent.
     */
    private static void section(MainActivity activity, int position) {
        drawer(activity).performItemClick(null, position, 0);
    }

    /**
     * Arguments come in name and date pairs, so their number must be even. Each Manga is stored
     * through MangaStore, and the FAVORITES list keeps the argument order, which the stored-order
     * sort later shows.
     */
    private void storeFavorites(String... namesAndDates) {
        AppConfig.init(context);
        ArrayList<String> favorites = new ArrayList<String>();
        for (int i = 0; i < namesAndDates.length; i += 2) {
            Manga manga = new Manga();
            manga.name = namesAndDates[i];
            manga.updateDate = namesAndDates[i + 1];
            MangaStore.writeManga(manga);
            favorites.add(manga.name);
        }
        AppConfig.getInstance(context).putList("FAVORITES", favorites);
    }

    @Test
    public void openedFavoriteShowsInFavoritesAndRecentAndItsNewChapterIsCounted() throws Exception {
        // Alpha has 9 views to Beta's 5, so it is expected at home row 0, the row that is opened
        // next.
        site = TestSite.create(folder.getRoot(), 3).manga("alpha", "Alpha", 9, "Action", 2).manga("beta", "Beta", 5, "Action", 1);
        MainActivity main = start();
        waitFor(() -> texts(list(main), R.id.txtManga).size() == 2);
        list(main).getAdapter().getView(0, null, list(main)).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        waitFor(() -> chapters.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Chapter 2", "Chapter 1"), texts(chapters, R.id.txtChapterName));
        // Favoriting lists Alpha under FAVORITES and stores it with both chapters seen on the
        // detail screen.
        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        assertEquals(Arrays.asList("Alpha"), AppConfig.getInstance(context).getList("FAVORITES"));
        assertEquals(2, MangaStore.loadManga("Alpha").chapters.size());

        section(main, 1);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Alpha")));
        // Opening the detail screen has already put Alpha in Recent.
        section(main, 3);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Alpha")));

        // Appending a third chapter to the site's data lets the next start find a new chapter for
        // this favorite.
        Files.write(new File(site.data, "manga/alpha/manga.properties").toPath(),
                "chapter.3=Chapter 3|09 Mar. 2017\n".getBytes(), StandardOpenOption.APPEND);
        MainActivity next = start();
        // The count on the drawer's Favorites row becomes 1 once the check finds Alpha's new
        // chapter. Alpha is then stored with isNew set and Chapter 3 as its latest chapter.
        waitFor(() -> "1".equals(((TextView) drawer(next).getAdapter().getView(1, null, drawer(next))
                .findViewById(R.id.txt_count)).getText().toString()));
        assertTrue(MangaStore.loadManga("Alpha").isNew);
        assertEquals("Chapter 3", MangaStore.loadManga("Alpha").chapter);
    }

    @Test
    public void saveKeepsReadMarksAndStoredPagesUnderTheGivenManga() throws Exception {
        // The site is created here even though this test never uses it. This is because stopSite
        // calls site.stop() after every test.
        site = TestSite.create(folder.getRoot(), 3);
        AppConfig.init(context);
        Manga stored = new Manga();
        stored.name = "Alpha";
        stored.desc = "old";
        Manga.Chapter read = new Manga.Chapter();
        read.name = "Chapter 1";
        read.isRead = true;
        read.images.add(new Manga.Page());
        stored.chapters.add(read);
        MangaStore.writeManga(stored);

        Manga given = new Manga();
        given.name = "Alpha";
        given.desc = "new";
        Manga.Chapter fresh = new Manga.Chapter();
        fresh.name = "Chapter 1";
        fresh.downloadStatus = 1;
        given.chapters.add(fresh);
        // saveManga merges the given manga into the stored copy. The given description and
        // download status are taken, while the stored read mark and pages of the same-named
        // chapter are kept.
        MangaStore.saveManga(given);

        Manga saved = MangaStore.loadManga("Alpha");
        assertEquals("new", saved.desc);
        assertTrue(saved.chapters.get(0).isRead);
        assertEquals(1, saved.chapters.get(0).images.size());
        assertEquals(1, saved.chapters.get(0).downloadStatus);
    }

    @Test
    public void favoritesSortByTitleByNewestDateOrStoredOrder() throws Exception {
        site = TestSite.create(folder.getRoot(), 3);
        // Alpha's date cannot be parsed. The stored order is beta, Alpha, Gamma, which is what the
        // section shows first.
        storeFavorites("beta", "05 Mar. 2017", "Alpha", "no date", "Gamma", "01 Jan. 2018");
        MainActivity main = start();
        section(main, 1);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("beta", "Alpha", "Gamma")));

        shadowOf(main).clickMenuItem(R.id.sortAZ);
        // Title sort ignores case, so lower-case beta comes last.
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Alpha", "Gamma", "beta")));
        // An unparsable date counts as now, so it comes first.
        shadowOf(main).clickMenuItem(R.id.sortTime);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Alpha", "Gamma", "beta")));
        // The chosen sort is kept under OTHER_SORT in MangaInfo, and 2 is the value stored for
        // sortTime.
        assertEquals(2, context.getSharedPreferences("MangaInfo", 0).getInt("OTHER_SORT", 0));
        // Storing the favorites again gives Alpha a parsable 2016 date, so time sort, newest
        // first, gives Gamma (2018), beta (2017), then Alpha (2016).
        storeFavorites("beta", "05 Mar. 2017", "Alpha", "01 Jan. 2016", "Gamma", "01 Jan. 2018");
        shadowOf(main).clickMenuItem(R.id.sortTime);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Gamma", "beta", "Alpha")));
        // Recent sort goes back to the stored FAVORITES order.
        shadowOf(main).clickMenuItem(R.id.sortRecent);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("beta", "Alpha", "Gamma")));
    }

    @Test
    public void checkedFavoritesAreRemovedOnOkAndRecentIsCleared() throws Exception {
        site = TestSite.create(folder.getRoot(), 3);
        // The dates are empty because this test only checks names and removal.
        storeFavorites("Alpha", "", "Beta", "", "Gamma", "");
        // Recent is stored as Beta then Alpha, the order the Recent section shows later.
        AppConfig.getInstance(context).putList("RECENT", new ArrayList<String>(Arrays.asList("Beta", "Alpha")));
        MainActivity main = start();
        section(main, 1);
        waitFor(() -> texts(list(main), R.id.txtManga).size() == 3);

        shadowOf(main).clickMenuItem(R.id.action_edit);
        // Row 2 is Gamma, and clicking a row in edit mode marks it for removal.
        list(main).getAdapter().getView(2, null, list(main)).performClick();
        shadowOf(main).clickMenuItem(R.id.action_ok);
        // OK removes the marked favorite right away, since this check runs without waiting.
        assertEquals(Arrays.asList("Alpha", "Beta"), AppConfig.getInstance(context).getList("FAVORITES"));
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Alpha", "Beta")));

        shadowOf(main).clickMenuItem(R.id.action_edit);
        list(main).getAdapter().getView(0, null, list(main)).performClick();
        // Cancel drops the mark on Alpha and leaves the favorites unchanged.
        shadowOf(main).clickMenuItem(R.id.action_cancel);
        assertEquals(Arrays.asList("Alpha", "Beta"), AppConfig.getInstance(context).getList("FAVORITES"));

        section(main, 3);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Beta", "Alpha")));
        shadowOf(main).clickMenuItem(R.id.action_clear);
        // Clearing empties the list at once, with no wait, and removes the stored RECENT list.
        assertEquals(Collections.emptyList(), texts(list(main), R.id.txtManga));
        assertTrue(AppConfig.getInstance(context).getList("RECENT").isEmpty());
    }
}
