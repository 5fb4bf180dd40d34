/*
 * Keeps newsletter entries in the news_letter SQLite table and maps each row to a NewsLetter.
 * open() must run before any other method, because it is the only place the database field is set.
 * close() closes the helper and with it the database. New rows are read back by their generated
 * _id so the caller gets the stored values. Listing returns every row sorted by display order.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.co.fenrilor.fenrilor.models.NewsLetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewsLetterDataSource {

    // Database fields
    private SQLiteDatabase database;
    private BARCSqliteHelper dbHelper;
    /**
     * Projection for every query here; cursorToNewsLetter looks columns up by name, so their order
     * here does not matter.
     */
    private String[] allColumns = {"_id", "display_order", "group_name", "local_path", "path"};

    public NewsLetterDataSource(Context context) {
        dbHelper = new BARCSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public NewsLetter createNewsLetter(NewsLetter newsLetter) {
        ContentValues values = new ContentValues();
        values.put("display_order", newsLetter.getDisplayOrder());
        values.put("group_name", newsLetter.getHeading());
        values.put("path", newsLetter.getPdfPath());
        values.put("local_path", newsLetter.getLocalPath());
        // insert returns the new row's _id, which the query below uses to read that row back with
        // its stored values and id.
        long insertId = database.insert("news_letter", null,
                values);
        Cursor cursor = database.query("news_letter",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        NewsLetter newNewsLetter = cursorToNewsLetter(cursor);
        cursor.close();
        return newNewsLetter;
    }

    public List<NewsLetter> getAllNewsLetters() {
        List<NewsLetter> newsLetters = new ArrayList<NewsLetter>();
        Cursor cursor = database.query("news_letter",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NewsLetter newsLetter = cursorToNewsLetter(cursor);
            newsLetters.add(newsLetter);
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(newsLetters, new Comparator<NewsLetter>() {
            @Override
            public int compare(NewsLetter lhs, NewsLetter rhs) {
                // Boxing the left value lets compareTo sort ascending, e.g. orders 3 and 1 give a
                // positive result, so the entry with order 1 comes first.
                return Integer.valueOf(lhs.getDisplayOrder()).compareTo(rhs.getDisplayOrder());
            }
        });
        return newsLetters;
    }


    /**
     * Expects the cursor to be on a row; it reads all five projected columns.
     */
    private NewsLetter cursorToNewsLetter(Cursor cursor) {
        NewsLetter newsLetter = new NewsLetter();
        newsLetter.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        newsLetter.setHeading(cursor.getString(cursor.getColumnIndex("group_name")));
        newsLetter.setPdfPath(cursor.getString(cursor.getColumnIndex("path")));
        newsLetter.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
        newsLetter.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("display_order")));
        return newsLetter;
    }

    /**
     * Removes every newsletter row by dropping the table, then recreates it with the same five
     * columns that allColumns reads.
     */
    public void dropTableAndCreate() {
        database.execSQL("DROP TABLE news_letter");
        database.execSQL("create table news_letter( _id integer primary key autoincrement, group_name text, local_path text, path text, display_order integer );");
    }
}
