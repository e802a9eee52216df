/*
 * Drives chapter downloads end to end against a local site whose manga Alpha has three chapters,
 * with views going through the UI and the store. It covers choosing chapters in the picker, the
 * page files written under the download folder, each chapter's status and page count, recovery
 * when the app starts, and deletion from the Downloads section. Most tests skip the UI: they store
 * a Manga with MangaStore and list its name under the DOWNLOAD key. Several then start a run with
 * AppConfig.startDownload and poll until the stored isDownloading flag clears. As asserted here,
 * downloadStatus 2 marks a finished chapter, 1 a chapter still waiting or only partly fetched, and
 * 0 a chapter not chosen.
 */
package com.zalratec.manga_indo2;

import static com.zalratec.manga_indo2.TestSite.texts;
import static com.zalratec.manga_indo2.TestSite.start;
import static com.zalratec.manga_indo2.TestSite.list;
import static com.zalratec.manga_indo2.TestSite.drawer;
import static com.zalratec.manga_indo2.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalratec.manga_indo2.activity.AddDownloadActivity;
import com.zalratec.manga_indo2.activity.DetailActivity;
import com.zalratec.manga_indo2.activity.DownloadFragment;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSite site;
    /**
     * This is the application context passed to AppConfig and used for the preference lookups and
     * the toast text.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception {
        // Each test gets a fresh site in its own subfolder, so the temporary root is free to hold
        // the downloads folder that storeDownload may set.
        site = TestSite.create(folder.newFolder("site"), 3).manga("alpha", "Alpha", 9, "Action", 3);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Builds the path where a downloaded page is expected, with spaces removed from the chapter
     * name. For example, page("Chapter 1", 2) is Alpha/Chapter1/2.jpg under
     * AppConfig.downloadFolder. The folder is read at call time, so the path follows whatever
     * folder the app set last.
     */
    private static File page(String chapter, int number) {
        return new File(AppConfig.downloadFolder, "Alpha/" + chapter.replace(" ", "") + "/" + number + ".jpg");
    }

    /** Alpha stored in DOWNLOAD with its chapters' states, newest first, each listing two pages. */
    private Manga storeDownload(int... states) {
        // If init leaves downloadFolder null, a folder under the temporary root is used instead; a
        // folder already set is kept as it is.
        AppConfig.init(context);
        if (AppConfig.downloadFolder == null) {
            AppConfig.downloadFolder = new File(folder.getRoot(), "downloads").getPath();
        }
        Manga manga = new Manga();
        manga.name = "Alpha";
        for (int i = 0; i < states.length; i++) {
            // States run newest first. For storeDownload(0, 2), i = 0 gives k = 2, which is
            // Chapter 2 with status 0, and i = 1 gives Chapter 1 with status 2.
            int k = states.length - i;
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = "Chapter " + k;
            chapter.link = "http://www.komikid.com/manga/alpha/" + k;
            chapter.downloadStatus = states[i];
            for (int n = 1; n <= 2; n++) {
                Manga.Page page = new Manga.Page();
                // Page names are relative to the download folder and match the paths that page()
                // builds, so the assertions can find the files.
                page.name = "Alpha/Chapter" + k + "/" + n + ".jpg";
                page.link = "http://www.komikid.com/uploads/alpha/" + k + "/" + n + ".png";
                chapter.images.add(page);
            }
            manga.chapters.add(chapter);
        }
        MangaStore.writeManga(manga);
        // The DOWNLOAD list names the manga that the Downloads section shows, as the offline test
        // confirms when Alpha is listed there.
        AppConfig.getInstance(context).putList("DOWNLOAD", new ArrayList<String>(Arrays.asList("Alpha")));
        return manga;
    }

    @Test
    public void chosenChaptersAreSavedOnDiskAndListedAsDone() throws Exception {
        MainActivity main = start();
        waitFor(() -> texts(list(main), R.id.txtManga).size() == 1);
        // Tapping home row 0 only records a DetailActivity intent under Robolectric, so the test
        // builds the activity from that intent. The picker is built the same way below.
        list(main).getAdapter().getView(0, null, list(main)).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ListView) detail.findViewById(R.id.lstDetail)).getAdapter().getCount() == 3);
        shadowOf(detail).clickMenuItem(R.id.action_download);
        AddDownloadActivity picker = Robolectric.buildActivity(AddDownloadActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) picker.findViewById(R.id.lstChapters);
        // Clicking row 0 takes Chapter 3, the newest, out of the download, as the status check
        // below shows; the two older chapters stay chosen.
        rows.getAdapter().getView(0, null, rows).performClick();
        shadowOf(picker).clickMenuItem(R.id.action_download);

        // Alpha is listed under DOWNLOAD as soon as the picker confirms, before any page has
        // arrived.
        assertEquals(Arrays.asList("Alpha"), AppConfig.getInstance(context).getList("DOWNLOAD"));
        waitFor(() -> !MangaStore.loadManga("Alpha").isDownloading);
        Manga saved = MangaStore.loadManga("Alpha");
        // Index 0 is Chapter 3, left out with status 0, while Chapters 2 and 1 both end at 2.
        assertEquals(Arrays.asList(0, 2, 2), Arrays.asList(saved.chapters.get(0).downloadStatus,
                saved.chapters.get(1).downloadStatus, saved.chapters.get(2).downloadStatus));
        assertTrue(page("Chapter 1", 2).isFile() && page("Chapter 2", 1).isFile());
        assertFalse(page("Chapter 3", 1).exists());
        // Equal sizes show that the page is saved exactly as the site serves it, only under a .jpg
        // name instead of .png.
        assertEquals(new File(site.data, "manga/alpha/1/1.png").length(), page("Chapter 1", 1).length());
        // Four pages are saved, two per chapter, and each is taken to be the size of Chapter 1's
        // first page. Storage is stored as text, for example "4 bytes" for four one-byte pages.
        assertEquals(4 * page("Chapter 1", 1).length() + " bytes", saved.storage);

        // Drawer row 2 opens Downloads. Its progress text for Alpha reads 2/2 once both chosen
        // chapters are done.
        drawer(main).performItemClick(null, 2, 0);
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Alpha")));
        assertEquals(Arrays.asList("2/2"), texts(list(main), R.id.txtProgress));
    }

    @Test
    public void pickerPreselectsChaptersNewerThanTheFirstReadOne() {
        // Five chapters are stored, Chapter 5 first. Only Chapter 1, at row 4, is already
        // downloaded.
        Manga manga = storeDownload(0, 0, 0, 0, 2);
        // Index 2 is Chapter 3, marked read. Because of it, rows 0 and 1 (Chapters 5 and 4) are
        // preselected, while rows 2 and 3 are not.
        manga.chapters.get(2).isRead = true;
        // The picker reads its manga from this static field, so it is built here with no intent.
        AddDownloadActivity.manga = manga;
        AddDownloadActivity picker = Robolectric.buildActivity(AddDownloadActivity.class).setup().get();
        ListView rows = (ListView) picker.findViewById(R.id.lstChapters);
        CheckBox checkAll = (CheckBox) picker.findViewById(R.id.cbxCheckAll);

        // Row 4 is checked even though it is older than the read chapter, because its download is
        // already done.
        assertEquals(Arrays.asList(true, true, false, false, true), checks(rows));
        View downloaded = rows.getAdapter().getView(4, null, rows);
        // A done chapter's checkbox is disabled, and check-all leaves it checked in both
        // directions, as the two lists below show.
        assertFalse(downloaded.findViewById(R.id.cbxChapter).isEnabled());
        checkAll.setChecked(false);
        assertEquals(Arrays.asList(false, false, false, false, true), checks(rows));
        checkAll.setChecked(true);
        assertEquals(Arrays.asList(true, true, true, true, true), checks(rows));
    }

    /**
     * Builds a fresh row view for each position and reads its checkbox, so the values reflect the
     * adapter's state rather than the views on screen.
     */
    private static java.util.List<Boolean> checks(ListView rows) {
        java.util.List<Boolean> checks = new ArrayList<Boolean>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            checks.add(((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.cbxChapter)).isChecked());
        }
        return checks;
    }

    @Test
    public void downloadCountsFilesAlreadyThereAndAFailedPageLeavesTheChapterUndone() throws Exception {
        // Both chapters wait with status 1: index 0 is Chapter 2 and index 1 is Chapter 1.
        Manga manga = storeDownload(1, 1);
        // Chapter 2's second page now points at a file the site lacks, so fetching that page
        // fails.
        manga.chapters.get(0).images.get(1).link = "http://www.komikid.com/uploads/alpha/2/missing.png";
        // The flag is stored as set before the run; the wait below ends when the run clears it.
        manga.isDownloading = true;
        MangaStore.writeManga(manga);
        // A file already exists at Chapter 1's first page. Because its content is still "old"
        // afterwards, the test shows the file was counted rather than fetched again.
        TestSite.write(page("Chapter 1", 1), "old");

        AppConfig.startDownload("Alpha");
        waitFor(() -> !MangaStore.loadManga("Alpha").isDownloading);
        Manga saved = MangaStore.loadManga("Alpha");
        // Chapter 1 ends done with both pages counted.
        assertEquals(2, saved.chapters.get(1).downloadStatus);
        assertEquals(2, saved.chapters.get(1).downloadNumber);
        assertEquals("old", new String(Files.readAllBytes(page("Chapter 1", 1).toPath()), StandardCharsets.UTF_8));
        // Chapter 2 got one of its two pages, so it stays at status 1 with downloadNumber 1.
        assertEquals(1, saved.chapters.get(0).downloadStatus);
        assertEquals(1, saved.chapters.get(0).downloadNumber);
        assertFalse(saved.isDownloading);
    }

    @Test
    public void fullStorageStopsTheDownloadAndTellsTheUser() throws Exception {
        AppConfig.activity = Robolectric.buildActivity(Activity.class).setup().get();
        Manga manga = storeDownload(1);
        manga.isDownloading = true;
        MangaStore.writeManga(manga);
        // Pointing the download folder at a plain file makes every write below it fail. The test
        // treats this case as full storage.
        AppConfig.downloadFolder = folder.newFile("full").getPath();

        AppConfig.startDownload("Alpha");
        waitFor(() -> !MangaStore.loadManga("Alpha").isDownloading);
        assertTrue(ShadowToast.showedToast(context.getString(R.string.full_sd_msg)));
        // The failure cancels Alpha's download and shows the full-storage toast. The chapter keeps
        // status 1, so a later run can still fetch it.
        assertTrue(AppConfig.isCancelled("Alpha"));
        assertEquals(1, MangaStore.loadManga("Alpha").chapters.get(0).downloadStatus);
        assertFalse(MangaStore.loadManga("Alpha").isDownloading);
    }

    @Test
    public void startRecountsDownloadedFilesFromDisk() throws Exception {
        // Chapter 2 is stored as done and Chapter 1 as waiting. The files written below contradict
        // both states.
        storeDownload(2, 1);
        // The folder is cleared so that start() sets it again. The pages are written after start,
        // so page() resolves against the folder the app then uses.
        AppConfig.downloadFolder = null;
        MainActivity main = start();
        TestSite.write(page("Chapter 2", 1), "p");
        TestSite.write(page("Chapter 1", 1), "p");
        TestSite.write(page("Chapter 1", 2), "p");
        // Recreating the activity runs the start-up recount against the files now on disk.
        main.recreate();
        waitFor(() -> MangaStore.loadManga("Alpha").chapters.get(1).downloadStatus == 2);
        Manga saved = MangaStore.loadManga("Alpha");
        // Chapter 2 has one of its two pages, so it drops from status 2 to 1. Chapter 1 has both,
        // so it rises to 2.
        assertEquals(1, saved.chapters.get(0).downloadStatus);
        assertEquals(1, saved.chapters.get(0).downloadNumber);
        assertEquals(2, saved.chapters.get(1).downloadNumber);
    }

    @Test
    public void startResumesADownloadThatTheAppLeftUnfinished() throws Exception {
        Manga manga = storeDownload(1);
        // A stored isDownloading flag on a waiting chapter is all that start() needs to resume the
        // download; this test makes no startDownload call.
        manga.isDownloading = true;
        MangaStore.writeManga(manga);
        AppConfig.downloadFolder = null;
        start();
        waitFor(() -> MangaStore.loadManga("Alpha").chapters.get(0).downloadStatus == 2);
        assertTrue(page("Chapter 1", 2).isFile());
    }

    @Test
    public void offlineStartOpensDownloadsWhereDeletingStopsTheDownloadAndResetsIt() throws Exception {
        Manga manga = storeDownload(2, 1);
        // ValidData set and no active network together make start() open the Downloads section
        // instead of Home.
        context.getSharedPreferences("MangaInfo", 0).edit().putBoolean("ValidData", true).commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = start();
        // This file gives the Alpha folder some content, so the final check shows that the delete
        // removed the folder.
        TestSite.write(page("Chapter 2", 1), "p");
        waitFor(() -> texts(list(main), R.id.txtManga).equals(Arrays.asList("Alpha")));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DownloadFragment);
        // A loopback socket with backlog 1 accepts the page request but does not answer it, which
        // keeps the download pending.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The oldest chapter's only page hangs until the delete is done.
            manga.chapters.get(1).images.remove(1);
            // Port 0 lets the system choose a free port, which getLocalPort reads back for the
            // link.
            manga.chapters.get(1).images.get(0).link = "http://localhost:" + stalled.getLocalPort() + "/1.png";
            manga.isDownloading = true;
            MangaStore.writeManga(manga);
            AppConfig.startDownload("Alpha");
            // A 10 second accept timeout makes the test fail instead of hanging if the download
            // never connects.
            stalled.setSoTimeout(10000);
            // The delete runs while the request is held open: the test enters edit mode, marks row
            // 0 and confirms.
            try (Socket page = stalled.accept()) {
                shadowOf(main).clickMenuItem(R.id.action_edit);
                list(main).getAdapter().getView(0, null, list(main)).performClick();
                shadowOf(main).clickMenuItem(R.id.action_ok);
                // Only after the delete does the request get a 404, so the download ends after
                // Alpha has already been removed.
                page.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        // The wait lets the download finish first. The test then checks that deleting reset Alpha:
        // no list entry, no folder and status 0 for both chapters.
        waitFor(() -> AppConfig.activeDownloads == 0);
        waitFor(() -> list(main).getAdapter().getCount() == 0);
        assertTrue(AppConfig.getInstance(context).getList("DOWNLOAD").isEmpty());
        assertFalse(new File(AppConfig.downloadFolder, "Alpha").exists());
        Manga saved = MangaStore.loadManga("Alpha");
        assertEquals(Arrays.asList(0, 0), Arrays.asList(saved.chapters.get(0).downloadStatus, saved.chapters.get(1).downloadStatus));
        // The pages of the chapter that was downloading are cleared as well, not just its status.
        assertTrue(saved.chapters.get(1).images.isEmpty());
        assertFalse(saved.isDownloading);
    }
}
