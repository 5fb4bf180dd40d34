/*
 * Stores per-user favourites in the favorites table, each identified by category, group name, an
 * optional sub-category and the owner's email, so users sharing a device keep separate lists.
 * createFavoriteIfNotExists refuses duplicates before inserting, and deleteFavorites removes rows
 * by the same key. The two list methods return one user's rows, optionally narrowed to a category
 * and group. As with the other sources, open must run before any call and close releases the
 * connection; onUpgrade in BARCSqliteHelper fills the owner column for older rows.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.co.fenrilor.fenrilor.models.Favorites;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDataSource {

    private static final String TAG = "FavoritesDataSource";
    private SQLiteDatabase database;
    private BARCSqliteHelper dbHelper;
    private String[] allColumns =
            {"_id", "category", "sub_category", "priority", "group_name","user_email_id","fav_timestamp"};

    public FavoritesDataSource(Context context) {
        dbHelper = new BARCSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns false and writes nothing when a matching favourite already exists for this user, and
     * true after inserting a new row.
     */
    public boolean createFavoriteIfNotExists(Favorites favorites) {
        ContentValues values = new ContentValues();
        values.put("category", favorites.getCategory());
        values.put("group_name", favorites.getGroupName());
        values.put("sub_category", favorites.getSubCategory());
        values.put("priority", favorites.getPriority());
        values.put("user_email_id", favorites.getUserEmailId());

        Cursor cursor;
        String groupName = favorites.getGroupName();

        String subCategory = favorites.getSubCategory();

        // Bound values are passed as text, so a null sub-category is looked up like an empty one
        if ((subCategory == null) || subCategory.equalsIgnoreCase("")) {
            // Without a sub-category, any row with the same category, group and user counts as a
            // match whatever its sub-category. If group A in category C is saved with sub-category
            // X, adding A in C with none returns false.
            cursor = database.query("favorites", allColumns,
                    "category = ? AND user_email_id = ? AND group_name = ? ",
                    new String[]{String.valueOf(favorites.getCategory()), String.valueOf(favorites.getUserEmailId()), String.valueOf(groupName)},
                    null, null, null);
        } else {
            // With a sub-category all four fields must match, so X and Y under the same group and
            // category are two separate favourites.
            cursor = database.query("favorites", allColumns,
                    "category = ? AND group_name = ? AND sub_category = ? AND user_email_id = ?",
                    new String[]{String.valueOf(favorites.getCategory()), String.valueOf(groupName), String.valueOf(subCategory), String.valueOf(favorites.getUserEmailId())},
                    null, null, null);
        }
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return false;
            }
            cursor.close();
        }
        long insertId =
                database.insert("favorites", null, values);
        cursor = database.query("favorites", allColumns,
                "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        cursorToFavorites(cursor);
        cursor.close();
        return true;
    }


    private Favorites cursorToFavorites(Cursor cursor) {
        Favorites favorites = new Favorites();
        favorites.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        favorites.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        favorites.setSubCategory(cursor.getString(cursor.getColumnIndex("sub_category")));
        favorites.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
        favorites.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        favorites.setUserEmailId(cursor.getString(cursor.getColumnIndex("user_email_id")));
        return favorites;
    }

    /**
     * Returns every sub-category row of one group for the user. String.valueOf turns a null
     * argument into the text null, which only matches rows holding that text.
     */
    public List<Favorites> getFavoriteByCategoryAndGroupName(String category, String groupName, String userEmailId) {
        List<Favorites> favoritesList = new ArrayList<>();
        Cursor cursor =
                database.query("favorites", allColumns,
                        "category = ? AND group_name = ? AND user_email_id = ?",
                        new String[]{String.valueOf(category), String.valueOf(groupName), String.valueOf(userEmailId)}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Favorites favorites = cursorToFavorites(cursor);
            favoritesList.add(favorites);
            cursor.moveToNext();
        }
        cursor.close();
        return favoritesList;
    }


    /**
     * Returns every row of the user, not one per group: a group saved with three sub-categories
     * appears three times in the list.
     */
    public List<Favorites> getFavoriteGroups(String userEmailId) {
        List<Favorites> favoritesList = new ArrayList<>();
        Cursor cursor =
                database.query("favorites", allColumns,
                        "user_email_id = ?", new String[]{String.valueOf(userEmailId)}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Favorites favorites = cursorToFavorites(cursor);
            favoritesList.add(favorites);
            cursor.moveToNext();
        }
        cursor.close();
        return favoritesList;
    }

    public boolean deleteFavorites(String category, String groupName, String subCategory, String userEmailId){
        int count;
        // With a sub-category only that entry is removed. Without one, every row of the group for
        // that user is removed, whatever its sub-category. The result is true when at least one
        // row was deleted.
        if ((subCategory != null) && (!subCategory.equals(""))) {
            count = database.delete("favorites",
                    "category = ? AND group_name = ? AND sub_category = ? AND user_email_id = ?",
                    new String[]{String.valueOf(category), String.valueOf(groupName), subCategory, String.valueOf(userEmailId)});
        } else {
            count = database.delete("favorites", "category = ? AND group_name = ? AND user_email_id = ?",
                    new String[]{String.valueOf(category), String.valueOf(groupName), String.valueOf(userEmailId)});
        }
        return count>0;
    }

    /**
     * Drops and recreates the table, removing the favourites of every user, not only the current
     * one. The DDL must match onCreate, and DROP without IF EXISTS throws if the table is absent.
     */
    public void dropTableAndCreate() {
        database.execSQL("DROP TABLE favorites");
        database.execSQL("create table favorites( " +
                "_id integer primary key autoincrement, " +
                "group_name text, " +
                "category text, priority integer, " +
                "sub_category text," +
                "user_email_id text, " +
                "fav_timestamp integer " +
                ");");
    }

}
