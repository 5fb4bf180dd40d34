/*
 * Tests the Favourites tab using the ReportsTest helpers. A subscriber signs in, adds favourites
 * from several reports, then opens tab index 1, where the list is checked for grouping, for
 * opening reports from favourites and for deletion after confirmation. A favourite stored for
 * another account must appear neither in the list nor in the stored groups. The second test holds
 * AsyncTask's serial executor with a latch, so the list's reload is still pending when the
 * activity is recreated, and then checks that no database or loading dialog is left behind.
 */
package in.co.fenrilor.fenrilor;

import static in.co.fenrilor.fenrilor.ReportsTest.back;
import static in.co.fenrilor.fenrilor.ReportsTest.header;
import static in.co.fenrilor.fenrilor.ReportsTest.open;
import static in.co.fenrilor.fenrilor.ReportsTest.pump;
import static in.co.fenrilor.fenrilor.ReportsTest.shown;
import static in.co.fenrilor.fenrilor.ReportsTest.shownList;
import static in.co.fenrilor.fenrilor.ReportsTest.tap;
import static in.co.fenrilor.fenrilor.ReportsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.db.FavoritesDataSource;
import in.co.fenrilor.fenrilor.models.Favorites;
import in.co.fenrilor.fenrilor.ui.FavoritesDetailFragment;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.ReportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The Favourites tab: what the reports' add-to-favourites stored, grouped, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static void addFavourite(HomeScreenActivity home, ListView report, int depth) {
        // The toast count is taken before the click so the wait detects the new toast.
        int toasts = ShadowToast.shownToastCount();
        shown(report, R.id.btn_fav).performClick();
        TestSupport.waitUntil("added", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Adding to Favourites...", ShadowToast.getTextOfLatestToast());
        // depth is how many back steps return to the report menu; zero keeps the report open, so
        // the test can add it a second time and see the refusal.
        back(home, depth);
    }

    private static ExpandableListView favourites(HomeScreenActivity home) {
        // Waits until an expandable list with at least one group is the list shown.
        TestSupport.waitUntil("favourites", () -> shownList(home) instanceof ExpandableListView
                && ((ExpandableListView) shownList(home)).getExpandableListAdapter().getGroupCount() > 0);
        return (ExpandableListView) shownList(home);
    }

    /** Each group, then its children, as shown. */
    private static List<String> groups(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            shown.add(String.valueOf(adapter.getGroup(g)));
            // Children are indented by two spaces so groups and children can be told apart in one
            // flat list.
            for (int c = 0; c < adapter.getChildrenCount(g); c++) shown.add("  " + adapter.getChild(g, c));
        }
        return shown;
    }

    @Test
    public void favouritesAreGroupedByPriorityOpenTheirReportsAndAreDeletedWhenConfirmed() throws Exception {
        HomeScreenActivity home = ReportsTest.signInWithData(ReportsTest.SUBSCRIBER);
        addFavourite(home, open(home, R.id.btn_brands, "TOP BRANDS"), 2);
        ListView music = open(home, R.id.btn_channels, "MUSIC");
        addFavourite(home, music, 0);
        int toasts = ShadowToast.shownToastCount();
        shown(music, R.id.btn_fav).performClick();
        TestSupport.waitUntil("refused", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Already added to Favourites", ShadowToast.getTextOfLatestToast());
        back(home, 2);
        addFavourite(home, open(home, R.id.btn_channels, "GEC", "Hindi"), 3);
        FavoritesDataSource source = new FavoritesDataSource(home);
        source.open();
        Favorites others = new Favorites();
        others.setGroupName("NEWS");
        others.setCategory("Channels");
        others.setSubCategory("");
        // This row belongs to another account; it must not show in the subscriber's list.
        others.setPriority(7);
        others.setUserEmailId("someone.else@example.com");
        source.createFavoriteIfNotExists(others);
        source.close();

        home.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        ExpandableListView list = favourites(home);
        assertEquals(Arrays.asList("GEC", "  Channels", "MUSIC", "  Channels", "TOP BRANDS", "  Brands"), groups(list));

        // The flat positions follow groups() with every group expanded, so position 1 is GEC's
        // Channels child.
        tap(list, 1);
        assertTrue(top(home) instanceof FavoritesDetailFragment);
        TestSupport.waitUntil("its languages", () -> shownList(home).getAdapter().getCount() == 1);
        ListView languages = shownList(home);
        assertEquals("Hindi", ((TextView) languages.getAdapter().getView(0, null, languages)
                .findViewById(R.id.txt_sub_category)).getText().toString());
        tap(languages, 0);
        ListView report = shownList(home);
        assertTrue(header(report).startsWith("Top Channels | GEC - Hindi | Week 17"));
        // A report opened from a favourite hides its add-to-favourites button.
        assertEquals(View.GONE, shown(report, R.id.btn_fav).getVisibility());
        back(home, 2);

        // Position 5 is the Brands child under TOP BRANDS.
        tap(favourites(home), 5);
        assertTrue(top(home) instanceof ReportFragment);
        assertTrue(header(shownList(home)).startsWith("Top Brands | TOP BRANDS | Week 17"));
        back(home, 1);

        list = favourites(home);
        // getChildAt takes a visible index, so the first visible position is subtracted; row 3 is
        // MUSIC's Channels child, and a long press on it asks to delete MUSIC.
        list.getChildAt(3 - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog question = null;
        // The loop keeps the last AlertDialog among the shown dialogs, which is the delete
        // confirmation.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) question = (AlertDialog) d;
        assertTrue(question.isShowing());
        int shown = ShadowToast.shownToastCount();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("deleted", () -> ShadowToast.shownToastCount() > shown);
        assertEquals(Arrays.asList("GEC", "  Channels", "TOP BRANDS", "  Brands"), groups(list));
        source.open();
        List<String> stored = new ArrayList<>();
        for (Favorites f : source.getFavoriteGroups(ReportsTest.SUBSCRIBER)) stored.add(f.getGroupName());
        source.close();
        // The stored groups hold only this account's favourites, in the table's order, which is
        // not the shown order.
        assertEquals(Arrays.asList("TOP BRANDS", "GEC"), stored);
    }


    @Test
    public void detailsLeaveNoDatabaseOpenAndARotationLeavesNoLoadingDialogBehind() throws Exception {
        HomeScreenActivity home = ReportsTest.signInWithData(ReportsTest.SUBSCRIBER);
        addFavourite(home, open(home, R.id.btn_channels, "GEC", "Hindi"), 3);
        home.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        ExpandableListView list = favourites(home);
        // The open-database count before the details open; it must be the same once the languages
        // are shown.
        long databases = TestSupport.openDatabases();
        tap(list, 1);
        TestSupport.waitUntil("its languages", () -> shownList(home).getAdapter().getCount() == 1);
        assertEquals(databases, TestSupport.openDatabases());

        // Back to the list, which loads again (held back here); the screen turns while it does.
        CountDownLatch held = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task keeps the list's load
        // task waiting until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        home.onBackPressed();
        home.getSupportFragmentManager().executePendingTransactions();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Whether the loading dialog is showing is recorded now, before the rotation.
        boolean shown = loading.isShowing();
        // The fragment is kept so its activity after the recreation can be reached.
        Fragment favourites = home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        // Draining the recorded service starts means the later peek can only see a start made
        // after the rotation.
        while (shadowOf(home).getNextStartedService() != null) {
            // the first start-up's push-token registration
        }
        home.recreate();
        // The old activity is destroyed before the latch lets the load task run, so the task
        // finishes with no live old activity.
        pump();
        held.countDown();
        assertTrue(shown && home.isDestroyed());
        assertFalse(loading.isShowing());
        HomeScreenActivity rotated = (HomeScreenActivity) favourites.getActivity();
        TestSupport.waitUntil("home start-up", () -> shadowOf(rotated).peekNextStartedService() != null);
    }
}
