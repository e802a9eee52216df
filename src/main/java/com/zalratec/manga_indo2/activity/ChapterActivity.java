/*
 * Shows one manga chapter in a WebView as a generated HTML page of its images, either stacked top
 * to bottom or laid out in one sideways row. The manga comes from the static currentManga field
 * and the chapter from the intent's index. loadChapter marks the chapter read, saves it, may
 * delete other read chapters on a background thread, and either renders the known pages or first
 * fetches the page list with Jsoup in ChapterLoadTask. Script in the generated page calls back
 * through JsBridge to change chapters, toggle the toolbar on a single tap and zoom on a double
 * tap. Scroll position survives re-renders as a fraction of content height.
 */
package com.zalratec.manga_indo2.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;
import com.zalratec.manga_indo2.common.TouchFeedback;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity {

    /**
     * Set by the caller before the activity starts and read by nearly every method here. It is
     * also the lock that orders saves between the UI thread, the auto-delete thread and
     * ChapterLoadTask. After the process is recreated it is null, and restoreState refills it from
     * the saved Bundle.
     */
    public static Manga currentManga;

    private LinearLayout toolbarLayout;
    private ImageButton lockButton, readModeButton, backButton, refreshButton, closeButton;
    private TextView chapterNameView, pageNumView;
    private ProgressBar progressBar;
    private WebView webView;
    private AdView adView;


    /**
     * Milliseconds before hideToolbarRunnable slides the toolbar away after it was shown.
     */
    private int hideDelayMs = 5000;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread and
     * may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Kept in step with the slide animations; both the auto-hide and the tap toggle read it.
     */
    private boolean toolbarVisible = true;
    /**
     * Slides the toolbar up by its own height and each side button right by its own width, which
     * moves them fully off screen. It returns early when they are already hidden, so a late post
     * does not animate again.
     */
    private Runnable hideToolbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!toolbarVisible) return;
            // Above API 18 the view's own animator is used; otherwise ObjectAnimator on the same
            // translation properties gives the same motion over 500 ms.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                toolbarLayout.animate().translationY(-toolbarLayout.getHeight());
                lockButton.animate().translationX(lockButton.getWidth());
                readModeButton.animate().translationX(readModeButton.getWidth());
                refreshButton.animate().translationX(refreshButton.getWidth());
            } else {
                ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight()).setDuration(500).start();
                ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
                ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth()).setDuration(500).start();
                ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
            }
            toolbarVisible = false;
        }
    };

    /**
     * Index into currentManga.chapters; nextChapter lowers it and previousChapter raises it.
     */
    private int chapterIndex = 0;
    /**
     * Same list object as the current chapter's images, assigned in loadChapter, so filling that
     * chapter's images also fills this list.
     */
    private List<Manga.Page> chapterPages;


    /**
     * Refills the static state and the scroll fractions from the keys that onSaveInstanceState
     * writes, so the keys must match in both methods. A null Bundle, as on a first start, changes
     * nothing.
     */
    public void restoreState(Bundle data) {
        if (data == null)
            return;
        currentManga = (Manga) data.getSerializable("MangaInfo");
        AppConfig.coverFolder = data.getString("COVER_PATH");
        AppConfig.downloadFolder = data.getString("STORE_PATH");
        scrollRatioX = data.getFloat("ScrollPosX", 0);
        scrollRatioY = data.getFloat("ScrollPosY", 0);
        AppConfig.adsRemoved = data.getBoolean("DisableAds", false);
    }



    @Override
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);
        data.putSerializable("MangaInfo", currentManga);
        data.putString("COVER_PATH", AppConfig.coverFolder);
        data.putString("STORE_PATH", AppConfig.downloadFolder);

        // Scroll is stored as a fraction of content height so it can be mapped back after the page
        // is rebuilt at another size. Example: scrollY 1200 over a height of 4000 stores 0.3,
        // which becomes 1500 on a rebuilt page 5000 tall.
        float ratioX = (float) webView.getScrollX() / webView.getContentHeight();
        float ratioY = (float) webView.getScrollY() / webView.getContentHeight();
        data.putFloat("ScrollPosX", ratioX);
        data.putFloat("ScrollPosY", ratioY);
        data.putBoolean("DisableAds", AppConfig.adsRemoved);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);

        // With ads removed, the banner and its close button are hidden and adView stays null,
        // which the later null checks rely on.
        if(!AppConfig.adsRemoved) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // Binds the views before anything below uses them; it also loads the blank placeholder
        // page.
        initViews();


        // The Bundle is used only when the static manga is gone, so a value set by the caller
        // takes precedence.
        if(currentManga == null)
            restoreState(savedInstanceState);

        // Falls back to index 0 when the intent carries no chapter index.
        chapterIndex = getIntent().getIntExtra("iPosChapter", 0);

        webView.setBackgroundColor(Color.TRANSPARENT);
        // Read mode 0 is the vertical layout and any other value the horizontal one; the button
        // shows the current mode's icon.
        if (AppConfig.getReadMode(this) == 0) {
            readModeButton.setImageResource(R.drawable.top_bottom);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
        }


        loadChapter();
    }


    /**
     * Switches the screen to chapterIndex. It marks the chapter read and saves, may start the
     * auto-delete thread, records it as last read, renders its pages or starts a fetch, then shows
     * the toolbar and schedules the hide. onCreate calls it, and so do both JsBridge chapter moves
     * on the UI thread.
     */
    private void loadChapter() {

        progressBar.setVisibility(View.VISIBLE);
        chapterNameView.setText(currentManga.chapters.get(chapterIndex).name);
        chapterPages = currentManga.chapters.get(chapterIndex).images;

        currentManga.chapters.get(chapterIndex).isRead = true;
        AppConfig.init(this);
        // The auto-delete thread changes and saves the same manga; they take turns.
        synchronized (currentManga) {
        MangaStore.saveMergedManga(currentManga);
        }

        // When enabled, a background thread deletes the files of every other chapter already read,
        // resets their download fields and page lists, recomputes the manga's storage label and
        // saves again, all while holding the manga's lock.
        if(AppConfig.isAutoDeleteEnabled(this)) {

            new Thread(new Runnable() {
                public void run() {

                    synchronized (currentManga) {
                    try {
                        for (Manga.Chapter ch : currentManga.chapters) {
                            // Chapters are matched by name, ignoring case, so the one being opened
                            // keeps its files even if it was read before.
                            if (ch.isRead && !ch.name.equalsIgnoreCase(currentManga.chapters.get(chapterIndex).name)) {
                                // Strips every character that is not a word character, one of the
                                // listed letter ranges, a digit, underscore, slash, dot or dash.
                                // ChapterLoadTask builds page names the same way, so both refer to
                                // the same folders. Example: manga One Piece with chapter Ch 1:
                                // Start maps to OnePiece/Ch1Start under the download folder.
                                String chapterPath = (AppConfig.downloadFolder + "/" + currentManga.name + "/" + ch.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File chapterFolder = new File(chapterPath);
                                try {
                                    // A failed delete is only logged; the chapter's fields are
                                    // still reset below.
                                    FileUtils.deleteDirectory(chapterFolder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                ch.downloadNumber = 0;
                                ch.downloadStatus = 0;
                                // An empty page list makes the next open of this chapter fetch its
                                // pages again.
                                ch.images.clear();
                            }
                        }

                        try {
                            String mangaPath = (AppConfig.downloadFolder + "/" + currentManga.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File mangaFolder = new File(mangaPath);
                            long size = 0;
                            // A missing folder counts as zero bytes.
                            if (mangaFolder.exists())
                                size = FileUtils.sizeOfDirectory(mangaFolder);
                            // The label uses whole units rounded down, so 1,500,000 bytes shows as
                            // 1 MB.
                            currentManga.storage = FileUtils.byteCountToDisplaySize(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        MangaStore.saveMergedManga(currentManga);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }

                }
            }).start();
        }




        // Keeps one last-read chapter name per manga, keyed by the manga's name in the MangaInfo
        // preferences file.
        SharedPreferences preferences = getSharedPreferences("MangaInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(currentManga.name, currentManga.chapters.get(chapterIndex).name);
        editor.apply();

        // Shows the known count as count/count; a fetch later rewrites it to 0/total once the
        // total is known.
        pageNumView.setText(chapterPages.size() + "/" + chapterPages.size());
        progressBar.setVisibility(View.VISIBLE);

        // An empty list means the chapter was never fetched or was cleared by auto-delete, so the
        // list is fetched first and rendered in onPagesLoaded. The pool executor lets this load
        // run beside other AsyncTasks instead of waiting in a serial queue.
        if (chapterPages.size() == 0) {
            new ChapterLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentManga.chapters.get(chapterIndex).link);
        } else {
            refreshPages();
        }

        // Brings the toolbar and buttons back to their resting place on every chapter load.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            toolbarLayout.animate().translationY(0);
            lockButton.animate().translationX(0);
            readModeButton.animate().translationX(0);
            refreshButton.animate().translationX(0);
        } else {
            ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(readModeButton, "translationX", 0).setDuration(500).start();
            ObjectAnimator.ofFloat(refreshButton, "translationX", 0).setDuration(500).start();
        }
        toolbarVisible = true;
        handler.postDelayed(hideToolbarRunnable, hideDelayMs);
    }


    /**
     * Binds views, sets the lock icon and sets up the WebView with JavaScript, zoom and the
     * bridge. It ends with a blank page so taps work before the chapter renders.
     */
    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton)findViewById(R.id.btnLock);
        readModeButton = (ImageButton)findViewById(R.id.btnReadMode);
        refreshButton = (ImageButton)findViewById(R.id.btnRefresh);
        chapterNameView = (TextView) findViewById(R.id.txtChapterName);
        pageNumView = (TextView) findViewById(R.id.txtPageNum);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        closeButton = (ImageButton) findViewById(R.id.btnClose);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        backButton.setOnTouchListener(new TouchFeedback());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Either locked orientation shows the lock icon; anything else, such as free sensor
        // rotation, shows the unlock icon.
        switch (AppConfig.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock);
                break;
            default:
                lockButton.setImageResource(R.drawable.unlock);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom is always on; only the on-screen zoom buttons follow the user setting.
        webSettings.setDisplayZoomControls(AppConfig.isZoomControlsEnabled(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);

        final JsBridge jsBridge = new JsBridge(this);
        // The name must match window.AndroidFunction in the generated pages' scripts.
        webView.addJavascriptInterface(jsBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished load is the blank placeholder, which has nothing to scroll,
                // so it is only recorded.
                if (!pageLoaded) {
                    pageLoaded = true;
                    return;
                }
                // Runs only when refreshData or restoreState captured a fraction. The 100 ms delay
                // lets images lay out before content height is read, and the fractions are then
                // reset so later loads, such as a new chapter, start at the top.
                if (scrollRatioX > 0 || scrollRatioY > 0) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int scrollOffsetX = (int) (scrollRatioX * webView.getContentHeight());
                            int scrollOffsetY = (int) (scrollRatioY * webView.getContentHeight());
                            scrollRatioX = 0;
                            scrollRatioY = 0;
                            webView.scrollTo(scrollOffsetX, scrollOffsetY);
                        }
                    }, 100);
                }
            }
        });
        loadBlankPage();
    }


    @Override
    protected void onDestroy() {
        // Tells the backup manager that saved data changed, then frees the ad view if one was
        // loaded.
        if(AppConfig.backupManager != null)
            AppConfig.backupManager.dataChanged();

        super.onDestroy();

        if(adView != null)
            adView.destroy();
    }


    /**
     * Toggles the orientation lock. A locked state returns to free sensor rotation; otherwise it
     * locks to whichever of portrait or landscape is showing now. The choice is applied at once
     * and the auto-hide countdown restarts from the full delay.
     */
    public void lockScreen(View dummy) {
        switch (AppConfig.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                else
                    AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                lockButton.setImageResource(R.drawable.lock);
        }
        this.setRequestedOrientation(AppConfig.getOrientation(this));
        handler.removeCallbacks(hideToolbarRunnable);
        handler.postDelayed(hideToolbarRunnable, hideDelayMs);
    }


    /**
     * Flips the saved mode between 0 and 1, swaps the icon and re-renders the pages in the new
     * layout.
     */
    public void changeMode(View dummy) {
        if (AppConfig.getReadMode(this) == 0) {
            AppConfig.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
        } else {
            AppConfig.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
        }
        refreshPages();
    }

    /**
     * Captures the scroll fractions first, so onPageFinished returns to the same spot in the
     * rebuilt page.
     */
    public void refreshData(View dummy) {
        scrollRatioX = (float) webView.getScrollX() / webView.getContentHeight();
        scrollRatioY = (float) webView.getScrollY() / webView.getContentHeight();
        refreshPages();
    }

    /**
     * Renders chapterPages in the saved layout and hides the progress bar; onPagesLoaded also ends
     * here after a fetch.
     */
    private void refreshPages() {
        if (AppConfig.getReadMode(this) == 0) {
            loadVerticalPages();
        } else {
            loadHorizontalPages();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one page with every image stacked at full width. It is loaded with no base URL, so
     * each image needs an absolute file or remote URL.
     */
    private void loadVerticalPages() {
        String html = "<html><head>\n"
                + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n"
                + "<style>\n"
                + " body {\n"
                + "    background-color:transparent;\n"
                + "    margin: 0;\n"
                + "    padding: 0;\n"
                + " }\n"
                + " img {\n"
                + "    display: block;\n"
                + "    width: 100%;\n"
                + "    margin-bottom: 5px;\n"
                + "    border: none;\n"
                + " }\n"
                + " button {\n"
                + "    background-color: #808080;\n"
                + "    display: block;\n"
                + "    width: 100%;\n"
                + "    height: 8vh;\n"
                + "    border: none;\n"
                + "    border-radius: 4px;\n"
                + "    font-size:26sp;\n"
                + "    color: #FFFFFF;\n"
                + " }\n"
                + "</style>\n"
                + "<script type=\"text/javascript\">\n"
                + "    function previousChap() {\n"
                + "        window.AndroidFunction.previousChapter();\n"
                + "    }\n"
                + "    function nextChap() {\n"
                + "        window.AndroidFunction.nextChapter();\n"
                + "    }\n"
                + "    function showTool() {\n"
                + "        window.AndroidFunction.showToolbar();\n"
                + "    }\n"
                + "    function reloadImg(pThis) {\n"
                + "        pThis.onerror = null;\n"
                + "        pThis.src = pThis.src;\n"
                + "    }\n"
                + "    function showBottom() {\n"
                + "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n"
                + "    }\n"
                + "</script>\n"
                + "</head>\n"
                + "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // The top up-arrow leads to the chapter at the next higher index, so it is added only when
        // such a chapter exists.
        if (chapterIndex < currentManga.chapters.size() - 1)
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";

        int position = 0;
        // Ids count from 1. A page saved on disk is shown from its file, found by name in the
        // download folder; otherwise its remote link is used. The onerror handler reloads a failed
        // image once and clears itself, so a second failure does not loop.
        for (Manga.Page page : chapterPages) {
            position++;
            String img = page.link;
            String filePath = AppConfig.findFile(page.name, AppConfig.downloadFolder);
            html += "<img id='img-" + position + "' src='" + escapeAttribute((filePath != null) ? ("file://" + filePath) : img) + "' onerror='reloadImg(this)'>";
        }

        // The down-arrow leads to the next lower index. It stays hidden until the body's onload,
        // which waits for the images, makes it visible.
        if (chapterIndex > 0)
            html += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";

        // Blank space after the last image keeps it clear of the screen edge, taller when the
        // device has a navigation bar.
        if(AppConfig.hasNavigationBar(this))
            html += "<div style='display:block;height:90px'></div>";
        else
            html += "<div style='display:block;height:50px'></div>";
        html += "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
    }



    /**
     * Builds one table row with a page in each cell, so the chapter scrolls sideways; the one-time
     * guide shows on the first horizontal render.
     */
    private void loadHorizontalPages() {
        SharedPreferences preferences = getSharedPreferences("MangaInfo", MODE_PRIVATE);
        boolean guided = preferences.getBoolean("GUIDE", false);

        // The GUIDE flag shares the preferences file with the last-read chapters and is set at
        // once, so the guide appears only once.
        if (!guided) {
            showGuide();
            preferences.edit().putBoolean("GUIDE", true).apply();
        }

        // The script's showTool finds the first cell starting more than 10 px right of the current
        // scroll. A right-third tap jumps to that cell. A left-third tap jumps to the previous
        // cell's start if the view is already past it, else to the cell before that. Example with
        // cells at 0, 700 and 1400: at scroll 900 a left tap returns to 700, at scroll 700 it goes
        // to 0. Middle taps, or taps with no cell ahead, show the toolbar.
        String html = "<html><head>\n"
                + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n"
                + "<style>\n"
                + " body {\n"
                + "    background-color:transparent;\n"
                + "    margin: 0;\n"
                + "    padding: 0;\n"
                + " }\n"
                + " table {\n"
                + "    border: none;\n"
                + "    margin: 0;\n"
                + "    padding: 0;\n"
                + " }\n"
                + " td {\n"
                + "    valign: middle;\n"
                + "    white-space: nowrap;\n"
                + "    height: ";
        // Cells need the full visible height so each page fills the screen. KitKat and later
        // support vh units; older versions get a computed pixel height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            html += "100vh;\n";
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The WebView's own height in dp is used once it is laid out.
            int webViewHeightInDp = (int)(webView.getHeight()/metrics.density);
            int resourceId = this.getResources().getIdentifier("status_bar_height","dimen", "android");
            int statusBarHeightInPx = 24;
            if(resourceId > 0){
                statusBarHeightInPx = getResources().getDimensionPixelSize(resourceId);
            }
            // Before layout the height is zero, so the screen height minus the status bar is used,
            // with 24 px assumed when the system dimension is missing. Example: a 1920 px screen,
            // a 48 px status bar and density 3 give (1920 - 48) / 3 = 624.
            if(webViewHeightInDp == 0)
                html += ((int)((metrics.heightPixels - statusBarHeightInPx)/metrics.density)) + "px;\n";
            else
                html += (webViewHeightInDp) + "px;\n";
        }
        html += " }\n"
                + " img {\n"
                + "    margin-right: 5px;\n"
                + "    border: none;\n"
                + "    max-width: 100vw;\n"
                + "    max-height: 100vh;\n"
                + " }\n"
                + " button {\n"
                + "    background-color: #808080;\n"
                + "    height: 100%;\n"
                + "    width: 100%;\n"
                + "    border: none;\n"
                + "    border-radius: 4px;\n"
                + "    font-size:26sp;\n"
                + "    color: #FFFFFF;\n"
                + " }\n"
                + "</style>\n"
                + "<script type=\"text/javascript\">\n"
                + "    function previousChap() {\n"
                + "        window.AndroidFunction.previousChapter();\n"
                + "    }\n"
                + "    function nextChap() {\n"
                + "        window.AndroidFunction.nextChapter();\n"
                + "    }\n"
                + "    function showTool() {\n"

                // Scroll left, right
                + "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n"
                + "        var imgs = document.getElementsByTagName('td');\n"
                + "        for (var i = 0; i < imgs.length; i++) {\n"
                + "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n"
                + "                if (event.clientX > width*2/3) {\n"
                + "                    window.scrollTo(imgs[i].offsetLeft,0);\n"
                + "                    return;\n"
                + "                } else if (event.clientX < width/3) {\n"
                + "                    if (document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n"
                + "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n"
                + "                    } else {\n"
                + "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n"
                + "                    }\n"
                + "                    return;\n"
                + "                }\n"
                + "            }\n"
                + "        }\n"
                + "        window.AndroidFunction.showToolbar();\n"

                + "    }\n"
                + "    function reloadImg(pThis) {\n"
                + "        pThis.onerror = null;\n"
                + "        pThis.src = pThis.src;\n"
                + "    }\n"
                + "    function showBottom() {\n"
                + "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n"
                + "    }\n"
                + "</script>\n"
                + "</head>\n"
                + "<body onClick=\"showTool()\" onload=\"showBottom()\">\n"
                + "<table><tr>\n";

        // A narrow first cell, id img-0, holds the left-arrow to the next higher index, only when
        // that chapter exists.
        if (chapterIndex < currentManga.chapters.size() - 1)
            html += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";

        // One cell per page, ids from 1; the source choice and the single reload on error match
        // the vertical layout.
        int position = 0;
        for (Manga.Page page : chapterPages) {
            position++;
            String img = page.link;
            String filePath = AppConfig.findFile(page.name, AppConfig.downloadFolder);
            html += "<td id='img-" + position + "'>\n"
                    + "<img src='" + escapeAttribute((filePath != null) ? ("file://" + filePath) : img) + "' onerror='reloadImg(this)'>"
                    + "</td>\n";
        }

        // The last cell continues the numbering and holds the hidden right-arrow to the next lower
        // index, revealed on load as in the vertical layout.
        if (chapterIndex > 0)
            html += "<td id='img-" + (++position) + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";

        html += "</tr></table>\n";

        html += "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
    }




    /**
     * Escapes the five characters that could end or break an HTML attribute, since image URLs go
     * inside single-quoted src attributes. A null input becomes the text null through
     * String.valueOf. Example: a'b&c becomes a&#39;b&amp;c.
     */
    private static String escapeAttribute(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Loads an empty transparent page whose body only forwards taps to showToolbar; its finished
     * load is the one onPageFinished skips.
     */
    private void loadBlankPage() {
        String html = "<html><head>\n"
                + "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n"
                + "<style>\n"
                + " body {\n"
                + "    background-color:transparent;\n"
                + "    margin: 0;\n"
                + "    padding: 0;\n"
                + "    width: 100%;\n"
                + "    height: 100%;\n"
                + " }\n"
                + "</style>\n"
                + "<script type=\"text/javascript\">\n"
                + "    function showTool() {\n"
                + "        window.AndroidFunction.showToolbar();\n"
                + "    }\n"
                + "</script>\n"
                + "</head>\n"
                + "<body onClick=\"showTool()\">\n";

        html += "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
    }




    /**
     * Pauses and hides the banner; the close button is hidden even when there is no ad view.
     */
    public void hideAdView(View dummy) {
        if(adView != null) {
            adView.pause();
            adView.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Resumes and shows the banner and its close button; both chapter moves call it, so the ad
     * returns on each new chapter.
     */
    public void showAdView(View dummy) {
        if(adView != null) {
            adView.resume();
            adView.setVisibility(View.VISIBLE);
        }
        closeButton.setVisibility(View.VISIBLE);
    }


    /**
     * Pending scroll position as fractions of content height; a value above zero makes the next
     * finished page load scroll there.
     */
    private float scrollRatioX = 0;
    private float scrollRatioY = 0;
    /**
     * False until the blank placeholder has finished loading.
     */
    private boolean pageLoaded = false;


    /**
     * Only passes the change on to the default handling; nothing is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Exposed to page scripts as AndroidFunction. Its annotated methods run on a WebView
     * background thread, so UI work is posted with runOnUiThread.
     */
    public class JsBridge {
        private Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Handles the down or right arrow: if a lower index exists it moves there, shows the
         * chapter's name, loads it and brings the ad back.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex > 0) {
                        chapterIndex--;
                        Toast.makeText(context, currentManga.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Handles the up or left arrow: if a higher index exists it moves there and does the same
         * as nextChapter.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex < currentManga.chapters.size() - 1) {
                        chapterIndex++;
                        Toast.makeText(context, currentManga.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Scrolls the WebView to absolute pixel offsets passed from the script.
         */
        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Marks a first tap that is waiting to see whether a second one follows within 200 ms.
         */
        private Boolean toolbarShowing = false;

        /**
         * Runs when no second tap came. It clears the mark and toggles the toolbar: showing
         * restarts the auto-hide countdown, while hiding cancels it because nothing is left to
         * hide.
         */
        Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                toolbarShowing = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!toolbarVisible) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                toolbarLayout.animate().translationY(0);
                                lockButton.animate().translationX(0);
                                readModeButton.animate().translationX(0);
                                refreshButton.animate().translationX(0);
                            } else {
                                ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0).setDuration(500).start();
                                ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
                                ObjectAnimator.ofFloat(readModeButton, "translationX", 0).setDuration(500).start();
                                ObjectAnimator.ofFloat(refreshButton, "translationX", 0).setDuration(500).start();
                            }
                            toolbarVisible = true;
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                            ChapterActivity.this.handler.postDelayed(hideToolbarRunnable, hideDelayMs);
                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                toolbarLayout.animate().translationY(-toolbarLayout.getHeight());
                                lockButton.animate().translationX(lockButton.getWidth());
                                readModeButton.animate().translationX(readModeButton.getWidth());
                                refreshButton.animate().translationX(refreshButton.getWidth());
                            } else {
                                ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight()).setDuration(500).start();
                                ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
                                ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth()).setDuration(500).start();
                                ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
                            }
                            toolbarVisible = false;
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                        }
                    }
                });
            }
        };

        /**
         * Created on the UI thread together with the bridge, so hideRunnable runs there.
         */
        private Handler handler = new Handler();

        /**
         * Tells single taps from double taps. A first tap only schedules hideRunnable after 200
         * ms. A second tap within that window cancels it and changes zoom: if one zoom-out step
         * succeeds, five more follow; otherwise two zoom-in steps are taken.
         */
        @JavascriptInterface
        public void showToolbar() {
            if (toolbarShowing) {
                handler.removeCallbacks(hideRunnable);
                toolbarShowing = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView.zoomOut()) {
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                        } else {
                            webView.zoomIn();
                            webView.zoomIn();
                        }
                    }
                });
            } else {
                toolbarShowing = true;
                handler.postDelayed(hideRunnable, 200);
            }
        }
    }



    /**
     * Shows the horizontal-mode guide overlay; hideGuide, a click handler, removes it.
     */
    public void showGuide() {
        LinearLayout guide = (LinearLayout) findViewById(R.id.guide);
        guide.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View dummy) {
        LinearLayout guide = (LinearLayout) findViewById(R.id.guide);
        guide.setVisibility(View.GONE);
    }



    /**
     * Pauses the banner while the activity is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(adView != null)
            adView.pause();
    }

    @Override
    protected void onResume() {
        // Publishes this activity through AppConfig before the super call; the saved orientation
        // is reapplied below so a lock chosen elsewhere takes effect on return.
        AppConfig.activity = this;
        super.onResume();

        if(adView != null)
            adView.resume();

        this.setRequestedOrientation(AppConfig.getOrientation(this));
    }






    /**
     * Fetches one chapter's page list off the UI thread and hands it back to the UI thread to save
     * and render.
     */
    private class ChapterLoadTask extends AsyncTask<String, Void, List<Manga.Page>> {
        // The reader may move to another chapter before this load ends.
        private final Manga.Chapter chapter = currentManga.chapters.get(chapterIndex);

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch and empties the current chapter's image list.
            chapterPages.clear();
        }

        @Override
        protected List<Manga.Page> doInBackground(String... params) {
            return fetchPageList(params);
        }

        @Override
        protected void onPostExecute(List<Manga.Page> result) {
            onPagesLoaded(result);
        }

        /**
         * Downloads the chapter page and reads every element with class img-responsive under the
         * element with id all, building one Page per element with its data-src as link and a
         * running number from 1. One site prefix in the URL is replaced first. Any failure,
         * including a missing container, is logged and shown as a toast, and whatever pages were
         * built, possibly none, are returned.
         */
        protected List<Manga.Page> fetchPageList(String... params) {
            List<Manga.Page> pages = new ArrayList<>();
            try {
                String chapterUrl = params[0].replaceAll("http://manganesia.net/", "http://www.komikid.com/");
                Document doc = Jsoup.connect(chapterUrl).timeout(10000).get();
                Element container = doc.body().getElementById("all");
                Elements contents = container.getElementsByClass("img-responsive");
                final int count = contents.size();
                // The total is known before the loop, so the counter shows 0 of that total right
                // away.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageNumView.setText("0/" + count);
                    }
                });
                int index = 1;
                for (Element item : contents) {
                    // Local names follow manga/chapter/number.jpg with the same character filter
                    // as the auto-delete paths. Example: page 3 of chapter Ch 1 of Naruto becomes
                    // Naruto/Ch1/3.jpg.
                    String fileName = (currentManga.name + "/" + chapter.name + "/" + index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imageLink = item.attr("data-src");
                    Manga.Page page = new Manga.Page();
                    page.name = fileName;
                    page.link = imageLink.trim();
                    page.number = index;
                    pages.add(page);
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChapterActivity.this, "Could not load the chapter's pages.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return pages;
        }

        /**
         * Runs on the UI thread. It stores the result in the captured chapter under the manga's
         * lock and saves, then updates the counter and re-renders whichever chapter is current
         * now.
         */
        protected void onPagesLoaded(List<Manga.Page> result) {
            synchronized (currentManga) {
            // A second load of the same chapter that ended first has filled it already.
            if (chapter.images.isEmpty()) {
                chapter.images.addAll(result);
            }
            MangaStore.saveMergedManga(currentManga);
            }
            pageNumView.setText(chapterPages.size() + "/" + chapterPages.size());
            refreshPages();
        }
    }



}
