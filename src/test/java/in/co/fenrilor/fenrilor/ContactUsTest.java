/*
 * Tests the Contact us tab. Each opening builds a new home activity, switches to tab index 3 and
 * waits until the address grid holds the expected number of items: three when the offices are
 * shown (two offices plus the footer), one when only the footer is. The tests check the shown
 * text, what is written to the ContactUsDataSource table, the intents that phone, map, mail and
 * social links start, and the layout of the columns and the footer. Offline behaviour is produced
 * by setting the shadow ConnectivityManager's active network to null and restoring it afterwards.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;


import in.co.fenrilor.fenrilor.db.ContactUsDataSource;
import in.co.fenrilor.fenrilor.models.ContactUs;
import in.co.fenrilor.fenrilor.ui.ContactUsFragment;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The Contact us tab: the stand-in's two offices and two e-mail addresses, kept in the local table
 * and preferences for offline use.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    private HomeScreenActivity home;
    private RecyclerView grid;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    private void openContactUs(int items) {
        // A fresh activity for every opening, so repeated calls in one test start from the table
        // and preferences that earlier openings left behind.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
        assertEquals(ContactUsFragment.CONTACT_US_FRAGMENT, home.mTabHost.getCurrentTabTag());
        TestSupport.waitUntil("addresses", () -> {
            grid = MyPageTest.shown(home, R.id.addressList);
            // Requiring at least one child means layout has run, so positions and bounds can be
            // read.
            return grid != null && grid.getAdapter().getItemCount() == items && grid.getChildCount() > 0;
        });
    }

    private View item(int position) {
        // Scrolling first makes the view holder at that position exist; the wait covers the layout
        // pass.
        grid.scrollToPosition(position);
        TestSupport.waitUntil("item " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the data of the intent that it started (inside a chooser, if any). */
    private Uri opens(View view, String action) {
        view.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // A chooser carries the real intent in EXTRA_INTENT, which is unwrapped before the action
        // is checked.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        return intent.getData();
    }

    @Test
    public void onlineAddressesReplaceTheTableAndLinksStartIntents() {
        ContactUsDataSource table = new ContactUsDataSource(RuntimeEnvironment.getApplication());
        table.open();
        // An extra row is seeded so the test can show that the online answer replaces the table:
        // afterwards it holds two rows, not three.
        ContactUs old = new ContactUs();
        old.setLocation("Old Office");
        table.createAddress(old);
        table.close();

        // Three items: the two offices plus the footer.
        openContactUs(3);
        View mumbai = item(0), delhi = item(1);
        assertEquals("Mumbai (Head Office)", text(mumbai, R.id.location));
        assertEquals("New Delhi", text(delhi, R.id.location));
        assertEquals("+91 11 0000 2000", text(delhi, R.id.btn_telephone_number));
        table.open();
        List<ContactUs> stored = table.getAddress();
        table.close();
        assertEquals(2, stored.size());
        assertEquals("Mumbai (Head Office)", stored.get(0).getLocation());
        // one address per column, side by side
        assertEquals(mumbai.getTop(), delhi.getTop());
        assertTrue(delhi.getLeft() >= mumbai.getRight());

        // Taking spans over 0 to 100 covers the whole phone text; the first URLSpan is clicked
        // directly, as a tap on the link would do.
        URLSpan[] call = ((Spanned) ((TextView) mumbai.findViewById(R.id.btn_telephone_number)).getText())
                .getSpans(0, 100, URLSpan.class);
        call[0].onClick(mumbai.findViewById(R.id.btn_telephone_number));
        // The phone link starts its intent with no chooser, so it is read straight from the
        // activity shadow.
        assertEquals("tel:+912200001000", shadowOf(home).getNextStartedActivity().getData().toString());
        // The map link opens a geo URI with six-decimal coordinates, repeated in the query
        // together with a label.
        assertEquals("geo:28.631500,77.216700?q=28.631500,77.216700(Ratings Office)",
                opens(delhi.findViewById(R.id.locationMap), Intent.ACTION_VIEW).toString());
        // The map image outside the grid opens the head office's coordinates.
        assertTrue(opens(home.findViewById(R.id.img_map), Intent.ACTION_VIEW).toString().startsWith("geo:19.002076,72.842051"));

        View footer = item(2);
        // The footer spans the whole grid width, from 0 to the grid's width, unlike the address
        // columns.
        assertEquals(0, footer.getLeft());
        assertEquals(grid.getWidth(), footer.getRight());
        // Mail links use ACTION_SENDTO with a mailto URI whose scheme-specific part is the
        // address.
        Uri mail = opens(footer.findViewById(R.id.txt_emailid), Intent.ACTION_SENDTO);
        assertEquals("mailto", mail.getScheme());
        assertEquals("contact@ratings.example", mail.getSchemeSpecificPart());
        assertEquals("subscriptions@ratings.example",
                opens(footer.findViewById(R.id.txt_subscription), Intent.ACTION_SENDTO).getSchemeSpecificPart());
        assertEquals("https://www.facebook.com/RatingsOffice",
                opens(footer.findViewById(R.id.imgBtn_facebook), Intent.ACTION_VIEW).toString());
        assertEquals("https://twitter.com/RatingsOffice", opens(footer.findViewById(R.id.imgBtn_twitter), Intent.ACTION_VIEW).toString());
    }

    @Test
    public void offlineShowsTheLocalTable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline with an empty table, only the footer is shown and the contactUsErr toast
        // appears.
        openContactUs(1);
        assertEquals(home.getString(R.string.contactUsErr), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        // An online opening fills the table; the offline opening after it must then show all three
        // items from local data.
        openContactUs(3);
        shadowOf(cm).setActiveNetworkInfo(null);
        openContactUs(3);
        assertEquals("New Delhi", text(item(1), R.id.location));
        // Offline, the footer's two e-mail addresses are still shown.
        assertEquals("contact@ratings.example", text(item(2), R.id.txt_emailid));
        assertEquals("subscriptions@ratings.example", text(item(2), R.id.txt_subscription));
    }


    @Test
    public void eachOpeningStopsItsRequestQueueOnceAnswered() {
        openContactUs(3);
        // The baselines are taken after one full opening, so the three further openings must add
        // at least three requests and leave no more threads than now.
        long threads = TestSupport.requestThreads(), asked = TestSupport.requests("GetContactusDetails").size();
        for (int i = 0; i < 3; i++) {
            HomeTabsTest.openMore(home);
            home.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
            // Idling runs the tab switch and the fragment transaction before the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestSupport.waitUntil("queues stopped", () -> TestSupport.requests("GetContactusDetails").size() >= asked + 3
                && TestSupport.requestThreads() <= threads);
    }
}
