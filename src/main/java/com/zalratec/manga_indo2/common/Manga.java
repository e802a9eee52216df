package com.zalratec.manga_indo2.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One manga as listed by the site, with its chapters newest first. Two manga are equal when their
 * names are.
 */
public class Manga implements Serializable {

    public String name = "";
    public String link = "";
    public String imgLink = "";
    public String desc = "";
    public String genres = "";
    public String views = "";
    public String chapter = "";
    public String chapterLink = "";
    public String updateDate = "";
    public String storage = "";
    public String status = "";
    public boolean isDownloading;
    public boolean isNew;
    public boolean isFavorite;
    public ArrayList<Chapter> chapters = new ArrayList<Chapter>();

    @Override
    public boolean equals(Object other) {
        return other instanceof Manga && name.equals(((Manga) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * downloadStatus: 0 not chosen, 1 chosen for download, 2 every page on disk.
     */
    public static class Chapter implements Serializable {
        public String name = "";
        public String link = "";
        public boolean isRead;
        public int downloadStatus;
        public int downloadNumber;
        public ArrayList<Page> images = new ArrayList<Page>();
    }

    /**
     * name is the page file's path below the download folder.
     */
    public static class Page implements Serializable {
        public String name = "";
        public String link = "";
        public int number;
    }
}
