/*
 * Drives the home screen under Robolectric through the notification flow: seed the local
 * notification store, wait for the start-up popup, tap OK to reach the list, then open a row's
 * detail and share its image. Every test starts with TestSupport.reset and ends with
 * TestSupport.finishBackgroundWork. Helpers wait through waitFor, which advances the main looper's
 * clock between checks, because layout passes and image loading happen on later looper turns.
 * Server traffic is checked through TestSupport.requests, which yields logged lines for an
 * endpoint name.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.db.NotificationDataSource;
import in.co.fenrilor.fenrilor.models.NotificationModel;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.NotificationListFragment;
import in.co.fenrilor.fenrilor.ui.NotificationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Notifications: the start-up popup, the list under More with its badges, and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    // the stand-in's seed: 1 is text (2 hours old), 2 has an image (26 hours old)
    private static final String NEWEST = "Ratings for week 17 are now available.";
    /**
     * The seeded notification texts; rows and the popup are compared against them as exact
     * strings.
     */
    private static final String IMAGE = "This week's top channels at a glance.";

    /**
     * Used both to write seed rows through the data source and to resolve colours in assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    /** Idles the main looper with its clock running (layout passes, image batches) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Each poll first advances the main looper by 100 ms of virtual time and only then
        // evaluates the condition; TestSupport.waitUntil repeats the poll under the given label.
        TestSupport.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static Dialog popup() {
        // A latest dialog without an R.id.ok view does not count, so the wait goes on past any
        // other dialog shown first.
        waitFor("notification popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View root, int id) {
        // A missing id or a view that is not a TextView throws here, which fails the test at the
        // lookup itself.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void store(long id, long type, String text, long hoursAgo, boolean read) {
        NotificationModel model = new NotificationModel();
        model.setNotificationID(id);
        model.setNotificationTypeID(type);
        model.setNotificationText(text);
        // The created-on value is written as month/day/year with a 12-hour clock in English; 26
        // hours ago, for example, is 26 × 3,600,000 = 93,600,000 ms before now, kept in long
        // arithmetic.
        model.setNotificationCreatedOn(new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - hoursAgo * 3_600_000L)));
        model.setRead(read);
        // Each call opens and closes its own data source, so no connection stays open when the
        // activity starts.
        NotificationDataSource dataSource = new NotificationDataSource(app);
        dataSource.open();
        dataSource.createNotification(model);
        dataSource.close();
    }

    private static RecyclerView openedList(HomeScreenActivity home, int rows) {
        // Taps OK on the popup first, so callers must not have dismissed it already; then waits
        // until the list exists and holds exactly rows children, which needs the looper idling
        // that waitFor does.
        popup().findViewById(R.id.ok).performClick();
        waitFor("list rows", () -> home.findViewById(R.id.notificaitonList) != null
                && ((RecyclerView) home.findViewById(R.id.notificaitonList)).getChildCount() == rows);
        RecyclerView list = home.findViewById(R.id.notificaitonList);
        return list;
    }

    private static String badge(HomeScreenActivity home) {
        // Reads the badge on tab index 4; an invisible badge yields an empty string, so "no badge"
        // differs from any shown count.
        TextView badge = home.mTabHost.getTabWidget().getChildTabViewAt(4).findViewById(R.id.badgeView);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static Fragment top(HomeScreenActivity home) {
        // The visible screen is whichever fragment sits in R.id.realtabcontent; tests check its
        // class to tell the screens apart.
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    @Test
    public void startUpPopsUpTheNewestUnreadAndOkOpensTheListFetchedSinceTheNewestStoredDate() {
        // Notification 2 is stored already read and 26 hours old; notification 9 is unread and 192
        // hours (eight days) old, and the list must not show it.
        store(2, 2, IMAGE, 26, true);
        store(9, 1, "Expired last week", 24 * 8, false);
        // A null intent is a plain launch, not one from a push.
        HomeScreenActivity home = TestSupport.home("notify.list@example.com", null);

        Dialog popup = popup();
        assertEquals(NEWEST, text(popup.getWindow().getDecorView(), R.id.notificationContent));
        // Two rows: the newest fetched notification and stored notification 2; the eight-day-old
        // one is absent.
        RecyclerView list = openedList(home, 2);
        assertEquals("More", home.mTabHost.getCurrentTabTag());
        assertTrue(top(home) instanceof NotificationListFragment);
        // newest first; the stored read one stayed read (only newer ones were fetched); the expired one is gone
        assertEquals(NEWEST, text(list.getChildAt(0), R.id.notificationContent));
        assertEquals(IMAGE, text(list.getChildAt(1), R.id.notificationContent));
        // The unread first row is drawn white and the read second row gray, so the text colour
        // reveals each row's read state.
        assertEquals(app.getResources().getColor(android.R.color.white),
                ((TextView) list.getChildAt(0).findViewById(R.id.notificationContent)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.gray_525252),
                ((TextView) list.getChildAt(1).findViewById(R.id.notificationContent)).getCurrentTextColor());
        // Only the newest notification is unread, so the badge shows 1.
        assertEquals("1", badge(home));

        // Back from the list lands on the More screen, whose own count view must show the same
        // unread total.
        home.onBackPressed();
        waitFor("More screen", () -> home.findViewById(R.id.txtBadgeCount) != null);
        assertEquals("1", text(home.findViewById(android.R.id.content), R.id.txtBadgeCount));
    }

    @Test
    public void anAppOpenedFromAPushShowsThatMessageWithoutFetching() {
        // The push extras carry a message, an image path and the notification id that is reported
        // as read.
        String image = "https://mobileapp.example/images/notification-2.png";
        Intent intent = new Intent(app, HomeScreenActivity.class).putExtra("alert_message", "Pushed text")
                .putExtra("picture_notification_path", image).putExtra("notification_id", 2);
        TestSupport.home("notify.alert@example.com", intent);

        Dialog popup = popup();
        assertEquals("Pushed text", text(popup.getWindow().getDecorView(), R.id.notificationContent));
        // An image path in the launching intent makes the popup show its image view.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.notificationImageView).getVisibility());
        // Opening from a push still reports the read status: a logged request naming user 1103 and
        // notification 2 must appear.
        waitFor("read status sent", () -> TestSupport.requests("V3UpdateUserNotificationIsRead").stream()
                .anyMatch(l -> l.contains("\"userMasterID\":1103") && l.contains("\"notificationID\":2")));
        // No list request may mention 1103 in any field, so the app did not fetch.
        assertTrue(TestSupport.requests("V3GetMyNotificationList").stream().noneMatch(l -> l.contains(":1103")));
    }

    @Test
    public void openingOneShowsItsImageStoresAndSendsTheReadStatusAndSharesTheImage() {
        HomeScreenActivity home = TestSupport.home("notify.view@example.com", null);
        // With nothing seeded, two fetched rows appear and the badge counts both.
        RecyclerView list = openedList(home, 2);
        assertEquals("2", badge(home));

        // Tapping the second row, the image notification, replaces the list with the detail
        // fragment.
        list.getChildAt(1).performClick();
        waitFor("detail", () -> top(home) instanceof NotificationView);
        View detail = top(home).getView();
        assertEquals(IMAGE, text(detail, R.id.notificationDescription));
        ImageView image = detail.findViewById(R.id.notificationImageView);
        waitFor("image from the stand-in", () -> image.getDrawable() != null);
        // Opening that row drops the badge from 2 to 1 and marks the stored row at index 1 as
        // read.
        assertEquals("1", badge(home));
        NotificationDataSource dataSource = new NotificationDataSource(app);
        dataSource.open();
        assertTrue(dataSource.getNotification().get(1).isRead());
        dataSource.close();
        waitFor("read status sent", () -> TestSupport.requests("V3UpdateUserNotificationIsRead").stream()
                .anyMatch(l -> l.contains("\"userMasterID\":1102") && l.contains("\"notificationID\":2")));

        // a device where the app keeps legacy storage (Robolectric's own media store refuses the file path)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the public pictures directory so the share code has a place to write the image.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // A minimal media store provider: insert returns the given URI with id 1 appended, so the
        // share path gets a content URI back; query and getType return null, delete and update
        // return 0.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Share must start a chooser that wraps a JPEG send intent carrying a stream extra.
        detail.findViewById(R.id.shareImageBtn).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
