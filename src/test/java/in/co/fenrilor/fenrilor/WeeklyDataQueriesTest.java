/*
 * Writes WeeklyData rows through WeeklyDataDataSource into the local database and checks its
 * queries. The last-week queries return rows of the week before the one asked for, with week 1
 * wrapping to 52. The channel queries keep to the asked week, channel type and category even when
 * a row's programme and brand are SQL nulls rather than the text NULL. The add helper gives "GEC"
 * rows the category Hindi and every other row its type as category. Each test opens the source,
 * writes, queries and closes it.
 */
package in.co.fenrilor.fenrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.WeeklyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The previous-week rule of the reports' queries, which the downloaded weeks (14 to 17) never reach. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyDataQueriesTest {

    /**
     * Every row gets rank 1; type "GEC" maps to category Hindi, so ("16", "KIDS") is stored with
     * category KIDS.
     */
    private static void add(WeeklyDataDataSource source, String week, String type, String channel, String programme, String brand) {
        WeeklyData row = new WeeklyData();
        row.setWeek(week);
        row.setChannelType(type);
        row.setCategory(type.equals("GEC") ? "Hindi" : type);
        row.setRank("1");
        row.setChannelname(channel);
        row.setPrograms(programme);
        row.setBrands(brand);
        source.createWeeklyData(row);
    }

    /**
     * String concatenation prints a null field as lowercase null, so an SQL null and the text NULL
     * give different strings.
     */
    private static List<String> weeksAndNames(List<WeeklyData> rows) {
        List<String> shown = new ArrayList<>();
        for (WeeklyData row : rows) shown.add(row.getWeek() + " " + row.getChannelname() + " " + row.getPrograms() + " " + row.getBrands());
        return shown;
    }

    @Test
    public void weekOneIsComparedWithWeekFiftyTwo() {
        WeeklyDataDataSource source = new WeeklyDataDataSource(RuntimeEnvironment.getApplication());
        source.open();
        // Only weeks 51 and 52 are stored, so a query for the week before week 1 can only pass if
        // it wraps to 52.
        for (String week : new String[]{"51", "52"}) {
            add(source, week, "GEC", "Rang TV", "NULL", "NULL");
            add(source, week, "GEC", "Rang TV", "Saath Nibhana", "NULL");
            add(source, week, "TOP BRANDS", "NULL", "NULL", "Chai Gold");
        }
        // The channel rows of week 52 must come back and, by the loop below, none of week 51.
        List<String> channels = weeksAndNames(source.getLastChannelWeekData("1", "GEC", "Hindi"));
        assertTrue(channels.contains("52 Rang TV NULL NULL"));
        for (String row : channels) assertTrue(row.startsWith("52 "));
        // The programme query returns only the row with a programme, and the brand query only the
        // brand row, both from week 52.
        assertEquals(Arrays.asList("52 Rang TV Saath Nibhana NULL"), weeksAndNames(source.getLastProgramWeekData("1", "GEC", "Hindi")));
        assertEquals(Arrays.asList("52 NULL NULL Chai Gold"), weeksAndNames(source.getLastBrandWeekData("1", "TOP BRANDS", "")));
        // Within a year the previous week is just one less: 52 gives 51.
        assertTrue(weeksAndNames(source.getLastChannelWeekData("52", "GEC", "Hindi")).contains("51 Rang TV NULL NULL"));
        source.close();
    }

    /** A download that leaves a channel row's programme and brand out stores them as SQL nulls. */
    @Test
    public void channelReportsKeepToTheirWeekTypeAndLanguageWhenProgrammeAndBrandAreNull() {
        WeeklyDataDataSource source = new WeeklyDataDataSource(RuntimeEnvironment.getApplication());
        source.open();
        for (String week : new String[]{"16", "17"}) {
            add(source, week, "GEC", "Rang TV", "NULL", "NULL");
            // Passing null stores SQL nulls, unlike the text NULL of the Rang TV row.
            add(source, week, "GEC", "Sitara", null, null);
            add(source, week, "GEC", "Rang TV", "Saath Nibhana", "NULL");
            add(source, week, "KIDS", "Toon Town", null, null);
        }
        // Only week 17's GEC Hindi channel rows come back, in insertion order; the programme row,
        // the KIDS row and week 16 are left out.
        assertEquals(Arrays.asList("17 Rang TV NULL NULL", "17 Sitara null null"),
                weeksAndNames(source.getAllChannelsReportDataByChannelTypeAndWeek("17", "GEC", "Hindi")));
        assertEquals(Arrays.asList("16 Rang TV NULL NULL", "16 Sitara null null"),
                weeksAndNames(source.getLastChannelWeekData("17", "GEC", "Hindi")));

        WeeklyData programme = new WeeklyData();
        programme.setWeek("17");
        programme.setChannelType("GEC");
        programme.setPrograms("Dil Se Dil Tak");
        programme.setReach("12.5");
        // createWeeklyData returns the stored row, whose reach reads back as "12.5".
        assertEquals("12.5", source.createWeeklyData(programme).getReach());
        // This programme row has no category, so the distinct categories of GEC week 17 are Hindi
        // from the add rows and null from this one.
        assertEquals(Arrays.asList("Hindi", null), source.getSubCategoriesOfProgramsByChannelType("GEC", "17"));
        source.close();
    }
}
