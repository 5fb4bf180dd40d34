/*
 * Reads and writes the channel table, where each row is a channel name with a favorite flag stored
 * as 1 or 0. open must be called before any other method, because database stays null until then;
 * close releases the helper's connection. Inserts read the new row back by its id through
 * cursorToChannel, so the returned Channel carries the generated _id.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.co.fenrilor.fenrilor.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelDataSource {

    private SQLiteDatabase database;
    private BARCSqliteHelper dbHelper;
    private String[] allColumns = {"_id", "favorite", "channel_name"};

    public ChannelDataSource(Context context) {
        dbHelper = new BARCSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public Channel createChannel(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("channel_name", channel.getChannelName());
        values.put("favorite", channel.isFavorite() ? 1 : 0);

        long insertId = database.insert("channel", null, values);
        Cursor cursor =
                database.query("channel", allColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Channel newChannel = cursorToChannel(cursor);
        cursor.close();
        return newChannel;
    }
    /**
     * Inserts a new row exactly as createChannel does and never changes an existing row. Calling
     * it for a saved channel leaves two rows with that name.
     */
    public Channel updateFavChannel(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("channel_name", channel.getChannelName());
        values.put("favorite", channel.isFavorite() ? 1 : 0);

        long insertId = database.insert("channel", null, values);

        Cursor cursor =
                database.query("channel", allColumns, "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Channel newChannel = cursorToChannel(cursor);
        cursor.close();
        return newChannel;
    }


    /**
     * Columns are found by name, so any cursor with these three columns works. favorite is true
     * only for the stored value 1.
     */
    private Channel cursorToChannel(Cursor cursor) {
        Channel channel = new Channel();
        channel.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        channel.setChannelName(cursor.getString(cursor.getColumnIndex("channel_name")));
        channel.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) == 1);
        return channel;
    }

    /**
     * Matches the row by the channel's id. Writing _id with the same value leaves the key
     * unchanged, and an id with no row changes nothing.
     */
    public void updateChannel(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("_id", channel.getId());
        values.put("channel_name", channel.getChannelName());
        values.put("favorite", channel.isFavorite() ? 1 : 0);
        database.update("channel", values, "_id = " + channel.getId(), null);
    }

    public List<Channel> getChannels() {
        List<Channel> channels = new ArrayList<>();
        Cursor cursor =
                database.query("channel", allColumns, null, null, null, null, null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Channel channel = cursorToChannel(cursor);
            channels.add(channel);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return channels;
    }

    /**
     * Clears every row and restarts ids by dropping and recreating the table. The DDL must match
     * onCreate, and DROP without IF EXISTS throws if the table is missing.
     */
    public void dropTableAndCreate() {
        database.execSQL("DROP TABLE channel");
        database.execSQL("create table channel( " +
                "_id integer primary key autoincrement, " +
                "favorite integer, " +
                "channel_name text " +
                ");");
    }
}
