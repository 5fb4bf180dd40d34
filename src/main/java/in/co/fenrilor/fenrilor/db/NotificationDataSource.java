/*
 * Stores notifications in the notifications table and answers queries about their dates and read
 * state. open() must be called first, since it alone sets the database field. Creation dates are
 * stored as text in the pattern month/day/year, 12-hour time and AM/PM marker, and are parsed to
 * milliseconds for sorting and expiry; a date that fails to parse counts as 0. NotificationSorter
 * orders newest first, and the listing, latest-date and last-notification methods all rely on that
 * order. Rows older than seven days are deleted on request.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import in.co.fenrilor.fenrilor.models.NotificationModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class NotificationDataSource {
    private String TAG = NotificationDataSource.class.getSimpleName();
    // Database fields
    private SQLiteDatabase database;
    private BARCSqliteHelper dbHelper;
    /**
     * Projection for every notification query; cursorToNotification reads columns by name.
     */
    private String[] allColumns = {"_id", "notificationID", "notificationTypeID",
            "notificationText", "notificationCreatedOn",
            "notificationImagePath", "notificationSurveyID",
            "isActive", "isRead"};

    public NotificationDataSource(Context context) {
        dbHelper = new BARCSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public NotificationModel createNotification(NotificationModel notification) {
        ContentValues values = new ContentValues();
        values.put("notificationID", notification.getNotificationID());
        values.put("notificationTypeID", notification.getNotificationTypeID());
        values.put("notificationText", notification.getNotificationText());
        values.put("notificationImagePath", notification.getNotificationImagePath());
        values.put("notificationCreatedOn", notification.getNotificationCreatedOn());
        values.put("notificationSurveyID", notification.getNotificationSurveyID());
        // The booleans are stored as 1 or 0, and cursorToNotification turns them back into true
        // only when the stored value is 1.
        values.put("isActive", notification.isActive());
        values.put("isRead", notification.isRead());
        // In the table dropTableAndCreate builds, inserting an existing notificationID replaces
        // the old row through UNIQUE ON CONFLICT REPLACE, so the row gets a new _id, which the
        // query below uses.
        long insertId = database.insert("notifications", null,
                values);
        Cursor cursor = database.query("notifications",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        NotificationModel newNotification = cursorToNotification(cursor);
        cursor.close();
        return newNotification;
    }

    /**
     * The row's _id is not copied into the model; notificationID is the key the other methods use.
     */
    private NotificationModel cursorToNotification(Cursor cursor) {
        NotificationModel notification = new NotificationModel();
        notification.setNotificationID(cursor.getLong(cursor.getColumnIndex("notificationID")));
        notification.setNotificationTypeID(cursor.getLong(cursor.getColumnIndex("notificationTypeID")));
        notification.setNotificationText(cursor.getString(cursor.getColumnIndex("notificationText")));
        notification.setNotificationCreatedOn(cursor.getString(cursor.getColumnIndex("notificationCreatedOn")));
        notification.setNotificationImagePath(cursor.getString(cursor.getColumnIndex("notificationImagePath")));
        notification.setNotificationSurveyID(cursor.getLong(cursor.getColumnIndex("notificationSurveyID")));
        notification.setActive(cursor.getInt(cursor.getColumnIndex("isActive")) == 1);
        notification.setRead(cursor.getInt(cursor.getColumnIndex("isRead")) == 1);
        return notification;
    }

    public List<NotificationModel> getNotification() {
        List<NotificationModel> notifications = new ArrayList<NotificationModel>();
        Cursor cursor = database.query("notifications",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NotificationModel notification = cursorToNotification(cursor);
            notifications.add(notification);
            cursor.moveToNext();
        }
        cursor.close();
        // NotificationSorter puts the newest creation date first, so index 0 is the latest
        // notification.
        Collections.sort(notifications, new NotificationSorter());
        return notifications;
    }

    public String getLatestNotificationDate() {
        Cursor cursor = database.query("notifications", allColumns, null, null, null, null, null);
        // With no rows this closes the cursor and returns the time seven days back.
        if (cursor.getCount() == 0) {
            cursor.close();
            return get7DaysBackDate();
        }
        cursor.moveToFirst();
        ArrayList<NotificationModel> notificationModels = new ArrayList<>();
        // Walks by row count rather than isAfterLast; the count was checked above to be at least
        // one.
        for (int i = 0; i < cursor.getCount(); i++) {
            notificationModels.add(cursorToNotification(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(notificationModels, new NotificationSorter());
        // Returns the stored date string of the newest notification unchanged, not a reformatted
        // value.
        return notificationModels.get(0).getNotificationCreatedOn();
    }

    private String get7DaysBackDate() {
        DateTime sevenDaysBack = new DateTime();
        // 7 * 24 * 60 = 10080 minutes, exactly seven days back from now.
        sevenDaysBack = sevenDaysBack.minusMinutes(7 * 24 * 60);
        long milliSeconds = sevenDaysBack.getMillis();
        return getStringDateFromLong(milliSeconds);

    }

    private String getStringDateFromLong(long longDate) {
        // Pattern matches the one getLongDateFromString parses; if formatting throws, the empty
        // string is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.getDefault());
        String stringDateTime = "";
        try {
            stringDateTime = sdf.format(new Date(longDate));
            Log.d(TAG, stringDateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringDateTime;
    }

    public void dropTableAndCreate() {
        database.execSQL("DROP TABLE notifications");
        // Unlike the other tables, this one is created only if absent, and a repeated
        // notificationID replaces the earlier row.
        database.execSQL("create table if not exists notifications(_id integer primary key autoincrement, notificationID integer, notificationTypeID integer, notificationText text, notificationCreatedOn text, notificationImagePath text, notificationSurveyID integer, isRead boolean, isActive boolean, UNIQUE(notificationID) ON CONFLICT REPLACE ); ");
    }

    /**
     * Matches on the notificationID column, not _id; rowsAffected is 0 when no row has that ID.
     */
    public void setReadStatusForId(long notificationID) {
        ContentValues values = new ContentValues();
        values.put("isRead", true);
        int rowsAffected = database.update("notifications", values,
                "notificationID = ?", new String[]{String.valueOf(notificationID)});
        Log.d(TAG, rowsAffected + "");
    }

    public void deleteExpiredNotifications() {
        List<NotificationModel> notificationModelList = getNotification();
        // Order has no effect on which rows are deleted, since each notification is tested on its
        // own against the current time.
        Collections.sort(notificationModelList, Collections.reverseOrder());
        DateTime nowTime = new DateTime();
        for (NotificationModel notification : notificationModelList) {
            String notificationDateString = notification.getNotificationCreatedOn();
            // A date that fails to parse becomes 0 millis, far more than seven days ago, so such a
            // notification is deleted.
            DateTime notificationDateTime = new DateTime(getLongDateFromString(notificationDateString));
            // Deletes only when more than 10080 whole minutes have passed; a notification exactly
            // seven days old is kept.
            if (Minutes.minutesBetween(notificationDateTime, nowTime).isGreaterThan(Minutes.minutes(7 * 24 * 60)))
                deleteThisNotification(notification);
        }
    }

    private void deleteThisNotification(NotificationModel notificationModel) {
        // The ID is a long, so the concatenated SQL holds a plain number.
        database.execSQL("DELETE FROM notifications WHERE notificationID = " + notificationModel.getNotificationID());
    }

    /**
     * Returns 0 when the string cannot be parsed; a null string also ends up in the catch and
     * yields 0.
     */
    private long getLongDateFromString(String dateTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.ENGLISH);
        long millis = 0;
        try {
            Date date = sdf.parse(dateTime);
            millis = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return millis;
    }

    public int getUnreadNotificationCount() {
        // Counts rows whose isRead is stored as 0, that is, those created unread and not yet
        // marked read.
        Cursor cursor = database.query("notifications",
                new String[]{"_id"}, "isRead = 0", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Returns the newest notification by creation date whether or not it has been read, or null
     * when the table is empty.
     */
    public NotificationModel getLastUnreadNotification() {
        List<NotificationModel> notificationModels = getNotification();
        if (notificationModels != null && !notificationModels.isEmpty())
            return notificationModels.get(0);
        return null;
    }

    public class NotificationSorter implements Comparator<NotificationModel> {
        @Override
        public int compare(NotificationModel ns1, NotificationModel ns2) {
            // Arguments are swapped to sort descending, e.g. ns1 at 1000 ms and ns2 at 2000 ms
            // gives Long.compare(2000, 1000) = 1, so ns2 comes first.
            return Long.compare(getLongDateFromString(ns2.getNotificationCreatedOn()), getLongDateFromString(ns1.getNotificationCreatedOn()));
        }
    }
}
