/*
 * Robolectric tests of home's week arrows, the buttons that open the report pager, and the More
 * tab's account, feedback, logout, about-us and refresh actions, built on HomeScreenTest's sign-in
 * helpers. click, back and openMore each idle the main looper afterwards, so fragment changes and
 * posted work have run before anything is asserted. shownText finds the laid-out copy of a view
 * among the pages a pager keeps, and notifications counts the rows of the notification table,
 * opening and closing its data source on each call. The last tests check that a request failing
 * after the screen is destroyed does not crash, and that reopening More does not leave database
 * handles open.
 */
package in.co.fenrilor.fenrilor;

import static in.co.fenrilor.fenrilor.HomeScreenTest.SUBSCRIBER;
import static in.co.fenrilor.fenrilor.HomeScreenTest.VIEWER;
import static in.co.fenrilor.fenrilor.HomeScreenTest.homeWithData;
import static in.co.fenrilor.fenrilor.HomeScreenTest.nextStarted;
import static in.co.fenrilor.fenrilor.HomeScreenTest.signIn;
import static in.co.fenrilor.fenrilor.HomeScreenTest.start;
import static in.co.fenrilor.fenrilor.HomeScreenTest.week;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.db.NotificationDataSource;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.ui.BaseContainerFragment;
import in.co.fenrilor.fenrilor.ui.FeedbackActivity;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.LoginActivity;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The home screen's week selector, its buttons and the More tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    static void click(HomeScreenActivity home, int id) {
        home.findViewById(id).performClick();
        // Runs the main-looper messages the click posted, such as a fragment change it commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(HomeScreenActivity home) {
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the view with this id that is laid out on screen (a pager also keeps pages it does not show). */
    static String shownText(View view, int id) {
        // A width of 0 means the view is not laid out, so a copy in a page the pager keeps but
        // does not show is skipped; the search is depth-first, the first match wins, and null
        // means none was found.
        if (view.getId() == id && view.getWidth() > 0) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = shownText(((ViewGroup) view).getChildAt(i), id);
                if (text != null) return text;
            }
        }
        return null;
    }

    static Fragment shownFragment(HomeScreenActivity home) {
        // The fragment in realtabcontent is the one the current tab shows.
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    @Test
    public void arrowsMoveBetweenTheWeeksAndTheReportInViewFollows() throws Exception {
        HomeScreenActivity home = homeWithData(SUBSCRIBER);
        View left = home.findViewById(R.id.imgBtn_left), right = home.findViewById(R.id.imgBtn_right);
        assertEquals(View.VISIBLE, left.getVisibility());
        // On the newest week the left arrow is visible because older weeks exist, and the right
        // arrow is not.
        assertNotEquals(View.VISIBLE, right.getVisibility());

        click(home, R.id.btn_channels);
        ListView categories = home.findViewById(R.id.lst_programmes);
        // Passing the adapter's own view for row 0 makes this a real item click on the first
        // category, which opens its report.
        categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View screen = home.findViewById(R.id.realtabcontent);
        // The trailing space in "Week 17 " keeps a longer number such as "Week 170" from matching.
        assertTrue(shownText(screen, R.id.txt_report_header).contains("ACROSS GENRES | Week 17 "));

        click(home, R.id.imgBtn_left);
        assertEquals("Week 16- 13 Apr 24 to 19 Apr 24", week(home));
        assertTrue(shownText(screen, R.id.txt_report_header).contains("| Week 16 "));
        assertEquals(View.VISIBLE, right.getVisibility());
        click(home, R.id.imgBtn_left);
        assertEquals("Week 15- 06 Apr 24 to 12 Apr 24", week(home));
        // Two steps back reach the oldest of the subscriber's weeks, where the left arrow hides;
        // two steps right then return to the newest.
        assertNotEquals(View.VISIBLE, left.getVisibility());
        click(home, R.id.imgBtn_right);
        click(home, R.id.imgBtn_right);
        assertEquals("Week 17- 20 Apr 24 to 26 Apr 24", week(home));
        assertTrue(shownText(screen, R.id.txt_report_header).contains("| Week 17 "));
        assertNotEquals(View.VISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, left.getVisibility());
    }

    @Test
    public void nonSubscriberHasOneWeekNoArrowsAndNoMyPage() throws Exception {
        HomeScreenActivity home = homeWithData(VIEWER);
        assertEquals("Week 17- 20 Apr 24 to 26 Apr 24", week(home));
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.imgBtn_left).getVisibility());
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.imgBtn_right).getVisibility());
        click(home, R.id.btn_mypage);
        assertEquals("Only for subscribed users.", ShadowToast.getTextOfLatestToast());
        click(home, R.id.btn_brands);
        BaseContainerFragment pager = (BaseContainerFragment) shownFragment(home);
        // For a viewer, Brands opens page 2 of a pager with 3 pages, against the 4 pages a
        // subscriber's pager has.
        assertEquals(2, pager.mVpgrHolder.getCurrentItem());
        assertEquals(3, pager.mHomePagerAdapter.getCount());
    }

    @Test
    public void homeButtonsAskForTheDownloadUntilThereIsDataThenOpenThePager() throws Exception {
        HomeScreenActivity first = start(signIn(SUBSCRIBER));
        // Before the start-up's answers arrive the tables are empty.
        first.findViewById(R.id.btn_programmes).performClick();
        // Before the start-up's answers arrive, a home button shows the download prompt instead of
        // opening the pager.
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.dataDownloadMessage),
                ((TextView) download.findViewById(android.R.id.message)).getText().toString());
        download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK the tab host is on the "More" tab.
        assertEquals("More", first.mTabHost.getCurrentTabTag());

        HomeScreenActivity home = start(nextStarted(first));
        click(home, R.id.btn_channels);
        BaseContainerFragment pager = (BaseContainerFragment) shownFragment(home);
        assertEquals(0, pager.mVpgrHolder.getCurrentItem());
        // Channels opens page 0 of a 4-page pager; after going back, My Page opens page 3 of the
        // same kind of pager.
        assertEquals(4, pager.mHomePagerAdapter.getCount());
        back(home);
        click(home, R.id.btn_mypage);
        assertEquals(3, ((BaseContainerFragment) shownFragment(home)).mVpgrHolder.getCurrentItem());
    }

    static String text(HomeScreenActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    static void openMore(HomeScreenActivity home) {
        // The More tab is the fifth tab, at index 4 of the tab widget.
        home.mTabHost.getTabWidget().getChildTabViewAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int notifications(Context context) {
        NotificationDataSource source = new NotificationDataSource(context);
        source.open();
        // Counts every stored row; the source is closed before the count is returned.
        int count = source.getNotification().size();
        source.close();
        return count;
    }

    @Test
    public void moreTabShowsTheAccountOpensFeedbackAndLogsOut() throws Exception {
        HomeScreenActivity home = homeWithData(VIEWER);
        TestSupport.waitUntil("notifications", () -> notifications(home) > 0);
        openMore(home);
        assertEquals("Version: 1.0", text(home, R.id.txt_version));
        assertEquals("Logged in as: " + VIEWER, text(home, R.id.txt_user_email));
        click(home, R.id.btn_feedback);
        assertEquals(FeedbackActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        click(home, R.id.btn_logout);
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // Logout empties the notification table, clears the logged-in flag and resets the master
        // id to 0.
        assertEquals(0, notifications(home));
        SharedPreferenceProvider provider = new SharedPreferenceProvider(home);
        assertFalse(provider.isLoggedIn());
        assertEquals(0, provider.getMasterId());
    }

    @Test
    public void aboutUsIsKeptForOfflineAndRefreshDownloadsAgainOnlyOnline() throws Exception {
        HomeScreenActivity home = homeWithData(VIEWER);
        openMore(home);
        click(home, R.id.btn_about_us);
        // The about-us text loads asynchronously, so the test waits until the view is no longer
        // empty.
        TestSupport.waitUntil("about us", () -> !text(home, R.id.txt_private_policy).isEmpty());
        String about = text(home, R.id.txt_private_policy);
        assertTrue(about.startsWith("The ratings office measures what India watches"));
        // The copy kept in BARCSharedPrefs under about_us is the HTML source, while the view shows
        // the text without its tags.
        assertTrue(BARCSharedPrefs.getInstance(home).getString("about_us", "").startsWith("<p>The ratings office"));
        back(home);

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Offline, about-us shows the kept copy unchanged, and refresh only shows the no-internet
        // toast and starts no screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(home, R.id.btn_about_us);
        assertEquals(about, text(home, R.id.txt_private_policy));
        back(home);
        click(home, R.id.btn_refresh);
        assertEquals(home.getString(R.string.msg_no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(home, R.id.btn_refresh);
        // Online, refresh clears is_data_downloaded at once and restarts home; nextStarted then
        // waits until the flag is set again by the new download.
        assertFalse(BARCSharedPrefs.getInstance(home).getBoolean("is_data_downloaded", true));
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(BARCSharedPrefs.getInstance(home).getBoolean("is_data_downloaded", false));
        WeekDataSource weeks = new WeekDataSource(home);
        weeks.open();
        // After the refresh download the week table holds 2 weeks.
        assertEquals(2, weeks.getCount());
        weeks.close();
    }

    @Test
    public void aboutUsClosedBeforeItsRequestFailedDoesNotCrash() throws Exception {
        ActivityController<HomeScreenActivity> controller =
                Robolectric.buildActivity(HomeScreenActivity.class, nextStarted(start(signIn(VIEWER)))).setup();
        HomeScreenActivity home = controller.get();
        TestSupport.waitUntil("start-up", () -> shadowOf(home).peekNextStartedService() != null);
        openMore(home);
        String port = System.getProperty("https.proxyPort");
        // Port 1 makes the about-us request fail, and the activity is destroyed before the failure
        // comes back.
        System.setProperty("https.proxyPort", "1"); // the server cannot be reached
        try {
            home.findViewById(R.id.btn_about_us).performClick();
            controller.pause().stop().destroy();
            long end = System.currentTimeMillis() + 3000;
            // waitUntil polls until 3 seconds have passed, giving the failed request time to call
            // back into the destroyed screen; the test passes if nothing throws.
            TestSupport.waitUntil("the request's end", () -> System.currentTimeMillis() > end);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }


    @Test
    public void moreTabClosesTheNotificationTableOnEachStart() throws Exception {
        HomeScreenActivity home = homeWithData(VIEWER);
        TestSupport.waitUntil("notifications", () -> notifications(home) > 0);
        openMore(home);
        // Requests a collection before the baseline count, so that handles held only by
        // unreachable objects are less likely to be counted.
        System.gc();
        long open = TestSupport.openDatabases();
        for (int i = 0; i < 3; i++) {
            // Switching to tab 3 and back to More three times starts the More tab three times; the
            // open-database count must not grow past the baseline.
            home.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            openMore(home);
        }
        assertTrue(TestSupport.openDatabases() <= open);
    }
}
