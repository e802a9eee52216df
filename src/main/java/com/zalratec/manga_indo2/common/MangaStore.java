/*
 * Persists Manga objects as JSON strings in the preferences returned by AppConfig.prefs(), under
 * the key "MANGA-" plus the manga name. Both save methods merge with the stored copy through
 * AppConfig.mergeManga when one exists and then call writeManga. writeManga serializes the manga's
 * fields, chapters and pages, and storeJson writes the string and signals the backup manager.
 * loadManga reverses this, filling defaults for absent keys, and returns null when the stored
 * string cannot be parsed.
 */
package com.zalratec.manga_indo2.common;

import com.zalratec.manga_indo2.common.Manga.Chapter;
import com.zalratec.manga_indo2.common.Manga.Page;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MangaStore {
    public static final void noop() {
    }

    /**
     * Merges the given manga with the stored one, if any, and saves the result.
     *
     * @param manga
     */
    public static final void saveMergedManga(Manga manga) {
        // The merge runs only when a stored copy exists; a new manga is written as given.
        if (MangaStore.hasManga(manga.name)) {
            manga = AppConfig.mergeManga(manga);
        }
        MangaStore.writeManga(manga);
    }

    /**
     * Updates the stored manga data.
     *
     * @param manga
     */
    public static final void saveManga(Manga manga) {
        // Same as saveMergedManga: both merge through AppConfig.mergeManga.
        if (MangaStore.hasManga(manga.name)) {
            manga = AppConfig.mergeManga(manga);
        }
        MangaStore.writeManga(manga);
    }

    /**
     * Simply stores the data.
     *
     * @param manga
     */
    public static final void writeManga(Manga manga) {
        try {
            JSONObject json = new JSONObject();
            // With the platform's org.json, putting a null value removes the key, so a null field
            // is read back as "" by loadManga.
            json.put("Name", manga.name);
            json.put("Chapter", manga.chapter);
            json.put("ChapterLink", manga.chapterLink);
            json.put("Desc", manga.desc);
            json.put("Genres", manga.genres);
            json.put("Link", manga.link);
            json.put("Views", manga.views);
            json.put("ImgLink", manga.imgLink);
            json.put("isDownloading", manga.isDownloading);
            json.put("Storage", manga.storage);
            json.put("isNew", manga.isNew);
            json.put("UpdateDate", manga.updateDate);
            json.put("Status", manga.status);
            JSONArray chapterArray = new JSONArray();
            for (Chapter chapter : manga.chapters) {
                JSONObject chapterObj = new JSONObject();
                chapterObj.put("Name", chapter.name);
                chapterObj.put("Link", chapter.link);
                chapterObj.put("DownloadStatus", chapter.downloadStatus);
                chapterObj.put("DownloadNumber", chapter.downloadNumber);
                chapterObj.put("isRead", chapter.isRead);
                JSONArray imageObjArray = new JSONArray();
                // Only each page's name and link are written.
                for (Page page : chapter.images) {
                    JSONObject imageObj = new JSONObject();
                    imageObj.put("Name", page.name);
                    imageObj.put("Link", page.link);
                    imageObjArray.put(imageObj);
                }
                chapterObj.put("ImageList", imageObjArray);
                chapterArray.put(chapterObj);
            }
            // An empty chapter list is left out, and loadManga then leaves the chapter list empty.
            if (chapterArray.length() > 0) {
                json.put("ChapterList", chapterArray);
            }

            storeJson(json, manga.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final boolean hasManga(String name) {
        // Without preferences available every name counts as absent.
        if (AppConfig.prefs() == null) {
            return false;
        }
        return AppConfig.prefs().hasKey("MANGA-" + name);
    }

    public static final Manga loadManga(String name) {
        Manga manga = null;
        try {
            manga = new Manga();

            // A missing key gives "", which the JSONObject constructor rejects, so loadManga
            // returns null.
            String jsonStr = AppConfig.prefs().getString("MANGA-" + name);

            JSONObject json = new JSONObject(jsonStr);

            // "Name" is the only top-level key without a default; its absence makes the whole load
            // return null.
            manga.name = json.getString("Name");
            manga.chapter = json.has("Chapter") ? json.getString("Chapter") : "";
            manga.chapterLink = json.has("ChapterLink") ? json.getString("ChapterLink") : "";
            manga.desc = json.has("Desc") ? json.getString("Desc") : "";
            manga.genres = json.has("Genres") ? json.getString("Genres") : "";
            manga.link = json.has("Link") ? json.getString("Link") : "";
            manga.views = json.has("Views") ? json.getString("Views") : "";
            manga.imgLink = json.has("ImgLink") ? json.getString("ImgLink") : "";
            manga.isDownloading =
                    json.has("isDownloading") ? json.getBoolean("isDownloading") : false;
            manga.isNew = json.has("isNew") ? json.getBoolean("isNew") : false;
            manga.storage = json.has("Storage") ? json.getString("Storage") : "";
            manga.updateDate = json.has("UpdateDate") ? json.getString("UpdateDate") : "";
            manga.status = json.has("Status") ? json.getString("Status") : "";

            if (json.has("ChapterList")) {
                JSONArray chapterArray = json.getJSONArray("ChapterList");
                for (int i = 0; i < chapterArray.length(); i++) {
                    // The cast assumes each chapter entry is an object; any other value fails the
                    // whole load.
                    JSONObject chapterObj = (JSONObject) chapterArray.get(i);

                    Chapter chapter = new Chapter();
                    chapter.name = chapterObj.getString("Name");
                    chapter.link = chapterObj.has("Link") ? chapterObj.getString("Link") : "";
                    chapter.downloadStatus = chapterObj.has("DownloadStatus") ? chapterObj
                            .getInt("DownloadStatus") : 0;
                    chapter.downloadNumber = chapterObj.has("DownloadNumber") ? chapterObj
                            .getInt("DownloadNumber") : 0;
                    chapter.isRead = chapterObj.has("isRead") ? chapterObj.getBoolean("isRead")
                            : false;

                    try {
                        JSONArray imageObjArray = chapterObj.getJSONArray("ImageList");
                        for (int j = 0; j < imageObjArray.length(); j++) {
                            JSONObject imageObj = (JSONObject) imageObjArray.get(j);

                            Page page = new Page();
                            page.name = imageObj.getString("Name");
                            page.link = imageObj.getString("Link");

                            chapter.images.add(page);
                        }
                    } catch (Exception ex) {
                        // A broken or missing image list empties that chapter's pages but still
                        // keeps the chapter, so the downloader will scrape its pages again.
                        chapter.images.clear();
                        ex.printStackTrace();
                    }

                    manga.chapters.add(chapter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any parse failure discards the partly built manga rather than returning it.
            manga = null;
        }

        return manga;
    }

    /**
     * Stores the manga JSON in the preferences.
     *
     * @param jsonObj
     * @param name
     */
    public static final void storeJson(JSONObject jsonObj, String name) {
        String jsonStr = jsonObj.toString();
        if (AppConfig.prefs() != null) {
            AppConfig.prefs().putString("MANGA-" + name, jsonStr);

            // Notifies the backup manager, when one is set, that stored data changed.
            if (AppConfig.backupManager != null) {
                AppConfig.backupManager.dataChanged();
            }
        }
    }
}
