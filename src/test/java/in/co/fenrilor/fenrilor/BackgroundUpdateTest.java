/*
 * Tests the background data update with Robolectric. Each update test signs in through
 * TestSupport, fires the daily alarm that home scheduled, and runs DataUpdationService until it
 * stops itself. It then checks the local tables, the stored last-updated preferences, the
 * notification and whether home was started again. signedIn has to come before alarm, because
 * alarm reads the alarm that home's start-up scheduled, and each later alarm call builds on what
 * the earlier run stored. The last two tests drive the progress receiver's dialog and
 * GraphActivity's stop path directly.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;


import in.co.fenrilor.fenrilor.db.ChannelDateDataSource;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.receivers.TimeAlarm;
import in.co.fenrilor.fenrilor.services.DataUpdationService;
import in.co.fenrilor.fenrilor.services.MyBroadcastReceiver;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.ui.GraphActivity;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** The background update (home's daily alarm, service, its progress receiver) and stopping it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    /**
     * The Robolectric application that every service, preference and shadow in these tests is
     * reached through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Reset comes first, so the preferences and the notification shadow are fetched from the
        // state that reset leaves.
        TestSupport.reset();
        prefs = BARCSharedPrefs.getInstance(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Signs in and opens home, which schedules the daily alarm; then forgets the stored data dates,
     * as if the server had published since.
     */
    private void signedIn(String email) {
        TestSupport.home(email, null);
        // its start-up ends with the push-token registration, which must not be taken for the update
        TestSupport.waitUntil("home start-up", () -> shadowOf(app).peekNextStartedService() != null);
        // Letting that start-up work end before the started-service queue is emptied means alarm's
        // getNextStartedService sees only the update's own start.
        TestSupport.finishBackgroundWork();
        shadowOf(app).clearStartedServices();
        // With both date keys gone, the next run treats the weekly and My Page data as new; commit
        // writes synchronously, so the service reads the removal.
        prefs.edit().remove("last_updated_date_wsr").remove("last_updated_date_my_page").commit();
    }

    /** The scheduled alarm fires: TimeAlarm starts the service, whose worker thread runs to its end. */
    private void alarm() {
        // The lookup fails with a null pointer if home scheduled nothing, which is why signedIn
        // must run first.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // A one-day repeat shows that the alarm found is home's daily one.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.interval);
        alarms.fireAlarm(scheduled);
        // Idling the main looper delivers the alarm broadcast, so TimeAlarm runs and its service
        // start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DataUpdationService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from the recorded intent and
        // driven through create and startCommand by hand, with start id 1.
        ServiceController<DataUpdationService> service = Robolectric.buildService(DataUpdationService.class, start);
        service.create().startCommand(0, 1);
        // The update runs on a worker thread, so the test polls until the service stops itself,
        // which marks the end of the run.
        TestSupport.waitUntil("update run", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    private int rows(String table) {
        // Any name other than "weeks" or "weekly" falls through to the channel-dates table, so the
        // tests pass "dates" for it.
        switch (table) {
            case "weeks": WeekDataSource weeks = new WeekDataSource(app); weeks.open(); return weeks.getCount();
            case "weekly": WeeklyDataDataSource weekly = new WeeklyDataDataSource(app); weekly.open(); return weekly.getCount();
            default: ChannelDateDataSource dates = new ChannelDateDataSource(app); dates.open(); return dates.getAllChannelDates().size();
        }
    }

    private Intent nextHome() {
        // The next started activity is taken off the queue even when it is not home; in that case
        // null is returned, so a start of any other screen reads as "no home".
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(HomeScreenActivity.class.getName()) ? next : null;
    }

    @Test
    public void homesDailyAlarmRebuildsASubscribersTablesStoresTheDatesAndNotifies() {
        signedIn("update.subscriber@example.com");
        alarm();
        TestSupport.waitUntil("weekly data, weeks and home", () -> nextHome() != null);
        // The request for the last-updated dates must carry the subscriber's Uids parameter.
        assertTrue(TestSupport.requests("V1lastupdated?Uids=1201").size() > 0);
        assertTrue(rows("weekly") > 0);
        // A subscriber gets four weeks; the non-subscriber test expects two.
        assertEquals(4, rows("weeks"));
        assertTrue(shadowOf(notifications.getNotification(1)).getContentText().toString().startsWith("Data for week"));
        assertEquals("04/27/2024 10:00:00 AM", prefs.getString("last_updated_date_wsr", ""));
        // After the first run the My Page date is still empty: that run fetched only the weekly
        // data.
        assertEquals("", prefs.getString("last_updated_date_my_page", ""));

        // the next run takes the My Page dates; a third finds nothing new
        alarm();
        assertEquals(7, rows("dates"));
        assertEquals("04/27/2024 09:30:00 AM", prefs.getString("last_updated_date_my_page", ""));
        assertTrue(nextHome() != null);
        alarm();
        // A run that finds nothing new does not start home.
        assertNull(nextHome());
    }


    @Test
    public void aFailedMyPageFetchIsTakenAgainByTheNextRunAndNoRunLeavesRequestThreads() {
        signedIn("update.subscriber@example.com");
        // With the weekly date already stored, the My Page dates are the only data still missing
        // for the next runs.
        prefs.edit().putString("last_updated_date_wsr", "04/27/2024 10:00:00 AM").commit();
        // The baseline is taken before any run, so the final wait can check that no request thread
        // outlived the runs.
        long threads = TestSupport.requestThreads();
        // the network drops the My Page dates request
        ProxySelector proxies = ProxySelector.getDefault();
        // Only the V1GetMyPageDates URI is routed to an HTTP proxy on loopback port 1, where the
        // connection fails; every other URI goes to the previous selector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.toString().contains("V1GetMyPageDates")
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
                        : proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally block restores the default selector even if the alarm's assertions or its
        // wait fail, so later tests reach the network normally.
        try {
            alarm();
        } finally {
            ProxySelector.setDefault(proxies);
        }
        // The failed fetch stores no rows and leaves the date empty, so the next run asks again.
        assertEquals(0, rows("dates"));
        assertEquals("", prefs.getString("last_updated_date_my_page", ""));

        alarm();
        assertEquals(7, rows("dates"));
        assertEquals("04/27/2024 09:30:00 AM", prefs.getString("last_updated_date_my_page", ""));
        // Removing the weekly date makes the third run fetch the weekly data and weeks again.
        prefs.edit().remove("last_updated_date_wsr").commit();
        alarm();
        TestSupport.waitUntil("weekly data and weeks", () -> prefs.contains("last_updated_date_wsr"));
        TestSupport.waitUntil("request threads to end", () -> TestSupport.requestThreads() <= threads);
    }

    @Test
    public void aNonSubscriberGetsTheFreeWeeksAndNoMyPage() {
        signedIn("update.viewer@example.com");
        alarm();
        TestSupport.waitUntil("weekly data, weeks and home", () -> nextHome() != null);
        // A non-subscriber gets two weeks against a subscriber's four.
        assertEquals(2, rows("weeks"));
        assertTrue(rows("weekly") > 0);
        alarm();
        assertEquals(0, rows("dates"));
        assertNull(nextHome());
    }

    @Test
    public void theProgressReceiverShowsAndHidesItsDialogOnlyWhileHomeIsOnTop() {
        // The receiver is meant to act only while home is the top activity, so the shadow
        // ActivityManager is given a single task with home on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HomeScreenActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        app.sendBroadcast(new Intent(MyBroadcastReceiver.RECEIVE_BROADCAST).putExtra("STATE", "START"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        app.sendBroadcast(new Intent(MyBroadcastReceiver.RECEIVE_BROADCAST).putExtra("STATE", "STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        // With GraphActivity on top, START must show no new dialog, so the latest dialog is still
        // the one from before.
        task.topActivity = new ComponentName(app, GraphActivity.class);
        app.sendBroadcast(new Intent(MyBroadcastReceiver.RECEIVE_BROADCAST).putExtra("STATE", "START"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void stoppingTheRepeatingAlarmDisablesTheReceiverAndStopsTheService() throws Exception {
        // The activity is only built, with no lifecycle run, and the stop method is called through
        // reflection with access forced.
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).get();
        Method stop = GraphActivity.class.getDeclaredMethod("stopRepeatingAlarm");
        stop.setAccessible(true);
        stop.invoke(graph);

        // Stopping leaves the TimeAlarm receiver disabled in the package manager and records a
        // stop of DataUpdationService.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, TimeAlarm.class)));
        assertEquals(DataUpdationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
