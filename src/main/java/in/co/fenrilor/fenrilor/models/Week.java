/*
 * Holds the SQLite schema for the week_duration table and a bean for one of its rows, with the
 * week label and both boundary dates kept as text.
 */
package in.co.fenrilor.fenrilor.models;

public class Week {

    public static final String TABLE_WEEK = "week_duration";



    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_WEEK = "week";
    public static final String COLUMN_WEEK_START_DATE = "week_start_date";
    public static final String COLUMN_WEEK_END_DATE = "week_end_date";

    /**
     * A plain create table, so SQLite rejects it when the table already exists. The dates are
     * text, so ordering by them in SQL compares characters, not calendar time.
     */
    public static final String TABLE_CREATE =
            "create table " + TABLE_WEEK + "(" +
                    " " + COLUMN_ID + " integer primary key autoincrement," +
                    " " + COLUMN_WEEK + " text," +
                    " " + COLUMN_WEEK_START_DATE + " text," +
                    " " + COLUMN_WEEK_END_DATE + " text " +
                    ");";

    private String week;
    private int id;
    /**
     * weekStartData backs getWeekStartDate and setWeekStartDate.
     */
    private String weekStartData;
    private String weekEndDate;

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getWeekStartDate() {
        return weekStartData;
    }

    public void setWeekStartDate(String weekStartDate) {
        this.weekStartData = weekStartDate;
    }

    public String getWeekEndDate() {
        return weekEndDate;
    }

    public void setWeekEndDate(String weekEndDate) {
        this.weekEndDate = weekEndDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
