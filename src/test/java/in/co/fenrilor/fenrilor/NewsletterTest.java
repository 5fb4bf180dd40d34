package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import in.co.fenrilor.fenrilor.models.NewsLetter;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.NewsLetterFragment;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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
        TestSupport.waitUntil("rows", () -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void tapDownloadsThePdfAndOffersAViewer() throws Exception {
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            headings.add(((NewsLetter) list.getAdapter().getItem(i)).getHeading());
        }
        assertEquals(Arrays.asList("Weekly Bulletin Week 17", "Weekly Bulletin Week 16", "Quarterly Review Q1 2024"),
                headings);

        tap(0);
        TestSupport.waitUntil("viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://in.co.fenrilor.fenrilor/barc/newsletter/Weekly%20Bulletin%20Week%2017.pdf",
                view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File pdf = new File(home.getExternalFilesDir(null), "BARC/newsletter/Weekly Bulletin Week 17.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("(Weekly Bulletin Week 17)"));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // a plain file where the newsletter folder should be: the PDF cannot be written
        File folder = new File(home.getExternalFilesDir(null), "BARC/newsletter");
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        tap(1);
        TestSupport.waitUntil("message", () -> ShadowToast.getLatestToast() != null);
        assertEquals("File could not be downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
