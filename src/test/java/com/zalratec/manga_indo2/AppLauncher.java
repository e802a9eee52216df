package com.zalratec.manga_indo2;

import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.manga_indo2.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric against the site stand-in on the sample data and prints the
 * titles that Home shows. Left out of the test run; started by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestSite.start(new File(System.getProperty("site.data", "stubs/site/data")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.mangaList);
        TestSite.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Later pages load as the list's end shows; the rest runs a moment longer.
        long end = System.currentTimeMillis() + 3000;
        TestSite.waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("Home shows:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtManga);
            if (title != null) {
                System.out.println("  " + title.getText());
            }
        }
    }
}
