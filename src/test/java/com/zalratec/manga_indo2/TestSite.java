package com.zalratec.manga_indo2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.zalratec.manga_indo2.activity.MainActivity;
import com.zalratec.manga_indo2.common.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sitestub.SiteServer;

/**
 * The site stand-in on a data folder of the test's own, reached as the JVM's HTTP proxy, and the
 * device's part: mounted storage and a clean app state.
 */
public class TestSite {
    public final File data;
    private final SiteServer server;

    private TestSite(File data) throws IOException {
        this.data = data;
        // Port 0 lets the server pick a free port, which is read back through port() for the proxy
        // setting.
        this.server = SiteServer.start(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Both the global storage state and the state of the first external files directory are
        // set, so either check sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(
                RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], Environment.MEDIA_MOUNTED);
        // A new activity does not reset these static fields, so values left by an earlier test
        // would otherwise carry into the next one.
        AppConfig.mangaList.clear();
        AppConfig.filterUrl = "";
        AppConfig.adsRemoved = false;
        AppConfig.activeDownloads = 0;
        AppConfig.activity = null;
        // The store's billing service of the device: the stand-in, owning nothing.
        IInAppBillingService.Stub.setOwnedForTest();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
    }

    /**
     * Serves an existing folder as it is, without writing site.properties as create does.
     */
    public static TestSite start(File data) throws IOException {
        return new TestSite(data);
    }

    /** A site of its own with pageSize entries a listing page. */
    public static TestSite create(File folder, int pageSize) throws IOException {
        // For create(folder, 1) the file ends with "pageSize=1", and its genres line lists
        // AppConfig.mangaTypes separated by commas.
        write(new File(folder, "site.properties"), "genres=" + String.join(",", AppConfig.mangaTypes) + "\npageSize=" + pageSize + "\n");
        return new TestSite(folder);
    }

    /** A manga with the given chapters, each of two page images. */
    public TestSite manga(String slug, String title, int views, String genres, int chapters) throws IOException {
        StringBuilder props = new StringBuilder("title=" + title + "\nviews=" + views + "\ngenres=" + genres + "\n");
        for (int k = 1; k <= chapters; k++) {
            // For k = 1 this appends "chapter.1=Chapter 1|01 Mar. 2017"; the day is "0" followed
            // by k, so k = 12 gives "012".
            props.append("chapter.").append(k).append("=Chapter ").append(k).append("|0").append(k).append(" Mar. 2017\n");
            image(new File(data, "manga/" + slug + "/" + k + "/1.png"));
            image(new File(data, "manga/" + slug + "/" + k + "/2.png"));
        }
        image(new File(data, "manga/" + slug + "/cover.png"));
        // Tests delete this file to make a manga vanish from the site while its images stay.
        write(new File(data, "manga/" + slug + "/manga.properties"), props.toString());
        return this;
    }

    public void stop() {
        server.stop();
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Files.write replaces any existing file, so calling manga again with the same slug
        // rewrites its properties.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void image(File file) throws IOException {
        file.getParentFile().mkdirs();
        // Every page and cover gets the same fixed image bytes.
        Files.write(file.toPath(), Base64Png.BYTES);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass first runs the queued main-looper tasks, then checks the condition, so a
        // condition already true returns after one idle; the 20 ms sleep gives background threads
        // time before the next pass, and after 15 seconds the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so the BooleanSupplier-based signature needs
                // no throws clause.
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The list of the section that MainActivity shows. */
    public static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.mangaList);
    }

    public static ListView drawer(Activity activity) {
        return (ListView) activity.findViewById(R.id.navigation_drawer);
    }

    /** The text of view id in each row of the list that has one. */
    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, and rows without the id are
            // skipped, so the result can be shorter than the adapter's count.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * The bytes are decoded once, when the class is first used by image.
     */
    private static class Base64Png {
        static final byte[] BYTES = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    }
}
