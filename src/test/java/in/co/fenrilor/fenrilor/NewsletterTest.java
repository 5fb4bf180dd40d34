/*
 * Tests the Newsletter tab, which is tab index 2 of HomeScreenActivity. setUp logs in a user with
 * the sub-feature shown, clicks the tab and waits until the list has rows. Tests tap rows through
 * tap, which waits for the row view to be laid out before clicking it. They check the chooser
 * intent for the downloaded PDF, the written file in the external files folder, the failure toast,
 * and the list after a restart with the network back. One test runs a local HTTP server that
 * breaks the connection partway through a PDF, to check that no partial file is kept.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import in.co.fenrilor.fenrilor.models.NewsLetter;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.NewsLetterFragment;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Newsletter tab for a subscriber: the stand-in lists its newsletters in an order other than
 * their display order and serves each one's PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsletterTest {

    /**
     * Set in setUp and used by every test; list is the laid-out newsletter list found by
     * MyPageTest.shown.
     */
    private HomeScreenActivity home;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.reset();
        SharedPreferenceProvider provider = new SharedPreferenceProvider(RuntimeEnvironment.getApplication());
        provider.setUserMasterId(901);
        provider.setIsLoggedIn(true);
        provider.setSubFeatureShowStatus(true);
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Tab index 2 must carry the NewsLetterFragment tag, which the next line checks before
        // waiting.
        home.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
        assertEquals(NewsLetterFragment.NEWS_LETTER_FRAGMENT, home.mTabHost.getCurrentTabTag());
        TestSupport.waitUntil("newsletters", () -> {
            list = MyPageTest.shown(home, R.id.lst_newsletter);
            return list != null && list.getAdapter().getCount() > 0;
        });
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    private void tap(int position) {
        // Waits until the row at this position is a child view, then clicks it, passing position
        // as both the position and the id.
        TestSupport.waitUntil("rows", () -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void tapDownloadsThePdfAndOffersAViewer() throws Exception {
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            headings.add(((NewsLetter) list.getAdapter().getItem(i)).getHeading());
        }
        // Reads headings from the adapter items, so the assertion checks the order in which the
        // list shows them.
        assertEquals(Arrays.asList("Weekly Bulletin Week 17", "Weekly Bulletin Week 16", "Quarterly Review Q1 2024"),
                headings);

        tap(0);
        TestSupport.waitUntil("viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The view intent is wrapped in a chooser. The inner intent opens the PDF through a
        // content URI with read permission granted, and spaces in the file name appear as %20 in
        // the URI path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://in.co.fenrilor.fenrilor/barc/newsletter/Weekly%20Bulletin%20Week%2017.pdf",
                view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file lands under BARC/newsletter in the external files folder, named after the
        // heading. ISO-8859-1 maps each byte to one char, so the PDF text can be searched.
        File pdf = new File(home.getExternalFilesDir(null), "BARC/newsletter/Weekly Bulletin Week 17.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("(Weekly Bulletin Week 17)"));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // a plain file where the newsletter folder should be: the PDF cannot be written
        File folder = new File(home.getExternalFilesDir(null), "BARC/newsletter");
        // mkdirs creates the parent folder and createNewFile puts a plain file named newsletter in
        // the folder's place. Both must return true, or the setup itself did not take hold.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        // Row 1 is tapped; the failure toast must appear and nothing may be started.
        tap(1);
        TestSupport.waitUntil("message", () -> ShadowToast.getLatestToast() != null);
        assertEquals("File could not be downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aDownloadCutOffMidwayLeavesNoFileAndTheNextTapDownloadsItWhole() throws Exception {
        // The test relies on the adapter returning the same NewsLetter object the tap uses, so
        // changing its PDF path redirects the download. The original path is kept so it can be
        // restored later.
        NewsLetter letter = (NewsLetter) list.getAdapter().getItem(0);
        String pdfPath = letter.getPdfPath();
        // a server whose connection drops after the first bytes of the PDF
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length 0 sends the body chunked, with no announced size. After the first eight bytes
            // are flushed, the exception ends the exchange before the body is complete.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("%PDF-1.4".getBytes(StandardCharsets.ISO_8859_1));
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        try {
            letter.setPdfPath("http://127.0.0.1:" + server.getAddress().getPort() + "/newsletter-3.pdf");
            tap(0);
            TestSupport.waitUntil("message", () -> ShadowToast.getLatestToast() != null);
        } finally {
            // Stopped with no delay inside finally, so the port is released even if the wait
            // fails.
            server.stop(0);
        }
        assertEquals("File could not be downloaded", ShadowToast.getTextOfLatestToast());
        File pdf = new File(home.getExternalFilesDir(null), "BARC/newsletter/Weekly Bulletin Week 17.pdf");
        // No partial file may remain after the cut.
        assertFalse(pdf.exists());

        // With the original path back, the same row downloads the whole PDF and opens the viewer.
        letter.setPdfPath(pdfPath);
        tap(0);
        TestSupport.waitUntil("viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("(Weekly Bulletin Week 17)"));
    }

    @Test
    public void openedOfflineThenStartedAgainOnlineShowsTheList() {
        // Keeps the active network so it can be restored, then clears it so a second
        // HomeScreenActivity starts offline.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        HomeScreenActivity offline = controller.get();
        offline.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
        // With no active network, the tab shows the no-internet text instead of the list.
        TestSupport.waitUntil("no internet", () -> offline.findViewById(R.id.txt_no_internet) != null
                && offline.findViewById(R.id.txt_no_internet).getVisibility() == View.VISIBLE);

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, cycling pause, stop, start and resume on the same activity
        // makes the tab load again. The list fills with all three newsletters and the no-internet
        // text is hidden.
        controller.pause().stop().start().resume();
        ListView shown = offline.findViewById(R.id.lst_newsletter);
        TestSupport.waitUntil("newsletters", () -> shown.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.txt_no_internet).getVisibility());
    }
}
