/*
 * Tests the chapter reader, which renders a chapter's pages as HTML in a WebView and moves between
 * chapters through a JavaScript bridge. Tests either reach the reader through the home and detail
 * screens or build it directly with open(). They check the rendered HTML, what is stored back
 * through MangaStore, local files for downloaded pages, auto-delete, and the read-mode and
 * orientation controls.
 */
package com.zalratec.manga_indo2;

import static com.zalratec.manga_indo2.TestSite.texts;
import static com.zalratec.manga_indo2.TestSite.start;
import static com.zalratec.manga_indo2.TestSite.list;
import static com.zalratec.manga_indo2.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.manga_indo2.activity.ChapterActivity;
import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.activity.MainActivity;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSite site;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception {
        // The site gets its own subfolder so that the temporary root can hold the downloads folder
        // that storedManga sets.
        site = TestSite.create(folder.newFolder("site"), 3).manga("alpha", "Alpha", 9, "Action", 3);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private static String page(ChapterActivity reader) {
        // Returns the HTML last passed to loadDataWithBaseURL. It holds the page image addresses
        // and the chapter links.
        return shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static String chapterName(ChapterActivity reader) {
        return ((TextView) reader.findViewById(R.id.txtChapterName)).getText().toString();
    }

    private static ChapterActivity.JsBridge bridge(ChapterActivity reader) {
        // Returns the object registered under the name AndroidFunction. Tests call its methods
        // directly in place of the page's previousChap() and nextChap() links.
        return (ChapterActivity.JsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
    }

    /** A stored manga of the site's three chapters, newest first, as the detail screen keeps it. */
    private Manga storedManga() {
        AppConfig.init(context);
        AppConfig.downloadFolder = new File(folder.getRoot(), "downloads").getPath();
        Manga manga = new Manga();
        manga.name = "Alpha";
        // Chapters are added newest first, so index 0 is Chapter 3 and index 2 is Chapter 1, none
        // of them with pages yet.
        for (int k = 3; k >= 1; k--) {
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = "Chapter " + k;
            chapter.link = "http://www.komikid.com/manga/alpha/" + k;
            manga.chapters.add(chapter);
        }
        MangaStore.writeManga(manga);
        return manga;
    }

    private ActivityController<ChapterActivity> open(Manga manga, int chapter) {
        // The reader takes its manga from this static field and the chapter index from the
        // iPosChapter extra, so the field must be set before the activity is built.
        ChapterActivity.currentManga = manga;
        return Robolectric.buildActivity(ChapterActivity.class,
                new Intent(context, ChapterActivity.class).putExtra("iPosChapter", chapter)).setup();
    }

    @Test
    public void tappedChapterShowsItsPagesAndMovesToNewerAndOlderChapters() throws Exception {
        MainActivity main = start();
        ListView home = list(main);
        waitFor(() -> texts(home, R.id.txtManga).size() == 1);
        home.getAdapter().getView(0, null, home).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        waitFor(() -> chapters.getAdapter().getCount() == 3);
        // The oldest chapter's download ends after the detail screen loaded the manga.
        Manga downloaded = MangaStore.loadManga("Alpha");
        // Index 2 is Chapter 1. Marking its download done only in the store, after the detail
        // screen loaded, lets the end of the test check that the reader keeps this state.
        downloaded.chapters.get(2).downloadStatus = 2;
        downloaded.chapters.get(2).downloadNumber = 2;
        MangaStore.writeManga(downloaded);
        // Row 1 is Chapter 2, a middle chapter.
        chapters.performItemClick(null, 1, 1);
        ChapterActivity reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();

        assertEquals("Chapter 2", chapterName(reader));
        waitFor(() -> page(reader).contains("http://www.komikid.com/uploads/alpha/2/2.png"));
        assertTrue(page(reader).contains("http://www.komikid.com/uploads/alpha/2/1.png"));
        // A middle chapter links in both directions.
        assertTrue(page(reader).contains("previousChap()") && page(reader).contains("nextChap()"));

        // Next moves to the newer chapter, index 0.
        bridge(reader).nextChapter();
        waitFor(() -> page(reader).contains("/uploads/alpha/3/1.png"));
        assertEquals("Chapter 3", chapterName(reader));
        // The newest chapter's HTML has no element with the id bottomChap.
        assertFalse(page(reader).contains("id='bottomChap'"));

        bridge(reader).previousChapter();
        bridge(reader).previousChapter();
        waitFor(() -> page(reader).contains("/uploads/alpha/1/1.png"));
        assertEquals("Chapter 1", chapterName(reader));
        // The oldest chapter has no previous-chapter link.
        assertFalse(page(reader).contains("onClick=\"previousChap()\""));
        Manga.Chapter read = MangaStore.loadManga("Alpha").chapters.get(2);
        assertTrue(read.isRead);
        // Reading Chapter 1 marks it read, and the download state stored earlier is kept.
        assertEquals(2, read.downloadStatus);
        assertEquals(2, read.downloadNumber);
    }

    @Test
    public void movingOnWhileAChapterLoadsKeepsEachChaptersPagesApart() throws Exception {
        List<Runnable> queued = new ArrayList<Runnable>();
        // Tasks are held, so Chapter 2's load is still pending when the reader moves on to Chapter
        // 3.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ChapterActivity reader = open(storedManga(), 1).get();
        bridge(reader).nextChapter();
        // Both loads run only now, in the order they were queued. The page must still show Chapter
        // 3's images alone.
        queued.forEach(Runnable::run);
        waitFor(() -> page(reader).contains("/uploads/alpha/3/2.png"));
        assertFalse(page(reader).contains("/uploads/alpha/2/"));

        Manga saved = MangaStore.loadManga("Alpha");
        // For k = 3 this reads index 0, and for k = 2 index 1. Each chapter keeps its own two
        // pages with their own names and links.
        for (int k = 3; k >= 2; k--) {
            List<Manga.Page> pages = saved.chapters.get(3 - k).images;
            assertEquals(2, pages.size());
            assertEquals("Alpha/Chapter" + k + "/2.jpg", pages.get(1).name);
            assertEquals("http://www.komikid.com/uploads/alpha/" + k + "/2.png", pages.get(1).link);
        }
    }

    @Test
    public void readChapterIsMarkedAndRecordedAndItsDownloadedPagesShowFromDisk() throws Exception {
        Manga manga = storedManga();
        File downloaded = new File(AppConfig.downloadFolder, "Alpha/Chapter2/1.jpg");
        // Writes a local file for Chapter 2's first page only.
        TestSite.write(downloaded, "page");
        ChapterActivity reader = open(manga, 1).get();

        waitFor(() -> page(reader).contains("/uploads/alpha/2/2.png"));
        assertTrue(page(reader).contains("file://" + downloaded.getAbsolutePath()));
        assertFalse(page(reader).contains("/uploads/alpha/2/1.png"));

        Manga saved = MangaStore.loadManga("Alpha");
        assertTrue(saved.chapters.get(1).isRead);
        assertFalse(saved.chapters.get(0).isRead);
        assertEquals(2, saved.chapters.get(1).images.size());
        // MangaInfo keeps the last chapter read for each manga, stored under the manga's name.
        assertEquals("Chapter 2", context.getSharedPreferences("MangaInfo", 0).getString("Alpha", null));

        // Recreated after its process was gone, it comes back with its manga.
        Bundle state = new Bundle();
        ActivityController<ChapterActivity> controller = Robolectric.buildActivity(ChapterActivity.class,
                new Intent(context, ChapterActivity.class).putExtra("iPosChapter", 1));
        reader.onSaveInstanceState(state);
        // After the state is saved, the static manga is cleared, so the recreated reader must
        // rebuild its manga from the saved Bundle.
        ChapterActivity.currentManga = null;
        ChapterActivity again = controller.setup(state).get();
        assertEquals("Chapter 2", chapterName(again));
        assertTrue(page(again).contains("file://" + downloaded.getAbsolutePath()));
    }

    @Test
    public void autoDeleteRemovesTheOtherReadChaptersDownloads() throws Exception {
        Manga manga = storedManga();
        // Indexes 0 (Chapter 3, unread) and 2 (Chapter 1, read) each get one downloaded page
        // holding the four bytes of "page".
        for (int i : new int[] {0, 2}) {
            Manga.Chapter chapter = manga.chapters.get(i);
            chapter.isRead = i == 2;
            chapter.downloadStatus = 2;
            chapter.downloadNumber = 1;
            TestSite.write(new File(AppConfig.downloadFolder, "Alpha/" + chapter.name.replace(" ", "") + "/1.jpg"), "page");
        }
        MangaStore.writeManga(manga);
        // With auto-delete on, opening Chapter 2 is expected to remove the downloads of the other
        // read chapters.
        AppConfig.setAutoDeleteEnabled(context, true);

        open(manga, 1);
        // Storage falls to "4 bytes", the size of Chapter 3's single file, once Chapter 1's file
        // is gone.
        waitFor(() -> "4 bytes".equals(MangaStore.loadManga("Alpha").storage));
        Manga saved = MangaStore.loadManga("Alpha");
        // The deleted chapter's status and count both return to 0, and its folder is removed. The
        // unread Chapter 3 keeps its download.
        assertEquals(0, saved.chapters.get(2).downloadStatus);
        assertEquals(0, saved.chapters.get(2).downloadNumber);
        assertFalse(new File(AppConfig.downloadFolder, "Alpha/Chapter1").exists());
        assertEquals(2, saved.chapters.get(0).downloadStatus);
        assertTrue(new File(AppConfig.downloadFolder, "Alpha/Chapter3/1.jpg").exists());
    }

    @Test
    public void readModeSwitchShowsTheGuideOnceAndIsKept() throws Exception {
        ChapterActivity reader = open(storedManga(), 0).get();
        waitFor(() -> page(reader).contains("/uploads/alpha/3/1.png"));
        View guide = reader.findViewById(R.id.guide);

        reader.findViewById(R.id.btnReadMode).performClick();
        // Read mode 1 lays the pages out in a table and shows the guide.
        assertEquals(1, AppConfig.getReadMode(reader));
        assertTrue(page(reader).contains("<table>"));
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        // A click on the guide hides it.
        assertEquals(View.GONE, guide.getVisibility());

        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(0, AppConfig.getReadMode(reader));
        assertFalse(page(reader).contains("<table>"));
        reader.findViewById(R.id.btnReadMode).performClick();
        // Back in mode 1, the guide stays hidden because it is shown only once.
        assertEquals(View.GONE, guide.getVisibility());

        // The lock button switches between sensor-driven portrait and the free sensor orientation.
        // The free orientation is also what AppConfig stores afterwards.
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AppConfig.getOrientation(reader));
    }
}
