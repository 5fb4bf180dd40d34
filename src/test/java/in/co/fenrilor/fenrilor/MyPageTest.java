/*
 * Tests the My Page tab of HomeScreenActivity for a logged-in subscriber whose week, weekly row
 * and My Page dates are already stored. openMyPage opens the tab and fills the shared home and
 * list fields, so it must run before every other helper. rows renders each adapter row to read its
 * name and checked state, and filter types into the search field and waits for the expected count.
 * reload swipes away from My Page and back, and chart taps the chart button and returns the
 * channel names sent to GraphActivity. The static helpers subscriberWithData and shown are also
 * used from NewsletterTest.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.db.ChannelDataSource;
import in.co.fenrilor.fenrilor.db.ChannelDateDataSource;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.Channel;
import in.co.fenrilor.fenrilor.models.ChannelDate;
import in.co.fenrilor.fenrilor.models.Week;
import in.co.fenrilor.fenrilor.models.WeeklyData;
import in.co.fenrilor.fenrilor.ui.GraphActivity;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.MyPageFragment;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * My Page for a subscriber with data downloaded: the channel list from the stand-in, the filter,
 * the one stored channel and the chart button.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    /** A subscriber with downloaded data: one week, one weekly row and the My Page dates. */
    static void subscriberWithData() {
        // Reset comes first so the user data below is written on top of it.
        TestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferenceProvider provider = new SharedPreferenceProvider(app);
        // The flags mark a logged-in subscriber with the sub-feature shown, stored under master id
        // 901.
        provider.setUserMasterId(901);
        provider.setIsLoggedIn(true);
        provider.setIsSubscribed(true);
        provider.setSubFeatureShowStatus(true);
        WeekDataSource weeks = new WeekDataSource(app);
        weeks.open();
        Week week = new Week();
        // The week row and the weekly data row share the week string 17, which links the two.
        week.setWeek("17");
        week.setWeekStartDate("20 Apr 24");
        week.setWeekEndDate("26 Apr 24");
        weeks.createWeek(week);
        weeks.close();
        WeeklyDataDataSource rows = new WeeklyDataDataSource(app);
        rows.open();
        WeeklyData row = new WeeklyData();
        row.setWeek("17");
        rows.createWeeklyData(row);
        rows.close();
        ChannelDateDataSource dates = new ChannelDateDataSource(app);
        dates.open();
        // Two dates in month/day/year form, each stored as its own ChannelDate row.
        for (String d : new String[]{"04/25/2024", "04/26/2024"}) {
            ChannelDate date = new ChannelDate();
            date.setDate(d);
            dates.createChannelDate(date);
        }
        dates.close();
    }

    /** The view with this id that is laid out on screen (the pager keeps unseen copies too). */
    @SuppressWarnings("unchecked")
    static <T extends View> T shown(Activity activity, int id) {
        // Breadth-first walk from the decor view that uses the list as a queue. Removing index 0
        // takes the oldest entry, so outer views are checked before nested ones.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.remove(0);
            // Only a view with positive width counts, which skips copies the pager holds but has
            // not laid out. Null comes back until a laid-out view has the id, which is why callers
            // poll.
            if (v.getId() == id && v.getWidth() > 0) return (T) v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        subscriberWithData();
    }

    @After
    public void tearDown() {
        // Called after each test so work the activity started in the background is settled before
        // the next test.
        TestSupport.finishBackgroundWork();
    }

    /**
     * Both fields are set by openMyPage and read by every other helper.
     */
    private HomeScreenActivity home;
    private ListView list;

    private void openMyPage() {
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The button may not be laid out right after setup, so the helper polls until shown finds
        // it.
        TestSupport.waitUntil("home", () -> shown(home, R.id.btn_mypage) != null);
        shown(home, R.id.btn_mypage).performClick();
        // Assigns list inside the poll, so the field holds the laid-out list once its adapter has
        // at least one channel.
        TestSupport.waitUntil("channels", () -> {
            list = shown(home, R.id.lst_channels);
            return list != null && list.getAdapter().getCount() > 0;
        });
    }

    /** The rows as shown, a checked one marked with a star. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter's getView instead of being read from the
            // ListView's children, so rows off screen are included too. A checked Sitara, for
            // example, reads as Sitara*.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txt_sub_category)).getText()
                    + (((RadioButton) row.findViewById(R.id.chk_box_select)).isChecked() ? "*" : ""));
        }
        return rows;
    }

    private void filter(String text, int count) {
        ((EditText) shown(home, R.id.edt_channel)).setText(text);
        // Filtering finishes later, so the helper waits until the adapter count equals the
        // expected number; the wait's label names the filter text.
        TestSupport.waitUntil("filter " + text, () -> list.getAdapter().getCount() == count);
    }

    /** Shows the next tab and My Page again, as a swipe does: My Page loads its channels again. */
    private void reload() {
        // Moving to item 2 and back to 3 without smooth scrolling shows My Page again, which loads
        // its channels anew. The load counts as done once MyPageFragment's static progressDialog,
        // read by reflection, is no longer showing.
        ViewPager pager = shown(home, R.id.vpg_holder);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(3, false);
        TestSupport.waitUntil("reload", () -> !((ProgressDialog) ReflectionHelpers.getStaticField(
                MyPageFragment.class, "progressDialog")).isShowing());
    }

    private ArrayList<String> chart() {
        // The tap must start GraphActivity, which is asserted before the ARG_GRAPH_ITEMS list of
        // picked names is returned.
        shown(home, R.id.img_btn_chart).performClick();
        TestSupport.waitUntil("graph", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringArrayListExtra(GraphActivity.ARG_GRAPH_ITEMS);
    }

    @Test
    public void pickedChannelOpensTheGraphAndIsSelectedNextTime() {
        openMyPage();
        // No channel is stored yet, so all seven channels come back sorted by name with none
        // checked.
        assertEquals(Arrays.asList("Cricket Plus", "Kahani TV", "Khabar 24", "Rang TV", "Sitara", "Toon Town",
                "Urban One"), rows());

        // nothing is picked yet: the chart button opens nothing
        filter("ta", 1);
        assertEquals(Arrays.asList("Sitara"), rows());
        shown(home, R.id.img_btn_chart).performClick();
        // With nothing picked, the chart button shows this toast and starts no activity.
        assertEquals("Please select minimum one channel.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Clicking needs a real row view, so this waits for the single filtered row to be laid out
        // as a child, unlike rows, which builds its own views.
        TestSupport.waitUntil("row", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.chk_box_select).performClick();
        assertEquals(Arrays.asList("Sitara"), chart());
        // Opening the graph has stored the picked channel as the only channel, marked favourite.
        ChannelDataSource channels = new ChannelDataSource(home);
        channels.open();
        List<Channel> stored = channels.getChannels();
        channels.close();
        assertEquals(1, stored.size());
        assertEquals("Sitara", stored.get(0).getChannelName());
        assertTrue(stored.get(0).isFavorite());

        // A new activity reads the stored channel back and checks it in the full list.
        openMyPage();
        assertEquals(Arrays.asList("Cricket Plus", "Kahani TV", "Khabar 24", "Rang TV", "Sitara*", "Toon Town",
                "Urban One"), rows());
    }

    @Test
    public void filterKeepsTheSelectedChannel() {
        // Sitara is stored before My Page opens, so the first load marks it as picked without any
        // click.
        ChannelDataSource channels = new ChannelDataSource(RuntimeEnvironment.getApplication());
        channels.open();
        Channel stored = new Channel();
        stored.setChannelName("Sitara");
        channels.createChannel(stored);
        channels.close();
        openMyPage();
        // the stored "Sitara" is put first among the matches, then the matches are sorted by name
        filter("a", 5);
        assertEquals(Arrays.asList("Kahani TV", "Khabar 24", "Rang TV", "Sitara*", "Urban One"), rows());
        filter("", 7);
        assertTrue(rows().contains("Sitara*"));
        // The stored channel counts as the pick, so chart sends it without any click.
        assertEquals(Arrays.asList("Sitara"), chart());

        // a channel picked in a filtered list is still the pick when the filter is cleared
        filter("kh", 1);
        TestSupport.waitUntil("row", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.chk_box_select).performClick();
        filter("", 7);
        assertEquals(Arrays.asList("Cricket Plus", "Kahani TV", "Khabar 24*", "Rang TV", "Sitara", "Toon Town",
                "Urban One"), rows());
        assertEquals(Arrays.asList("Khabar 24"), chart());
    }

    @Test
    public void reloadKeepsThePickAndTheStoredChannel() {
        openMyPage();
        // a channel picked in a filtered list is still the pick after the channels load again
        filter("kh", 1);
        TestSupport.waitUntil("row", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.chk_box_select).performClick();
        // The pick made under the filter survives a full reload of the channels.
        reload();
        assertEquals(Arrays.asList("Cricket Plus", "Kahani TV", "Khabar 24*", "Rang TV", "Sitara", "Toon Town",
                "Urban One"), rows());
        assertEquals(Arrays.asList("Khabar 24"), chart());

        // the server cannot be reached: the stored channel is still listed
        String port = System.getProperty("https.proxyPort");
        // Pointing https.proxyPort at port 1 makes the channel request fail, as the test expects.
        // The finally block puts the earlier value back even if reload throws.
        System.setProperty("https.proxyPort", "1");
        try {
            reload();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // After the failed load the list holds only the stored channel, still checked.
        assertEquals(Arrays.asList("Khabar 24*"), rows());
    }
}
