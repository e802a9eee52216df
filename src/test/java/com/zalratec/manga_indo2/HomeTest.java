/*
 * Exercises the home list against a local test site. It covers paging on scroll with a retry after
 * a failed page, genre filtering from the drawer, and the row contents: views, new and favorite
 * badges, cover, description and update date. It also covers the description task's cache. Each
 * test builds the site with the manga it needs. It then polls list text with waitFor, because
 * pages, covers and descriptions arrive from background work.
 */
package com.zalratec.manga_indo2;

import static com.zalratec.manga_indo2.TestSite.texts;
import static com.zalratec.manga_indo2.TestSite.start;
import static com.zalratec.manga_indo2.TestSite.list;
import static com.zalratec.manga_indo2.TestSite.drawer;
import static com.zalratec.manga_indo2.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.activity.MainActivity;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaDescriptionTask;
import com.zalratec.manga_indo2.common.MangaStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSite site;

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void homePagesOnScrollAndGenreRowFilters() throws Exception {
        // There are four manga ordered by views, and the first page shows two of them: Alpha and
        // Beta come first, then Gamma and Delta after a scroll.
        site = TestSite.create(folder.getRoot(), 2)
                .manga("a", "Alpha", 40, "Action", 1)
                .manga("b", "Beta", 30, "Comedy", 1)
                .manga("c", "Gamma", 20, "Action, Comedy", 1)
                .manga("d", "Delta", 10, "Comedy", 1);
        MainActivity activity = start();
        waitFor(() -> texts(list(activity), R.id.txtManga).size() == 2);
        assertEquals(Arrays.asList("Alpha", "Beta"), texts(list(activity), R.id.txtManga));

        // A page that the site fails to give is told and asked for again on the next scroll.
        File settings = new File(site.data, "site.properties");
        // The good settings are saved so they can be written back once the failure has been seen.
        byte[] good = Files.readAllBytes(settings.toPath());
        TestSite.write(settings, "pageSize=\\u00zz\n");
        // Scrolling to the last row asks for the next page.
        list(activity).setSelection(list(activity).getCount() - 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        Files.write(settings.toPath(), good);
        // After the failure the loading footer stays in place, so a later scroll can ask again.
        assertEquals(1, list(activity).getFooterViewsCount());
        // The scroll is repeated inside the wait because each new page request starts only on a
        // scroll.
        waitFor(() -> {
            list(activity).setSelection(list(activity).getCount() - 1);
            return texts(list(activity), R.id.txtManga).size() == 4;
        });
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Delta"), texts(list(activity), R.id.txtManga));
        // Past the last page an empty page takes the loading footer away.
        list(activity).setSelection(list(activity).getCount() - 1);
        waitFor(() -> list(activity).getFooterViewsCount() == 0);

        ListView drawer = drawer(activity);
        waitFor(() -> drawer.getAdapter().getCount() == 16);
        // Drawer row 6 is the first genre, Action. Gamma's genres include Action, so Gamma is
        // listed after Alpha.
        drawer.performItemClick(null, 6, 0);
        waitFor(() -> texts(list(activity), R.id.txtManga).equals(Arrays.asList("Alpha", "Gamma")));

        // Row 0 goes back to Home, starting again from its first page.
        drawer.performItemClick(null, 0, 0);
        waitFor(() -> texts(list(activity), R.id.txtManga).equals(Arrays.asList("Alpha", "Beta")));

        list(activity).getAdapter().getView(1, null, list(activity)).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        // The detail screen takes its manga from the static DetailActivity.mangaInfo, which the
        // row click set to Beta.
        assertEquals("Beta", DetailActivity.mangaInfo.name);
    }

    @Test
    public void rowsShowViewsBadgesCoverAndDescription() throws Exception {
        // Four manga are listed here, so all four entries fall in the first request.
        site = TestSite.create(folder.getRoot(), 4)
                .manga("alpha", "Alpha", 1234, "Action", 2)
                .manga("zed", "Zed", 5, "Comedy", 1)
                .manga("broken", "Broken", 0, "Comedy", 1)
                .manga("omega", "Omega", 0, "Comedy", 1);
        // Rewriting Broken's data with a non-numeric view count makes its entry fail to parse.
        // Omega, which comes after it, is never listed.
        TestSite.write(new File(site.data, "manga/broken/manga.properties"), "title=Broken\nviews=many\n");
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.init(context);
        Manga stored = new Manga();
        stored.name = "Alpha";
        // A stored copy marked new with only one chapter checks two things: the new badge, and
        // that the site's two chapters do not replace the stored copy.
        stored.isNew = true;
        stored.chapters.add(new Manga.Chapter());
        MangaStore.writeManga(stored);
        // Zed is the only favorite, so only its row shows the favorite badge.
        AppConfig.getInstance(context).putList("FAVORITES", new ArrayList<String>(Arrays.asList("Zed")));

        MainActivity activity = start();
        ListView home = list(activity);
        // The entry that cannot be parsed ends the page; the entries before it stay.
        waitFor(() -> texts(home, R.id.txtManga).size() == 2);
        assertEquals(Arrays.asList("Alpha", "Zed"), texts(home, R.id.txtManga));
        // View counts are grouped with commas, so 1234 shows as "1,234 views".
        assertEquals(Arrays.asList("1,234 views", "5 views"), texts(home, R.id.txtViews));

        View alpha = home.getAdapter().getView(0, null, home);
        View zed = home.getAdapter().getView(1, null, home);
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.imgNew).getVisibility());
        // A hidden badge uses INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, alpha.findViewById(R.id.imgFavorites).getVisibility());
        assertEquals(View.INVISIBLE, zed.findViewById(R.id.imgNew).getVisibility());
        assertEquals(View.VISIBLE, zed.findViewById(R.id.imgFavorites).getVisibility());

        // Listed manga are stored when new; a stored one keeps its stored copy.
        assertEquals(1, MangaStore.loadManga("Alpha").chapters.size());
        // Zed was stored from the list because it was new. Broken, the entry that failed, was not
        // stored.
        assertTrue(MangaStore.hasManga("Zed"));
        assertFalse(MangaStore.hasManga("Broken"));

        waitFor(() -> "Action".equals(((TextView) alpha.findViewById(R.id.txtDesc)).getText().toString()));
        assertEquals("02 Mar. 2017", ((TextView) alpha.findViewById(R.id.txtUpdate)).getText().toString());
        // The description cache for Alpha is a string set holding "01-" plus the status and "02-"
        // plus the update date.
        assertEquals(new HashSet<String>(Arrays.asList("01-Action", "02-02 Mar. 2017")),
                context.getSharedPreferences("MangaDesc", 0).getStringSet("Alpha", null));
        // The cover is saved as the manga name with .jpg in AppConfig.coverFolder, and its size
        // matches the site's cover file.
        File cover = new File(AppConfig.coverFolder, "Alpha.jpg");
        waitFor(cover::isFile);
        assertEquals(new File(site.data, "manga/alpha/cover.png").length(), cover.length());

        // A reused row shows no earlier item's cover, and a load for an earlier item leaves it.
        File zedCover = new File(AppConfig.coverFolder, "Zed.jpg");
        waitFor(zedCover::isFile);
        // With Zed's cover file deleted, showing Zed needs a new load, which the held executor
        // below keeps pending.
        zedCover.delete();
        List<Runnable> queued = new ArrayList<Runnable>();
        // Background tasks are collected instead of run, so the test decides when Zed's load runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        View row = home.getAdapter().getView(0, null, home);
        ImageView rowCover = (ImageView) row.findViewById(R.id.imgManga);
        assertNotNull(rowCover.getDrawable());
        // Rebinding the same row to Zed clears Alpha's cover before Zed's load has run.
        home.getAdapter().getView(1, row, home);
        assertNull(rowCover.getDrawable());
        // Rebinding the row to Alpha shows its cover again straight away.
        home.getAdapter().getView(0, row, home);
        Drawable alphaCover = rowCover.getDrawable();
        // Running the held Zed load and draining the main looper must leave Alpha's cover in
        // place, because the row now belongs to Alpha.
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(alphaCover, rowCover.getDrawable());
    }

    @Test
    public void descriptionComesFromItsCacheUnlessTheCacheIsIncomplete() throws Exception {
        site = TestSite.create(folder.getRoot(), 4).manga("alpha", "Alpha", 1, "Action", 1);
        Context context = RuntimeEnvironment.getApplication();
        Manga manga = new Manga();
        manga.name = "Alpha";
        Set<String> cached = new TreeSet<String>(Arrays.asList("01-Cached", "02-09 Jan. 2017"));
        // The cache holds both numbered entries, so the task takes the status and the date from it
        // without reading the site.
        context.getSharedPreferences("MangaDesc", 0).edit().putStringSet("Alpha", cached).commit();
        TextView status = new TextView(context);
        TextView date = new TextView(context);

        new MangaDescriptionTask(context, manga, status, date)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://www.komikid.com/manga/alpha");
        waitFor(() -> "Cached".equals(status.getText().toString()));
        // The cached date is also written to the manga's updateDate.
        assertEquals("09 Jan. 2017", manga.updateDate);

        context.getSharedPreferences("MangaDesc", 0).edit()
                .putStringSet("Alpha", new HashSet<String>(Arrays.asList("01-Cached"))).commit();
        new MangaDescriptionTask(context, manga, status, date)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://www.komikid.com/manga/alpha");
        waitFor(() -> "Action".equals(status.getText().toString()));
        assertEquals("01 Mar. 2017", date.getText().toString());
    }
}
