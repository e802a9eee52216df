/*
 * Holds the app's shared static state: the current activity for toasts, the download counter, the
 * ads flag, the billing service, the folders and the in-memory title list, plus a MangaPrefs store
 * created on first use. Small settings are read and written directly through SharedPreferences,
 * with apply. The site helpers fetch pages with Jsoup: prepareData fills mangaList, and
 * refreshManga rebuilds a stored manga's chapter list and saves it through MangaStore.
 * startDownload runs a ChapterDownloader on a new thread. isCancelled reports a download as
 * stopped once its storage is full or its name has left the DOWNLOAD list.
 */
package com.zalratec.manga_indo2.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * App-wide state and settings. Settings live in the "MangaInfo" preferences, the stored lists and
 * manga in "MangaDB" through MangaPrefs.
 */
public class AppConfig {

    public static Activity activity;
    /**
     * Raised by startDownload. onDownloadFinished does not change it and shows its toast only when
     * it already reads 0.
     */
    public static int activeDownloads = 0;
    public static boolean adsRemoved = false;
    public static BackupManager backupManager;
    public static IInAppBillingService billingService;
    public static String filterUrl = "";
    public static String downloadFolder;
    public static String coverFolder;
    /**
     * prepareData clears and refills this list while holding its monitor.
     */
    public static ArrayList<Manga> mangaList = new ArrayList<Manga>();
    // The drawer numbers these from 1; that number is the site's category.
    public static String[] mangaTypes = new String[] {"Action", "Adventure", "Comedy", "Drama",
            "Fantasy", "Horror", "Romance", "School Life", "Sci-fi", "Slice of Life"};
    public static List<StorageHelper.StorageInfo> storageList = new ArrayList<StorageHelper.StorageInfo>();

    private static MangaPrefs store;
    /**
     * Names whose download hit a full storage; startDownload removes the name so that a new start
     * runs.
     */
    private static Set<String> storageFull = new HashSet<String>();

    public static void init(Context context) {
        // The application context is kept, so the static store holds no activity.
        store = new MangaPrefs(context.getApplicationContext());
    }

    /**
     * Returns null until init or getInstance has run.
     */
    public static MangaPrefs prefs() {
        return store;
    }

    public static MangaPrefs getInstance(Context context) {
        if (store == null) {
            init(context);
        }
        return store;
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
    }

    public static String[] getStorageSetting(Context context) {
        SharedPreferences pref = settings(context);
        // Null means no storage has been chosen yet; only the path key decides this.
        if (!pref.contains("StoragePath")) {
            return null;
        }
        return new String[] {pref.getString("StorageName", ""), pref.getString("StoragePath", "")};
    }

    public static void saveStorageSetting(Context context, StorageHelper.StorageInfo storage) {
        settings(context).edit().putString("StorageName", storage.name)
                .putString("StoragePath", storage.path).apply();
    }

    public static String buildFolderPath(String root, String appName, String sub) {
        File folder = new File(root + "/" + appName + "/" + sub);
        // The path is returned whether or not mkdirs succeeds; a folder that is missing shows up
        // in isStorageAvailable.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static boolean isStorageAvailable() {
        // Checks the download folder itself.
        return isStorageAvailable("", downloadFolder);
    }

