/*
 * Creates and upgrades the SQLite file used by the data-source classes in this package. Each
 * source builds its own helper with the context-only constructor, and its open call goes through
 * getWritableDatabase. That call runs onCreate for a new file, or onUpgrade when the stored
 * version is below 6. onCreate builds seven tables. onUpgrade adds the notifications table and the
 * favourites owner and timestamp columns where they are missing, then gives ownerless favourites
 * the user name held in shared preferences, which is why the context is kept.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.co.fenrilor.fenrilor.constants.BARCSharedPrefConstants;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

public class BARCSqliteHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "barcdatabase.sqlite";
    /**
     * Raising this number makes existing installs run onUpgrade with their old version, while
     * fresh installs run only onCreate. Every schema change must therefore go into both methods.
     */
    public static final int DB_VERSION = 6;
    private Context mContext;
    /**
     * The name and version arguments are ignored in favour of DB_NAME and DB_VERSION, so all three
     * constructors open the same file at the same version.
     */
    public BARCSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, factory, DB_VERSION);
        this.mContext = context;
    }

    public BARCSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, DB_NAME, factory, DB_VERSION, errorHandler);
        this.mContext = context;
    }

    public BARCSqliteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every data column is text, so values such as rank and ratings are stored and compared as
        // strings by SQL.
        sqLiteDatabase.execSQL("create table weekly_data( " +
                "_id integer primary key autoincrement, " +
                "rank text, " +
                "channel_name text, " +
                "programs text, " +
                "brands text, " +
                "insertion text, " +
                "coverage text, " +
                "rating_000 text, " +
                "rating text, " +
                "reach text, " +
                "category text, " +
                "sub_category text, " +
                "header text, " +
                "channel_type text, " +
                "week text " +
                ");");

        sqLiteDatabase.execSQL("create table week_duration( " +
                "_id integer primary key autoincrement, " +
                "week text, " +
                "week_start_date text, " +
                "week_end_date text " +
                ");");

        sqLiteDatabase.execSQL("create table favorites( " +
                "_id integer primary key autoincrement, " +
                "group_name text, " +
                "category text, priority integer, " +
                "sub_category text," +
                "user_email_id text, " +
                "fav_timestamp integer " +
                ");");

        sqLiteDatabase.execSQL("create table channel( " +
                "_id integer primary key autoincrement, " +
                "favorite integer, " +
                "channel_name text " +
                ");");

        sqLiteDatabase.execSQL("create table channel_date( " +
                "_id integer primary key autoincrement, " +
                "date text " +
                ");");

        sqLiteDatabase.execSQL("create table contact_us(" +
                "_id integer primary key autoincrement, " +
                "location text, " +
                "addressText text, " +
                "phoneNumber text, " +
                "mobileNumber text, " +
                "latitude integer, " +
                "longitude integer, " +
                "displayOrder integer " +
                "); ");
        // The UNIQUE constraint with ON CONFLICT REPLACE means that inserting an existing
        // notificationID deletes the old row and inserts the new one. Reloading a notification
        // therefore replaces it instead of duplicating it, and the replacement gets a fresh _id.
        sqLiteDatabase.execSQL("create table if not exists notifications" +
                "(_id integer primary key autoincrement, " +
                "notificationID integer, " +
                "notificationTypeID integer, " +
                "notificationText text, " +
                "notificationCreatedOn text, " +
                "notificationImagePath text, " +
                "notificationSurveyID integer, " +
                "isRead boolean, " +
                "isActive boolean" +
                ", UNIQUE(notificationID)" +
                " ON CONFLICT REPLACE" +
                " ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps ignore oldVersion and each is safe to repeat: the table is created only if
        // absent and columns are added only if missing. Any older version therefore ends with the
        // same schema.
        try {
            db.execSQL("create table if not exists notifications" +
                    "(_id integer primary key autoincrement, " +
                    "notificationID integer, " +
                    "notificationTypeID integer, " +
                    "notificationText text, " +
                    "notificationCreatedOn text, " +
                    "notificationImagePath text, " +
                    "notificationSurveyID integer, " +
                    "isRead boolean, " +
                    "isActive boolean" +
                    ", UNIQUE(notificationID)" +
                    " ON CONFLICT REPLACE" +
                    " ); ");
            // Fetches at most one row, only to learn the column list. getColumnIndex gives -1 for
            // an absent column even when the table is empty.
            Cursor cursor = db.rawQuery("SELECT * FROM favorites LIMIT 0,1", null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("user_email_id");
                if (columnIndex < 0) {
                    db.execSQL("ALTER TABLE favorites ADD COLUMN user_email_id  TEXT;");
                }
                columnIndex = cursor.getColumnIndex("fav_timestamp");
                if (columnIndex < 0) {
                    db.execSQL("ALTER TABLE favorites ADD COLUMN fav_timestamp  INTEGER;");
                }
                // Existing favorites without an owner are assigned to the logged-in user
                String userEmailID = BARCSharedPrefs.getInstance(mContext).getString(BARCSharedPrefConstants.PREF_USER_NAME, "");
                // If no user name is stored, the default empty string is written, so such rows get
                // '' rather than staying NULL.
                db.execSQL("UPDATE favorites SET user_email_id = ? WHERE user_email_id IS NULL", new Object[]{userEmailID});
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
