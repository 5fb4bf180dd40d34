/*
 * Keeps week rows in the week_duration table, each holding a label and start and end dates stored
 * as text. open() must be called first, since it alone sets the database field. getWeeks loads all
 * rows and sorts them ascending by start date parsed as day, short month name and two-digit year.
 * It then either drops the earliest week or keeps only the latest, depending on its flag.
 * createWeek reads back the inserted row by its new _id.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.co.fenrilor.fenrilor.models.Week;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeekDataSource {
    private static final String TAG = "WeekDataSource";
    // Database fields
    private SQLiteDatabase database;
    private BARCSqliteHelper dbHelper;
    private String[] allColumns = {"_id",
            "week", "week_start_date",
            "week_end_date"};

    public WeekDataSource(Context context) {
        dbHelper = new BARCSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public Week createWeek(Week week) {
        ContentValues values = new ContentValues();
        values.put("week", week.getWeek());
        values.put("week_end_date", week.getWeekEndDate());
        values.put("week_start_date", week.getWeekStartDate());
        // The returned _id is used below to read back the row just stored.
        long insertId = database.insert("week_duration", null,
                values);
        Cursor cursor = database.query("week_duration",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        Week newWeek = cursorToWeek(cursor);
        cursor.close();
        return newWeek;
    }

    public List<Week> getWeeks(final boolean excludeCurrentWeek) {
        List<Week> weeks = new ArrayList<Week>();
        Cursor cursor = database.query("week_duration",
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Week week = cursorToWeek(cursor);
            weeks.add(week);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        Collections.sort(weeks, new Comparator<Week>() {

            @Override
            public int compare(Week week, Week t1) {
                // Month names are parsed in the default locale; if either start date fails to
                // parse, the comparator returns 0 and treats the two weeks as equal.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
                try {
                    // The log parses both dates again, so each comparison parses up to four times.
                    Log.i("Week", sdf.parse(week.getWeekStartDate()).toString() + "---" + sdf.parse(t1.getWeekStartDate()).toString());
                    return (Long.valueOf(sdf.parse(week.getWeekStartDate()).getTime())).compareTo(
                            (Long.valueOf(sdf.parse(t1.getWeekStartDate()).getTime())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return 0;
            }
        });

        // After the ascending sort, index 0 is the earliest start date and the last index the
        // latest. With weeks A < B < C, true gives [B, C] and false gives [C]; a single week is
        // kept either way, and an empty list stays empty.
        if (!weeks.isEmpty()) {
            if (excludeCurrentWeek) {
                if (!(weeks.size() == 1) && !weeks.isEmpty())
                    weeks.remove(0);
            } else {
                // Keeps only the week with the latest start date.
                Week currentWeek = weeks.get(weeks.size() - 1);
                weeks.clear();
                weeks.add(currentWeek);
            }
        }

        return weeks;
    }

    private Week cursorToWeek(Cursor cursor) {
        Week week = new Week();
        week.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        week.setWeek(cursor.getString(cursor.getColumnIndex("week")));
        week.setWeekStartDate(cursor.getString(cursor.getColumnIndex("week_start_date")));
        week.setWeekEndDate(cursor.getString(cursor.getColumnIndex("week_end_date")));
        return week;
    }

    public void dropTableAndCreate() {
        // Dropping the table removes every week row; the recreated table has the same four columns
        // that allColumns reads.
        database.execSQL("DROP TABLE week_duration");
        database.execSQL("create table week_duration( _id integer primary key autoincrement, week text, week_start_date text, week_end_date text );");
    }

    public int getCount() {
        // Counts by fetching every row and reading the cursor's row count.
        String countQuery = "SELECT  * FROM week_duration";
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