    /**
     * The folder is usable when it exists, is writable and keeps at least 1 MB free.
     */
    public static boolean isStorageAvailable(String name, String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path, name);
        // 1 MB is 1,048,576 bytes, and exactly that much free space still counts as not enough.
        return folder.isDirectory() && folder.canWrite() && folder.getUsableSpace() > 1024 * 1024;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Loads the site's title list on first start. False when the site gives no title.
     */
    public static boolean prepareData(Context context) {
        try {
            // Waits up to 10 seconds. A timeout or parse error is only logged and happens before
            // the clear, so the list as it was is then judged.
            Document doc = Jsoup.connect("http://www.komikid.com/changeMangaList?type=text").timeout(10000).get();
            synchronized (mangaList) {
                mangaList.clear();
                // Each anchor gives one title, with its text as the name and its href as the link;
                // duplicates are kept as listed.
                for (Element anchor : doc.select(".manga-list a")) {
                    Manga item = new Manga();
                    item.name = anchor.text();
                    item.link = anchor.attr("href");
                    mangaList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked under the lock, so a refill running elsewhere is seen whole.
        synchronized (mangaList) {
            if (mangaList.isEmpty()) {
                return false;
            }
        }
        // ValidData is set only after a non-empty list.
        settings(context).edit().putBoolean("ValidData", true).apply();
        return true;
    }

    public static boolean hasPendingNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            // Only notification id 1 counts.
            if (notification.getId() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads a stored manga's page. Known chapters keep their stored state; the manga is marked
     * new when chapters were added to a list it already had.
     */
    public static void refreshManga(String name) {
        // A manga that was never stored is not fetched.
        Manga manga = MangaStore.loadManga(name);
        if (manga == null) {
            return;
        }
        try {
            Document doc = Jsoup.connect(manga.link).timeout(10000).get();
            Elements links = doc.select(".chapter-title-rtl a");
            Elements dates = doc.getElementsByClass("date-chapter-title-rtl");
            ArrayList<Manga.Chapter> chapters = new ArrayList<Manga.Chapter>();
            int added = 0;
            for (Element link : links) {
                Manga.Chapter chapter = new Manga.Chapter();
                // Matched by name, without breaking off, so with duplicate names the last match
                // wins. A matched chapter keeps its read mark, download state and pages.
                for (Manga.Chapter old : manga.chapters) {
                    if (old.name.equals(link.text())) {
                        chapter = old;
                    }
                }
                if (chapter.name.isEmpty()) {
                    chapter.name = link.text();
                    added++;
                }
                // The link is refreshed even for chapters already known.
                chapter.link = link.attr("href");
                chapters.add(chapter);
            }
            // A page with no chapter links leaves the stored manga untouched instead of wiping its
            // chapters.
            if (chapters.isEmpty()) {
                return;
            }
            // With 10 chapters stored and 11 on the page, added is 1 and the manga is marked new;
            // filling an empty list the first time does not mark it.
            if (added > 0 && !manga.chapters.isEmpty()) {
                manga.isNew = true;
            }
            manga.chapters = chapters;
            // The first entry is taken as the latest, since chapters are listed newest first.
            manga.chapter = chapters.get(0).name;
            manga.chapterLink = chapters.get(0).link;
            if (dates.size() > 0) {
                manga.updateDate = dates.first().text().trim();
            }
            MangaStore.saveManga(manga);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDownload(String name) {
        // Counted before the thread starts, so a check of activeDownloads right afterwards already
        // sees it.
        activeDownloads++;
        storageFull.remove(name);
        new Thread(new ChapterDownloader(name)).start();
    }

    public static boolean isCancelled(String name) {
        // A null store also counts as cancelled.
        return storageFull.contains(name) || store == null || !store.getList("DOWNLOAD").contains(name);
    }

    public static void onStorageFull(String name) {
        storageFull.add(name);
    }

    public static void onDownloadFinished() {
        // activity is read on the calling thread; only the toast runs on the UI thread.
        if (activeDownloads == 0 && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Downloads finished", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static String findFile(String name, String dir) {
        File file = new File(dir + "/" + name);
        // A null dir gives null before the file is checked.
        return dir != null && file.isFile() ? file.getAbsolutePath() : null;
    }

    public static boolean downloadImage(URL url, String name, String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir + "/" + name);
        try {
            // Connect timeout 10 s, read timeout 30 s. On failure the partial file is deleted, so
            // findFile cannot return half an image.
            FileUtils.copyURLToFile(url, file, 10000, 30000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    /**
     * The path is cleaned as download paths are, so "One Piece" is measured at "OnePiece".
     */
    public static String getFolderSize(String path) {
        File folder = new File(path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
        // A missing folder reports 0 bytes.
        long size = folder.isDirectory() ? FileUtils.sizeOfDirectory(folder) : 0;
        return FileUtils.byteCountToDisplaySize(size);
    }

    public static Bitmap loadCachedBitmap(String name, String dir) {
        String path = findFile(name, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static void deleteCache(String name) {
        // Deletes only the cover file, name plus .jpg; chapter pages stay.
        new File(coverFolder + "/" + name + ".jpg").delete();
    }

    /**
     * The given manga laid over its stored copy: per chapter, a read mark from either stays and an
     * empty page list takes the stored one.
     */
    public static Manga mergeManga(Manga manga) {
        Manga stored = MangaStore.loadManga(manga.name);
        if (stored == null) {
            return manga;
        }
        // Chapters are matched by name. Stored pages are added only when the given chapter has
        // none, e.g. 20 stored and 0 given gives 20, while 5 given stays 5.
        for (Manga.Chapter chapter : manga.chapters) {
            for (Manga.Chapter old : stored.chapters) {
                if (old.name.equals(chapter.name)) {
                    chapter.isRead = chapter.isRead || old.isRead;
                    if (chapter.images.isEmpty()) {
                        chapter.images.addAll(old.images);
                    }
                }
            }
        }
        return manga;
    }

    public static int getOrientation(Context context) {
        // Defaults to following the sensor.
        return settings(context).getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context context, int orientation) {
        settings(context).edit().putInt("Orientation", orientation).apply();
    }

    /**
     * 0 reads top to bottom, 1 left to right.
     */
    public static int getReadMode(Context context) {
        return settings(context).getInt("ReadMode", 0);
    }

    public static void setReadMode(Context context, int mode) {
        settings(context).edit().putInt("ReadMode", mode).apply();
    }

    public static int getStartSection(Context context) {
        return settings(context).getInt("StartSection", 0);
    }

    public static void setStartSection(Context context, int section) {
        settings(context).edit().putInt("StartSection", section).apply();
    }

    public static boolean isZoomControlsEnabled(Context context) {
        return settings(context).getBoolean("ZoomControls", false);
    }

    public static void setZoomControlsEnabled(Context context, boolean enabled) {
        settings(context).edit().putBoolean("ZoomControls", enabled).apply();
    }

    public static boolean isAutoDeleteEnabled(Context context) {
        return settings(context).getBoolean("AutoDelete", false);
    }

    public static void setAutoDeleteEnabled(Context context, boolean enabled) {
        settings(context).edit().putBoolean("AutoDelete", enabled).apply();
    }

    public static boolean hasNavigationBar(Context context) {
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        // Looks up the platform's own resource by name; id 0 means the platform has none, which
        // counts as no bar.
        return id > 0 && context.getResources().getBoolean(id);
    }
}
