/*
 * Stores and lists date strings in the channel_date table, using the same open, insert, read-back
 * and list steps as ChannelDataSource. open must precede every other call.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.co.fenrilor.fenrilor.models.ChannelDate;

import java.util.ArrayList;
import java.util.List;

public class ChannelDateDataSource {

    private SQLiteDatabase database;
    private BARCSqliteHelper dbHelper;
    private String[] allColumns = {"_id", "date"};

    public ChannelDateDataSource(Context context) {
        dbHelper = new BARCSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public ChannelDate createChannelDate(ChannelDate channelDate) {
        ContentValues values = new ContentValues();
        values.put("date", channelDate.getDate());

        // The new row is fetched by its generated id, so the returned object carries that id along
        // with the date.
        long insertId = database.insert("channel_date", null, values);
        Cursor cursor =
                database.query("channel_date", allColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        ChannelDate newChannelDate = cursorToChannelDate(cursor);
        cursor.close();
        return newChannelDate;
    }

    private ChannelDate cursorToChannelDate(Cursor cursor) {
        ChannelDate channelDate = new ChannelDate();
        channelDate.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        channelDate.setDate(cursor.getString(cursor.getColumnIndex("date")));
        return channelDate;
    }

    /**
     * Returns all dates in the table's unspecified order; an empty table yields an empty list.
     */
    public List<ChannelDate> getAllChannelDates() {
        List<ChannelDate> channelDates = new ArrayList<>();
        Cursor cursor =
                database.query("channel_date", allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ChannelDate channelDate = cursorToChannelDate(cursor);
            channelDates.add(channelDate);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return channelDates;
    }

    /**
     * Empties the table by recreating it. IF EXISTS lets it build the table even when none is
     * present, and any failure is printed rather than thrown to the caller.
     */
    public void dropTableAndCreate() {
        try {
            database.execSQL("DROP TABLE IF EXISTS channel_date");
            database.execSQL("create table channel_date( " +
                    "_id integer primary key autoincrement, " +
                    "date text " +
                    ");");
        } catch (Exception e) {
            System.out.println(e.fillInStackTrace());
        }

    }
}
