package com.zalratec.manga_indo2;

import static com.zalratec.manga_indo2.TestSite.start;
import static com.zalratec.manga_indo2.TestSite.drawer;
import static com.zalratec.manga_indo2.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.vending.billing.IInAppBillingService;
import com.zalratec.manga_indo2.activity.ChapterActivity;
import com.zalratec.manga_indo2.activity.MainActivity;
import com.zalratec.manga_indo2.activity.RecentFragment;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestSite site;
    /**
     * The Robolectric application is the context the app's AppConfig and the shared preferences
     * read below use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception {
        site = TestSite.create(folder.getRoot(), 3).manga("alpha", "Alpha", 9, "Action", 1);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Clicks drawer row 4 with no view and id 0, then waits until the remove-ads button exists,
     * which shows the settings layout is attached.
     */
    private static void openSettings(MainActivity main) {
        drawer(main).performItemClick(null, 4, 0);
        waitFor(() -> main.findViewById(R.id.btnRemoveAds) != null);
    }

    @Test
    public void startSectionAndZoomControlsTakeEffectAtNextStartAndInTheReader() {
        MainActivity main = start();
        openSettings(main);
        ((Spinner) main.findViewById(R.id.spnStartSection)).setSelection(3);
        // The saved value may only appear after the looper runs, so the test waits for it instead
        // of asserting at once.
        waitFor(() -> AppConfig.getStartSection(context) == 3);
        main.findViewById(R.id.cbxZoomControls).performClick();

        MainActivity next = start();
        // The test expects spinner index 3 to make the next start open RecentFragment in the
        // container.
        waitFor(() -> next.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecentFragment);
        Manga manga = new Manga();
        manga.name = "Alpha";
        manga.chapters.add(new Manga.Chapter());
        // The reader takes its manga from this static field, so it must be set, with at least one
        // chapter, before the activity is built.
        ChapterActivity.currentManga = manga;
        ChapterActivity reader = Robolectric.buildActivity(ChapterActivity.class).setup().get();
        // The earlier click on the zoom checkbox is expected to have switched the display zoom
        // controls on in the reader's WebView.
        assertTrue(((WebView) reader.findViewById(R.id.webView)).getSettings().getDisplayZoomControls());
    }

    @Test
    public void unpaidRemoveAdsKeepsTheAdsAndTellsTheUser() {
        MainActivity main = start();
        openSettings(main);
        main.findViewById(R.id.btnRemoveAds).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("The purchase is not available"));
        // Request code 1001 with RESULT_OK stands in for the store's purchase screen returning;
        // since nothing is owned, the ads must stay.
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertFalse(AppConfig.adsRemoved);
    }

    @Test
    public void anOwnedRemoveAdsRemovesTheAdsAtStartOrAfterThePurchase() {
        MainActivity main = start();
        openSettings(main);
        IInAppBillingService.Stub.setOwnedForTest("removeads");
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertTrue(AppConfig.adsRemoved);

        // Clearing the flag first makes the wait below prove that the next start sets it again
        // from the owned purchases.
        AppConfig.adsRemoved = false;
        MainActivity next = start();
        waitFor(() -> AppConfig.adsRemoved);
        assertEquals(View.GONE, next.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void serverMessageAsksToOpenItsStorePage() throws Exception {
        // The message file holds the dialog text on its first line and the package id for the
        // store link on its second.
        TestSite.write(new File(site.data, context.getPackageName() + ".msg"), "Try our other app\ncom.example.other\n");
        MainActivity main = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try our other app", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The store link is built from the second line of the message file.
        assertEquals("market://details?id=com.example.other", shadowOf(main).getNextStartedActivity().getDataString());

        new File(site.data, context.getPackageName() + ".msg").delete();
        ShadowAlertDialog.reset();
        // With the file gone and the recorded dialogs cleared, waiting for the full drawer lets
        // this start settle before checking that no dialog came up.
        MainActivity quiet = start();
        ListView drawer = drawer(quiet);
        waitFor(() -> drawer.getAdapter().getCount() == 16);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstStartPreparesTheDataOnceAndOfflineAsksToConnect() throws Exception {
        // Without its properties file the site lists no manga, and the first start is expected to
        // close itself.
        new File(site.data, "manga/alpha/manga.properties").delete();
        waitFor(start()::isFinishing);

        // A site that does not answer keeps the first start's screen live while the data is asked for.
        String port = System.getProperty("http.proxyPort");
        MainActivity waiting;
        // The socket is bound to a free loopback port with a backlog of 50 but never accepts, so
        // requests connect and then get no reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            long begin = System.currentTimeMillis();
            waiting = start();
            // Starting must return within 3 seconds even though the site never answers, so the
            // data request must not block the main thread; waitFor then allows up to 15 seconds
            // for the activity to finish.
            assertTrue(System.currentTimeMillis() - begin < 3000);
            System.setProperty("http.proxyPort", port);
        }
        waitFor(waiting::isFinishing);

        site.manga("alpha", "Alpha", 9, "Action", 1);
        MainActivity first = start();
        // The ValidData preference becomes true once the first start has prepared the data.
        waitFor(() -> context.getSharedPreferences("MangaInfo", 0).getBoolean("ValidData", false));
        assertFalse(first.isFinishing());
        // After ValidData is set, removing the site's data no longer closes the app, so the data
        // is prepared only once.
        new File(site.data, "manga/alpha/manga.properties").delete();
        assertFalse(start().isFinishing());

        context.getSharedPreferences("MangaInfo", 0).edit().putBoolean("ValidData", false).commit();
        // A null active network makes the device look offline, after ValidData has been cleared so
        // the app needs the data again.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = start();
        // No wait is needed: the dialog is expected to be shown during the start itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please connect to the internet & try again!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(offline::isFinishing);
    }
}
