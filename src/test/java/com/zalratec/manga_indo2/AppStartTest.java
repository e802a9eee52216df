/*
 * Starts the main screen against a local test site holding two manga and checks what the user sees
 * first. It checks the home list of titles, then the navigation drawer's fixed sections followed
 * by its genre rows.
 */
package com.zalratec.manga_indo2;

import static com.zalratec.manga_indo2.TestSite.start;
import static com.zalratec.manga_indo2.TestSite.list;
import static com.zalratec.manga_indo2.TestSite.drawer;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.zalratec.manga_indo2.activity.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSite site;

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void startShowsHomeTitlesAndDrawerSections() throws Exception {
        // The third argument is a view count, so Beta Two, with 20 views, is expected above Alpha,
        // with 10. The home list is therefore compared in order, not as a set.
        site = TestSite.create(folder.getRoot(), 3)
                .manga("alpha", "Alpha", 10, "Action", 1)
                .manga("beta-two", "Beta Two", 20, "Comedy", 1);
        MainActivity activity = start();

        ListView home = list(activity);
        TestSite.waitFor(() -> TestSite.texts(home, R.id.txtManga).size() == 2);
        assertEquals(Arrays.asList("Beta Two", "Alpha"), TestSite.texts(home, R.id.txtManga));

        ListView drawer = drawer(activity);
        // There are sixteen drawer rows: five fixed sections at rows 0 to 4, the Genres heading at
        // row 5, then ten genre rows from 6 to 15. Only the first seven rows and the last, Slice
        // of Life, are compared.
        TestSite.waitFor(() -> drawer.getAdapter().getCount() == 16);
        List<String> rows = TestSite.texts(drawer, R.id.textView1);
        assertEquals(Arrays.asList("Home", "Favorites", "Downloads", "Recent", "Settings", "Genres", "Action"),
                rows.subList(0, 7));
        assertEquals("Slice of Life", rows.get(15));
    }
}
