/*
 * Robolectric tests of the single-channel line chart, shown both in GraphActivity and in
 * GraphFragment, for the channel list SITARA. setUp uses MyPageTest to prepare a subscriber whose
 * data is already downloaded. The helpers read the chart's private data field by reflection, wait
 * until a new LineData replaces the one seen before, pick items from the newest list dialog, and
 * check the text a tap puts in the marker. The tests cover choosing another date and a time slot,
 * the no-network message and recovery, an empty channel-date table, a fetch that outlives a
 * rotation, and the fragment drawing the same line.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import in.co.fenrilor.fenrilor.db.ChannelDateDataSource;
import in.co.fenrilor.fenrilor.models.ChannelGraphData;
import in.co.fenrilor.fenrilor.ui.GraphActivity;
import in.co.fenrilor.fenrilor.ui.GraphFragment;
import in.co.fenrilor.fenrilor.ui.HomeFragment;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The My Page graph for "Sitara", in GraphActivity and in GraphFragment, against the stand-in's
 * half-hour points for the dates 04/25/2024 and 04/26/2024.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

    /**
     * A mutable ArrayList because putStringArrayListExtra and newInstance both take one; every
     * test shares this instance, so no test may change it.
     */
    private static final ArrayList<String> SITARA = new ArrayList<>(Arrays.asList("Sitara"));

    @Before
    public void setUp() {
        MyPageTest.subscriberWithData();
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    private static LineData data(LineChart chart) {
        // Reads the chart's field named data by reflection; it stays null until data has been set
        // on the chart, which is what the offline and no-date tests assert.
        return ReflectionHelpers.getField(chart, "data");
    }

    private static LineDataSet waitForLine(LineChart chart, LineData before) {
        // Comparing with before by identity makes the wait end only on a fresh LineData after a
        // date change; passing null simply waits for the first one. The line must then be the only
        // data set and carry the channel's name as its label.
        TestSupport.waitUntil("graph", () -> data(chart) != null && data(chart) != before);
        assertEquals(1, data(chart).getDataSets().size());
        LineDataSet line = data(chart).getDataSets().get(0);
        assertEquals("Sitara", line.getLabel());
        return line;
    }

    private static ChannelGraphData point(Entry entry) {
        return (ChannelGraphData) entry.getData();
    }

    /** Taps the chart: the marker shows the programme, slot and value of the entry picked. */
    private static void tapShowsMarker(LineChart chart) {
        // Down and up at the chart's centre with the same timestamp form a tap; both use the
        // current uptime so the chart treats them as one gesture.
        long now = SystemClock.uptimeMillis();
        float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // After the tap the chart's highlightedEntry field holds the picked Entry, whose data
        // payload is the ChannelGraphData that point casts back.
        ChannelGraphData touched = point(ReflectionHelpers.getField(chart, "highlightedEntry"));
        TextView marker = ((View) ReflectionHelpers.getField(chart, "markerView")).findViewById(R.id.tvContent);
        // Expected marker text is the programme name, "- (", the first space-separated token of
        // the slot time, a comma and the rating cut to an int; for example a slot "18:30 - 19:00"
        // with rating 2.7 gives "Name- (18:30, 2)".
        assertEquals(touched.getProgrameName() + "- (" + touched.getTime().split(" ")[0] + ", "
                + (int) touched.getRatings_000() + ")", marker.getText().toString());
    }

    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both the date picker and the slot picker are AlertDialogs with lists, so this clicks a
        // row of whichever one opened last; item 1 is the second row, item 3 the fourth.
        dialog.getListView().performItemClick(null, item, item);
    }

    @Test
    public void graphShowsTheChannelsDayAndSlot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphActivity.class)
                .putStringArrayListExtra(GraphActivity.ARG_GRAPH_ITEMS, SITARA);
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        LineChart chart = graph.findViewById(R.id.chart);
        LineDataSet line = waitForLine(chart, null);
        // the newest stored date, every half hour from 6:00 to 26:00
        assertEquals("26 April, 2024", ((TextView) graph.findViewById(R.id.txt_avg_rating_date)).getText().toString());
        // Half-hour steps from 6:00 to 26:00 give 40 slots and 41 boundary labels; each entry sits
        // at the label where its slot begins, so the first is at index 0.
        assertEquals(41, data(chart).getXVals().size());
        assertEquals(40, line.getEntries().size());
        assertEquals(0, line.getEntries().get(0).getXIndex());
        assertEquals("06:00 - 06:30", point(line.getEntries().get(0)).getTime());
        assertEquals("25:30 - 26:00", point(line.getEntries().get(39)).getTime());
        // Kept so that, after choosing the earlier date, the test can show the values changed and
        // not only the date text.
        float sixOClock = line.getEntries().get(0).getVal();

        LineData before = data(chart);
        graph.findViewById(R.id.img_btn_week_selection).performClick();
        // choose(1) picks the second stored date, which the date label then shows as the day
        // before the newest.
        choose(1);
        line = waitForLine(chart, before);
        assertEquals("25 April, 2024", ((TextView) graph.findViewById(R.id.txt_avg_rating_date)).getText().toString());
        assertEquals(40, line.getEntries().size());
        assertTrue(sixOClock != line.getEntries().get(0).getVal());

        // a slot only narrows what is held: 18:30 to 26:00
        graph.findViewById(R.id.img_time_slot_selection).performClick();
        // The fourth slot is labelled "18-26"; 18:30 to 26:00 is 7.5 hours, so 15 half-hour
        // entries and 16 labels. The data is read directly without waitUntil, because no fetch is
        // involved.
        choose(3);
        assertEquals("18-26", ((TextView) graph.findViewById(R.id.txt_time_slot)).getText().toString());
        line = data(chart).getDataSets().get(0);
        assertEquals(16, data(chart).getXVals().size());
        assertEquals(15, line.getEntries().size());
        assertEquals("18:30 - 19:00", point(line.getEntries().get(0)).getTime());
        tapShowsMarker(chart);
    }

    @Test
    public void noNetworkGivesTheMessageUntilTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the screen treat the device as offline; the previous info is
        // kept in online so the network can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphActivity.class)
                .putStringArrayListExtra(GraphActivity.ARG_GRAPH_ITEMS, SITARA);
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        String message = graph.getString(R.string.msg_no_internet);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion proves that the date button itself showed the message
        // again, not the start-up.
        ShadowToast.reset();
        graph.findViewById(R.id.img_btn_week_selection).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Offline, the date button opens no picker and the chart is still given no data.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(data(graph.findViewById(R.id.chart)));
        // back online, the date button loads the dates and the graph
        shadowOf(cm).setActiveNetworkInfo(online);
        // Nothing was loaded while offline, so this click fetches the dates and draws the newest
        // one; waitForLine therefore gets null as the previous data.
        graph.findViewById(R.id.img_btn_week_selection).performClick();
        waitForLine(graph.findViewById(R.id.chart), null);
        assertEquals("26 April, 2024", ((TextView) graph.findViewById(R.id.txt_avg_rating_date)).getText().toString());

        // the same in GraphFragment
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The network is cut only after home's own setup, so only the fragment's start and its
        // button meet the offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        home.pushFragments(HomeFragment.HOME_FRAGMENT, GraphFragment.newInstance(SITARA), true);
        // pushFragments takes effect asynchronously, so the test polls until MyPageTest.shown
        // finds a laid-out chart.
        TestSupport.waitUntil("fragment", () -> MyPageTest.shown(home, R.id.chart) != null);
        ShadowToast.reset();
        MyPageTest.shown(home, R.id.img_btn_week_selection).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        MyPageTest.shown(home, R.id.img_btn_week_selection).performClick();
        waitForLine(MyPageTest.shown(home, R.id.chart), null);
    }

    @Test
    public void noStoredDateDrawsNothing() {
        // home has the stand-in's data dates, so it downloads no dates
        SharedPreferenceProvider provider = new SharedPreferenceProvider(RuntimeEnvironment.getApplication());
        provider.setWSRDate("04/27/2024 10:00:00 AM");
        provider.setMyPageDate("04/27/2024 09:30:00 AM");
        ChannelDateDataSource dates = new ChannelDateDataSource(RuntimeEnvironment.getApplication());
        dates.open();
        // Recreating the channel-date table leaves it empty, so neither the activity nor the
        // fragment has a date to fetch a graph for.
        dates.dropTableAndCreate();
        dates.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphActivity.class)
                .putStringArrayListExtra(GraphActivity.ARG_GRAPH_ITEMS, SITARA);
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.pushFragments(HomeFragment.HOME_FRAGMENT, GraphFragment.newInstance(SITARA), true);
        TestSupport.waitUntil("fragment", () -> MyPageTest.shown(home, R.id.chart) != null);
        // Background work is finished and the main looper idled so that any late callback has run
        // before asserting that both charts are still empty.
        TestSupport.finishBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(data(graph.findViewById(R.id.chart)));
        assertNull(data(MyPageTest.shown(home, R.id.chart)));
    }

    @Test
    public void fragmentLeftByARotationIsNotUpdated() throws Exception {
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // the graph fetch hangs on a silent server until the screen has turned
        String port = System.getProperty("https.proxyPort");
        // A listening socket that never accepts or answers: connections queue in its backlog of 5,
        // so the graph request stays pending until the socket is closed at the end of the try.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("https.proxyPort", String.valueOf(slow.getLocalPort()));
            controller.get().pushFragments(HomeFragment.HOME_FRAGMENT, GraphFragment.newInstance(SITARA), true);
            // The date text is filled while the graph request is still pending, so waiting for it
            // makes recreate happen mid-fetch.
            TestSupport.waitUntil("graph fetch", () -> {
                TextView date = MyPageTest.shown(controller.get(), R.id.txt_avg_rating_date);
                return date != null && date.getText().length() > 0;
            });
            // recreate destroys the activity and the fragment it held and builds new ones; the
            // pending fetch still belongs to the old fragment.
            controller.recreate();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // the old fragment's fetch ends after the turn and leaves it alone
        TestSupport.finishBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fragmentDrawsTheSameGraph() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.pushFragments(HomeFragment.HOME_FRAGMENT, GraphFragment.newInstance(SITARA), true);
        TestSupport.waitUntil("fragment", () -> MyPageTest.shown(home, R.id.chart) != null);
        LineChart chart = MyPageTest.shown(home, R.id.chart);
        LineDataSet line = waitForLine(chart, null);
        assertEquals(40, line.getEntries().size());
        // The first entry must sit at the "6:00" label's position in this chart's own x labels,
        // whatever index that is in the fragment.
        assertEquals(data(chart).getXVals().indexOf("6:00"), line.getEntries().get(0).getXIndex());
        assertEquals("06:00 - 06:30", point(line.getEntries().get(0)).getTime());
        tapShowsMarker(chart);
    }
}
