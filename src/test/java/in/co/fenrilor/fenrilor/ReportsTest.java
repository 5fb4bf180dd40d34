/*
 * Drives the report screens reached from home's Channels, Programmes and Brands buttons, comparing
 * what the lists show with the weekly rows held by WeeklyDataDataSource. signInWithData signs in,
 * lets the first home screen download data and start a second home, and returns that second one
 * once its start-up is done. The static helpers advance the main looper 100 ms at a time, find the
 * list on screen, tap rows and read row cells. Subscriber and viewer accounts differ in available
 * weeks, comparison columns and row counts.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.db.FavoritesDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.Favorites;
import in.co.fenrilor.fenrilor.models.WeeklyData;
import in.co.fenrilor.fenrilor.ui.GecFragment;
import in.co.fenrilor.fenrilor.ui.HolderFragment;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.ui.ReportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home > Channels / Programmes / Brands: category lists, tabs by channel type, languages, the week's ranking. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    static final String SUBSCRIBER = "reports.subscriber@example.com", VIEWER = "reports.viewer@example.com";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Signs in as the user does (e-mail, then the OTP when asked), then lets home download the week's data. */
    static HomeScreenActivity signInWithData(String email) throws Exception {
        // HomeScreenTest.signIn returns the intent that sign-in would start next.
        Intent next = HomeScreenTest.signIn(email);
        HomeScreenActivity first = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        // After the download the first home starts another activity; that queued intent builds the
        // working home below.
        TestSupport.waitUntil("the download", () -> shadowOf(first).peekNextStartedActivity() != null);
        // Drains every queued service start from the first home, so the later check sees only the
        // second home's.
        while (shadowOf(first).getNextStartedService() != null) {
            // the first start's push-token registration
        }
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        // Its start-up ends with the push-token registration; none of its tasks is left waiting.
        TestSupport.waitUntil("home start-up", () -> shadowOf(home).peekNextStartedService() != null);
        return home;
    }

    static void pump() {
        // Advances virtual time so queued looper work such as layout and fragment changes can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Fragment top(HomeScreenActivity home) {
        // Pumps first so pending fragment changes are applied before the lookup.
        pump();
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The list the user sees (on screen, not an off-screen page). */
    static ListView shownList(View v) {
        // A ListView counts only when shown with a non-empty visible rectangle, which skips pager
        // pages laid out beside the current one; the search is depth-first and returns the first
        // match.
        if (v instanceof ListView && v.isShown() && v.getGlobalVisibleRect(new Rect())) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = shownList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    static ListView shownList(HomeScreenActivity home) {
        pump();
        return shownList(home.getWindow().getDecorView());
    }

    static List<String> items(ListView l) {
        List<String> items = new ArrayList<>();
        // Items become strings through String.valueOf, so they compare by their toString.
        for (int i = 0; i < l.getAdapter().getCount(); i++) items.add(String.valueOf(l.getAdapter().getItem(i)));
        return items;
    }

    static void tap(ListView l, int position) {
        // Builds a fresh row view for the click, so the row need not be laid out on screen.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
        pump();
    }

    /** The texts of a report row, "(hidden)" marking a column not shown. */
    static List<String> row(ListView l, int position) {
        // Assumes every child of a row view is a TextView.
        ViewGroup g = (ViewGroup) l.getAdapter().getView(position, null, l);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = (TextView) g.getChildAt(i);
            cells.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "(hidden)");
        }
        return cells;
    }

    static String header(ListView report) {
        // The header sits beside the list, in its parent view.
        return ((TextView) ((View) report.getParent()).findViewById(R.id.txt_report_header)).getText().toString();
    }

    static View shown(ListView report, int id) {
        return ((View) report.getParent()).findViewById(id);
    }

    /** The downloaded rows of a week, type and language that are channels (no programme, no brand), by rank. */
    static List<WeeklyData> channelRows(HomeScreenActivity home, String week, String type, String category) {
        WeeklyDataDataSource source = new WeeklyDataDataSource(home);
        source.open();
        List<WeeklyData> rows = new ArrayList<>();
        for (WeeklyData w : source.getAllWeeklyData()) {
            // Channel rows are those whose programme and brand fields both hold the string "NULL".
            if (w.getWeek().equals(week) && w.getChannelType().equals(type) && w.getCategory().equals(category)
                    && w.getPrograms().equals("NULL") && w.getBrands().equals("NULL")) rows.add(w);
        }
        source.close();
        // Ranks are parsed as numbers, so 2 and 10 compare as 2 − 10 = −8 and 10 sorts after 9,
        // unlike a text sort.
        rows.sort((a, b) -> Integer.parseInt(a.getRank()) - Integer.parseInt(b.getRank()));
        return rows;
    }

    /** From the home menu: a category button, then a row of each list shown in turn; returns the list then shown. */
    static ListView open(HomeScreenActivity home, int button, String... rows) {
        home.findViewById(button).performClick();
        for (String row : rows) {
            ListView l = shownList(home);
            // The failure message lists the items shown, to tell which row was missing.
            assertTrue(row + " in " + items(l), items(l).contains(row));
            tap(l, items(l).indexOf(row));
        }
        return shownList(home);
    }

    static void back(HomeScreenActivity home, int times) {
        for (int i = 0; i < times; i++) {
            home.onBackPressed();
            pump();
        }
    }

    /** The row of the same channel in another week's rows. */
    static WeeklyData same(List<WeeklyData> rows, WeeklyData row) {
        // Matches by channel name; a channel absent from the other week fails with an
        // AssertionError.
        for (WeeklyData w : rows) if (w.getChannelname().equals(row.getChannelname())) return w;
        throw new AssertionError("no " + row.getChannelname());
    }

    /** This week less last week: whole numbers without decimals, others with two places. */
    static String gain(String thisWeek, String lastWeek) {
        BigDecimal d = new BigDecimal(thisWeek).subtract(new BigDecimal(lastWeek));
        // For example 12.50 − 10.00 = 2.50 strips to 2.5 with scale 1 and prints 2.50; 12.00 −
        // 10.00 strips to 2 with scale 0 and prints 2; a gain of 10 strips to scale −1 and still
        // prints 10.
        return d.stripTrailingZeros().scale() <= 0 ? d.toBigInteger().toString() : d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    @Test
    public void channelsOpenTabsByTypeThenLanguagesThenTheWeeksRanking() throws Exception {
        HomeScreenActivity home = signInWithData(SUBSCRIBER);
        home.findViewById(R.id.btn_channels).performClick();
        ListView categories = shownList(home);
        assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.channels)), items(categories));
        // Rows 4 and 5 are checked for background colour, and row 4 for its icon resource.
        View music = categories.getAdapter().getView(4, null, categories), youth = categories.getAdapter().getView(5, null, categories);
        assertEquals(home.getResources().getColor(R.color.red_b3ed1b24), ((ColorDrawable) music.getBackground()).getColor());
        assertEquals(home.getResources().getColor(R.color.blue_b300adef), ((ColorDrawable) youth.getBackground()).getColor());
        assertEquals(R.drawable.ic_music, shadowOf(((ImageView) music.findViewById(R.id.img_representation)).getDrawable()).getCreatedFromResId());

        // Category 1 opens a pager of 12 pages with page 1, titled GEC, selected.
        tap(categories, 1);
        HolderFragment holder = (HolderFragment) top(home);
        assertEquals(12, holder.mHomePagerAdapter.getCount());
        assertEquals(1, holder.mVpgrHolder.getCurrentItem());
        assertEquals("GEC", holder.mHomePagerAdapter.getPageTitle(1));
        assertTrue(holder.mHomePagerAdapter.getItem(1) instanceof GecFragment);
        assertTrue(holder.mHomePagerAdapter.getItem(4) instanceof ReportFragment);
        ListView languages = shownList(home);
        assertEquals(Arrays.asList("Hindi", "English"), items(languages));
        // Pages switch without animation; page 0 shows a ten-row ranking directly and page 3 lists
        // six languages.
        holder.mVpgrHolder.setCurrentItem(0, false);
        ListView across = shownList(home);
        assertEquals(10, across.getAdapter().getCount());
        for (int i = 0; i < 10; i++) assertEquals(String.valueOf(i + 1), row(across, i).get(0));
        holder.mVpgrHolder.setCurrentItem(3, false);
        assertEquals(Arrays.asList("Bengali", "Kannada", "Malayalam", "Marathi", "Tamil", "Telugu"), items(shownList(home)));
        // Back on page 1 the earlier languages list is the one shown again, so tapping it works.
        holder.mVpgrHolder.setCurrentItem(1, false);

        tap(languages, 0);
        assertTrue(top(home) instanceof ReportFragment);
        ListView report = shownList(home);
        assertEquals("Top Channels | GEC - Hindi | Week 17 (20 Apr 24 to 26 Apr 24)", header(report));
        // Expected rows are read from the store for week 17, GEC, Hindi in rank order and matched
        // row by row against the eight shown.
        List<WeeklyData> expected = channelRows(home, "17", "GEC", "Hindi");
        assertEquals(8, report.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(String.valueOf(i + 1), row(report, i).get(0));
            assertEquals(expected.get(i).getChannelname(), row(report, i).get(1));
        }
    }

    @Test
    public void programmesAndBrandsTakeTheSamePath() throws Exception {
        HomeScreenActivity home = signInWithData(SUBSCRIBER);
        ListView languages = open(home, R.id.btn_programmes, "GEC");
        assertEquals(Arrays.asList("English", "Hindi"), items(languages));
        tap(languages, 0);
        ListView report = shownList(home);
        assertEquals("Top Programmes | GEC - English | Week 17 (20 Apr 24 to 26 Apr 24)", header(report));
        // The adapter holds one entry more than the three programme rows checked.
        assertEquals(3, report.getAdapter().getCount() - 1);
        List<String> programmes = new ArrayList<>();
        // Cell 2 is the programme name; their order is not fixed, so only membership is checked.
        for (int i = 0; i < 3; i++) programmes.add(row(report, i).get(2));
        assertTrue(programmes.containsAll(Arrays.asList("City Lights", "The Office Hours", "Prime Detectives")));

        // Three back presses return to the menu that holds the Brands button.
        back(home, 3);
        ListView brandTypes = open(home, R.id.btn_brands);
        assertEquals(Arrays.asList("TOP BRANDS", "TOP ADVERTISERS"), items(brandTypes));
        tap(brandTypes, 1);
        report = shownList(home);
        assertEquals("Top Advertisers | TOP ADVERTISERS | Week 17 (20 Apr 24 to 26 Apr 24) | Insertions", header(report));
        assertEquals("Advertisers", ((TextView) shown(report, R.id.txtBrandTitle)).getText().toString());
        assertEquals(View.GONE, shown(report, R.id.lnr_rating).getVisibility());
        assertEquals(6, report.getAdapter().getCount());
        assertEquals("1", row(report, 0).get(0));
        // Insertion counts in cell 2 must not rise from the first row to the sixth.
        assertTrue(Integer.parseInt(row(report, 0).get(2)) >= Integer.parseInt(row(report, 5).get(2)));

        // The left arrow steps the open report back to week 16.
        home.findViewById(R.id.imgBtn_left).performClick();
        assertEquals("Top Advertisers | TOP ADVERTISERS | Week 16 (13 Apr 24 to 19 Apr 24) | Insertions", header(shownList(home)));
    }

    @Test
    public void reportComparesTheChosenMeasureWithThePreviousWeekAndFollowsTheSelector() throws Exception {
        HomeScreenActivity home = signInWithData(SUBSCRIBER);
        ListView report = open(home, R.id.btn_channels, "GEC", "Hindi");
        List<WeeklyData> week17 = channelRows(home, "17", "GEC", "Hindi"), week16 = channelRows(home, "16", "GEC", "Hindi");
        for (int i = 0; i < week17.size(); i++) {
            WeeklyData now = week17.get(i), before = same(week16, now);
            // Each row shows rank, name, last week's ratings, this week's ratings and their gain
            // as gain() formats it.
            assertEquals(Arrays.asList(now.getRank(), now.getChannelname(), before.getRatings000(), now.getRatings000(),
                    gain(now.getRatings000(), before.getRatings000())), row(report, i));
        }
        // The rating and coverage buttons switch cells 2 to 4 to that measure, still compared with
        // the previous week.
        shown(report, R.id.btn_rating_per).performClick();
        WeeklyData first = week17.get(0), before = same(week16, first);
        assertEquals(Arrays.asList(before.getRating(), first.getRating(), gain(first.getRating(), before.getRating())),
                row(report, 0).subList(2, 5));
        shown(report, R.id.btn_coverage).performClick();
        assertEquals(Arrays.asList(before.getCoverage(), first.getCoverage(), gain(first.getCoverage(), before.getCoverage())),
                row(report, 0).subList(2, 5));

        home.findViewById(R.id.imgBtn_left).performClick();
        pump();
        // The same list view is reused after stepping back a week, now comparing week 16 with week
        // 15 on coverage.
        assertEquals("Top Channels | GEC - Hindi | Week 16 (13 Apr 24 to 19 Apr 24)", header(report));
        List<WeeklyData> week15 = channelRows(home, "15", "GEC", "Hindi");
        first = week16.get(0);
        before = same(week15, first);
        assertEquals(Arrays.asList(first.getChannelname(), before.getCoverage(), first.getCoverage(),
                gain(first.getCoverage(), before.getCoverage())), row(report, 0).subList(1, 5));
    }

    @Test
    public void shareOffersAScreenshotAndFavouritesAreAddedOnce() throws Exception {
        HomeScreenActivity home = signInWithData(SUBSCRIBER);
        ListView report = open(home, R.id.btn_channels, "GEC", "Hindi");
        // Share saves a screenshot under the app's external files and offers it through the app's
        // own authority with a read grant; the image is as wide as the list and taller than it.
        shown(report, R.id.btn_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.co.fenrilor.fenrilor", shot.getAuthority());
        assertTrue(new File(home.getExternalFilesDir(null), "BARC/screenshots/" + shot.getLastPathSegment()).isFile());
        Bitmap image = BitmapFactory.decodeStream(home.getContentResolver().openInputStream(shot));
        assertEquals(report.getWidth(), image.getWidth());
        assertTrue(image.getHeight() > report.getHeight());

        // The first tap adds the favourite and the second is refused, leaving one stored group
        // with category, subcategory and priority 2.
        shown(report, R.id.btn_fav).performClick();
        TestSupport.waitUntil("added", () -> "Adding to Favourites...".equals(ShadowToast.getTextOfLatestToast()));
        shown(report, R.id.btn_fav).performClick();
        TestSupport.waitUntil("refused", () -> "Already added to Favourites".equals(ShadowToast.getTextOfLatestToast()));
        FavoritesDataSource favourites = new FavoritesDataSource(home);
        favourites.open();
        List<Favorites> stored = favourites.getFavoriteGroups(SUBSCRIBER);
        favourites.close();
        assertEquals(1, stored.size());
        assertEquals(Arrays.asList("GEC", "Channels", "Hindi", "2"), Arrays.asList(stored.get(0).getGroupName(),
                stored.get(0).getCategory(), stored.get(0).getSubCategory(), String.valueOf(stored.get(0).getPriority())));
    }

    @Test
    public void viewerSeesTheLatestWeekOnlyWithoutComparisonAndFewerRows() throws Exception {
        HomeScreenActivity home = signInWithData(VIEWER);
        // A viewer gets only week 17, so both week arrows are hidden.
        assertEquals(1, home.mWeekList.size());
        assertEquals("17", home.mWeekList.get(0).getWeek());
        assertFalse(home.findViewById(R.id.imgBtn_left).isShown() || home.findViewById(R.id.imgBtn_right).isShown());

        ListView report = open(home, R.id.btn_channels, "GEC", "Hindi");
        // No measure buttons, and the previous-week and gain cells are hidden.
        assertEquals(View.GONE, shown(report, R.id.btn_rating_per).getVisibility());
        assertEquals(View.GONE, shown(report, R.id.btn_coverage).getVisibility());
        assertEquals(8, report.getAdapter().getCount());
        WeeklyData first = channelRows(home, "17", "GEC", "Hindi").get(0);
        assertEquals(Arrays.asList("1", first.getChannelname(), "(hidden)", first.getRatings000(), "(hidden)"), row(report, 0));

        back(home, 3);
        report = open(home, R.id.btn_programmes, "GEC", "Hindi");
        assertEquals("Top Programmes | GEC - Hindi | Week 17 (20 Apr 24 to 26 Apr 24)", header(report));
        // Five programme rows plus one more adapter entry.
        assertEquals(5, report.getAdapter().getCount() - 1);
    }

    @Test
    public void aReportKeptOverARotationFollowsTheNewScreensWeek() throws Exception {
        HomeScreenActivity home = signInWithData(SUBSCRIBER);
        open(home, R.id.btn_channels, "GEC", "Hindi");
        home.findViewById(R.id.imgBtn_left).performClick();
        Fragment report = top(home);
        // Drains the first home's queued service starts, so the later check sees only the
        // recreated one's.
        while (shadowOf(home).getNextStartedService() != null) {
            // the first start-up's push-token registration
        }
        home.recreate();
        pump();
        // The report fragment survives recreate, so its activity is now the new home.
        HomeScreenActivity rotated = (HomeScreenActivity) report.getActivity();
        TestSupport.waitUntil("home start-up", () -> shadowOf(rotated).peekNextStartedService() != null);
        // The recreated home is back on week 17, and the kept report follows it although week 16
        // was shown before.
        assertEquals("Week 17- 20 Apr 24 to 26 Apr 24", HomeScreenTest.week(rotated));
        assertEquals("Top Channels | GEC - Hindi | Week 17 (20 Apr 24 to 26 Apr 24)", header(shownList(rotated)));
    }
}
