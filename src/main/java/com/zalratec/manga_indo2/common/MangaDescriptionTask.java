/*
 * Loads a manga's genre line and latest update date off the UI thread and shows them in two
 * TextViews. Results are cached per manga name in a private preferences file, so a page is scraped
 * only when no valid cached pair exists. onPreExecute shows a placeholder, doInBackground returns
 * the cached or scraped set, and onPostExecute copies the values into the Manga object and the
 * views.
 */
package com.zalratec.manga_indo2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MangaDescriptionTask extends AsyncTask<String, Void, Set<String>> {

    TextView statusView;
    TextView dateView;
    Manga manga;
    SharedPreferences prefs;

    public MangaDescriptionTask(Context context, Manga manga, TextView statusView, TextView dateView) {
        this.statusView = statusView;
        this.dateView = dateView;
        this.manga = manga;
        this.prefs = context.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        statusView.setText("...");
    }

    @Override
    protected Set<String> doInBackground(String... strings) {

        // The first execute argument is the page URL to scrape.
        String url = strings[0];
        String genre = "";
        String date = "";
        Set<String> details = prefs.getStringSet(manga.name, null);

        // A cached set is used only when it holds exactly two entries; anything else triggers a
        // fresh fetch.
        if (details == null || details.size() != 2) {
            try {
                details = new HashSet<String>();
                Document doc = Jsoup.connect(url).timeout(10000).get();
                // The greedy pattern removes everything up to the last colon, so "Genre: Action,
                // Drama" becomes "Action, Drama"; without a "well" element the genre stays empty.
                genre = doc.getElementsByClass("well").size() > 0 ? doc.getElementsByClass("well").first().text().replaceFirst(".*:", "").trim() : genre;
                // A missing date element makes first() return null, and the exception ends up
                // returning null.
                date = doc.getElementsByClass("date-chapter-title-rtl").first().text().trim();
                // The prefixes keep the two entries distinct even when both values are empty, so
                // the set always has two entries.
                details.add("01-" + genre);
                details.add("02-" + date);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putStringSet(manga.name, details);
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing is cached on failure, so the next run fetches again, and the views are
                // cleared.
                details = null;
            }
        }

        return details;
    }

    @Override
    protected void onPostExecute(Set<String> details) {
        showDescription(details);
    }

    protected void showDescription(Set<String> details) {
        if (details != null) {

            // sorted by the "01-"/"02-" prefixes
            Object[] uDetails = new TreeSet<String>(details).toArray();

            // Strips the numeric prefix, turning "01-Action" into "Action".
            manga.desc = uDetails[0].toString().replaceFirst("\\d+-", "");
            manga.updateDate = uDetails[1].toString().replaceFirst("\\d+-", "");

            statusView.setText(manga.desc);
            dateView.setText(manga.updateDate);
            dateView.setVisibility(View.VISIBLE);
        } else {
            statusView.setText("");
            dateView.setText("");
            dateView.setVisibility(View.INVISIBLE);
        }
    }


}
