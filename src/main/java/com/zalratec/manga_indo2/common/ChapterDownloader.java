/*
 * Downloads the page images of one stored manga's chapters whose downloadStatus is 1, running as a
 * Runnable on a caller's thread. It loads the manga by name from MangaStore and walks its chapters
 * from last to first. For each such chapter it first scrapes the page image links when none are
 * stored yet. It then fetches the missing images on a small thread pool and counts finished pages
 * in chapter.downloadNumber. A fully counted chapter is set to status 2 and the manga is saved
 * after each processed chapter. Cancellation, storage checks and the shared activeDownloads slot
 * counter all go through static AppConfig state, and every exit path calls
 * AppConfig.onDownloadFinished.
 */
package com.zalratec.manga_indo2.common;

import android.widget.Toast;

import com.zalratec.manga_indo2.R;

import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterDownloader implements Runnable {

    /**
     * Key used to load the manga, to test for cancellation and to look the download up in the
     * stored DOWNLOAD list.
     */
    private String mangaName;

    public ChapterDownloader(String mangaName) {
        this.mangaName = mangaName;
    }

    @Override
    public void run() {

        // Returns null when no JSON is stored under this name or it fails to parse, because the
        // missing-key default "" cannot be parsed as a JSON object.
        Manga manga = MangaStore.loadManga(mangaName);
        if (manga == null ||  !manga.isDownloading) {
            // This early exit happens before the try, so it releases the slot itself; the guard
            // keeps the counter from going below zero.
            if (AppConfig.activeDownloads > 0) {
                AppConfig.activeDownloads--;
            }
            AppConfig.onDownloadFinished();
            return;
        }

        // Every exit below goes through the finally block, including the cancel and storage-full
        // returns. That block clears the flag, saves unless the download was deleted, and releases
        // the slot exactly once.
        try {
            // chapters are processed from the end of the list
            for (int i = manga.chapters.size() - 1; i >= 0; i--) {

                // if manga download cancelled quit loading
                if (AppConfig.isCancelled(mangaName))
                    return;

                // Checked once per chapter before any network work; the Toast is posted to the UI
                // thread because the downloader runs on a background thread.
                if (!AppConfig.isStorageAvailable()) {
                    AppConfig.onStorageFull(mangaName);
                    AppConfig.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppConfig.activity, AppConfig.activity.getString(R.string.full_sd_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    // no more file downloads
                    return;
                }

                final Manga.Chapter chapter = manga.chapters.get(i);
                if (chapter.downloadStatus == 1) {
                    // Page links saved by an earlier run are reused, so only chapters with no
                    // stored pages are scraped again.
                    if (chapter.images.size() == 0) {

                        try {
                            // Pages are numbered from 1 in document order, so the third image tag
                            // becomes file 3.jpg.
                            int imgNum = 1;

                            // The chapter link's prefix is rewritten before fetching, with a 5
                            // second timeout.
                            Document doc = Jsoup.connect(chapter.link.replaceAll("http://manganesia.net/", "http://www.komikid.com/")).timeout(5000).get();
                            // If the element with id "all" is missing, getElementById returns null
                            // and the resulting exception skips this chapter.
                            Elements imgTags = doc.body().getElementById("all").getElementsByClass("img-responsive");

                            for (Element element : imgTags) {
                                // Characters outside the allowed class are stripped, so a manga
                                // "One Piece" with chapter "Ch 1" gives page 3 the name
                                // "OnePiece/Ch1/3.jpg".
                                final String picName = (manga.name + "/" + chapter.name + "/" + imgNum + ".jpg").replaceAll("[^\\w\u0430-\u044F\u0410-\u042f0-9_/.-]+", "");
                                // jsoup returns an empty string when data-src is absent, so such a
                                // page gets an empty link.
                                String src = element.attr("data-src");

                                final Manga.Page page = new Manga.Page();
                                page.name = picName;
                                page.link = src.trim();
                                page.number = imgNum;

                                chapter.images.add(page);
                                imgNum++;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Moves to the previous chapter without changing this chapter's
                            // status.
                            continue;
                        }
                    }

                    // The count is rebuilt on every pass from files already on disk plus pages
                    // downloaded now.
                    chapter.downloadNumber = 0;
                    // With an unbounded queue the pool never grows past its two core threads, so
                    // at most two images download at once.
                    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

                    for (final Manga.Page page : chapter.images) {

                        // if manga download cancelled quit loading; the pages queued so far see it
                        // and end
                        if (AppConfig.isCancelled(mangaName)) {
                            threadPool.shutdown();
                            return;
                        }

                        // A page already present in the download folder is counted without
                        // fetching it again; the lock matches the one the workers take.
                        if (AppConfig.findFile(page.name, AppConfig.downloadFolder) != null) {
                            synchronized (chapter) {
                                chapter.downloadNumber++;
                            }
                            continue;
                        }

                        threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                // if manga download cancelled quit loading
                                if (AppConfig.isCancelled(mangaName))
                                    return;

                                try {
                                    // if manga download cancelled quit loading
                                    if (AppConfig.isCancelled(mangaName))
                                        return;
                                    // Spaces are percent-encoded so that a link such as "a b.jpg"
                                    // becomes "a%20b.jpg" before new URL parses it.
                                    String link = page.link.trim().replaceAll(" ", "%20");
                                    // A failed download leaves the page uncounted; only when
                                    // storage is also exhausted is the full-storage path taken.
                                    if (AppConfig.downloadImage(new URL(link), page.name, AppConfig.downloadFolder)) {
                                        // Two pages may end at once.
                                        synchronized (chapter) {
                                            chapter.downloadNumber++;
                                        }
                                    } else if (!AppConfig.isStorageAvailable()) {
                                        AppConfig.onStorageFull(mangaName);
                                        AppConfig.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(AppConfig.activity, AppConfig.activity.getString(R.string.full_sd_msg), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                    // shutdown lets the queued pages finish while refusing new ones; pages still
                    // running after the five-minute wait are not counted in the check below.
                    threadPool.shutdown();
                    threadPool.awaitTermination(5, TimeUnit.MINUTES);

                    // if manga download cancelled quit loading
                    if (AppConfig.isCancelled(mangaName))
                        return;

                    // For example, with 20 pages and 19 counted the chapter stays at status 1, and
                    // a later run counts the 19 files on disk and fetches the last one.
                    if (chapter.downloadNumber == chapter.images.size())
                        chapter.downloadStatus = 2;

                    // The stored size is recomputed from the manga's folder after each chapter.
                    manga.storage = AppConfig.getFolderSize(AppConfig.downloadFolder + "/" + manga.name);

                    // Saving after each chapter keeps progress if a later chapter fails; saveManga
                    // merges with the stored copy first.
                    MangaStore.saveManga(manga);
                }
            }
        } catch (Exception ex) {
            // Catches, among others, an interruption thrown by awaitTermination; the finally block
            // still runs.
            ex.printStackTrace();
        } finally {

            manga.isDownloading = false;
            // A download deleted meanwhile keeps the reset that the delete stored.
            if (AppConfig.prefs().getList("DOWNLOAD").contains(mangaName))
                MangaStore.saveManga(manga);

            if (AppConfig.activeDownloads > 0) {
                AppConfig.activeDownloads--;
            }
            AppConfig.onDownloadFinished();
        }
    }
}
